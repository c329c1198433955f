package com.dalbenor.fmsx;

public final class BuildConfig {
}

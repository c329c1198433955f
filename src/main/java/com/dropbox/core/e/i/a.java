/*
 * Holds a single d_2 value, fixed at construction in a final field.
 */
package com.dropbox.core.e.i;

import com.dropbox.core.e.d_2;

public class a {
    private final d_2 a;

    public a(d_2 value) {
        this.a = value;
    }
}

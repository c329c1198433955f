/*
 * Stand-in for the Dropbox SDK's upload write mode. b_3 replaces a file already at the path; an
 * upload given no mode adds only, and fails when the path is taken.
 */
package com.dropbox.core.e.f;

public final class am
{
  public static final am b_3 = new am("overwrite");

  private final String name;

  private am(String name) { this.name = name; }

  @Override
  public String toString() { return name; }
}

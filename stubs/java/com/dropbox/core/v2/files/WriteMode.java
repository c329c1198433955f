/*
 * Stand-in for the Dropbox SDK's upload write mode. OVERWRITE replaces a file already at the path;
 * an upload given no mode adds only, and fails when the path is taken.
 */
package com.dropbox.core.v2.files;

public final class WriteMode
{
  public static final WriteMode OVERWRITE = new WriteMode("overwrite");

  private final String name;

  private WriteMode(String name) { this.name = name; }

  @Override
  public String toString() { return name; }
}

/*
 * Stand-in for the Dropbox SDK's client base: it holds the file routes of one signed-in account.
 */
package com.dropbox.core.e;

import com.dropbox.core.e.f.c;

public class d_2
{
  private final c files;

  protected d_2(c files)
  {
    this.files = files;
  }

  /** The file routes: list, metadata, download, upload. */
  public c a() { return files; }
}

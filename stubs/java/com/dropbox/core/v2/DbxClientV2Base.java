/*
 * Stand-in for the Dropbox SDK's client base: it holds the file routes of one signed-in account.
 */
package com.dropbox.core.v2;

import com.dropbox.core.v2.files.DbxUserFilesRequests;

public class DbxClientV2Base
{
  private final DbxUserFilesRequests files;

  protected DbxClientV2Base(DbxUserFilesRequests files)
  {
    this.files = files;
  }

  /** The file routes: list, metadata, download, upload. */
  public DbxUserFilesRequests files() { return files; }
}

/*
 * Stand-in for the Dropbox SDK's entry metadata: the name and path of a file or folder. Folders
 * are plain instances of this class; files are the subclass FileMetadata.
 */
package com.dropbox.core.v2.files;

public class Metadata
{
  private final String name;
  private final String path;

  Metadata(String name,String path)
  {
    this.name = name;
    this.path = path;
  }

  /** The entry's name (last part of its path). */
  public String getName() { return name; }

  /** The entry's full path in the account, e.g. "/Games/game.rom". */
  public String getPathDisplay() { return path; }

  @Override
  public String toString() { return path; }
}

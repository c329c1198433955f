/*
 * Stand-in for the Dropbox SDK's file metadata: name and path (from Metadata), the file's time as
 * the service keeps it, and its size.
 */
package com.dropbox.core.v2.files;

import java.util.Date;

public class FileMetadata extends Metadata
{
  private final Date time;
  private final long size;

  FileMetadata(String name,String path,Date time,long size)
  {
    super(name,path);
    this.time = time;
    this.size = size;
  }

  /** The file's time on the service: the client modified time sent with the upload, else the upload time. */
  public Date getClientModified() { return time; }

  /** Size in bytes. */
  public long getSize() { return size; }

  @Override
  public String toString() { return getPathDisplay()+" ("+size+" bytes, "+time.getTime()+")"; }
}

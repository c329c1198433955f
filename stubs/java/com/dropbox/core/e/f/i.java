/*
 * Stand-in for the Dropbox SDK's file metadata: name and path (from aa), the file's time as the
 * service keeps it, and its size.
 */
package com.dropbox.core.e.f;

import java.util.Date;

public class i extends aa
{
  private final Date time;
  private final long size;

  i(String name,String path,Date time,long size)
  {
    super(name,path);
    this.time = time;
    this.size = size;
  }

  /** The file's time on the service: the client modified time sent with the upload, else the upload time. */
  public Date c() { return time; }

  /** Size in bytes. */
  public long d() { return size; }

  @Override
  public String toString() { return b()+" ("+size+" bytes, "+time.getTime()+")"; }
}

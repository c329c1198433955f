/*
 * Stand-in for the Dropbox SDK's downloader: the metadata of the file being downloaded and the
 * stream of its contents.
 */
package com.dropbox.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbxDownloader<R>
{
  private final R result;
  private final InputStream in;

  public DbxDownloader(R result,InputStream in)
  {
    this.result = result;
    this.in = in;
  }

  /** Copies the file to out, closes the download and gives its metadata. */
  public R download(OutputStream out) throws IOException
  {
    try { copy(in,out); }
    finally { in.close(); }
    return result;
  }

  /** Copies in to out; the stand-in service's upload copies with it too. */
  public static void copy(InputStream in,OutputStream out) throws IOException
  {
    byte[] buf = new byte[65536];
    for(int n;(n=in.read(buf))>0;) out.write(buf,0,n);
  }
}

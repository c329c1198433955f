/*
 * Stand-in for the Dropbox service's file routes (what the Dropbox SDK client's a() returns).
 * The account's files live in a local folder: the system property "dropbox.dir", or by default
 * the folder "Dropbox" in the app's files dir. Paths are "" (the root) or start with "/".
 * Listings come in pages of PAGE entries, sorted by name, with a cursor for the next page;
 * uploads write the file whole (or not at all) and take the client modified time as its time.
 */
package com.dropbox.core.e.f;

import android.app.ActivityThread;
import android.util.Log;

import com.dropbox.core.j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class c
{
  static final int PAGE = 100;

  private final j config;
  private final String token;
  private final File root;

  public c(j config,String token)
  {
    String dir = System.getProperty("dropbox.dir");
    this.config = config;
    this.token = token;
    this.root = dir!=null? new File(dir) : new File(ActivityThread.currentApplication().getFilesDir(),"Dropbox");
    root.mkdirs(); // a new account starts with an empty folder
  }

  /** List a folder: the first page. */
  public w c(String path) throws IOException
  {
    log("list_folder",path);
    return page(path,0);
  }

  /** List a folder: the page the cursor names. */
  public w d(String cursor) throws IOException
  {
    log("list_folder/continue",cursor);
    int n = cursor!=null? cursor.indexOf(':') : -1;
    try { return page(cursor.substring(n+1),Integer.parseInt(cursor.substring(0,n))); }
    catch(RuntimeException e) { throw new IOException("invalid cursor: "+cursor); }
  }

  /** Metadata of a file (i) or folder (aa). */
  public aa b(String path) throws IOException
  {
    log("get_metadata",path);
    File f = file(path);
    if(!f.exists()||path.equals("")) throw new FileNotFoundException("not_found: "+path);
    return meta(path,f);
  }

  /** Download a file: b() starts it, a(out) copies it and gives its metadata. */
  public Download a(String path)
  {
    return new Download(path);
  }

  /** Upload a file: set mode, client modified time and source, then b() stores it. */
  public Upload e(String path)
  {
    return new Upload(path);
  }

  public class Download
  {
    private final String path;
    private InputStream in;
    private i meta;

    Download(String path) { this.path = path; }

    public Download b() throws IOException
    {
      log("download",path);
      File f = file(path);
      if(!f.isFile()) throw new FileNotFoundException("not_file: "+path);
      meta = (i)meta(path,f);
      in = new FileInputStream(f);
      return this;
    }

    public i a(OutputStream out) throws IOException
    {
      try { copy(in,out); } finally { in.close(); }
      return meta;
    }
  }

  public class Upload
  {
    private final String path;
    private am mode;
    private Date clientModified;
    private InputStream in;

    Upload(String path) { this.path = path; }

    public Upload a(am mode) { this.mode = mode; return this; }

    public Upload a(Date clientModified) { this.clientModified = clientModified; return this; }

    public Upload a(InputStream in) { this.in = in; return this; }

    public i b() throws IOException
    {
      log("upload",path+" mode="+mode+" client_modified="+(clientModified!=null? clientModified.getTime() : null));
      File f = file(path);
      if(path.equals("")||f.isDirectory()||(f.exists()&&(mode!=am.b_3)))
        throw new IOException("conflict: "+path);
      File dir = f.getParentFile();
      dir.mkdirs();
      File tmp = File.createTempFile(".upload",".part",dir);
      try
      {
        OutputStream out = new FileOutputStream(tmp);
        try { copy(in,out); } finally { out.close(); }
        if(clientModified!=null) tmp.setLastModified(clientModified.getTime());
        if(!tmp.renameTo(f)) throw new IOException("cannot store "+path);
      }
      finally { tmp.delete(); }
      return (i)meta(path,f);
    }
  }

  private w page(String path,int offset) throws IOException
  {
    File dir = file(path);
    String[] names = dir.list();
    if(names==null) throw new FileNotFoundException("not_folder: "+path);
    Arrays.sort(names);
    List<aa> entries = new ArrayList<aa>();
    int end = Math.min(names.length,offset+PAGE);
    for(int n=offset;n<end;n++) entries.add(meta(path+"/"+names[n],new File(dir,names[n])));
    return new w(entries,end+":"+path,end<names.length);
  }

  /** Maps a path of the account to its local file; refuses a missing token and bad paths. */
  private File file(String path) throws IOException
  {
    if((token==null)||token.equals("")) throw new IOException("invalid_access_token");
    if(!path.equals("")&&(!path.startsWith("/")||path.matches(".*/\\.{0,2}(/.*)?")))
      throw new IOException("malformed_path: "+path);
    return new File(root,path);
  }

  private static aa meta(String path,File f)
  {
    return f.isDirectory()? new aa(f.getName(),path)
      : new i(f.getName(),path,new Date(f.lastModified()),f.length());
  }

  private static void copy(InputStream in,OutputStream out) throws IOException
  {
    byte[] buf = new byte[65536];
    for(int n;(n=in.read(buf))>0;) out.write(buf,0,n);
  }

  private void log(String route,String arg)
  {
    Log.i("Dropbox",config+": "+route+" "+arg);
  }
}

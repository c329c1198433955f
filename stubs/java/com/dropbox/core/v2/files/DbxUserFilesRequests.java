/*
 * Stand-in for the Dropbox service's file routes (what the Dropbox SDK client's files() returns).
 * The account's files live in a local folder: the system property "dropbox.dir", or by default
 * the folder "Dropbox" in the app's files dir. Paths are "" (the root) or start with "/".
 * Listings come in pages of PAGE entries, sorted by name, with a cursor for the next page;
 * uploads write the file whole (or not at all) and take the client modified time as its time.
 */
package com.dropbox.core.v2.files;

import android.app.ActivityThread;
import android.util.Log;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxRequestConfig;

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

public class DbxUserFilesRequests
{
  static final int PAGE = 100;

  private final DbxRequestConfig config;
  private final String token;
  private final File root;

  public DbxUserFilesRequests(DbxRequestConfig config,String token)
  {
    String dir = System.getProperty("dropbox.dir");
    this.config = config;
    this.token = token;
    this.root = dir!=null? new File(dir) : new File(ActivityThread.currentApplication().getFilesDir(),"Dropbox");
    root.mkdirs(); // a new account starts with an empty folder
  }

  /** List a folder: the first page. */
  public ListFolderResult listFolder(String path) throws IOException
  {
    log("list_folder",path);
    return page(path,0);
  }

  /** List a folder: the page the cursor names. */
  public ListFolderResult listFolderContinue(String cursor) throws IOException
  {
    log("list_folder/continue",cursor);
    int n = cursor!=null? cursor.indexOf(':') : -1;
    try { return page(cursor.substring(n+1),Integer.parseInt(cursor.substring(0,n))); }
    catch(RuntimeException e) { throw new IOException("invalid cursor: "+cursor); }
  }

  /** Metadata of a file (FileMetadata) or folder (Metadata). */
  public Metadata getMetadata(String path) throws IOException
  {
    log("get_metadata",path);
    File f = file(path);
    if(!f.exists()||path.equals("")) throw new FileNotFoundException("not_found: "+path);
    return meta(path,f);
  }

  /** Download a file: start() opens it, its downloader copies it and gives its metadata. */
  public DownloadBuilder downloadBuilder(String path)
  {
    return new DownloadBuilder(path);
  }

  /** Upload a file: set mode and client modified time, then uploadAndFinish(in) stores it. */
  public UploadBuilder uploadBuilder(String path)
  {
    return new UploadBuilder(path);
  }

  public class DownloadBuilder
  {
    private final String path;

    DownloadBuilder(String path) { this.path = path; }

    public DbxDownloader<FileMetadata> start() throws IOException
    {
      log("download",path);
      File f = file(path);
      if(!f.isFile()) throw new FileNotFoundException("not_file: "+path);
      return new DbxDownloader<FileMetadata>((FileMetadata)meta(path,f),new FileInputStream(f));
    }
  }

  public class UploadBuilder
  {
    private final String path;
    private WriteMode mode;
    private Date clientModified;

    UploadBuilder(String path) { this.path = path; }

    public UploadBuilder withMode(WriteMode mode) { this.mode = mode; return this; }

    public UploadBuilder withClientModified(Date clientModified) { this.clientModified = clientModified; return this; }

    public FileMetadata uploadAndFinish(InputStream in) throws IOException
    {
      log("upload",path+" mode="+mode+" client_modified="+(clientModified!=null? clientModified.getTime() : null));
      File f = file(path);
      if(path.equals("")||f.isDirectory()||(f.exists()&&(mode!=WriteMode.OVERWRITE)))
        throw new IOException("conflict: "+path);
      File dir = f.getParentFile();
      dir.mkdirs();
      File tmp = File.createTempFile(".upload",".part",dir);
      try
      {
        OutputStream out = new FileOutputStream(tmp);
        try { DbxDownloader.copy(in,out); } finally { out.close(); }
        if(clientModified!=null) tmp.setLastModified(clientModified.getTime());
        if(!tmp.renameTo(f)) throw new IOException("cannot store "+path);
      }
      finally { tmp.delete(); }
      return (FileMetadata)meta(path,f);
    }
  }

  private ListFolderResult page(String path,int offset) throws IOException
  {
    File dir = file(path);
    String[] names = dir.list();
    if(names==null) throw new FileNotFoundException("not_folder: "+path);
    Arrays.sort(names);
    List<Metadata> entries = new ArrayList<Metadata>();
    int end = Math.min(names.length,offset+PAGE);
    for(int n=offset;n<end;n++) entries.add(meta(path+"/"+names[n],new File(dir,names[n])));
    return new ListFolderResult(entries,end+":"+path,end<names.length);
  }

  /** Maps a path of the account to its local file; refuses a missing token and bad paths. */
  private File file(String path) throws IOException
  {
    if((token==null)||token.equals("")) throw new IOException("invalid_access_token");
    if(!path.equals("")&&(!path.startsWith("/")||path.matches(".*/\\.{0,2}(/.*)?")))
      throw new IOException("malformed_path: "+path);
    return new File(root,path);
  }

  private static Metadata meta(String path,File f)
  {
    return f.isDirectory()? new Metadata(f.getName(),path)
      : new FileMetadata(f.getName(),path,new Date(f.lastModified()),f.length());
  }

  private void log(String route,String arg)
  {
    Log.i("Dropbox",config+": "+route+" "+arg);
  }
}

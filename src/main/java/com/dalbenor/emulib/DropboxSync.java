package com.dalbenor.emulib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs Dropbox folder listings, uploads and downloads on one worker thread. Each result goes to
 * the request's Handler as a message with what=4 for upload, 1 for listing and 2 for download.
 * arg1 is 1 on success and 0 on failure.
 */
class DropboxSync
{
private Activity activity;
private ConcurrentLinkedQueue<SyncRequest> uploadQueue;
private ConcurrentLinkedQueue<SyncRequest> downloadQueue;
private ConcurrentLinkedQueue<SyncRequest> folderQueue;
private Thread workerThread;
/**
 * 0 means not logged in, 1 means login started, 2 means a token is held and queued work can run.
 */
private int loginState;
private DbxClientV2 dropboxApi;

// Constructor
public DropboxSync(Activity parent)
{
  // Create dropbox API if the user is already logged in
  String accessToken = AppSettings.openPrefs(parent).getString("ACCESS_TOKEN", null);
  // A saved token skips the login step, and loginState follows from it.
  dropboxApi = accessToken!=null ? new DbxClientV2(new DbxRequestConfig("emulib"), accessToken) : null;
  activity = parent;
  loginState = dropboxApi!=null ? 2 : 0;
  folderQueue = new ConcurrentLinkedQueue<SyncRequest>();
  uploadQueue = new ConcurrentLinkedQueue<SyncRequest>();
  downloadQueue = new ConcurrentLinkedQueue<SyncRequest>();
  workerThread = new Thread() {
    public void run() {
      // Ends once shutdown() sets workerThread to null.
      while (workerThread!=null)
      {
        Log.i("emulib","DropBox: WAITING...");
        // Sleeps while not logged in or when all three queues are empty. The monitor is this thread
        // object, the same object the queue methods and onLoginResumed() notify.
        synchronized (this) { if (loginState!=2 || uploadQueue.isEmpty() && downloadQueue.isEmpty() && folderQueue.isEmpty())
          // An interrupt while waiting only wakes the thread (clearQueues); shutdown() ends it below.
          try { wait(); }
          catch (Exception e)
          { }
        }
        // shutdown() nulls workerThread before interrupting, so check again after waking.
        if (workerThread==null) break;
        Log.i("emulib","DropBox: WORKING(UQ="+uploadQueue.size()+", FQ="+folderQueue.size()+
                       ", DQ="+downloadQueue.size()+")...");
        // Within each pass, uploads run first, then listings, then downloads.
        while (!uploadQueue.isEmpty())
        {
          // Kept outside the try so the failure log can name the request.
          String path = "???"; // Track these in case we crash
          try
          {
            // An exception stops draining this queue for this pass. The remaining requests wait
            // for the next wake-up.
            SyncRequest req = uploadQueue.remove();
            path = req.path;
            boolean result = upload(path,req.checkExisting);
            if (req.handler!=null) req.handler.sendMessage(
              req.handler.obtainMessage(4,result?1:0,0,path));
          }
          catch (Exception e) { Log.i("emulib","DropBox: Failed uploading "+path+": "+e.toString()); break; }
        }
        while (!folderQueue.isEmpty())
        {
          String path = "???"; // Track these in case we crash
          try
          {
            SyncRequest req = folderQueue.remove();
            path = req.path;
            List<Metadata> result = listFolder(path);
            // obj holds the listing, or null if listing failed.
            if (req.handler!=null) req.handler.sendMessage(
              req.handler.obtainMessage(1,result!=null?1:0,0,result));
          }
          catch (Exception e) { Log.i("emulib","DropBox: Failed listing "+path+": "+e.toString()); break; }
        }
        while (!downloadQueue.isEmpty())
        {
          String path = "???"; // Track these in case we crash
          try
          {
            SyncRequest req = downloadQueue.remove();
            path = req.path;
            boolean result = download(path,req.checkExisting);
            if (req.handler!=null) req.handler.sendMessage(
              req.handler.obtainMessage(2,result?1:0,0,path));
          }
          catch (Exception e) { Log.i("emulib","DropBox: Failed downloading "+path+": "+e.toString()); break; }
        }
      }
      Log.i("emulib","DropBox: DONE.");
    }
  };
  workerThread.start(); // Worker thread for folder listing, upload, download
}

// Destructor
public void shutdown()
{
  // Keep a reference so the worker can be interrupted and joined after the field is cleared.
  Thread wt = workerThread;
  workerThread = null;
  uploadQueue.clear();
  downloadQueue.clear();
  folderQueue.clear();
  wt.interrupt();
  // Blocks the caller until the worker thread exits.
  try { wt.join(); } catch (Exception e) {}
}

// Begin DropBox login
public void startLogin()
{
  // Can we start login?
  if (loginState!=0) return;
  // State 1 blocks repeated login starts until onLoginResumed() or a failure.
  loginState = 1;
  try
  {
    // Initiate DropBox login
    ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(
      activity.getPackageName(), PackageManager.GET_META_DATA);
    Bundle metaData = ai.metaData;
    // The app key comes from the manifest meta-data. If the meta-data is missing, this throws and
    // login is reset.
    String key = metaData.getString("DBOX_KEY");
    Auth.startOAuth2Authentication(activity,key);
    // (activity will call us when the login completes or fails)
  }
  catch (final Exception e)
  {
    // Back to 0 so the next queued request tries to log in again.
    loginState = 0;
    activity.runOnUiThread(new Runnable() {
      public void run() { Toast.makeText(activity,"Failed DropBox login: "+e.toString(),
        Toast.LENGTH_SHORT).show(); }
    });
  }
}

// Complete DropBox login
public void onLoginResumed()
{
  // Can we complete login?
  if (loginState!=1) return;
  else try
  {
    String token = Auth.getOAuth2Token();
    if (token==null)
    {
      Log.i("emulib","DropBox::onResume(): Failed login, Token==null");
      loginState = 0;
    }
    else
    {
      // Store credentials in order not to have to log in every time!
      dropboxApi = new DbxClientV2(new DbxRequestConfig("emulib"),token);
      SharedPreferences.Editor edit = AppSettings.openPrefs(activity).edit();
      edit.putString("ACCESS_TOKEN",token);
      // commit() writes the token synchronously.
      edit.commit();
      loginState = 2;
      // Wake up worker thread to do the actions we queued, if any
      synchronized (workerThread) { workerThread.notify(); }
    }
  }
  catch (Exception e)
  {
    Log.i("emulib","DropBox::onResume(): "+e.toString());
    loginState = 0;
  }
}

// List a DropBox folder and report with a message containing a List<Metadata> cast to an Object
public boolean queueListing(String path, Handler hnd)
{
  Log.i("emulib","DropBox: Queueing GetFolder('"+path+"')");
  // Dropbox API v2 names the root folder with an empty path.
  folderQueue.add(new SyncRequest(path.equals("/") ? "" : path,false,hnd));
  // In state 1 the request stays queued until onLoginResumed() wakes the worker.
  if (loginState==2) // We're already logged in
    synchronized (workerThread) { workerThread.notify(); }
  else if (loginState==0) // Need to login first
    startLogin();
  return (true);
}

// Upload a file on the DropBox worker thread
public boolean queueUpload(File file, boolean checkExisting, Handler hnd)
{
  return (queueUpload(file.getAbsolutePath(),checkExisting,hnd));
}

// Upload a file on the DropBox worker thread
public boolean queueUpload(String path, boolean checkExisting, Handler hnd)
{
  Log.i("emulib","DropBox: Queueing Upload('"+path+"')");
  uploadQueue.add(new SyncRequest(path,checkExisting,hnd));
  if (loginState==2) // We're already logged in
    synchronized (workerThread) { workerThread.notify(); }
  else if (loginState==0) // Need to login first
    startLogin();
  return (true);
}

// Download a file on the DropBox worker thread
public boolean queueDownload(String path, boolean checkExisting, Handler hnd)
{
  Log.i("emulib","DropBox: Queueing Download('"+path+"')");
  downloadQueue.add(new SyncRequest(path,checkExisting,hnd));
  if (loginState==2) // We're already logged in
    synchronized (workerThread) { workerThread.notify(); }
  else if (loginState==0) // Need to login first
    startLogin();
  return (true);
}

// Stop all pending dropbox downloads and uploads
public void clearQueues()
{
  uploadQueue.clear();
  downloadQueue.clear();
  folderQueue.clear();
  workerThread.interrupt();
}

// List a DropBox folder
public List<Metadata> listFolder(String path)
{
  List<Metadata> result;
  Log.i("emulib","DropBox: Listing '"+path+"'...");
  try
  {
    // Results are paged, so keep fetching with the cursor while more entries remain.
    ListFolderResult list = dropboxApi.files().listFolder(path);
    result = list.getEntries();
    while (list.getHasMore())
    {
      list = dropboxApi.files().listFolderContinue(list.getCursor());
      result.addAll(list.getEntries());
    }
    return (result);
  }
  catch (Exception e) { Log.i("emulib","DropBox::GetFolder(): "+e); }
  return (null);
}

// DropBox download
public boolean download(File file, boolean checkExisting)
{
  Log.i("emulib","DropBox: Downloading '"+file.getAbsolutePath()+"'...");
  if (checkExisting&&file.exists())
  {
    // Don't redownload unchanged files
    try
    {
      // The remote path is the file name at the Dropbox root. The local directory is ignored.
      FileMetadata remoteFile = (FileMetadata)dropboxApi.files().getMetadata("/"+file.getName());
      // Skip the download when sizes match and the local copy is not older than the remote one.
      if (remoteFile!=null&&file.length()==remoteFile.getSize()&&file.lastModified()>=remoteFile.getClientModified().getTime()) return (true);
    }
    catch (Exception e) { Log.i("emulib","DropBox::Download(): "+e); }
  }
  // Download
  FileOutputStream outputStream = null;
  try
  {
    // Opening the stream truncates the local file. On failure the partial file is deleted below.
    outputStream = new FileOutputStream(file);
    FileMetadata metadata = dropboxApi.files().downloadBuilder("/"+file.getName()).start().download(outputStream);
    Log.i("emulib","DropBox::Download(): "+metadata.getPathDisplay());
    return (true);
  }
  catch (Exception e)
  {
    Log.i("emulib","DropBox::Download(): "+e);
    file.delete(); return (false);
  }
  finally { try { outputStream.close(); } catch (Exception e) {} }
}

// DropBox upload
public boolean upload(File file, boolean checkExisting)
{
  // Directories and missing files are rejected.
  if (!file.isFile()) return (false);
  Log.i("emulib","DropBox: Uploading '"+file.getAbsolutePath()+"'...");
  if (checkExisting)
  {
    // Don't reupload unchanged files
    try
    {
      FileMetadata remoteFile = (FileMetadata)dropboxApi.files().getMetadata("/"+file.getName());
      // Skip the upload when sizes match and the local copy is not newer than the remote one.
      if (remoteFile!=null&&file.length()==remoteFile.getSize()&&file.lastModified()<=remoteFile.getClientModified().getTime()) return (true);
    }
    catch (Exception e) { Log.i("emulib","DropBox::Upload(): "+e); }
  }
  FileInputStream inputStream = null;
  try
  {
    inputStream = new FileInputStream(file);
    // The local modification time is sent with the upload, so later size and time checks compare
    // like with like.
    FileMetadata metadata = dropboxApi.files().uploadBuilder("/"+file.getName())
      .withMode(WriteMode.OVERWRITE).withClientModified(new Date(file.lastModified())).uploadAndFinish(inputStream);
    Log.i("emulib","DropBox::Upload(): "+metadata);
    return (true);
  }
  catch (Exception e)
  {
    Log.i("emulib","DropBox::Upload(): "+e);
    return (false);
  }
  finally { try { inputStream.close(); } catch (Exception e) {} }
}

/**
 * One queued operation. The handler may be null, in which case no result is posted.
 */
private class SyncRequest
{
  public String path;
  public boolean checkExisting;
  public Handler handler;
  public SyncRequest(String p, boolean c, Handler h)
  {
    path = p; checkExisting = c; handler = h;
  }
};

public boolean download(String path, boolean checkExisting)
{ return (download(new File(path),checkExisting)); }

public boolean upload(String path, boolean checkExisting)
{ return (upload(new File(path),checkExisting)); }
} // End DropboxSync class

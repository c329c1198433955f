package com.dalbenor.emulib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Dropbox log-in, upload, list, download through DropboxSync's queues (the free package blocks it in the app). */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private Activity act;
  private DropboxSync db;

  /** Collects the messages the worker thread posts to the main looper. */
  private static class Replies extends Handler
  {
    final LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<Message>();
    Replies() { super(Looper.getMainLooper()); }
    @Override public void handleMessage(Message m) { got.add(Message.obtain(m)); }
    Message next() throws Exception
    {
      for(int n=0;n<500;n++)
      {
        ShadowLooper.idleMainLooper();
        Message m = got.poll(10,TimeUnit.MILLISECONDS);
        if(m!=null) return m;
      }
      return null;
    }
  }

  @Before
  public void setUp()
  {
    act = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void tearDown()
  {
    if(db!=null) db.shutdown();
    System.clearProperty("dropbox.dir");
  }

  private static void write(File f,String s,long time) throws Exception
  {
    FileOutputStream out = new FileOutputStream(f);
    out.write(s.getBytes("UTF-8"));
    out.close();
    f.setLastModified(time);
  }

  private static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()),"UTF-8");
  }

  @Test
  public void loginQueuesRequestUntilTokenThenStaysLoggedIn() throws Exception
  {
    db = new DropboxSync(act);
    Replies h = new Replies();
    // A listing queued while logged out opens sign-in with the manifest's DBOX_KEY.
    db.queueListing("/",h);
    Intent signIn = shadowOf(act).getNextStartedActivity();
    assertEquals(AuthActivity.class.getName(),signIn.getComponent().getClassName());
    assertEquals("db-local",signIn.getStringExtra("KEY"));
    // Cancelled sign-in: no token, nothing runs, the next request signs in again.
    Activity screen = Robolectric.buildActivity(AuthActivity.class,signIn).setup().get();
    screen.findViewById(android.R.id.button2).performClick();
    db.onLoginResumed();
    assertNull(AppSettings.openPrefs(act).getString("ACCESS_TOKEN",null));
    db.queueListing("/",h);
    signIn = shadowOf(act).getNextStartedActivity();
    assertNotNull(signIn);
    screen = Robolectric.buildActivity(AuthActivity.class,signIn).setup().get();
    screen.findViewById(android.R.id.button1).performClick();
    assertTrue(screen.isFinishing());
    // Back in the app: the token is stored and both queued listings run.
    db.onLoginResumed();
    String token = AppSettings.openPrefs(act).getString("ACCESS_TOKEN",null);
    assertTrue(token.startsWith("db-local."));
    for(int n=0;n<2;n++)
    {
      Message m = h.next();
      assertEquals(1,m.what);
      assertEquals(1,m.arg1);
      assertTrue(((List<?>)m.obj).isEmpty());
    }
    db.shutdown();
    // The next DropboxSync starts logged in: no sign-in screen.
    db = new DropboxSync(act);
    db.queueListing("/",h);
    assertNull(shadowOf(act).getNextStartedActivity());
    assertEquals(1,h.next().arg1);
  }

  @Test
  public void uploadListDownloadSkipUnchanged() throws Exception
  {
    File server = tmp.newFolder("account");
    System.setProperty("dropbox.dir",server.getPath());
    AppSettings.openPrefs(act).edit().putString("ACCESS_TOKEN","db-local.test").commit();
    db = new DropboxSync(act);
    Replies h = new Replies();
    File local = new File(tmp.newFolder("sd"),"game.rom");
    long t0 = 1600000000000L;
    write(local,"ROM1",t0);

    db.queueUpload(local,false,h);
    Message m = h.next();
    assertEquals(4,m.what);
    assertEquals(1,m.arg1);
    assertEquals(local.getAbsolutePath(),m.obj);
    File remote = new File(server,"game.rom");
    assertEquals("ROM1",read(remote));

    // More entries than one listing page: DropboxSync follows the cursor.
    for(int n=0;n<150;n++) write(new File(server,"x"+n+".dsk"),"D",t0);
    new File(server,"Sub").mkdir();
    db.queueListing("/",h);
    m = h.next();
    assertEquals(1,m.what);
    assertEquals(1,m.arg1);
    List<Metadata> list = (List<Metadata>)m.obj;
    assertEquals(152,list.size());
    FileMetadata game = null;
    for(Metadata e : list) if(e.getName().equals("game.rom")) game = (FileMetadata)e;
    assertEquals(4,game.getSize());
    assertEquals(t0,game.getClientModified().getTime()); // the client modified time went up with the file

    local.delete();
    db.queueDownload(local.getPath(),false,h);
    m = h.next();
    assertEquals(2,m.what);
    assertEquals(1,m.arg1);
    assertEquals("ROM1",read(local));

    // Upload with checkExisting: same size and not newer is skipped; newer goes up.
    write(local,"ROM2",t0);
    db.queueUpload(local,true,h);
    assertEquals(1,h.next().arg1);
    assertEquals("ROM1",read(remote));
    local.setLastModified(t0+5000);
    db.queueUpload(local,true,h);
    assertEquals(1,h.next().arg1);
    assertEquals("ROM2",read(remote));

    // Download with checkExisting: a local copy as new is kept; an older one is replaced.
    write(remote,"ROM3",t0+5000);
    db.queueDownload(local.getPath(),true,h);
    assertEquals(1,h.next().arg1);
    assertEquals("ROM2",read(local));
    local.setLastModified(t0);
    db.queueDownload(local.getPath(),true,h);
    assertEquals(1,h.next().arg1);
    assertEquals("ROM3",read(local));

    // Failures: no local file to upload; no remote file to download (no partial file is left).
    db.queueUpload(new File(local.getParent(),"game.sta"),false,h);
    m = h.next();
    assertEquals(4,m.what);
    assertEquals(0,m.arg1);
    File missing = new File(local.getParent(),"game.sav");
    db.queueDownload(missing.getPath(),false,h);
    m = h.next();
    assertEquals(2,m.what);
    assertEquals(0,m.arg1);
    assertFalse(missing.exists());

    // A cancelled progress dialog clears the queues; later requests still run.
    db.clearQueues();
    db.queueListing("/",h);
    assertEquals(1,h.next().arg1);
  }

  @Test
  public void freePackageDropboxMenuOpensStore() throws Exception
  {
    FileChooser fc = Robolectric.buildActivity(FileChooser.class,new Intent(Intent.ACTION_MAIN)).setup().get();
    shadowOf(fc).clearNextStartedActivities();
    assertTrue(fc.onOptionsItemSelected(new RoboMenuItem(R.id.DropBox)));
    Intent store = shadowOf(fc).getNextStartedActivity();
    assertEquals("market://details?id=com.dalbenor.fmsx.deluxe",store.getDataString());
    assertNull(shadowOf(fc).getNextStartedActivity()); // no Dropbox sign-in
  }
}

package com.dalbenor.emulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalbenor.stubs.WebServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Box art, state exchange and update check, run against the local stand-in for their web
 * services (com.dalbenor.stubs.WebServices), reached through the JVM's HTTP proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private WebServices service;
    private File data;
    private File roms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = tmp.newFolder("web");
        roms = tmp.newFolder("roms");
        service = new WebServices(0, data);
        // the file list opens on the ROM folder, past its first-run and upgrade dialogs
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        AppSettings.openPrefs(app).edit().putString("Path", roms.getAbsolutePath()).putString("Version", version)
            .putInt("RunCount", 5).commit();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
    }

    @After
    public void tearDown() {
        service.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    // The file list with GetBoxArt on fetches box art for a ROM row, scales it to 256 pixels
    // wide into <rom>.box, and the row then shows it. A labelled disk is searched by its game id.
    @Test
    public void boxArtForRomRow() throws Exception {
        File rom = rom("Knightmare.rom", 1);
        writePng(new File(data, "boxart/knightmare.png"), 400, 300, 0xFFCC2020);
        // 720 kB disk whose root folder holds the volume label NEMESIS
        byte[] dsk = new byte[737280];
        byte[] boot = { 0x00, 0x02, 2, 1, 0, 2, 112, 0, (byte) 0xA0, 0x05, (byte) 0xF9, 3, 0 };
        System.arraycopy(boot, 0, dsk, 11, boot.length);
        System.arraycopy("NEMESIS    ".getBytes(StandardCharsets.US_ASCII), 0, dsk, 7 * 512, 11);
        dsk[7 * 512 + 11] = 0x08;
        File disk = new File(roms, "Disk1.dsk");
        Files.write(disk.toPath(), dsk);
        String diskId = FileInfo.getGameId(disk.getPath());
        writePng(new File(data, "boxart/" + diskId + ".png"), 200, 100, 0xFF20CC20);
        setWifi(true);
        AppSettings.openPrefs(app).edit().putBoolean("GetBoxArt", true).commit();

        final FileChooser fc = Robolectric.buildActivity(FileChooser.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        waitFor(() -> fc.getListAdapter() != null);
        final int row = rowOf(fc.getListAdapter(), rom);
        assertTrue("ROM row listed", row >= 0);

        // ListView asks for its rows; the adapter queues the box art and refreshes when it comes.
        waitFor(() -> shownWidth(fc, row) == 256);

        Bitmap box = BitmapFactory.decodeFile(rom.getPath() + ".box");
        assertNotNull(box);
        assertEquals(256, box.getWidth());
        assertEquals(192, box.getHeight());
        assertTrue(service.getRequests().toString().contains("knightmare"));

        final int diskRow = rowOf(fc.getListAdapter(), disk);
        waitFor(() -> shownWidth(fc, diskRow) == 256);
        assertEquals(128, BitmapFactory.decodeFile(disk.getPath() + ".box").getHeight());
        assertTrue(service.getRequests().toString().contains("id=" + diskId));
    }

    // Error paths of the box-art fetch: no Wi-Fi sends no request; an unknown game and a service that is down
    // give false and leave no <rom>.box.
    @Test
    public void boxArtErrors() throws Exception {
        File known = rom("Knightmare.rom", 1);
        File unknown = rom("Zzyzx.rom", 2);
        writePng(new File(data, "boxart/knightmare.png"), 400, 300, 0xFFCC2020);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        BoxArtFetcher fetcher = new BoxArtFetcher(a, tmp.newFolder("app").getAbsolutePath());

        setWifi(false);
        final Object[] answer = {null, null};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer[0] = Boolean.TRUE;
                answer[1] = msg.obj;
            }
        };
        assertTrue(fetcher.queueBoxArt(known.getPath(), null, null, handler));
        waitFor(() -> answer[0] != null);
        assertNull(answer[1]);
        assertTrue(service.getRequests().isEmpty());
        assertFalse(new File(known.getPath() + ".box").exists());

        assertFalse(fetcher.fetchBoxArt(a, unknown.getPath(), null, null));
        assertFalse(service.getRequests().isEmpty());
        assertFalse(new File(unknown.getPath() + ".box").exists());

        service.stop();
        assertFalse(fetcher.fetchBoxArt(a, known.getPath(), null, null));
        assertFalse(new File(known.getPath() + ".box").exists());
        fetcher.stopWorker();
    }

    // The list holds the upload row and the states shared for this ROM's id; an empty name
    // asks for a description; a named upload sends the ROM's .sta and .png and is listed; a
    // shared state's screen is shown; in this free package a download opens the store page.
    @Test
    public void stateExchange() throws Exception {
        File rom = rom("Game.rom", 3);
        byte[] state = "saved state".getBytes(StandardCharsets.US_ASCII);
        Files.write(new File(roms, "Game.sta").toPath(), state);
        writePng(new File(roms, "Game.rom.png"), 272, 228, 0xFF2020CC);
        File shot = tmp.newFile("shared.png");
        writePng(shot, 160, 120, 0xFF20CC20);
        share("OTHER-ID", "Elsewhere", shot);
        share(FileInfo.getGameId(rom.getPath()), "Boss fight", shot);

        StateExchange se = openExchange(rom);
        waitForList();
        ListAdapter list = se.getListAdapter();
        assertEquals(2, list.getCount());
        assertEquals(app.getString(R.string.UploadState_Title), text(list, 0, se, R.id.TextView01));
        assertEquals("Boss fight", text(list, 1, se, R.id.TextView02));

        final ImageView thumb = (ImageView) list.getView(1, null, se.getListView()).findViewById(R.id.ImageView01);
        waitFor(() -> width(thumb) > 0);
        assertEquals(160, width(thumb));

        long posts = service.getRequests().stream().filter(r -> r.startsWith("POST")).count();
        upload(se, "   ");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
            .contains(app.getString(R.string.DescribeState_Msg)));
        assertEquals(posts, service.getRequests().stream().filter(r -> r.startsWith("POST")).count());

        upload(se, " Level 2 ");
        waitForList();
        list = se.getListAdapter();
        assertEquals(3, list.getCount());
        assertEquals("Level 2", text(list, 1, se, R.id.TextView02));
        assertArrayEquals(state, Files.readAllBytes(new File(data, "exchange/3.sta").toPath()));
        assertEquals(272, BitmapFactory.decodeFile(new File(data, "exchange/3.png").getPath()).getWidth());

        se.getListView().performItemClick(null, 2, 2);
        assertEquals("market://details?id=com.dalbenor.fmsx.deluxe", market(se));
        assertEquals(app.getString(R.string.NoFeature_Msg).replace("XXX", new AppSettings(se).getAppName()),
                     ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(se).getResultCode());
    }

    // Error path of the state exchange: with the service down the state list is null and the list stays empty.
    @Test
    public void stateListUnreachable() throws Exception {
        File rom = rom("Game.rom", 3);
        service.stop();
        StateExchange se = openExchange(rom);
        waitForList();
        assertNull(se.getListAdapter());
        assertEquals(0, se.getListView().getCount());
        assertFalse(se.isFinishing());
    }

    // An upload that fails leaves the old list shown, and its rows still open.
    @Test
    public void stateRowAfterFailedUpload() throws Exception {
        File rom = rom("Game.rom", 3);
        File shot = tmp.newFile("shared.png");
        writePng(shot, 160, 120, 0xFF20CC20);
        share(FileInfo.getGameId(rom.getPath()), "Boss fight", shot);
        StateExchange se = openExchange(rom);
        waitForList();
        service.stop();
        upload(se, "Level 2");
        waitForList();
        assertEquals(2, se.getListAdapter().getCount());
        se.getListView().performItemClick(null, 1, 1);
        assertEquals("market://details?id=com.dalbenor.fmsx.deluxe", market(se));
    }

    // A row view reused for another state while its screen is still on its way keeps that state's screen.
    @Test
    public void reusedStateRowKeepsItsScreen() throws Exception {
        File rom = rom("Game.rom", 3);
        File shot = tmp.newFile("shot.png");
        writePng(shot, 80, 60, 0xFFCC2020);
        share(FileInfo.getGameId(rom.getPath()), "No screen", shot);
        share(FileInfo.getGameId(rom.getPath()), "Screen", shot);
        new File(data, "exchange/1.png").delete(); // the older state's screen is asked for each time
        StateExchange se = openExchange(rom);
        waitForList();
        ListAdapter list = se.getListAdapter();
        ImageView shown = (ImageView) list.getView(1, null, se.getListView()).findViewById(R.id.ImageView01); // newest first
        waitFor(() -> width(shown) == 80);
        View row = list.getView(1, null, se.getListView());
        ImageView thumb = (ImageView) row.findViewById(R.id.ImageView01);
        try (ServerSocket slow = new ServerSocket(0)) { // a network that has not answered yet
            slow.setSoTimeout(5000);
            System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
            list.getView(2, row, se.getListView());
            Socket pending = slow.accept();
            list.getView(1, row, se.getListView());
            waitFor(() -> width(thumb) == 80);
            pending.close();
        }
        for (int i = 0; i < 10; ++i) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(80, width(thumb));
    }

    // Update check at the start of the file list: a newer listed version code opens the store
    // with the upgrade message and finishes the activity; an equal one does nothing.
    @Test
    public void updateCheck() throws Exception {
        int ours = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        File versions = new File(data, "versions.txt");

        Files.write(versions.toPath(), ("com.dalbenor.other: 1\ncom.dalbenor.fmsx: " + (ours + 1) + "\n").getBytes());
        final FileChooser older = Robolectric.buildActivity(FileChooser.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        waitFor(older::isFinishing);
        assertEquals("market://details?id=com.dalbenor.fmsx", market(older));
        assertEquals(app.getString(R.string.NeedUpgrade_Msg).replace("XXX", new AppSettings(older).getAppName()),
                     ShadowToast.getTextOfLatestToast());

        Files.write(versions.toPath(), ("com.dalbenor.fmsx: " + ours + "\n").getBytes());
        final FileChooser current = Robolectric.buildActivity(FileChooser.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        waitFor(() -> AppSettings.openPrefs(app).getInt("GVC", -1) == ours);
        for (int i = 0; i < 10; ++i) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(current.isFinishing());
        assertNull(market(current));
    }

//
// HELPERS
//

    private File rom(String name, int seed) throws IOException {
        byte[] b = new byte[16384];
        new java.util.Random(seed).nextBytes(b);
        b[0] = 'A';
        b[1] = 'B';
        File f = new File(roms, name);
        Files.write(f.toPath(), b);
        return f;
    }

    private static void writePng(File f, int w, int h, int color) throws IOException {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void setWifi(boolean on) {
        ConnectivityManager m = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(m).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Another user shares a state: the request StateExchange makes, sent from here */
    private void share(String id, String name, File screen) throws IOException {
        String body = "action=list&id=" + URLEncoder.encode(id, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8")
                    + "&state=" + URLEncoder.encode(Base64.getEncoder().encodeToString(name.getBytes()), "UTF-8")
                    + "&screen=" + URLEncoder.encode(Base64.getEncoder().encodeToString(Files.readAllBytes(screen.toPath())), "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.savestates.example/exchange/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** Click the upload row and commit the name dialog with that text */
    /** The state exchange for a ROM, as the emulator's menu opens it */
    private StateExchange openExchange(File rom) {
        return Robolectric.buildActivity(StateExchange.class,
            new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom)).setClass(app, StateExchange.class)).setup().get();
    }

    private static void upload(StateExchange se, String name) {
        se.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Wait until the progress dialog of the list (or upload) is gone */
    private static void waitForList() throws InterruptedException {
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    private static int rowOf(ListAdapter a, File rom) {
        for (int i = 0; i < a.getCount(); ++i)
            if (a.getItem(i) instanceof FCFactory.FCItem && rom.getPath().equals(((FCFactory.FCItem) a.getItem(i)).getPath()))
                return i;
        return -1;
    }

    /** Width of the bitmap that row shows, asking the adapter for the row as ListView does */
    private static int shownWidth(FileChooser fc, int row) {
        return width((ImageView) fc.getListAdapter().getView(row, null, fc.getListView()).findViewById(R.id.ImageView01));
    }

    /** Width of the bitmap the view shows, 0 for none */
    private static int width(ImageView v) {
        Bitmap b = (v.getDrawable() instanceof BitmapDrawable) ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
        return (b != null) ? b.getWidth() : 0;
    }

    /** The first store page the activity opened, or null */
    private static String market(Activity a) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (i.getData() != null && "market".equals(i.getData().getScheme()))
                return i.getDataString();
        return null;
    }

    private static String text(ListAdapter a, int row, StateExchange se, int id) {
        View v = a.getView(row, null, se.getListView());
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); ++i) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    // Box art that cannot be saved beside its ROM (a folder that is gone) goes to the fallback
    // folder, and the answer names the file there.
    @Test
    public void boxArtInFallbackFolder() throws Exception {
        writePng(new File(data, "boxart/knightmare.png"), 400, 300, 0xFFCC2020);
        setWifi(true);
        File fallback = tmp.newFolder("app");
        BoxArtFetcher fetcher = new BoxArtFetcher(Robolectric.buildActivity(Activity.class).setup().get(), fallback.getPath());
        Object[] got = {null, null};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got[0] = Boolean.TRUE;
                got[1] = msg.obj;
            }
        };
        assertTrue(fetcher.queueBoxArt(new File(roms, "gone/Knightmare.rom").getPath(), "MSX-00000000", "Knightmare", handler));
        waitFor(() -> got[0] != null);
        assertEquals(new File(fallback, "Knightmare.rom.box").getPath(), got[1]);
        assertEquals(256, BitmapFactory.decodeFile((String) got[1]).getWidth());
        fetcher.stopWorker();
    }

    // startThumbnails leaves the file list's box art coming.
    @Test
    public void boxArtAfterStartThumbnails() throws Exception {
        File rom = rom("Knightmare.rom", 1);
        writePng(new File(data, "boxart/knightmare.png"), 400, 300, 0xFFCC2020);
        setWifi(true);
        FCFactory f = new FCFactory(Robolectric.buildActivity(Activity.class).setup().get());
        f.startThumbnails();
        boolean[] shown = {false};
        assertTrue(f.createFileItem(rom.getPath()).loadThumbnail(false, () -> shown[0] = true));
        waitFor(() -> shown[0]);
        assertTrue(new File(rom.getPath() + ".box").exists());
        f.releaseThumbnails();
    }
}

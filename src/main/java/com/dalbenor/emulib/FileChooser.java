/*
 * Shows the files of one directory, a Dropbox folder or a search result as rows in either a
 * ListView or a GridView, and starts the chosen file through FCFactory.runFile. onCreate reads the
 * settings from SharedPreferences and the app meta-data, builds the layout and then loads the
 * first directory, and onStop writes most of those settings back. loadPath lists a directory on a
 * worker thread and hands the result to showItems, which builds a new FCList adapter each time.
 * The Dropbox actions queue the state, save and screenshot files that belong to a game, and count
 * the replies on a Handler. Gamepad and controller keys are turned into Enter, Back and menu
 * actions. Results for request code 0 are handled as the emulator returning.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dalbenor.emulib.FCFactory.FCItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also receives controller callbacks (onKeyEvent, onMotionEvent, onStateEvent) through the Handler
 * that onCreate passes to controller.setListener.
 */
public class FileChooser extends ListActivity implements ControllerListener {
    private boolean showRealNames;
    private boolean showBoxArtFirst;
    private boolean showFab;
    private boolean mogaConnected;
    private boolean gridMode;
    /**
     * Copied into factory.setSortByDate whenever it changes, so the next listing from the factory
     * uses the new order.
     */
    private boolean sortByDate;
    /**
     * Read from preferences but not written in onStop. onActivityResult compares it with the
     * stored value to decide whether the current directory must be listed again.
     */
    private boolean hideDotFiles;
    /**
     * When true, every call to FCList.getView asks the bound item for its thumbnail.
     */
    private boolean getBoxArt;
    private boolean whiteUi;
    private boolean tilesMode;
    private boolean chartboostEnabled;
    private boolean icadeEnabled;
    private boolean wmoteEnabled;
    private boolean hasWoS;
    private boolean hasCovers;
    /**
     * Taken from the meta-data flag "noFileOK". When it is set, loadPath puts a no-file item at
     * the top of every directory listing.
     */
    private boolean noFileOk;
    /**
     * Incremented on each openItem call, even when the start fails, and saved as "RunCount". The
     * about dialog appears only while it is below 2.
     */
    private int runCount;
    /**
     * The first visible row recorded before a file is opened. It is saved as "LastPos" and reused
     * when the directory is listed again.
     */
    private int lastPosition;
    private String currentPath;
    /**
     * A regex taken from meta-data, ".*" when absent. Dropbox entry names must match it as a
     * whole, and search receives it as its base pattern.
     */
    private String filePattern;
    private String aboutTitle;
    private String aboutAuthor;
    private String aboutText;
    /**
     * Set only when startGame succeeds, and cleared when request code 0 comes back, so a Dropbox
     * upload after play happens at most once per start.
     */
    private FCItem pendingItem;
    private LinearLayout toolBar;
    private LinearLayout rootLayout;
    private DropboxSync dropbox;
    private Controller controller;
    private AppSettings helper;
    private FCFactory factory;
    /**
     * Null until the first listing arrives, which is why callbacks check it before calling
     * notifyDataSetChanged.
     */
    private FCList fileList;
    /**
     * Wall-clock milliseconds of the last onStop, passed to every bindView call.
     */
    private long lastTime;
    /**
     * elapsedRealtime at onCreate. onDestroy reports the session length against it.
     */
    private long createdTime;
    private Drawable appIcon;

    /**
     * Used both for the options menu and for the side popup menu. NoMedia shows as checked when
     * the current directory has no .nomedia file, and also when currentPath is null.
     */
    private void updateMenuChecks(Menu menu) {
        menu.findItem(R.id.Names).setChecked(showRealNames);
        menu.findItem(R.id.FirstBA).setChecked(showBoxArtFirst);
        menu.findItem(R.id.SortD).setChecked(sortByDate);
        menu.findItem(R.id.WhiteUI).setChecked(whiteUi);
        menu.findItem(R.id.BoxArt).setChecked(getBoxArt);
        menu.findItem(R.id.Grid).setChecked(gridMode);
        menu.findItem(R.id.Tiles).setChecked(tilesMode);
        File f = currentPath != null ? new File(currentPath + "/.nomedia") : null;
        menu.findItem(R.id.NoMedia).setChecked(f == null || !f.exists());
    }

    /**
     * runCount goes up before the start is tried, so a failed start still counts. Any exception
     * only produces a toast with the item name and leaves pendingItem as it was.
     */
    private void openItem(FCItem cur) {
        try {
            runCount ++;
            cur.resetFlags();
            if (startGame(cur.getPath()))
                pendingItem = cur;
        } catch (Exception ex) {
            Toast.makeText(this, "Failed opening " + cur.getName() + ": " + ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * count equals the number of queueUpload calls made below: three related files, plus the game
     * itself when upGame is set. Directories, items without a path, and builds without Dropbox
     * return before any dialog is shown.
     */
    private void dropboxUpload(final FCItem cur, boolean upGame) {
        final int count = upGame ? 4 : 3;
        if (dropbox == null || cur.getPath() == null || cur.isDirectory())
            return;
        final ProgressDialog progDlg = new ProgressDialog(this);
        progDlg.setCancelable(true);
        progDlg.setCanceledOnTouchOutside(true);
        progDlg.setTitle(getString(R.string.DBUpload));
        progDlg.setMessage(getString(R.string.DBUploading).replaceAll("XXX", cur.getName()));
        progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dlg) {
                dlg.dismiss();
                // Cancelling the dialog clears every queued Dropbox job, not only the ones queued
                // here.
                dropbox.clearQueues();
            }
        });
        progDlg.setProgress(0);
        progDlg.setMax(count);
        progDlg.show();

        // Removes the last extension so that the .sta and .sav names can be built from it. For
        // example, "/sdcard/roms/game.zip" becomes "/sdcard/roms/game".
        String sName = cur.getPath().replaceFirst("\\.[^\\.]*$", "");
        // One message arrives per queued file. arg1 == 1 means success and obj is the name shown.
        // With count 3, the first two messages move the bar to 2 and the third dismisses the
        // dialog.
        Handler callback = new Handler() {
            int done = 0;
            public void handleMessage(Message msg) {
                progDlg.setMessage((msg.arg1 == 1 ? "Uploaded '" : "Failed to upload '") + msg.obj + "'");
                if (++ done < count)
                    progDlg.incrementProgressBy(1);
                else
                    progDlg.dismiss();
            }
        };
        // The state and save files are looked up through helper.getCachedFile by the name without
        // its extension. The screenshot uses the full game path plus ".png".
        dropbox.queueUpload(helper.getCachedFile(sName + ".sta"), false, callback);
        dropbox.queueUpload(helper.getCachedFile(sName + ".sav"), false, callback);
        dropbox.queueUpload(helper.getCachedFile(cur.getPath() + ".png"), false, callback);
        // Only here is the queued file the game itself, and only here is the second argument true.
        if (upGame)
            dropbox.queueUpload(cur.getPath(), true, callback);
    }

    /**
     * Code 0 is the return from the emulator, code 1 is a file picked in the gallery, and code 2
     * is a return from Preferences. Any other code, such as 3 from the palette editor, does
     * nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SharedPreferences prefs = helper.getPreferences();
        switch (requestCode) {
        case 0:
            // Pairs with emulatorStartTime set in startGame, so the "EmuStop" value is the time
            // spent in the emulator.
            emulatorStopTime = SystemClock.elapsedRealtime();
            helper.trackScreenWithValue("EmuStop", emulatorStopTime - emulatorStartTime);
            if (helper.isTelevisionMode())
                helper.setFullscreenPadding(this, prefs.getBoolean("AddOverscan", true));
            // setWhiteUi is called only when the stored value differs, because a change rebuilds
            // the adapter with other row layouts.
            if (whiteUi != prefs.getBoolean("WhiteUI", whiteUi))
                setWhiteUi(!whiteUi);
            updateToolBar(prefs.getBoolean("NeedToolBar", true));
            // An existing adapter only redraws its rows, so new saves and screenshots show up.
            // Without one, the whole directory is listed again.
            if (fileList != null)
                fileList.notifyDataSetChanged();
            else
                loadPath(currentPath, lastPosition);
            // An item that came from the Dropbox listing gets its state, save and screenshot
            // uploaded after play. The game file itself is not sent back.
            if (pendingItem != null) {
                if (pendingItem.isFromMenu())
                    dropboxUpload(pendingItem, false);
                pendingItem = null;
            }
            break;
        case 1:
            // The gallery returns a file URI, and its path is started directly without changing
            // the listing.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
                startGame(data.getData().getPath());
            break;
        case 2:
            if (helper.isTelevisionMode())
                helper.setFullscreenPadding(this, prefs.getBoolean("AddOverscan", true));
            if (whiteUi != prefs.getBoolean("WhiteUI", whiteUi))
                setWhiteUi(!whiteUi);
            updateToolBar(prefs.getBoolean("NeedToolBar", true));
            // The assignment inside the call both stores the new preference and updates the
            // floating button.
            setupFab(showFab = prefs.getBoolean("ShowFAB", showFab));
            /* Re-list files if we need to */
            if (hideDotFiles != prefs.getBoolean("HideDotFiles", false)) {
                hideDotFiles = prefs.getBoolean("HideDotFiles", false);
                factory.setHideHidden(hideDotFiles);
                loadPath(currentPath, lastPosition);
            }
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The scroll position must be read before the content view is set again, which would
        // otherwise lose it.
        int lastFirstVisibleIdx = getListView().getFirstVisiblePosition();
        super.onConfigurationChanged(newConfig);

        // The same rootLayout instance is reattached, so the adapters and view state built in
        // onCreate carry over.
        setContentView(rootLayout);
        setSelection(lastFirstVisibleIdx);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // For an ArrayAdapter the row id is its position, so this id is used as the index into
        // fileList.
        int idx = (int)((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).id;
        final FCItem sel = fileList.getItemAt(idx);
        String path = sel.getPath();
        if (id == R.id.Tell) {
            helper.trackScreen("GameShare");
            // Only a file path is passed for sharing. Directories and items without a path share
            // with null.
            helper.shareScreenshot(null, null, path != null && !sel.isDirectory() ? path : null);
            return true;
        } else if (id == R.id.DBUpload) {
            // Unlisted packages get a market prompt instead of the Dropbox action, and the block
            // is tracked as "DBoxBlock".
            if (helper.isUnlistedPackage()) {
                helper.openMarket(helper.getDeluxePackage(), getString(R.string.NoFeature_Msg).replace("XXX", helper.getAppName()));
                helper.trackScreen("DBoxBlock");
            } else
                dropboxUpload(sel, true);
            return true;
        } else if (id == R.id.DBDownload) {
            if (helper.isUnlistedPackage()) {
                helper.openMarket(helper.getDeluxePackage(), getString(R.string.NoFeature_Msg).replace("XXX", helper.getAppName()));
                helper.trackScreen("DBoxBlock");
            } else
                dropboxDownload(sel, false);
            return true;
        } else if (id == R.id.BoxArt) {
            // true forces the thumbnail to load even when box art is switched off, and the list is
            // redrawn once it arrives.
            sel.loadThumbnail(true, new Runnable() {
                public void run() {
                    if (fileList != null)
                        fileList.notifyDataSetChanged();
                }
            });
            return true;
        } else if (id == R.id.Shortcut) {
            helper.addHomeShortcut(path, sel.getIcon());
            return true;
        } else if (id == R.id.Report) {
            String title = sel.getTitle();
            helper.trackEvent("BadFile", (title != null ? title : "???") + ": " + sel.getInfo());
            Toast.makeText(this, getString(R.string.ReportSubmitted_Msg), Toast.LENGTH_LONG).show();
            return true;
        } else if (id == R.id.EditPalette) {
            Intent ed = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
            // A trailing "deluxe" suffix is removed so both builds open the same editor class. For
            // example, "com.dalbenor.abc.deluxe" gives "com.dalbenor.abc.PaletteEditor". The
            // result comes back as request code 3.
            ed.setClassName(getPackageName(), getPackageName().replaceAll(".deluxe$", "") + ".PaletteEditor");
            startActivityForResult(ed, 3);
            return true;
        } else if (id == R.id.ResetState) {
            if (path == null || sel.isDirectory())
                return true;
            // After the related files are deleted, the row is rebuilt from the path so its display
            // matches what is left on disk.
            factory.deleteRelatedFiles(path, 131136);
            fileList.replaceItem(idx, factory.createFileItem(path));
            return true;
        } else if (id == R.id.DeleteAll) {
            if (path == null || sel.isDirectory())
                return true;
            // old and idx are captured by the dialog listener below, so they refer to the row that
            // was long-pressed when the dialog opened.
            final File old = new File(path);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.DeleteAll));
            builder.setMessage(getString(R.string.DeleteAll_Msg).replaceAll("XXX", old.getName()));
            builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    dlg.dismiss();
                }
            });
            builder.setPositiveButton(getString(R.string.Delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    dlg.dismiss();
                    // A count of zero or less means nothing was deleted, and the row is left
                    // alone. If the game file itself is gone its row is removed, otherwise the row
                    // is rebuilt from the remaining file.
                    if (factory.deleteAllRelated(path) <= 0)
                        return;
                    if (!old.exists())
                        fileList.removeItem(idx);
                    else
                        fileList.replaceItem(idx, factory.createItemFromFile(old));
                }
            });

            final AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the stop time here makes the first "EmuStart" value measure the time since the
        // activity was created.
        emulatorStopTime = createdTime = SystemClock.elapsedRealtime();

        helper = new AppSettings(this);
        factory = new FCFactory(this);

        boolean upgrade = false;
        boolean addToolBar = false;
        PackageManager pm = getPackageManager();

        /* Set some defaults */
        noFileOk = false;
        hasWoS = false;
        hasCovers = false;
        // The toolbar needs a touchscreen and a false isAmazonDevice here, and later also the
        // meta-data flag "toolBar".
        addToolBar = !AppSettings.isAmazonDevice() && pm.hasSystemFeature("android.hardware.touchscreen");
        controller = Controller.getInstance(this);
        mogaConnected = false;
        chartboostEnabled = false;
        // Unlisted packages get no DropboxSync, and every Dropbox method checks for null before
        // using it.
        dropbox = helper.isUnlistedPackage() ? null : new DropboxSync(this);
        // On TV-type devices grid mode is the default and the floating button is off. The stored
        // preferences read below override both.
        gridMode = helper.isTelevisionMode() || pm.hasSystemFeature("com.google.android.tv");
        showFab = !helper.isTelevisionMode() && !pm.hasSystemFeature("com.google.android.tv");
        filePattern = ".*";

        // Defaults are written before any preference is read, so the fallback values in the calls
        // below only apply to keys without a default.
        Preferences.setDefaults(this);

        /* Load our preferences */
        SharedPreferences prefs = helper.getPreferences();
        showRealNames = prefs.getBoolean("ShowRealNames", true);
        showBoxArtFirst = prefs.getBoolean("ShowBAFirst", false);
        showFab = prefs.getBoolean("ShowFAB", showFab);
        gridMode = prefs.getBoolean("Grid", gridMode);
        tilesMode = prefs.getBoolean("Tiles", false);
        sortByDate = prefs.getBoolean("SortByDate", false);
        hideDotFiles = prefs.getBoolean("HideDotFiles", false);
        whiteUi = prefs.getBoolean("WhiteUI", true);
        getBoxArt = prefs.getBoolean("GetBoxArt", false);
        icadeEnabled = prefs.getBoolean("CfgICADE", false);
        wmoteEnabled = prefs.getBoolean("CfgWMOTE", false);
        // The factory keeps its own copy of these three settings, so they must be set before the
        // first listing.
        factory.setLoadFileInfo(showRealNames);
        factory.setSortByDate(sortByDate);
        factory.setHideHidden(hideDotFiles);

        if (helper.isTelevisionMode())
            helper.setFullscreenPadding(this, prefs.getBoolean("AddOverscan", true));

        /* Set up the ActionBar */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        /* Read our own meta-data information */
        try {
            // Any exception in this block, for example a missing metaData bundle, is swallowed.
            // Values already assigned stay, and the rest keep the defaults set above.
            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            pm.getPackageInfo(getPackageName(), 0);
            Bundle md = appInfo.metaData;

            noFileOk = md.getBoolean("noFileOK");
            addToolBar = addToolBar && md.getBoolean("toolBar");
            hasWoS = md.getBoolean("hasWoS");
            hasCovers = md.getBoolean("hasCovers");
            filePattern = md.getString("filePattern");
            // An app without "filePattern" accepts every name.
            if (filePattern == null)
                filePattern = ".*";

            appIcon = helper.getAppIcon();
            aboutTitle = md.getString("aboutTitle");
            if (aboutTitle == null)
                aboutTitle = helper.getAppName();
            aboutAuthor = md.getString("aboutAuthor");
            aboutText = md.getString("aboutText");

            chartboostEnabled = md.getString("CBAppID") != null && md.getString("CBAppSign") != null;
        } catch (Exception ex) {
        }

        /* Get our current directory and runtime count */
        currentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        runCount = prefs.getInt("RunCount", 0);
        currentPath = prefs.getString("Path", currentPath);
        lastPosition = prefs.getInt("LastPos", 0);
        // On the first run there is no stored time, so the current time is used.
        lastTime = prefs.getLong("LastTime", System.currentTimeMillis());
        pendingItem = null;

        /* Log the application start */
        helper.trackScreen("AppStart");

        /* Loads the initial directory */
        final Runnable loadEnd = new Runnable() {
            public void run() {
                loadPath(currentPath, lastPosition);
            }
        };

        // Check if this was an upgrade
        String lastVersion = prefs.getString("Version", "");
        // When the helper has no version name it takes the stored one, so no upgrade is seen. On a
        // first install the stored value is "", which differs from any real name, so the changelog
        // is shown.
        if (helper.getVersionName() == null)
            helper.setVersionName(lastVersion);
        else if (!helper.getVersionName().equals(lastVersion)) {
            helper.trackScreen("Upgrade " + lastVersion + "=>" +
                helper.getVersionName());
            upgrade = true;
        }

        /* Check for updates */
        helper.checkForUpdates();

        /* Quit if the code check fails */
        if (helper.getDexCrcValue() != (getResources().getInteger(R.integer.check_code) & 0xFFFFFFFFL)) {
            finish();
            return;
        }

        /* Handle Intents */
        Intent intent = getIntent();
        // A VIEW intent that names a directory only changes the start path. One that names a file
        // starts it immediately.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String path = helper.resolveUriPath(intent.getData());
            if (path != null) {
                /* Directory or file to open */
                File file = new File(path);
                if (file.isDirectory())
                    currentPath = file.getAbsolutePath();
                else if (file.isFile()) {
                    startGame(file.getAbsolutePath());
                    finish(); // So it won't stay behind
                    return;
                }
            }
        }

        /* Tell Android how to layout the UI */
        rootLayout = (LinearLayout)LinearLayout.inflate(this, R.layout.file_chooser, null);
        setContentView(rootLayout);

        /* Set up the UI */
        GridView gv = (GridView)rootLayout.findViewById(R.id.Grid);
        ListView lv = getListView();
        // The first color has zero alpha and the second is opaque, so the two-pixel divider fades
        // in from left to right.
        lv.setDivider(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int [] { 0x808080, 0xFF808080 }));
        lv.setDividerHeight(2);
        lv.setFastScrollEnabled(true);
        // Grid clicks are forwarded with a null ListView, so onListItemClick records lastPosition
        // as 0 for grid mode.
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView parent, View item, int position, long id) {
                FileChooser.this.onListItemClick(null, item, position, id);
            }
        });
        registerForContextMenu(lv);
        registerForContextMenu(gv);
        // Each setter receives its own field value, so only backgrounds, visibility and dividers
        // change. No adapter is built before the first listing.
        setWhiteUi(whiteUi);
        setGridMode(gridMode);
        setTilesMode(tilesMode);
        toolBar = addToolBar ? helper.createToolbar() : null;
        if (toolBar != null)
            ((LinearLayout)findViewById(R.id.ToolBar)).addView(toolBar);
        // Here the default for "NeedToolBar" is isUnlistedPackage, while onActivityResult uses
        // true. updateToolBar shows the bar for unlisted packages either way.
        updateToolBar(prefs.getBoolean("NeedToolBar",
            helper.isUnlistedPackage()));
        setupFab(showFab);

        if (controller != null) {
            controller.init();
            // The new Handler is created on the UI thread, so controller callbacks can touch
            // views.
            controller.setListener(this, new Handler());
        }

        /* After an upgrade, the changelog loads the initial directory */
        if (upgrade)
            helper.showChangelog(loadEnd);

        /* Show the about text on first runs, otherwise load the initial directory */
        if (runCount < 2 && (aboutAuthor != null || aboutText != null))
            AppSettings.showMessageDialogOnCancel(this, aboutTitle,
                (aboutAuthor != null ? aboutAuthor : "") +
                (aboutAuthor != null && aboutText != null ? "\n\n" : "") +
                (aboutText != null ? aboutText : ""), "Ok",
                upgrade ? null : loadEnd);
        else if (!upgrade)
            loadEnd.run();

        /* Request permissions on systems that require it */
        AppSettings.requestMissingPermissions(this, 666);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Directories and items without a path get no menu, because returning before inflating
        // leaves the menu empty.
        final FCItem sel = fileList.getItemAt((int)((AdapterView.AdapterContextMenuInfo)menuInfo).id);
        if (sel == null || sel.getPath() == null || sel.isDirectory())
            return;
        /* Set up the title, content and menu */
        getMenuInflater().inflate(R.menu.file_context_menu, menu);
        menu.setHeaderTitle(helper.getAppName());

        /* Conditionally hide menu items */
        try {
            // Hides EditPalette when the package name with the same suffix removed has no
            // PaletteEditor class, the same name onContextItemSelected starts.
            Class.forName(getPackageName().replaceAll(".deluxe$", "") + ".PaletteEditor");
        } catch (ClassNotFoundException ex) {
            // No palette editor available
            menu.findItem(R.id.EditPalette).setVisible(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_menu, menu);
        // WoS and Covers stay visible only when the meta-data flags hasWoS and hasCovers are set.
        if (!hasWoS)
            menu.findItem(R.id.WoS).setVisible(false);
        if (!hasCovers)
            menu.findItem(R.id.Covers).setVisible(false);
        updateMenuChecks(menu);
        /* Hide the checkable items on API 11+ */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            menu.findItem(R.id.Names).setVisible(false);
            menu.findItem(R.id.FirstBA).setVisible(false);
            menu.findItem(R.id.SortD).setVisible(false);
            menu.findItem(R.id.WhiteUI).setVisible(false);
            menu.findItem(R.id.BoxArt).setVisible(false);
            menu.findItem(R.id.Grid).setVisible(false);
            menu.findItem(R.id.Tiles).setVisible(false);
            menu.findItem(R.id.NoMedia).setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases the controller, the thumbnail loader and the Dropbox worker, then reports the
        // session length measured from createdTime.
        if (controller != null)
            controller.exit();
        factory.releaseThumbnails();
        if (dropbox != null)
            dropbox.shutdown();
        helper.trackScreenWithValue("AppStop", SystemClock.elapsedRealtime() - createdTime);
        helper.endSession();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        View item;

        /* Intercept iCade/PowerA events */
        if (icadeEnabled) {
            // A null mapping swallows the key. A different key code is dispatched again, which
            // comes back through this method with the new code.
            event = InputHandler.mapRemoteKeyEvent(event);
            if (event == null)
                return true;
            if (event.getKeyCode() != keyCode) {
                /* Re-dispatch the converted event */
                dispatchKeyEvent(event);
                return true;
            }
        }

        /* Intercept Wiimote events */
        if (wmoteEnabled) {
            event = InputHandler.mapLegacyKeyEvent(event);
            if (event.getKeyCode() != keyCode) {
                dispatchKeyEvent(event);
                return true;
            }
        }

        /* Map gamepad and special keys to list actions */
        switch (keyCode) {
        case KeyEvent.KEYCODE_SEARCH:
            handleMenuAction(R.id.Scan, false);
            return true;
        case KeyEvent.KEYCODE_BUTTON_A:
        case KeyEvent.KEYCODE_BUTTON_START:
            // A and Start become Enter, and B becomes Back, with the same action. onKeyUp maps the
            // same buttons, so down and up events stay paired.
            dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
            return true;
        case KeyEvent.KEYCODE_BUTTON_B:
            dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK));
            return true;
        case KeyEvent.KEYCODE_BUTTON_X:
            // On older APIs X is consumed and does nothing, because there is no action bar popup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                handleMenuAction(android.R.id.home, false);
            return true;
        case KeyEvent.KEYCODE_BUTTON_Y:
        case KeyEvent.KEYCODE_BUTTON_SELECT:
            openOptionsMenu();
            return true;
        case KeyEvent.KEYCODE_BUTTON_L1:
            if (hasCovers)
                handleMenuAction(R.id.Covers, false);
            return true;
        case KeyEvent.KEYCODE_BUTTON_R1:
            // R1 opens the context menu of the selected row in whichever view is active.
            item = !gridMode ? getListView() : rootLayout.findViewById(R.id.Grid);
            item = item != null ? ((AbsListView)item).getSelectedView() : null;
            if (item != null)
                item.showContextMenu();
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onKeyEvent(com.bda.controller.KeyEvent event) {
        // Wraps the controller key in an Android KeyEvent with the same action and code, so it
        // goes through onKeyDown and onKeyUp like any other key.
        dispatchKeyEvent(new KeyEvent(event.getAction(), event.getKeyCode()));
    }

    /**
     * Only A, Start and B are mapped on release. Search, X, Y, L1 and R1 act on key down only.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        /* Intercept iCade/PowerA events */
        if (icadeEnabled) {
            event = InputHandler.mapRemoteKeyEvent(event);
            if (event == null)
                return true;
            if (event.getKeyCode() != keyCode) {
                /* Re-dispatch the converted event */
                dispatchKeyEvent(event);
                return true;
            }
        }

        /* Intercept Wiimote events */
        if (wmoteEnabled) {
            event = InputHandler.mapLegacyKeyEvent(event);
            if (event.getKeyCode() != keyCode) {
                dispatchKeyEvent(event);
                return true;
            }
        }

        /* Map gamepad keys to list actions */
        switch (keyCode) {
        case KeyEvent.KEYCODE_BUTTON_A:
        case KeyEvent.KEYCODE_BUTTON_START:
            dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
            return true;
        case KeyEvent.KEYCODE_BUTTON_B:
            dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK));
            return true;
        default:
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View item, int position, long id) {
        super.onListItemClick(listView, item, position, id);
        FCItem cur = fileList.getItemAt(position);
        // Items without a name are ignored.
        if (cur.getName() == null)
            return;
        if (cur.isDirectory()) {
            // Pending thumbnail loads are stopped before the new directory replaces the rows, and
            // the listing starts at the top.
            factory.stopThumbnails(); // Stop thumbnails from loading
            loadDirectory(cur.getPath());
        } else if (cur.isFromMenu()) {
            // A Dropbox item is downloaded first, and dropboxDownload opens it once all four
            // transfers have reported.
            lastPosition = listView != null ? listView.getFirstVisiblePosition() : 0;
            dropboxDownload(cur, true);
        } else {
            lastPosition = listView != null ? listView.getFirstVisiblePosition() : 0;
            openItem(cur);
        }
    }

    @Override
    public void onMotionEvent(MotionEvent event) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The check state is flipped before dispatch, so handleMenuAction receives the new state.
        // Items from the side popup also pass through here.
        if (item.isCheckable())
            item.setChecked(!item.isChecked());
        return handleMenuAction(item.getItemId(), item.isChecked());
    }

    @Override
    protected void onPause() {
        if (controller != null)
            controller.onPause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The first denied permission gives one toast and stops the loop. An empty result array
        // shows nothing.
        if (requestCode != 666)
            return;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.NoPerms_Msg).replace("XXX", helper.getAppName()),
                    Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controller != null)
            controller.onResume();
        // Lets the Dropbox client finish a login that returned to this activity.
        if (dropbox != null)
            dropbox.onLoginResumed();
    }

    @Override
    public void onStateEvent(StateEvent event) {
        // mogaConnected becomes true on the first connection and is never reset here, so a
        // disconnect toast appears only after a connection has been seen.
        if (event.getState() == StateEvent.STATE_CONNECTION) {
            if (event.getAction() == StateEvent.ACTION_CONNECTED)
                mogaConnected = true;
            if (mogaConnected)
                Toast.makeText(this, getString(event.getAction() == StateEvent.ACTION_CONNECTED ? R.string.MogaON : R.string.MogaOFF),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStop() {
        SharedPreferences prefs = helper.getPreferences();
        // commit writes synchronously before the activity stops. hideDotFiles and the input flags
        // are not written here.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("Version", helper.getVersionName());
        ed.putString("Path", currentPath);
        ed.putBoolean("ShowRealNames", showRealNames);
        ed.putBoolean("ShowBAFirst", showBoxArtFirst);
        ed.putBoolean("SortByDate", sortByDate);
        ed.putBoolean("ShowFAB", showFab);
        ed.putBoolean("WhiteUI", whiteUi);
        ed.putBoolean("Tiles", tilesMode);
        ed.putBoolean("GetBoxArt", getBoxArt);
        ed.putBoolean("Grid", gridMode);
        ed.putLong("LastTime", System.currentTimeMillis());
        ed.putInt("LastPos", lastPosition);
        ed.putInt("RunCount", runCount);
        ed.commit();
        super.onStop();
    }

    private void loadDirectory(String path) {
        // A directory opened by the user always starts at its first row.
        loadPath(path, 0);
    }

    private void loadPath(String path, int position) {
        // A null, empty or non-directory path falls back to the root of external storage.
        File dir = path != null && !path.equals("") ? new File(path) : null;
        if (dir == null || !dir.isDirectory())
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
        final File fdir = dir;
        final List<FCItem> results = new ArrayList<FCItem>();
        final Handler handler = new Handler();
        final ProgressDialog dialog = new ProgressDialog(this);

        /* Only show the dialog if loading takes longer than a second */
        final Runnable showDialog = new Runnable() {
            public void run() {
                if (!isFinishing())
                    dialog.show();
            }
        };
        dialog.setCancelable(false);
        // currentPath still holds the previous directory here. It is updated only in loadEnd.
        dialog.setMessage(getString(R.string.Loading).replaceAll("XXX", currentPath));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner is posted with a delay and removed in loadEnd, so fast listings never show
        // it.
        handler.postDelayed(showDialog, 1000);

        /* Runs on the UI thread once the directory has been listed */
        final Runnable loadEnd = new Runnable() {
            public void run() {
                handler.removeCallbacks(showDialog);
                if (!isFinishing())
                    dialog.dismiss();
                // An empty listing of a directory with an empty name, such as File("/"), changes
                // nothing, and the previous rows and path remain.
                if (results.isEmpty() && fdir.getName().equals(""))
                    return;
                currentPath = fdir.getAbsolutePath();
                lastPosition = position;
                // Both inserts go to index 0, so the final order is the no-file item, then the
                // parent item, then the directory entries.
                FCItem parentItem = factory.createParentItem(fdir.getParent());
                if (parentItem != null)
                    results.add(0, parentItem);
                if (noFileOk)
                    results.add(0, factory.createNoFileItem());
                // The same check as in onCreate runs again before any listing is shown.
                if (helper.getDexCrcValue() != (getResources().getInteger(R.integer.check_code) & 0xFFFFFFFFL)) {
                    finish();
                    return;
                }
                showItems(results);
                setTitle(currentPath);
                setSelection(position);
            }
        };

        /* Load all the displayed items and listen for callbacks when done */
        new Thread() {
            // results is filled only by this worker, before runOnUiThread posts loadEnd, so the UI
            // thread reads it after the list is complete.
            public void run() {
                results.addAll(factory.listDirectory(fdir));
                runOnUiThread(loadEnd);
            }
        }.start();
    }

    private void search(String origPattern, String query) {
        // The factory reports through this Handler. A message without a list is ignored, and
        // otherwise the rows are replaced, with a parent item for currentPath on top.
        factory.searchWithProgress(origPattern, query, new Handler() {
            public void handleMessage(Message message) {
                /* Return the accumulated list if we can */
                List<FCItem> results = (List<FCItem>)message.obj;
                if (results == null)
                    return;
                setTitle("Search Results");
                FCItem parentItem = factory.createParentItem(currentPath);
                if (parentItem != null)
                    results.add(0, parentItem);
                showItems(results);
            }
        });
    }

    private void showItems(List<FCItem> items) {

        // Passing null rebuilds the current items with a new layout, which the mode setters use
        // after a change.
        if (items == null && fileList != null)
            items = fileList.getItems();
        if (items == null)
            return;
        // The layout is chosen as tiles first, then white, then the default, separately for grid
        // and list.
        if (gridMode) {
            GridView gv = (GridView)rootLayout.findViewById(R.id.Grid);
            fileList = new FCList(this,
                tilesMode ? R.layout.grid_entry_tile :
                    whiteUi ? R.layout.grid_entry_white : R.layout.grid_entry,
                items);
            gv.setAdapter(fileList);
        } else {
            ListView lv = getListView();
            fileList = new FCList(this,
                tilesMode ? R.layout.file_entry_tile :
                    whiteUi ? R.layout.file_entry_white : R.layout.file_entry,
                items);
            setListAdapter(fileList);
        }
        fileList.notifyDataSetChanged();
    }

    private void setGridMode(boolean enable) {
        // Visibility is always applied, but the adapter is rebuilt only when the mode actually
        // changes.
        GridView gv = (GridView)rootLayout.findViewById(R.id.Grid);
        getListView().setVisibility(enable ? View.GONE : View.VISIBLE);
        gv.setVisibility(enable ? View.VISIBLE : View.GONE);
        if (enable != gridMode) {
            gridMode = enable;
            showItems(null);
        }
    }

    private boolean handleMenuAction(int id, boolean isChecked) {
        // The home button opens the side menu as a popup anchored to the action bar container,
        // found by its system id name. Without that view the press is consumed silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && id == android.R.id.home) {
            View v = null;
            View root = getWindow().getDecorView();
            int resId = getResources().getIdentifier("action_bar_container", "id", "android");
            if (root != null && resId != 0)
                v = root.findViewById(resId);
            if (v == null)
                return true;
            PopupMenu menu = new PopupMenu(this, v);
            menu.getMenuInflater().inflate(R.menu.file_side_menu, menu.getMenu());
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });
            updateMenuChecks(menu.getMenu());
            // Invalidating the options menu makes it pick up changes made from the popup.
            invalidateOptionsMenu();
            menu.show();
            return true;
        }
        else if (id == R.id.Quit) {
            finish();
            return true;
        } else if (id == R.id.Help) {
            helper.openFaq();
            return true;
        } else if (id == R.id.Tell) {
            helper.trackScreen("AppShare");
            helper.shareScreenshot(null, null, null);
            return true;
        } else if (id == R.id.Settings) {
            String pType = getPackageName();
            // The lazy group stops at the next dot: "com.dalbenor.abc.deluxe" and "com.dalbenor.abc" both
            // give "abc". Packages outside this prefix use "emulib".
            Matcher match = Pattern.compile("com\\.dalbenor\\.(.*?)(\\..*)?").matcher(pType);
            if (match.matches())
                pType = match.group(1);
            else
                pType = "emulib";
            // The extra "Mode" carries the matched name, and request code 2 sends the result to
            // onActivityResult.
            startActivityForResult(new Intent(this, Preferences.class)
                .putExtra("Mode", pType), 2);
            return true;
        } else if (id == R.id.DropBox) {
            if (helper.isUnlistedPackage()) {
                helper.openMarket(helper.getDeluxePackage(), getString(R.string.NoFeature_Msg).replace("XXX", helper.getAppName()));
                helper.trackScreen("DBoxBlock");
            } else if (helper.isTelevisionMode()) {
                Toast.makeText(this, "Cannot use DropBox on AndroidTV since it has no web browser.", Toast.LENGTH_SHORT).show();
            } else
                browseDropbox("/");
            return true;
        } else if (id == R.id.Names) {
            // These three settings need a fresh listing, which keeps the current scroll position
            // through lastPosition.
            showRealNames = isChecked;
            factory.setLoadFileInfo(showRealNames);
            loadPath(currentPath, lastPosition);
            return true;
        } else if (id == R.id.FirstBA) {
            showBoxArtFirst = isChecked;
            loadPath(currentPath, lastPosition);
            return true;
        } else if (id == R.id.SortD) {
            sortByDate = isChecked;
            factory.setSortByDate(sortByDate);
            loadPath(currentPath, lastPosition);
            return true;
        } else if (id == R.id.WhiteUI) {
            setWhiteUi(isChecked);
            return true;
        } else if (id == R.id.Tiles) {
            setTilesMode(isChecked);
            return true;
        } else if (id == R.id.Grid) {
            setGridMode(isChecked);
            return true;
        } else if (id == R.id.BoxArt) {
            // Turning box art off also stops thumbnail loads that are already running.
            if (!isChecked)
                factory.stopThumbnails();
            getBoxArt = isChecked;
            return true;
        } else if (id == R.id.NoMedia && currentPath != null) {
            File file = new File(currentPath + "/.nomedia");
            if (isChecked && file.exists())
                file.delete();
            else if (!isChecked && !file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception ex) {
                    Toast.makeText(this, "Sorry, cannot create " + file.getAbsolutePath(),
                        Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        } else if (id == R.id.Scan) {
            helper.promptText(getString(R.string.Scan),
                new Handler() {
                    public void handleMessage(Message message) {
                        String pat = (String)message.obj;
                        // The query is cleaned into a loose regex. For example, "  Super  Mario-3
                        // " loses the dash, is trimmed, and gives "Super.*Mario3".
                        pat = pat.replaceAll("[^A-Za-z0-9\\s]", "");
                        pat = pat.replaceAll("^\\s+", "");
                        pat = pat.replaceAll("\\s+$", "");
                        pat = pat.replaceAll("\\s+", ".*");

                        search(filePattern, pat);
                    }
                });
            return true;
        } else if (id == R.id.ChangeDir) {
            helper.promptText(getString(R.string.ChangeDir),
                new Handler () {
                    @Override
                    public void handleMessage(Message message) {
                        String itemPath = (String)message.obj;
                        itemPath = itemPath.replaceAll("^\\s+", "");
                        itemPath = itemPath.replaceAll("\\s+$", "");
                        try {
                            // A relative entry is resolved against currentPath. Empty input, a
                            // missing path or a plain file are ignored without a message.
                            File dir = itemPath.isEmpty() ? null : new File(itemPath.startsWith("/") ? itemPath : currentPath + "/" + itemPath);
                            if (dir != null && dir.exists() && dir.isDirectory())
                                loadDirectory(dir.getAbsolutePath());
                        } catch (Exception ex) {}
                    }
                });
            return true;
        } else if (id == R.id.Covers) {
            helper.trackScreen("Gallery");
            // The gallery opens on the current directory, and a picked file returns as request
            // code 1.
            startActivityForResult(new Intent().setAction(Intent.ACTION_VIEW)
                .setData(Uri.fromFile(new File(currentPath)))
                .setClassName(getPackageName(), "com.dalbenor.emulib.FileGallery"), 1);
            return true;
        } else if (id == R.id.WoS) {
            try {
                // The class is looked up at run time, and any failure leaves the press with no
                // effect.
                Class<?> wosClass = Class.forName("com.dalbenor.emulib.WorldOfSpectrum");
                startActivity(new Intent(Intent.ACTION_MAIN, null, this, wosClass));
                helper.trackScreen("WoS");
            } catch (Exception ex) {}
            return true;
        }
        return false;
    }

    private void dropboxDownload(final FCItem cur, final boolean andStart) {
        // With andStart the game file is fetched too, so four replies are expected instead of
        // three. All four downloads use the flag true, and the three-file case uses false.
        final int count = andStart ? 4 : 3;
        if (dropbox == null || cur.getPath() == null || cur.isDirectory())
            return;
        final ProgressDialog progDlg = new ProgressDialog(this);
        progDlg.setCancelable(true);
        progDlg.setCanceledOnTouchOutside(true);
        progDlg.setTitle(getString(R.string.DBDownload));
        progDlg.setMessage(getString(R.string.DBDownloading).replaceAll("XXX", cur.getName()));
        progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dlg) {
                dlg.dismiss();
                dropbox.clearQueues();
            }
        });
        progDlg.setProgress(0);
        progDlg.setMax(count);
        progDlg.show();

        String sName = cur.getPath().replaceFirst("\\.[^\\.]*$", "");
        Handler callback = new Handler() {
            int done = 0;
            public void handleMessage(Message msg) {
                // Replies that arrive after the activity started finishing are dropped, so no
                // dialog or item is touched.
                if (isFinishing())
                    return;
                progDlg.setMessage((msg.arg1 == 1 ? "Downloaded '" : "Failed to download '") + msg.obj + "'");
                if (++ done < count)
                    progDlg.incrementProgressBy(1);
                else {
                    if (!isFinishing())
                        progDlg.dismiss();
                    // The game opens only after every queued reply, failed ones included, has been
                    // counted.
                    if (andStart)
                        openItem(cur);
                    else if (fileList != null)
                        fileList.notifyDataSetChanged();
                }
            }
        };
        if (andStart) {
            dropbox.queueDownload(sName + ".sta", true, callback);
            dropbox.queueDownload(sName + ".sav", true, callback);
            dropbox.queueDownload(cur.getPath() + ".png", true, callback);
            dropbox.queueDownload(cur.getPath(), true, callback);
        } else {
            dropbox.queueDownload(sName + ".sta", false, callback);
            dropbox.queueDownload(sName + ".sav", false, callback);
            dropbox.queueDownload(cur.getPath() + ".png", false, callback);
        }
    }

    private void setWhiteUi(boolean enable) {
        GridView gv = (GridView)rootLayout.findViewById(R.id.Grid);
        // Both views get the background every time. The adapter is rebuilt only on a change,
        // because the row layouts depend on whiteUi.
        getListView().setBackgroundResource(enable ? R.drawable.stripes : R.drawable.carbonfibre);
        gv.setBackgroundResource(enable ? R.drawable.stripes : R.drawable.carbonfibre);
        if (enable != whiteUi) {
            whiteUi = enable;
            showItems(null);
        }
    }

    /**
     * These two times bracket each emulator run and are reported as "EmuStart" and "EmuStop".
     */
    private long emulatorStartTime;
    private long emulatorStopTime;
    private boolean startGame(String gamePath) {
        // Nothing is recorded when runFile fails. A null path, which the floating button can pass,
        // still reaches runFile.
        if (!factory.runFile(gamePath))
            return false;
        if (gamePath != null && !gamePath.equals("")) {
            SharedPreferences.Editor ed = helper.getPreferences().edit();
            // "LastFile" is what the floating button starts later.
            ed.putString("LastFile", gamePath);
            ed.commit();
        }
        emulatorStartTime = SystemClock.elapsedRealtime();
        // The "EmuStart" value is the time since the last return from the emulator, or since
        // onCreate.
        helper.trackScreenWithValue("EmuStart", emulatorStartTime - emulatorStopTime);
        return true;
    }

    private void browseDropbox(String dbPath) {
        if (dropbox == null)
            return;
        final ProgressDialog progDlg = new ProgressDialog(this);
        progDlg.setCancelable(true);
        progDlg.setCanceledOnTouchOutside(true);
        progDlg.setTitle(getString(R.string.DropBox));
        progDlg.setMessage(getString(R.string.DBFolder));
        progDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dlg) {
                dlg.dismiss();
                dropbox.clearQueues();
            }
        });
        progDlg.show();
        dropbox.queueListing(dbPath, new Handler() {
            public void handleMessage(Message msg) {
                // arg1 == 1 means the listing arrived and obj holds the entries. On failure the
                // current rows stay as they are.
                if (msg.arg1 != 1)
                    Toast.makeText(getBaseContext(), getString(R.string.DBFolderFailed), Toast.LENGTH_SHORT).show();
                else {
                    List<Metadata> entries = (List<Metadata>)msg.obj;
                    Pattern pat = Pattern.compile(filePattern);
                    List<FCItem> items = new ArrayList<FCItem>();
                    for (Metadata entry : entries) {
                        // Only file entries are kept, and only those whose name matches
                        // filePattern as a whole.
                        if (!(entry instanceof FileMetadata))
                            continue;
                        FileMetadata e = (FileMetadata)entry;
                        if (e != null && pat.matcher(e.getName()).matches())
                            items.add(factory.createItemFromInfo(e));
                    }
                    setTitle("DropBox Contents");
                    // The parent item is built from the local currentPath, not from the Dropbox
                    // path.
                    FCItem parentItem = factory.createParentItem(currentPath);
                    if (parentItem != null)
                        items.add(0, parentItem);
                    showItems(items);
                }
                // The spinner is dismissed after both success and failure, unless the activity is
                // finishing.
                if (!isFinishing())
                    progDlg.dismiss();
            }
        });
    }

    private void setTilesMode(boolean enable) {
        // Tile rows are drawn without dividers. The adapter is rebuilt only when the mode changes.
        getListView().setDividerHeight(enable ? 0 : 2);
        if (enable != tilesMode) {
            tilesMode = enable;
            showItems(null);
        }
    }

    private void updateToolBar(boolean propState) {
        if (toolBar != null)
            toolBar.setVisibility(propState || helper.isUnlistedPackage() ? View.VISIBLE : View.GONE);
    }

    /**
     * The adapter works on the list it receives, so replaceItem and removeItem change the same
     * list that showItems passed in. The section tables are built once, in the constructor.
     */
    public class FCList extends ArrayAdapter implements SectionIndexer {
        private Context context;
        private int layoutId;
        private List<FCItem> items;
        private HashMap<String, Integer> sectionIndex;
        private String[] sectionNames;

        public FCList(Context context, int layoutId, List<FCItem> items) {
            super(context, layoutId, items);
            this.context = context;
            this.layoutId = layoutId;
            this.items = items;
            // Each sort key maps to the first position where it appears. For example, keys A, A,
            // B, C, B give A at 0, B at 2 and C at 3.
            sectionIndex = new HashMap<String, Integer>();
            int i = 0;
            for (FCItem item : this.items) {
                String key = item.getSortKey();
                if (!sectionIndex.containsKey(key))
                    sectionIndex.put(key, i);
                ++ i;
            }
            sectionNames = sectionIndex.keySet().toArray(new String[0]);
            // Sorting by first position keeps the sections in list order, so the keys above give
            // [A, B, C]. The difference is reduced to -1, 0 or 1.
            Arrays.sort(sectionNames, new Comparator<String>() {
                public int compare(String lhs, String rhs) {
                    int diff = sectionIndex.get(lhs) - sectionIndex.get(rhs);
                    if (diff < 0)
                        diff = -1;
                    else if (diff > 0)
                        diff = 1;
                    return diff;
                }
            });
        }

        public FCItem getItemAt(int position) {
            return items.get(position);
        }

        public List<FCItem> getItems() {
            return items;
        }

        public boolean replaceItem(int position, FCItem newItem) {
            // An out-of-range position returns false and leaves the list unchanged.
            if (position < 0 || position >= items.size())
                return false;
            items.set(position, newItem);
            notifyDataSetChanged();
            return true;
        }

        public boolean removeItem(int position) {
            if (position < 0 || position >= items.size())
                return false;
            items.remove(position);
            notifyDataSetChanged();
            return true;
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public int getPositionForSection(int section) {
            // Section numbers are clamped to the valid range before the table lookup, and a
            // missing entry gives position 0.
            if (section < 0)
                section = 0;
            else if (section >= sectionNames.length)
                section = sectionNames.length - 1;
            return sectionIndex.get(sectionNames[section]) != null ? sectionIndex.get(sectionNames[section]) : 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // The position is clamped so the sort key is read from an existing item. The final
            // clamp keeps the result inside the section array.
            if (position < 0)
                position = 0;
            else if (position >= items.size())
                position = items.size() - 1;
            // sectionNames is in list order, not sorted, so it is searched in order; a missing key
            // gives -1, which becomes 0.
            int index = Arrays.asList(sectionNames).indexOf(items.get(position).getSortKey());
            if (index < 0) {
                /* A missing key: the first section */
                index = 0 - index - 1;
            }
            return index >= 0 ? (index >= sectionNames.length ? sectionNames.length - 1 : index) : 0;
        }

        @Override
        public Object[] getSections() {
            return sectionNames;
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            FCItem cur = items.get(position);
            // A recycled view is reused unless it is the toolbar, which is never used as a row.
            View view = rowView == null || rowView == toolBar ?
                LayoutInflater.from(context).inflate(layoutId, null) : rowView;
            // Only plain list rows alternate. Odd rows get a translucent black shade, and tiles
            // and grid stay transparent.
            view.setBackgroundColor(tilesMode || gridMode || (position & 1) == 0 ? Color.TRANSPARENT : 0x40000000);
            if (cur == null)
                return view;
            // bindView may return another view, so its result is what the adapter returns.
            view = cur.bindView(view, lastTime, gridMode, tilesMode, showBoxArtFirst);
            if (getBoxArt)
                cur.loadThumbnail(false, new Runnable() {
                    public void run() {
                        if (fileList != null)
                            fileList.notifyDataSetChanged();
                    }
                });
            return view;
        }
    }

    private void setupFab(boolean propState) {
        // The button is shown only on API 11 and later with a touchscreen, an action bar and the
        // preference enabled.
        propState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) && getActionBar() != null && propState;
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helper.isUnlistedPackage()) {
                    helper.trackScreen("MarketFAB");
                    helper.openMarket(helper.getDeluxePackage(), getString(R.string.UnlockMe_Msg).replace("XXX", helper.getAppName()));
                } else {
                    String lastFile = helper.getPreferences().getString("LastFile", null);
                    // A saved file that no longer exists is replaced by null before startGame is
                    // called.
                    if (lastFile != null && !new File(lastFile).exists())
                        lastFile = null; // Don't look for deleted files
                    startGame(lastFile);
                }
            }
        };
        // Layouts without the button skip all setup. Unlisted packages show a lock icon and open
        // the market on a tap.
        FAButton fab = (FAButton)rootLayout.findViewById(R.id.BigButton);

        if (fab != null) {
            if (helper.isUnlistedPackage())
                fab.setIcon(getResources().getDrawable(R.drawable.ic_lock_white_24dp));
            fab.setVisibility(propState ? View.VISIBLE : View.GONE);
            fab.setOnClickListener(click);
            fab.setClickable(true);
        }
    }
}

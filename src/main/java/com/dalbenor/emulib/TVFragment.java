/*
 * Shows an Android TV browser for ROM files, with one row of app actions followed by one row per
 * group of entries in the current folder. Settings are read from shared preferences in
 * onActivityCreated, passed on to the item factory, and saved again in onStop. Clicks go to the
 * menu handler, to folder navigation, or to launchFile, which starts emulation through the
 * factory. Any setting change rebuilds the whole listing through GoTo and showList. Timing values
 * taken at start, launch, and return are sent to the tracker. Thumbnail loads mark their card as
 * changed through selectItem so it redraws with its image.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TVFragment extends BrowseFragment {
    private FCFactory factory;
    private AppSettings helper;
    private ArrayObjectAdapter rootAdapter;

    /**
     * Index of the row to select: row 0 is the action row, and rows from 1 on are file groups.
     */
    private int lastRow;
    /**
     * Three elapsed-time stamps: fragment start, last emulator launch, and last return to the
     * browser. Their differences are sent as tracking values.
     */
    private long startTimeMillis;
    private long emuStartTime;
    private long resumeTime;
    private String currentPath;
    private String filePattern;
    private int runCount;
    /**
     * Time of the previous stop, read from preferences and passed to each item's bindView.
     */
    private long lastTime;
    private boolean showBAFirst;
    private boolean showRealNames;
    private boolean hasWoS;
    private boolean noFileOK;
    private boolean sortByDate;
    private boolean hideDotFiles;
    private boolean getBoxArt;
    private boolean whiteUI;


    /**
     * Makes path the current folder, lists it, and puts a parent entry first when the factory
     * returns one, so the folder above can be reached from the list.
     */
    private void GoTo(final String path, final int row) {
        this.currentPath = path;
        this.setTitle(this.helper.getAppName() + " | " + path);

        File file   = new File(path);
        List<FCFactory.FCItem> files = this.factory.listDirectory(file);
        FCFactory.FCItem item = this.factory.createParentItem(file.getParent());

        if (item != null)
            files.add(0,item);

        this.showList(files, row);
    }

    /**
     * The search runs with its own progress handling and delivers its result list to this handler
     * as obj. A null list leaves the screen unchanged, and currentPath is not changed by a search.
     */
    private void Search(final String pattern, final String query) {
        this.factory.searchWithProgress(pattern, query, new Handler() {
            public void handleMessage(Message m) {
                @SuppressWarnings("unchecked")
                List<FCFactory.FCItem> results = (List<FCFactory.FCItem>) m.obj;

                if (results == null) return;

                TVFragment.this.setTitle("Search Results");

                // The parent entry is built from currentPath, so the results list gives a way back
                // out of the search.
                FCFactory.FCItem item = TVFragment.this.factory.createParentItem(TVFragment.this.currentPath);

                if (item != null)
                    results.add(0, item);

                TVFragment.this.showList(results, 1);
            }
        });
    }

    /**
     * Rebuilds the whole adapter on every call. Row 0 holds the action items, with their check
     * states reflecting the current flags.
     */
    private void showList(List<FCFactory.FCItem> files, int row) {
        this.rootAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(new EntryPresenter());
        String group = null;
        int id = 1;
        List<FCFactory.FCItem> menuItems;

        this.rootAdapter.add(new ListRow(new HeaderItem(0,this.helper.getAppName()), rowAdapter));

        menuItems = this.factory.createMenuItems(R.menu.tv_menu);
        rowAdapter.addAll(0, menuItems);

        this.factory.setItemChecked(menuItems, R.id.SortD, this.sortByDate);
        this.factory.setItemChecked(menuItems, R.id.BoxArt, this.getBoxArt);
        this.factory.setItemChecked(menuItems, R.id.Names, this.showRealNames);
        this.factory.setItemChecked(menuItems, R.id.FirstBA, this.showBAFirst);
        this.factory.setItemChecked(menuItems, R.id.WhiteUI, this.whiteUI);

        // Both optional items are inserted at position 0, so when both are present the no-file
        // item comes before the WoS item.
        if (this.hasWoS)
            rowAdapter.add(0,this.factory.createItemWithIcon(
                    R.id.WoS, this.getResources().getString(R.string.WoS), null, R.drawable.tv_wos));

        if (this.noFileOK)
            rowAdapter.add(0, this.factory.createNoFileItem());

        // A new row starts each time an item's sort key differs from the previous item's. The list
        // must be ordered by sort key, or one key will show up under several headers.
        for (FCFactory.FCItem it : files) {
            String pathGroup = it.getSortKey();

            if ( group == null || rowAdapter == null || !group.equals(pathGroup) ) {
                rowAdapter = new ArrayObjectAdapter(new EntryPresenter());
                this.rootAdapter.add(new ListRow(new HeaderItem(id++, pathGroup), rowAdapter));
                group = pathGroup;
            }

            rowAdapter.add(it);
        }

        // id ends one past the last header ID, so valid rows are 0 to id-1. For example, with
        // three groups id is 4, and a stored row of 5 falls back to 0.
        this.lastRow = (row < 0 || row >= id) ? 0 : row;

        this.setAdapter(this.rootAdapter);
        this.setSelectedPosition(this.lastRow, false);
    }

    /**
     * Finds the row whose header equals the item's sort key and matches the item by identity. The
     * change notice makes the presenter rebind the card, for example once its thumbnail has
     * loaded. Returns false when the list has been rebuilt and the item is no longer shown.
     */
    private boolean selectItem(FCFactory.FCItem item) {
        if (this.rootAdapter == null) return false;

        String group = item.getSortKey();

        for (int i=0; i < this.rootAdapter.size(); i++) {
            ListRow row = (ListRow) this.rootAdapter.get(i);

            if (group.equals(row.getHeaderItem().getName())) {
                ArrayObjectAdapter items = (ArrayObjectAdapter) row.getAdapter();

                for (int j=0; j < items.size(); j++)
                    if (items.get(j) == item) {
                        items.notifyArrayItemRangeChanged(j, 1);
                        return true;
                    }
            }
        }

        return false;
    }

    /**
     * Actions return true. The toggle entries fall through to a full GoTo rebuild so the listing
     * and check marks match the new setting, and then return false. Unknown IDs return false
     * without rebuilding.
     */
    private boolean onMenuItemSelected(int item_id, boolean isQuickAction) {
        if ( item_id == R.id.Quit ) {
            getActivity().finish();
            return true;

        } else if ( item_id == R.id.Help ) {
            this.helper.openFaq();
            return true;

        } else if ( item_id == R.id.Tell ) {
            this.helper.trackScreen("AppShare");
            this.helper.shareScreenshot(null, null, null);
            return true;

        } else if ( item_id == R.id.Settings ) {
            // Takes the package segment after the fixed prefix as the settings mode, ignoring any
            // further dotted parts. For example, "fmsx.tv" after the prefix gives "fmsx", and a
            // package that does not match gives "emulib".
            Pattern  p = Pattern.compile("com\\.dalbenor\\.(.*?)(\\..*)?");
            Matcher  m = p.matcher(getActivity().getPackageName());
            String  mode = (m.matches()) ? m.group(1) : "emulib";
            Intent  intent = new Intent(this.getContext(), Preferences.class);

            // Request code 2 is not acted on in onActivityResult, so returning from settings does
            // not refresh the list.
            this.startActivityForResult(intent.putExtra("Mode", mode), 2);
            return true;

        } else if ( item_id == R.id.WoS ) {
            try {
                // The activity class is looked up by name at run time. If it is missing or fails
                // to start, the error is ignored and the item still counts as handled.
                Class<?> c = Class.forName("com.dalbenor.emulib.WorldOfSpectrum");

                startActivity(new Intent(Intent.ACTION_MAIN, null, this.getContext(), c));
                this.helper.trackScreen("WoS");
            } catch(Exception e) {};

            return true;

        } else if ( item_id == R.id.Scan ) {
            this.helper.promptText(getString(R.string.Scan), new Handler() {
                public void handleMessage(Message m) {
                    // Keeps letters, digits and spaces, trims, and joins words with ".*" to form a
                    // regex. For example, "  super  mario! " becomes "super.*mario".
                    String  value = ((String) m.obj).replaceAll("[^A-Za-z0-9\\s]", "");

                    value = value.replaceAll("^\\s+", "").replaceAll("\\s+$", "").replaceAll("\\s+", ".*");
                    TVFragment.this.Search(TVFragment.this.filePattern, value);
                }
            });

            return true;

        } else if ( item_id == R.id.ChangeDir ) {
            this.helper.promptText(getString(R.string.ChangeDir), new Handler() {
                public void handleMessage(Message m) {
                    // Trims the entry, resolves relative names against currentPath, and opens only
                    // an existing directory at row 1. Blank input or a bad path does nothing.
                    String fileName = ((String) m.obj).replaceAll("^\\s+", "").replaceAll("\\s+$", "");
                    File   file = null;

                    try {
                        if (!fileName.isEmpty()) {
                            if (!fileName.startsWith("/"))
                                fileName = TVFragment.this.currentPath + "/" + fileName;

                            file = new File(fileName);
                        }

                        if (file != null && file.exists() && file.isDirectory())
                            TVFragment.this.GoTo(file.getAbsolutePath(), 1);
                    } catch (Exception e) {
                    }
                }
            });

            return true;

        } else if ( item_id == R.id.SortD ) {
            this.sortByDate = !this.sortByDate;
            this.factory.setSortByDate(this.sortByDate);
        } else if ( item_id == R.id.Names ) {
            this.showRealNames = !this.showRealNames;
            this.factory.setLoadFileInfo(this.showRealNames);
        } else if ( item_id == R.id.FirstBA )
            this.showBAFirst = !this.showBAFirst;
        else if ( item_id == R.id.WhiteUI )
            this.setWhiteBackground(this.whiteUI = !this.whiteUI);
        else if ( item_id == R.id.BoxArt ) {
            // Turning box art off also stops any thumbnail loading already under way.
            if (!(this.getBoxArt = !this.getBoxArt))
                this.factory.stopThumbnails();
        } else
            return false;
        this.GoTo(this.currentPath, this.lastRow);
        return false;
    }

    /**
     * Records nothing unless the factory reports that the file was started.
     */
    private boolean launchFile(String fileName) {
        if (!this.factory.runFile(fileName))
            return false;

        // Saved as the last file only when a name was given; commit writes to storage before
        // returning.
        if (fileName != null && !fileName.equals("")) {
            SharedPreferences.Editor editor = this.helper.getPreferences().edit();
            editor.putString("LastFile", fileName);
            editor.commit();
        }

        // Measures the time from the last return to the browser until this launch.
        this.emuStartTime = SystemClock.elapsedRealtime();
        this.helper.trackScreenWithValue("EmuStart", this.emuStartTime - this.resumeTime);

        return true;
    }

    private class EntryPresenter extends Presenter {
        @Override
        public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            // Each card always uses the white entry layout and a fixed 480x380 size, and is
            // focusable for remote-control navigation.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_entry_white, null);

            view.setLayoutParams(new ViewGroup.LayoutParams(480, 380));
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);

            return new Presenter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object object) {
            final FCFactory.FCItem item = (FCFactory.FCItem) object;
            View view = viewHolder.view;

            if (item == null)
                return;

            item.bindView(view,lastTime,false,true,showBAFirst);

            // The thumbnail callback goes through selectItem so the card rebinds and shows the
            // loaded image.
            if (TVFragment.this.getBoxArt)
                item.loadThumbnail(false, new Runnable() {
                    @Override
                    public void run() {
                        TVFragment.this.selectItem(item);
                    }
                });
        }

        @Override
        public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {}
    }

    private void setWhiteBackground(boolean whiteUI) {
        this.whiteUI = whiteUI;
        // Needs the fragment's view to exist, so it can only run once that view has been created.
        this.getView().setBackgroundResource(whiteUI ? R.drawable.stripes : R.drawable.carbonfibre);
    }

    /**
     * Order matters here. Manifest flags are read first, preference defaults are applied before
     * preferences are read, and settings are passed to the factory before the first listing. The
     * integrity and Intent checks can finish the activity before any UI setup.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.resumeTime = this.startTimeMillis = SystemClock.elapsedRealtime();

        Activity container = this.getActivity();
        PackageManager  mgr = container.getPackageManager();
        ApplicationInfo app = null;
        boolean         upgraded = false;
        final Runnable  postResume = new Runnable() { public void run() { TVFragment.this.GoTo(TVFragment.this.currentPath, TVFragment.this.lastRow); } };

        this.helper  = new AppSettings(container);
        this.factory = new FCFactory(container);

        this.noFileOK = false;
        this.hasWoS   = false;
        this.filePattern = ".*";

        // If the manifest has no meta-data, the exception is swallowed and all three defaults set
        // above stay. A missing filePattern alone falls back to ".*".
        try {
            app = mgr.getApplicationInfo(container.getPackageName(), PackageManager.GET_META_DATA);
            mgr.getPackageInfo(container.getPackageName(), 0);

            Bundle metaData = app.metaData;

            this.noFileOK = metaData.getBoolean("noFileOK");
            this.hasWoS = metaData.getBoolean("hasWoS");
            this.filePattern = metaData.getString("filePattern");

            this.filePattern = (this.filePattern != null) ? this.filePattern : ".*";
        } catch(Exception e) {}

        Preferences.setDefaults(container);

        SharedPreferences pref = this.helper.getPreferences();
        this.runCount = pref.getInt("RunCount", 0);
        this.lastTime = pref.getLong("LastTime", System.currentTimeMillis());

        // Preferences are read first so the default path only applies when no folder was saved.
        this.currentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        this.currentPath = pref.getString("Path", this.currentPath);

        this.lastRow = pref.getInt("LastRow", 1);
        this.showRealNames = pref.getBoolean("ShowRealNames", true);
        this.showBAFirst = pref.getBoolean("ShowBAFirst", false);
        this.sortByDate = pref.getBoolean("SortByDate", false);
        this.hideDotFiles = pref.getBoolean("HideDotFiles", false);
        this.whiteUI = pref.getBoolean("WhiteUI", true);
        this.getBoxArt = pref.getBoolean("GetBoxArt", false);

        // Default folder and parent icons.
        this.factory.setFolderIcon(R.drawable.tv_folder);
        this.factory.setParentIcon(R.drawable.tv_parent);
        this.factory.setFolderLabel("Folders");
        this.factory.setLoadFileInfo(this.showRealNames);
        this.factory.setSortByDate(this.sortByDate);
        this.factory.setHideHidden(this.hideDotFiles);

        this.helper.trackScreen("AppStart");

        String previousVersion = pref.getString("Version", "");

        // With no current version name, the stored one is adopted and no upgrade is reported. A
        // fresh install stores "" as the previous version, so a named version counts as an upgrade
        // and shows the changelog.
        if (this.helper.getVersionName() == null)
            this.helper.setVersionName(previousVersion);
        else if (!this.helper.getVersionName().equals(previousVersion)) {
            this.helper.trackScreen("Upgrade " + previousVersion + "=>" + this.helper.getVersionName());
            upgraded = true;
        }

        // Check for updates, application integrity and Intent.
        this.helper.checkForUpdates();

        // The resource integer is masked to its unsigned 32-bit value before the comparison; on a
        // mismatch the activity finishes without showing anything.
        if (this.helper.getDexCrcValue() != (this.getResources().getInteger(R.integer.check_code) & 0xffffffffL)) {
            container.finish();
            return;
        }

        Intent intent = container.getIntent();

        // A VIEW Intent on a folder opens the browser there at row 1. On a file, it launches the
        // file and closes the browser without showing a list.
        if ( Intent.ACTION_VIEW.equals(intent.getAction())) {
            String libPath = this.helper.resolveUriPath(intent.getData());

            if ( libPath != null ) {
                File f = new File(libPath);

                if ( f.isDirectory() ) {
                    this.currentPath = f.getAbsolutePath();
                    this.lastRow = 1;
                } else if ( f.isFile() ) {
                    launchFile(f.getAbsolutePath());
                    container.finish();
                    return;
                }
            }
        }

        // Basic UI initialization.
        this.setTitle(this.helper.getAppName());
        this.setBadgeDrawable(this.helper.getAppIcon());
        this.setHeadersState(HEADERS_ENABLED);
        this.setHeadersTransitionOnBackEnabled(true);
        this.setBrandColor(getResources().getColor(R.color.toolbar_top));
        this.setWhiteBackground(this.whiteUI);
        this.setOnItemViewClickedListener(new OnItemViewClickedListener() {
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                FCFactory.FCItem fci = (FCFactory.FCItem) item;

                // The selected row is stored before handling the click, so a later rebuild or
                // return from emulation goes back to this row.
                TVFragment.this.lastRow = TVFragment.this.getSelectedPosition();

                if (fci == null)
                    return;

                // Only action items carry a non-zero menu ID. Folders open at row 0, and files are
                // launched.
                if (fci.getMenuId() != 0) {
                    TVFragment.this.onMenuItemSelected(fci.getMenuId(),false);
                } else if (fci.isDirectory()) {
                    TVFragment.this.GoTo(fci.getPath(), 0);
                } else if (TVFragment.this.launchFile(fci.getPath())) {
                    fci.resetFlags();
                    TVFragment.this.runCount++;
                }
            }
        });

        // After an upgrade, the first listing waits until the changelog hands back the postResume
        // runnable.
        if (upgraded)
            this.helper.showChangelog(postResume);
        else
            postResume.run();

        // Request runtime permissions.
        AppSettings.requestMissingPermissions(container, 666);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SharedPreferences pref = this.helper.getPreferences();

        // Only request code 0 is acted on. It is treated as the end of an emulation run, which is
        // logged with its length.
        if (requestCode == 0) {
            this.resumeTime = SystemClock.elapsedRealtime();
            this.helper.trackScreenWithValue("EmuStop", this.resumeTime - this.emuStartTime);

            // Only the last selected row is redrawn when the adapter exists; otherwise the folder
            // is listed again.
            if (this.rootAdapter != null)
                this.rootAdapter.notifyArrayItemRangeChanged(this.lastRow,1);
            else
                this.GoTo(this.currentPath, this.lastRow);
        }
    }

    public void onDestroy() {
        this.factory.releaseThumbnails();
        this.helper.trackScreenWithValue("AppStop", SystemClock.elapsedRealtime() - this.startTimeMillis);
        this.helper.endSession();
        super.onDestroy();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 666) {
            for (int permission : grantResults) {
                // The first denied permission shows one toast, with the app name put in place of
                // "XXX", and the rest are not checked.
                if ( permission != PackageManager.PERMISSION_GRANTED ) {
                    Toast.makeText(getActivity(), getString(R.string.NoPerms_Msg).replace("XXX", this.helper.getAppName()), Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
    }

    /**
     * Saves the settings that onActivityCreated reads back, including the version the next start
     * compares against.
     */
    public void onStop() {
        SharedPreferences.Editor editor = this.helper.getPreferences().edit();

        editor.putString("Version", this.helper.getVersionName());
        editor.putString("Path", this.currentPath);
        editor.putBoolean("ShowRealNames", this.showRealNames);
        editor.putBoolean("ShowBAFirst", this.showBAFirst);
        editor.putBoolean("SortByDate", this.sortByDate);
        editor.putBoolean("WhiteUI", this.whiteUI);
        editor.putBoolean("GetBoxArt", this.getBoxArt);
        editor.putLong("LastTime", System.currentTimeMillis());
        // The saved row is the current selection, not lastRow.
        editor.putInt("LastRow", this.getSelectedPosition());
        editor.putInt("RunCount", this.runCount);
        editor.commit();
        super.onStop();
    }
};

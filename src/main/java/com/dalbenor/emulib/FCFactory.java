/*
 * Builds, lists, labels and launches the entries of a file chooser for emulator data files. An
 * ordered list of TypeInfo entries is matched against filenames to decide which emulator package
 * and activity handle a file and which icon it shows. When the running package is not
 * "com.dalbenor.emu", its own pattern is placed ahead of the built-in ones. FCItem objects are
 * inner instances that read the factory's activity, icons, folder label, sort mode and type list.
 * They wrap files, parent links, menu entries and Dropbox metadata, and lazily work out titles,
 * size text, side-file flags and thumbnails when a list row is bound. Directory listing and a
 * cancelable recursive search yield sorted FCItem lists. runFile turns a chosen path into a view
 * intent, first re-gzipping a zip archive's runnable entry on a background thread, and
 * deleteRelatedFiles removes the side files kept beside a data file or in the app directory.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FCFactory
{
    /**
     * Used for resources, dialogs, intents and UI-thread posts; every FCItem made by this factory
     * reads it through the enclosing instance.
     */
    private Activity              activity;
    /**
     * Supplies the app directory, cached side-file paths, package resolution and the market
     * fallback used by runFile, deleteRelatedFiles and the FCItem flag checks.
     */
    private AppSettings           cacheDirs;
    /**
     * Box art worker; it is null between releaseThumbnails and the next startThumbnails.
     */
    private BoxArtFetcher         thumbnails;
    /**
     * Given to directory items by FCItem(File), so setFolderIcon only affects items built after
     * the call.
     */
    private int                   folderIcon = R.drawable.ic_menu_archive;
    private int                   parentIcon = R.drawable.ic_menu_revert;
    private String                folderLabel = "(Folders)";
    /**
     * When true, each file item computes its title while being built and may show a scanned name
     * in place of the file name.
     */
    private boolean               loadFileInfo = true;
    /**
     * Only files are dropped by this setting in listDirectory; directories whose names start with
     * a dot are still listed.
     */
    private boolean               hideHidden = false;
    /**
     * Switches both comparators and getSortKey from first-letter name order to newest-first month
     * grouping.
     */
    private boolean               sortByDate = false;
    /**
     * Walked in order by findType and the FCItem constructors, and the first match wins, so the
     * package entry added first overrides the built-in types.
     */
    public final ArrayList<TypeInfo> types;

    /**
     * Ties one filename pattern to an emulator package, the activity class launched under
     * "com.dalbenor.emu", and an icon looked up once.
     */
    public static class TypeInfo
    {
        public String        name = null;
        public String        packageName = null;
        public String        activityClass = null;
        public Pattern       pattern = null;
        /**
         * -1 means not looked up yet. A failed lookup stores getIdentifier's 0, which is kept and
         * not retried.
         */
        private int          iconId = -1;
        
        public TypeInfo (String name, String packageName, String regex)
        {
            this.name = name;
            this.packageName = packageName;
            // With a null name this becomes "com.dalbenor.emulib.MainActivity".
            this.activityClass = "com.dalbenor." +
                                 (name!=null?name:"emulib") +
                                 ".MainActivity";

            // A null regex becomes ".*", which matches every filename, so such an entry claims all
            // files when it is first in the list.
            if (regex == null)
                regex = ".*";
            this.pattern = Pattern.compile(regex);
            this.iconId = -1;
        }

        public boolean matchesFile (String filename)
        {
            // matches() must cover the whole name, which is why each pattern starts with ".*". The
            // "(?i)" after the dot makes the rest case-insensitive, so "Game.GBA.GZ" matches the
            // vgba pattern.
            return this.pattern.matcher(filename).matches();
        }

        public int getIconId (Context ctx)
        {
            if (iconId < 0)
            {
                // name is preferred over packageName. A trailing ".deluxe" is dropped, then
                // everything up to the last dot, so "com.dalbenor.vgba.deluxe" looks up
                // "drawable/vgba".
                String pkgname = name!=null?name:packageName;
                try
                {
                    if (pkgname != null)
                        iconId = ctx.getResources().
                                 getIdentifier("drawable/" + pkgname.replaceFirst("\\.deluxe$","").replaceFirst("^.*\\.",""),
                                               null,
                                               ctx.getPackageName());
                }
                catch (Exception e)
                {
                }
            }
            return iconId;
        }
    }

    /**
     * Several extensions appear twice: .rom and .dsk in both "fmsx" and "colem", and .dsk and .fdi
     * also in "speccy". Because the earlier entry wins, "x.rom" is run by "fmsx". The optional
     * "(\\.gz)?" also accepts the gzip copies written by unzipAndRun.
     */
    private static final TypeInfo[] knownTypes = {
        // Base filepatterns to be handled
        new TypeInfo("zip", "com.dalbenor.zip",     ".*\\.(?i)(zip)"),
        new TypeInfo("vgba","com.dalbenor.vgba",    ".*\\.(?i)(gba|agb)(\\.gz)?"),
        new TypeInfo("vgb", "com.dalbenor.vgb",     ".*\\.(?i)(gb|gbc|cgb|sgb)(\\.gz)?"),
        new TypeInfo("ines","com.dalbenor.ines",    ".*\\.(?i)(nes|fds)(\\.gz)?"),
        new TypeInfo("mg",  "com.dalbenor.mg",      ".*\\.(?i)(sms|gg|sc|sg|sf)(\\.gz)?"),
        new TypeInfo("fmsx","com.dalbenor.fmsx",    ".*\\.(?i)(rom|mx1|mx2|dsk|fdi|cas)(\\.gz)?"),
        new TypeInfo("speccy","com.dalbenor.speccy",".*\\.(?i)(z80|sna|tap|tzx|trd|img|dsk|scl|mgt|fdi|\\$)(\\.gz)?"),
        new TypeInfo("colem","com.dalbenor.colem",  ".*\\.(?i)(rom|dsk|cv|col)(\\.gz)?"),
    };

    /**
     * Works on a bare name or a full path: "Pack.ZIP" and "/a/b.zip" match, but "b.zip.gz" does
     * not.
     */
    private static boolean isZipFile(String filename)
    {
        return filename.matches("(?i).*\\.zip");
    }

    /**
     * Walks depth first, adding an item for each accepted file and recursing into directories,
     * which the filter therefore has to accept. Results go into the caller's list, which is also
     * returned. The interrupt flag is checked once on entry to each directory, so a cancelled
     * search stops before the next directory and not in the middle of one. A null listFiles
     * result, as for an unreadable directory, adds nothing. An exception ends the current
     * directory silently.
     */
    private List<FCItem> collectFiles (final FileFilter filter,
                                       final File dir,
                                       final List<FCItem> items)
    {
        if (Thread.currentThread().isInterrupted() == true)
            return items;

        try
        {
            File[] files = dir.listFiles(filter);
            
            if (files != null)
                for (File f : files)
                {
                    if (f.isDirectory() == true)
                        collectFiles(filter, f, items);
                    else
                        items.add(createItemFromFile(f));
                }
        }
        catch (Exception e)
        {
        }

        return items;
    }

    /**
     * Builds the type list once. The list is final and shared by every item this factory creates.
     */
    public FCFactory (Activity activity)
    {
        String pkgname;
        
        this.activity = activity;
        cacheDirs = new AppSettings(activity);
        thumbnails = new BoxArtFetcher (activity, cacheDirs.getAppDir()); 

        // Construct list of known types
        types = new ArrayList<TypeInfo>();
        pkgname = activity.getPackageName();
        // "com.dalbenor.emu" gets only the built-in types. Any other package first adds an entry
        // for itself.
        if (pkgname.equals("com.dalbenor.emu") == false)
        {
            // First we get the file pattern from the manifest meta-data
            String pkgfiles = null;
            try
            {
                // The package's own regex comes from the "filePattern" manifest meta-data. If the
                // key or the bundle is missing, pkgfiles stays null (a null bundle throws and is
                // caught), and the entry then matches every filename.
                pkgfiles = activity.getPackageManager().
                                 getApplicationInfo(pkgname,
                                                    PackageManager.GET_META_DATA).
                                 metaData.getString("filePattern");
            }
            catch (Exception e)
            {
            }
            // Second we add this as first entry - and we must check all 
            // entries to catch the correct name for the icon
            String shortname = null;
            // A match on the plain or ".deluxe" package gives shortname. For example,
            // "com.dalbenor.vgba.deluxe" yields "vgba", the activity
            // "com.dalbenor.vgba.MainActivity" and the drawable "vgba". An unlisted package keeps
            // a null name, so its icon comes from the last segment of the package name.
            for (TypeInfo ti : knownTypes)
                if (pkgname.equals(ti.packageName) ||
                    pkgname.equals(ti.packageName + ".deluxe"))
                {
                    shortname = ti.name;
                    break;
                }
            types.add(new TypeInfo(shortname,pkgname,pkgfiles));
        }
        // Third we add all known other ones as possible file types
        for (TypeInfo ti : knownTypes)
            types.add(ti);
    }

    /**
     * Read when each item is constructed, so lists built earlier keep their titles and names.
     */
    public void setLoadFileInfo (boolean doload)
    {
        loadFileInfo = doload;
    }

    public void setSortByDate (boolean doSortByDate)
    {
        sortByDate = doSortByDate;
    }

    /**
     * Returns the first type whose pattern matches the whole string, or null. Bare zip entry names
     * and full paths both work because every pattern begins with ".*".
     */
    public TypeInfo findType (String filename)
    {
        for (TypeInfo t : types)
            if (t.matchesFile(filename))
                return t;
        return null;
    }

    /**
     * The title becomes the item name. A null path gives thumbState 1 and no info, title or flags
     * lookups, and the menu id is what setItemChecked searches for.
     */
    public FCItem createItemWithIcon (int menuId, String title, String info, int icon)
    {
        FCItem item = new FCItem(title, info, null, icon);
        item.setMenuId(menuId);
        return item;
    }
    /**
     * The name "NO FILE" with a null path means no thumbnail, title or flag checks are made for
     * this row.
     */
    public FCItem createNoFileItem ()
    {
        return new FCItem("NO FILE",
                          activity.getString(R.string.RunNoFile),
                          null,
                          cacheDirs.getIconResId());
    }
    public FCItem createFileItem (String filename)
    {
        return new FCItem(new File(filename), loadFileInfo);
    }
    /**
     * Returns null for a null or empty dirname. Otherwise the ".." item carries dirname as its
     * path and counts as a directory, so it gets no thumbnail and no flags.
     */
    public FCItem createParentItem (String dirname)
    {
        return dirname!=null&&!dirname.equals("")?
               new FCItem("..",
                          activity.getString(R.string.ParentFolder),
                          dirname,
                          parentIcon):null;
    }
    /**
     * Wraps remote metadata; the item's path points into the activity's cache directory.
     */
    public FCItem createItemFromInfo (FileMetadata info)
    {
        return new FCItem(info);
    }
    public FCItem createItemFromFile (File file)
    {
        return new FCItem(file, loadFileInfo);
    }


    /**
     * Clears the pending fetch queue but keeps the worker. startThumbnails builds a worker only
     * when releaseThumbnails has dropped the old one.
     */
    public void stopThumbnails ()
    {
        if (thumbnails != null)
            thumbnails.clearQueue();
    }
    public void startThumbnails ()
    {
        if (thumbnails == null)
            thumbnails = new BoxArtFetcher (activity, cacheDirs.getAppDir());
    }
    /** Ends the box art worker, for a screen that is being destroyed; startThumbnails starts a new one */
    public void releaseThumbnails ()
    {
        if (thumbnails != null)
            thumbnails.stopWorker();
        thumbnails = null;
    }

    public void setFolderIcon (int icon)
    {
        folderIcon = icon;
    }
    public void setParentIcon (int icon)
    {
        parentIcon = icon;
    }

    public void setHideHidden (boolean mode)
    {
        hideHidden = mode;
    }

    public void setFolderLabel (String folderlbl)
    {
        folderLabel = folderlbl;
    }

    /**
     * Sorts ascending, ignoring case, by the shown name, which may be a scanned name rather than
     * the file name.
     */
    private static final Comparator<FCItem> nameComparator = new Comparator<FCFactory.FCItem>()
        {
            public int compareName (FCItem p1, FCItem p2)
            {
                return p1.name.compareToIgnoreCase(p2.name);
            }
            public int compare (FCItem p1, FCItem p2)
            {
                return compareName(p1,p2);
            }
        };
 /**
  * Gives the "yyyy-MM" group keys returned by getSortKey in date mode; one static instance is
  * shared by all items.
  */
 private static final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
 /**
  * Orders newest first: times of 2000 ms and 1000 ms give -1, so the 2000 ms item comes first.
  * Comparing the values, rather than subtracting them, keeps a large long difference from being
  * cut down to an int.
  */
 private static final Comparator<FCItem> dateComparator = new Comparator<FCFactory.FCItem>()
        {
            public int compareDate (FCItem p1, FCItem p2)
            {
                return (p1.modifiedTime < p2.modifiedTime?1:
                        p1.modifiedTime > p2.modifiedTime?-1:
                        0);
            }
            public int compare (FCItem p1, FCItem p2)
            {
                return compareDate(p1, p2);
            }
        };


    /**
     * Searches every storage root for files that pass both optional patterns. It returns them
     * sorted by the current mode, or null if the thread is interrupted. A non-empty regex is ORed
     * with a zip pattern, so archives are always kept. The search text is placed inside "(?i).*…*"
     * as a regex fragment, so "mario" keeps "Super Mario.gba". A null or empty argument turns its
     * test off.
     */
    public List<FCItem> searchFiles (String regex, String search)
    {
        final Pattern regpat = (regex == null || regex.length() == 0)?
                               null:Pattern.compile("("+regex+")|(.*\\.(?i)zip)");
        final Pattern subpat = (search == null || search.length() == 0)?
                               null:Pattern.compile("(?i).*"+search+".*");

        final FileFilter filter = new FileFilter ()
        {
            public boolean accept (File file)
            {
                // Directories always pass so that collectFiles can go into them; they never become
                // items themselves.
                if (file.isDirectory()) return true;

                String filename = file.getName();
                // A file is rejected as soon as either active pattern fails to match its whole
                // name.
                return (regpat != null && !regpat.matcher(filename).matches()) ||
                       (subpat != null && !subpat.matcher(filename).matches())?
                       false:true;
            }
        };

        List<FCItem> items = new ArrayList<FCFactory.FCItem>();
        File[] rootDirs;

        // getExternalFilesDirs gives one app directory per volume, and some entries can be null.
        // Stripping from "/Android" onward turns "/storage/emulated/0/Android/data/p/files" into
        // "/storage/emulated/0", so the whole volume is searched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            rootDirs = activity.getExternalFilesDirs(null);
            if (rootDirs != null)
                // Resulting paths should be converted to removable storage
                // paths by removing the ending "/Android/..."
                for (int z = 0; z < rootDirs.length; ++ z)
                    if (rootDirs[z] != null)
                        rootDirs[z] = new File(rootDirs[z].getAbsolutePath()
                                              .replaceAll("\\/Android.*$", ""));
        }
        else
        {
            // Older releases get a single root, found by probing fixed mount points in order.
            rootDirs = new File[1];
        
            if (new File("/storage/sdcard").exists() ||
                new File("/storage/sdcard0").exists())
                rootDirs[0] = new File("/storage");
            else
            if (new File("/mnt/sdcard").exists() ||
                new File("/mnt/sdcard0").exists())
                rootDirs[0] = new File("/mnt");
            else
                rootDirs[0] = new File("/sdcard");
        }

        if (rootDirs != null)
            for (File root : rootDirs)
                if (root != null)
                {
                    Log.i("emulib","SearchFiles(): Searching '"+root.getAbsolutePath()+"'...");
                    collectFiles(filter, root, items);
                    // Returning null instead of a partial list tells searchWithProgress that
                    // nothing should be delivered.
                    if (Thread.currentThread().isInterrupted() == true)
                        return null;
                }
        Collections.sort(items, sortByDate? dateComparator:nameComparator);
        return items;
    }

    /**
     * Updates only the first item with this menu id and returns true; later duplicates are left
     * unchanged. Returns false when no item matches.
     */
    public boolean setItemChecked(List<FCItem> items, int menuId, boolean isChecked)
    {
        for (FCItem m : items)
            if (m.getMenuId() == menuId)
            {
                m.setChecked(isChecked);
                return true;
            }
        return false;
    }

    /**
     * Runs searchFiles on a new thread behind a cancelable spinner. The sorted list reaches
     * handler as a message with what 1 and obj set to the List<FCItem>. Cancelling dismisses the
     * dialog and interrupts the thread. searchFiles then returns null and no message is sent.
     * Nothing is sent if the activity is finishing.
     */
    public void searchWithProgress (final String regex,
                                    final String search,
                                    final Handler handler)
    {
        final ProgressDialog searching = new ProgressDialog(activity);
        searching.setCancelable(true);
        searching.setTitle(activity.getString(R.string.SearchingFiles));
        searching.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        searching.setMessage(activity.getString(R.string.PleaseWait));

        final Thread searcher = new Thread ()
        {
            @Override
            public void run ()
            {
                List<FCItem> items = searchFiles(regex, search);
                if (activity.isFinishing() == false)
                {
                    searching.dismiss();
                    if (items != null)
                        handler.sendMessage(handler.obtainMessage(1,items));
                }
            }
        };

        searching.setOnCancelListener(new DialogInterface.OnCancelListener ()
            {
                @Override
                public void onCancel (DialogInterface dialog)
                {
                    dialog.dismiss();
                    searcher.interrupt();
                }
            });

        // The dialog is shown before the thread starts, so the thread's dismiss cannot come before
        // show.
        searching.show();
        searcher.start();
    }


    /**
     * Finds the first non-directory entry whose type is not zip. That entry is written
     * gzip-compressed to a ".gz" file placed by the archive's folder, and then run. Returns true
     * when a cached copy was launched or when the background copy has started, in which case the
     * launch comes later through handler message 1. Returns false when no runnable entry exists or
     * setup fails.
     */
    private boolean unzipAndRun (final String zipFilename)
    {
        File destFile = null;
        ZipFile zipFile;
        final InputStream inStream;
        final GZIPOutputStream outStream;
        final String destPath;
        ZipEntry entry = null, content = null;
        TypeInfo type = null;

        try
        {
            zipFile = new ZipFile(zipFilename);
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();)
            {
                entry = e.nextElement();
                // Zips inside the archive are skipped, so the loop stops at the first entry that
                // some emulator handles.
                if (entry.isDirectory() == false &&
                    (type = findType(entry.getName())) != null &&
                    !type.packageName.equals("com.dalbenor.zip"))
                {
                    // Found content to run inside zipfile
                    content = entry;
                    break;
                }
            }

            // Both checks are needed: type may still hold the zip type of the last entry examined
            // while content is null.
            if (type == null || content == null)
            {
                // No content found to be unpacked and run
                zipFile.close();
                return false;
            }

            // The zip's folder is joined to the entry's base name. "/sdcard/roms/pack.zip" holding
            // "sub/Game.gba" asks for "/sdcard/roms/Game.gba.gz".
            destFile = cacheDirs.getCachedFile(zipFilename.replaceFirst("[^/]*$","") +
                                                       content.getName().replaceFirst("^.*/","")+".gz");

            // An existing copy is run at once, without reading the archive again and without a
            // progress dialog.
            if (destFile.exists() == true)
            {
                // Already exists in cache
                zipFile.close();
                return runFile(destFile.getAbsolutePath());
            }

            FileOutputStream fileStream;
            try
            {
                fileStream = new FileOutputStream(destFile);
            }
            catch (FileNotFoundException e)
            {
                // Failed to write to ROMs directory, try cache directory then...
                destFile = new File(cacheDirs.getCachePath(destFile.getAbsolutePath()));
                // If this second open also fails, the outer catch handles it and the method
                // returns false.
                fileStream = new FileOutputStream(destFile);
            }

            inStream = zipFile.getInputStream(content);
            // The output is gzip, so the ".gz" name matches the "(\\.gz)?" suffix in the type
            // patterns, and runFile picks the same emulator as for the entry.
            outStream = new GZIPOutputStream (fileStream);
            destPath = destFile.getAbsolutePath();

            final byte[] buffer = new byte [16384]; // 16kB data chunks
            final Handler handler;
            final ProgressDialog progress = new ProgressDialog(activity);
            progress.setCancelable(false);
            progress.setMessage(activity.getString(R.string.Unzipping).replaceAll("XXX",destFile.getName()));
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setProgress(0);
            // The cast happens before the division, so 3,145,728 bytes gives a maximum of 3072. An
            // unknown size of -1 gives 0.
            progress.setMax((int)entry.getSize() / 1024); // progressbar in kB
            progress.show();

            // The handler is bound to the calling thread's Looper, so dialog updates, the launch
            // and the cleanup all run there. Once the activity is finishing, every message is
            // ignored and no game is started.
            handler = new Handler ()
                {
                    @Override
                    public void handleMessage (Message msg)
                    {
                        if (activity.isFinishing())
                            return;
                        switch (msg.what)
                        {
                        case 0: // Progress notification
                            progress.incrementProgressBy(msg.arg1);
                            break;
                        case 1: // Done notification - start game
                            progress.dismiss();
                            runFile((String)msg.obj);
                            break;
                        case 2: // Got IO exception - delete
                            progress.dismiss();
                            new File((String)msg.obj).delete();
                            break;
                        }
                    }
                };

            new Thread (new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        // Background thread - incrementally copy from ZIP to GZ. The zip and
                        // both streams are closed on every path.
                        try (ZipFile zip = zipFile; InputStream in = inStream; GZIPOutputStream out = outStream)
                        {
                            int size;
                            // read returns -1 at the end of the entry, which ends the loop.
                            while ((size = inStream.read(buffer)) > 0)
                            {
                                outStream.write(buffer, 0, size);
                                // Each chunk reports size/1024 kB, so a chunk under 1024 bytes
                                // adds 0 and the bar can stop short of its maximum.
                                handler.sendMessage(handler.obtainMessage(0, size/1024, 0));
                            }

                            inStream.close();
                            outStream.close();
                            // Sent only after the gzip stream is closed, so the file runFile opens
                            // is complete.
                            handler.sendMessage(handler.obtainMessage(1,destPath));
                        }
                        catch (Exception e)
                        {
                            // The path of the partial output goes with the failure so that the
                            // handler thread deletes it; nothing is launched.
                            handler.sendMessage(handler.obtainMessage(2,destPath));
                        }
                    }
                }).start();

            // True here means only that the copy has started.
            return true;
        }
        catch (Exception e)
        {
            Log.e("emulib","UNZIP: Failed unzipping: "+e.toString());
        }
        // Only reached when setup throws; it deletes whichever destination was chosen last, which
        // is the cache-path one after the fallback.
        if (destFile != null)
            destFile.delete();
        return false;
    }


    /**
     * Launches the matching emulator with an ACTION_VIEW intent, using startActivityForResult with
     * request code 0. Zip files go through unzipAndRun. A null or empty name starts the emulator
     * with an empty URI. Returns false for an unmatched type, or when starting throws, after
     * openMarket has been called for the target package.
     */
    public boolean runFile (String filename)
    {
        Uri        uri;
        String     pkgName;
        String     className;
        
        if (filename != null && filename.equals("") == false)
        {
            TypeInfo info = findType(filename);
            
            if (info == null)
                return false;
            if (info.packageName.equals("com.dalbenor.zip"))
                return unzipAndRun(filename);

            // Encode the path so that characters like ' ' get escaped
            uri = Uri.parse("content://.filecontent/file" + Uri.encode(filename));
            pkgName = this.activity.getPackageName();
            // A type from another package is launched in whatever package resolveDeluxePackage
            // returns for it.
            if (info.packageName.equals(pkgName) == false)
                pkgName = cacheDirs.resolveDeluxePackage(info.packageName);
            // Only "com.dalbenor.emu" uses the per-type activity class. Every other package is launched
            // at the emulib MainActivity of the resolved package.
            className = pkgName.equals("com.dalbenor.emu") ?
                       info.activityClass:
                       "com.dalbenor.emulib.MainActivity";
        }
        else
        {
            // An empty or null filename starts the emulator with no data. Under "com.dalbenor.emu" that
            // emulator is vgba.
            uri = Uri.EMPTY;
            pkgName = this.activity.getPackageName();
            if (pkgName.equals("com.dalbenor.emu"))
                className = "com.dalbenor.vgba.MainActivity";
            else
                className = "com.dalbenor.emulib.MainActivity";
        }

        Intent intent = new Intent()
                            .setAction(Intent.ACTION_VIEW)
                            .setClassName(pkgName, className)
                            .setData(uri);

        // The mask reads the resource int as unsigned 32 bits before the comparison with the long:
        // -1 becomes 4294967295.
        if (cacheDirs.getDexCrcValue() != (this.activity.getResources().getInteger(R.integer.check_code)&0xffffffffL))
            // Check code mismatch - terminate
            this.activity.finish();

        try
        {
            this.activity.startActivityForResult(intent, 0);
            Log.i("emulib","RUN-FILE: Intent = "+intent.toString());
            return true;
        }
        catch (Exception e)
        {
            // Reached when starting throws, for example when no installed activity handles the
            // intent.
            cacheDirs.openMarket(pkgName,this.activity.getString(R.string.NoHandler_Msg));
            Log.e("emulib","RUN-FILE: Failed starting: "+e.toString());
            return false;
        }
    }

    /**
     * Deletes side files of filename selected by bits in types, trying each name both in the
     * file's folder and in the app directory. Returns the number of files actually removed. For
     * example, "/r/Game.gba" with types 0x41 tries "Game.sav" and "Game.gba.png" in /r and in the
     * app directory, so up to 4 files can be deleted. Names that do not exist just fail and are
     * not counted.
     */
    public int deleteRelatedFiles(String filename, final int types)
    {
        List<String> files = new ArrayList<String>();
        File   folder = new File(filename).getParentFile();
        File   appDir = new File(cacheDirs.getAppDir());
        String baseName = new File(filename).getName();

        if ((types & 0x100000) != 0) // the file itself
            files.add(baseName);
        if ((types & 0x00010) != 0) // midi
            files.add(baseName + ".mid");
        if ((types & 0x00040) != 0) // png thumbnail
            files.add(baseName + ".png");
        if ((types & 0x80000) != 0) // box thumbnail
            files.add(baseName + ".box");

        // Any dot in the name counts as an extension, and only the last one is replaced.
        // "Game.gba" gives "Game.sta", "a.b.c" gives "a.b.sta", and "README" gives "README.sta".
        if (baseName.matches("^.*\\.[^/\\.]*$"))
        {
            // cache files with extensions replace extension ...
            if ((types & 0x20000) != 0) // states
                files.add(baseName.replaceAll("\\.[^/\\.]*$", ".sta"));
            if ((types & 0x00002) != 0) // cheats
                files.add(baseName.replaceAll("\\.[^/\\.]*$", ".cht"));
            if ((types & 0x00001) != 0) // saves
                files.add(baseName.replaceAll("\\.[^/\\.]*$", ".sav"));
            if ((types & 0x00080) != 0) // palette
                files.add(baseName.replaceAll("\\.[^/\\.]*$", ".pal"));
            if ((types & 0x00004) != 0) // patches
                files.add(baseName.replaceAll("\\.[^/\\.]*$", ".ips"));
        }
        else
        {
            // cache files without extensions append
            if ((types & 0x20000) != 0) // states
                files.add(baseName + ".sta");
            if ((types & 0x00002) != 0) // cheats
                files.add(baseName + ".cht");
            if ((types & 0x00001) != 0) // saves
                files.add(baseName + ".sav");
            if ((types & 0x00080) != 0) // palette
                files.add(baseName + ".pal");
            if ((types & 0x00004) != 0) // patches
                files.add(baseName + ".ips");
        }

        int  count = 0;
        for (String todelete : files)
        {
            if (new File(folder.getPath()+"/"+todelete).delete() == true)
            {
                ++ count;
                Log.i("emulib","Deleted "+folder.getPath()+"/"+todelete);
            }
            if (new File(appDir.getPath()+"/"+todelete).delete() == true)
            {
                ++ count;
                Log.i("emulib","Deleted "+appDir.getPath()+"/"+todelete);
            }
        }

        // The list is reused for full paths found by the pattern search below.
        files.clear();
        if ((types & 0x40000) != 0) // numbered .frz and .png files
        {
            // Regex metacharacters are escaped so the name matches literally, and "Game (v1).gba"
            // becomes "Game \(v1\)\.gba". The pattern then accepts any name that starts with it
            // and ends in ".frz" or ".png", with an optional ".digits" suffix, such as
            // "Game.gba-2.frz" or "Game.gba.png.3". A thumbnail already deleted through bit 0x40
            // is no longer listed here, so it is not counted twice.
            final String  escapedName = baseName.replaceAll("[\\^\\$\\[\\]\\(\\)\\.\\*\\+\\\\\\{\\}\\|]","\\\\$0");
            final String  pattern = escapedName+".*\\.(frz|png)(\\.\\d+)?";
            final FilenameFilter ff = new FilenameFilter()
            {
                @Override
                public boolean accept (File dir, String name)
                {
                    return name.matches(pattern);
                }
            };
            // Cache files with pattern filenames
            try {
                // listFiles returns null for a missing folder; the loop's exception is caught, and
                // that location is skipped.
                File[] found = folder.listFiles(ff);
                for (File f : found)
                    files.add(f.getPath());
            } catch (Exception e) {
            }
            try {
                File[] found = appDir.listFiles(ff);
                for (File f : found)
                    files.add(f.getPath());
            } catch (Exception e) {
            }
        }
        for (String todelete : files)
        {
            if (new File(todelete).delete() == true)
            {
                ++ count;
                Log.i("emulib","Deleted "+todelete);
            }
        }

        return count;
    }

    /**
     * 0x00FFFFFF sets every bit tested above, including 0x100000, so the data file itself is
     * deleted too.
     */
    public int deleteAllRelated(String filename)
    {
        return deleteRelatedFiles(filename, 0x00FFFFFF);
    }


    /**
     * Returns directories first and then files, each sorted by the current mode. A null argument
     * or one that is not a directory gives an empty list. Files are kept only if their names match
     * a built-in type through FCFilter; the package pattern at the head of types is not used here.
     */
    public List<FCItem> listDirectory (final File dir)
    {
        if (dir != null && dir.isDirectory())
        {
            List<FCItem> files = new ArrayList<FCItem>();
            List<FCItem> dirs = new ArrayList<FCItem>();
            
            FCFilter filter = new FCFilter();

            try
            {
                File[]   list = dir.listFiles(filter);
                
                for (File f : list)
                    if (f.isDirectory())
                        dirs.add(createItemFromFile(f));
                    else if (hideHidden == false || f.getName().startsWith(".") == false)
                        files.add(createItemFromFile(f));
            }
            catch (Exception e)
            {
                // After a failure, the items collected so far are still sorted and returned. The
                // toast is posted to the UI thread because this method may run on another thread.
                Log.e("emulib","Failed listing "+dir.getAbsolutePath()+": "+e.toString());
                activity.runOnUiThread(new Runnable ()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(activity.getBaseContext(),
                                           "Failed listing "+dir.getAbsolutePath(),
                                           Toast.LENGTH_SHORT).show();
                        }
                    });
            }

            Collections.sort(dirs, sortByDate? dateComparator:nameComparator);
            Collections.sort(files, sortByDate? dateComparator:nameComparator);
            dirs.addAll(files);
            return dirs;
        }
        else
            return new ArrayList<FCItem>();
    }

    /**
     * Inflates a menu resource into the menu of a PopupMenu that is never shown. Each visible
     * item's title, tooltip (used as info), icon, checkable and checked state and id are copied
     * into FCItems in menu order. Hidden items are skipped. These items keep the menu's own
     * Drawable rather than a resource id.
     */
    public List<FCItem> createMenuItems (int resource)
    {
        List<FCItem> menuItems = new ArrayList<FCItem>();
        Menu popupmenu = new PopupMenu(activity, null).getMenu();
        activity.getMenuInflater().inflate(resource, popupmenu);
        for (int z = 0; z < popupmenu.size(); ++ z)
        {
            MenuItem m = popupmenu.getItem(z);
            if (m.isVisible())
            {
                FCItem item = new FCItem(m.getTitle().toString(),
                                         m.getTooltipText()!=null?m.getTooltipText().toString():null,
                                         null,
                                         m.getIcon());
                item.setCheckable(m.isCheckable());
                item.setChecked(m.isChecked());
                item.setMenuId(m.getItemId());
                menuItems.add(item);
            }
        }
        return menuItems;
    }

    /**
     * Accepts directories and any name matching one of the built-in patterns. Being static, it
     * cannot see the package entry in types.
     */
    public static class FCFilter implements FileFilter
    {
        private Pattern pattern;

        public FCFilter ()
        {
            String union = "";
            for (TypeInfo type : knownTypes)
                union += (union.equals("")?"":"|") + "(" + type.pattern.pattern() + ")";
            pattern = Pattern.compile(union);
        }

        @Override
        public boolean accept (File path)
        {
            return path.isDirectory() ||
                   pattern.matcher(path.getName()).matches();
        }
    }



    /**
     * One row of a list, file or menu. It is an inner class so it can use the factory's activity,
     * types, icons, folder label and sort mode. Title, info, size text and flags are computed on
     * first use and then cached. Comparable compares shown names, ignoring case.
     */
    public class FCItem implements Comparable
    {
        private long      size;
        /**
         * Milliseconds since the epoch. It drives date sorting, the date in the size text, and the
         * "new" flag bit.
         */
        private long      modifiedTime;
        private String    title, info, name, path, sizeText;
        private int       icon;
        private Drawable  drawable;
        private boolean   checked, checkable, isDirectory, fromMenu;
        private int       menuId;
        /**
         * Bits: 1 .sav, 2 .cht, 4 .ips, 8 newer than the caller's reference time, 16 .mid, 32
         * .vba, 64 .png or .box thumbnail, 128 .pal. 65536 marks the value as already computed.
         */
        private int       flags;
        /**
         * 0 means art not yet fetched. 1 means no fetching: directories, zips, pathless items and
         * remote items. 2 means the fetcher has answered.
         */
        private int       thumbState;

        private FCItem (File file, boolean loadFile)
        {
            this.path = file.getAbsolutePath();
            this.name = file.getName();
            this.icon = 0;
            this.size = file.length();
            this.modifiedTime = file.lastModified();
            this.drawable = null;
            this.info = null;
            this.sizeText = null;
            this.title = null;
            this.isDirectory = file.isDirectory();
            this.fromMenu = false;
            // The zip test uses the name here, which at this point still equals the last path
            // segment.
            this.thumbState = this.path == null||this.isDirectory||isZipFile(this.name)?
                              1:0;
            this.flags = 0;
            this.menuId = 0;
            this.checked = false;
            this.checkable = false;
            
            if (isDirectory == false)
            {
                // The first matching type sets the icon. With no match, icon stays 0, and
                // getDrawable then returns null.
                for (TypeInfo type : types)
                    if (type.matchesFile(this.name))
                    {
                        icon = type.getIconId(activity);
                        break;
                    }
            }
            else
                icon = folderIcon;

            // The title is read first because the scanned-name lookup is keyed by it. A null
            // result keeps the file name.
            if (loadFile == true && this.path != null && isDirectory == false)
            {
                this.title = getTitle();
                String scanned = FileInfo.getScannedName (activity.getApplicationContext(),
                                                          this.title);

                if (scanned != null)
                    this.name = scanned;
            }
        }

        /** Used for entries that are not backed by a listed file */
        private FCItem (String name, String tooltip, String path, int icon)
        {
            this.name = name;
            this.info = tooltip;
            this.path = path;
            this.icon = icon;
            this.drawable = null;
            this.sizeText = null;
            this.title = null;
            // "." and ".." count as directories, so they get no thumbnail and an empty third text
            // line.
            this.isDirectory = name.equals("..")||name.equals(".")?true:false;
            this.fromMenu = false;
            this.thumbState = this.path == null||this.isDirectory||isZipFile(this.path)?
                              1:0;
            this.flags = 0;
            this.size = 0;
            this.modifiedTime = 0;
            this.menuId = 0;
            this.checkable = false;
            this.checked = false;
        }
        
        /** this is only used to create menu FCItems */
        private FCItem (String title, String tooltip, String path, Drawable drawable)
        {
            this.name = title;
            this.info = tooltip;
            this.path = path;
            this.icon = 0;
            this.drawable = drawable;
            this.sizeText = null;
            this.title = null;
            this.isDirectory = title.equals("..")||title.equals(".")?true:false;
            this.fromMenu = false;
            this.thumbState = this.path == null||this.isDirectory||isZipFile(this.path)?
                              1:0;
            this.flags = 0;
            this.size = 0;
            this.modifiedTime = 0;
            this.menuId = 0;
            this.checkable = false;
            this.checked = false;
        }

        /** Used to create items from a Dropbox entry */
        private FCItem (final FileMetadata info)
        {
            // Only the remote name and cache directory are used to build the path, so two remote
            // files with the same name share one local path.
            this.path = activity.getCacheDir().getAbsolutePath()+"/"+info.getName();
            this.name = info.getName();
            this.icon = 0;
            this.drawable = null;
            this.info = null;
            this.sizeText = null;
            this.title = null;
            this.size = info.getSize();
            this.modifiedTime = info.getClientModified().getTime();
            this.isDirectory = false;
            this.fromMenu = true;
            this.thumbState = 1; // We do not set/handle thumbnails
            this.flags = 0;
            this.menuId = 0;
            this.checkable = false;
            this.checked = false;

            if (isDirectory == false)
            {
                for (TypeInfo type : types)
                    if (type.matchesFile(this.name))
                    {
                        icon = type.getIconId(activity);
                        break;
                    }
            }
            else
                icon = R.drawable.ic_menu_archive;
        }

        /**
         * Sets the image and its minimum size. A preview is scaled either to a fixed density-based
         * width (pixel quality) or to a third of the screen's smaller side. Without a preview, the
         * item's own icon is centred. The height always follows the drawable's aspect ratio, and
         * is 0 when its width is unknown.
         */
        private void setThumbnail (final ImageView ivImage,
                                   final Drawable  preview,
                                   final boolean   pixelQuality,
                                   final boolean   noPadding)
        {
            int x, y;
            Drawable image;

            if (preview != null)
            {
                image = preview;
                ivImage.setScaleType(pixelQuality?
                                        ImageView.ScaleType.FIT_START:
                                        ImageView.ScaleType.FIT_XY);
                ivImage.setBackgroundResource(noPadding?0:R.drawable.shadow);
                if (pixelQuality)
                {
                    // 160 dp in pixels, rounded: a density of 2.0 gives 320. A 240×160 image then
                    // gets a height of 320*160/240 = 213.
                    x = (int)(160*activity.getResources().getDisplayMetrics().density+0.5f);
                    y = image.getIntrinsicWidth() > 0?
                        x*image.getIntrinsicHeight()/image.getIntrinsicWidth():
                        0;
                }
                else
                {
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    // On a 1080×1920 display the smaller side is 1080, giving a box width of 360.
                    int smallestDim = display.getWidth() < display.getHeight()?
                                      display.getWidth():
                                      display.getHeight();
                    // Set box to a third of the smaller dimension if possible
                    x = smallestDim/3;
                    if (x < 160)
                        // However if that is less than 160px then we force
                        // a minimum width of 160px
                        x = 160;
                    y = image.getIntrinsicWidth() > 0?
                        x*image.getIntrinsicHeight()/image.getIntrinsicWidth():
                        0;
                }
            }
            else
            {
                ivImage.setScaleType(ImageView.ScaleType.CENTER);
                ivImage.setBackgroundResource(0);
                // A 48×48 icon is widened to 160, and its height scales to 48*160/48 = 160.
                image = getDrawable();
                int width = (image!=null?image.getIntrinsicWidth():0);
                y = (image!=null?image.getIntrinsicHeight():0);
                // Keep the aspect ratio, with a minimum width of 160px
                x = width > 160? width : 160;
                y = width > 0? y*x/width : 0;
            }
            ivImage.setMinimumWidth(x);
            ivImage.setMinimumHeight(y);
            ivImage.setImageDrawable(image);
        }

        /**
         * Returns a thumbnail Drawable, or null. Loading is skipped once flags are computed
         * without bit 64: flags 65536 skip, while 0 (not yet computed) and 65600 both try. A .box
         * file is tried only while thumbState is not 1. Any failure returns null.
         */
        private BitmapDrawable loadBoxArt(boolean isBoxArtPrefered)
        {
            if (isDirectory == false && path != null &&
                (flags & (64|65536)) != 65536)
                try
                {
                    Resources res = activity.getApplicationContext().getResources();

                    // Preferred box art comes first
                    if (isBoxArtPrefered == true && thumbState != 1)
                    {
                        // Try loading external file thumbnail
                        File box = cacheDirs.getCachedFile(path + ".box");
                        if (box.exists() == true)
                            return new BitmapDrawable (res, box.getAbsolutePath());
                    }

                    // Check PNG thumbnail
                    File png = cacheDirs.getCachedFile(path + ".png");
                    if (png.exists() == true)
                        return new BitmapDrawable (res, png.getAbsolutePath());

                    // Otherwise fall back to box art
                    if (isBoxArtPrefered == false && thumbState != 1)
                    {
                        File box = cacheDirs.getCachedFile(path+".box");
                        if (box.exists() == true)
                            return new BitmapDrawable (res, box.getAbsolutePath());
                    }
                }
                catch (Exception e)
                {
                }
            return null;
        }

        /**
         * Fills the three text views, the thumbnail, the check mark and seven label images of a
         * row. prefFlatView is a time in milliseconds: files modified later get the "new" label.
         * loadBoxArt runs before getFlags, so on the first bind flags are still 0 and the disk is
         * checked for art.
         */
        public View bindView (View view, long prefFlatView, 
                              boolean isFittingThumb,
                              boolean isNothingThumb,
                              boolean isBoxArtPrefered)
        {
            TextView  tv1 = (TextView)  view.findViewById(R.id.TextView01);
            TextView  tv2 = (TextView)  view.findViewById(R.id.TextView02);
            TextView  tv3 = (TextView)  view.findViewById(R.id.TextView03);
            ImageView im1 = (ImageView) view.findViewById(R.id.ImageView01);
            ImageView checkView = (ImageView) view.findViewById(R.id.ImageChecked);
            String    txt1, txt2;

            txt1 = getInfo();
            txt2 = getSizeText();

            // Pathless items have empty info, so their size text moves up to the second line and
            // the third line is left empty.
            if (txt1.length() == 0)
            {
                txt1 = txt2;
                txt2 = "";
            }
            else
            if (isDirectory())
                txt2 = "";

            if (tv1 != null) tv1.setText(getName());
            if (tv2 != null) tv2.setText(txt1);
            if (tv3 != null) tv3.setText(txt2);
            if (im1 != null)
                setThumbnail(im1,
                             loadBoxArt(isBoxArtPrefered),
                             isFittingThumb,
                             isNothingThumb);
            if (checkView != null)
                checkView.setImageResource(checkable?
                                     (checked?R.drawable.checked:
                                              R.drawable.unchecked):
                                     0);

            // This value is cached, so the prefFlatView of the first call sets bit 8 until
            // resetFlags is called.
            final int flags  = getFlags(prefFlatView);
            final ImageView savLabel  = (ImageView) view.findViewById(R.id.ImageSAV);
            final ImageView chtLabel  = (ImageView) view.findViewById(R.id.ImageCHT);
            final ImageView ipsLabel  = (ImageView) view.findViewById(R.id.ImageIPS);
            final ImageView newLabel  = (ImageView) view.findViewById(R.id.ImageNEW);
            final ImageView midLabel  = (ImageView) view.findViewById(R.id.ImageMID);
            final ImageView vbaLabel  = (ImageView) view.findViewById(R.id.ImageVBA);
            final ImageView palLabel  = (ImageView) view.findViewById(R.id.ImagePAL);
            
            // Bit 64 has no label here; it only gates thumbnail loading.
            savLabel.setImageResource((flags&1)!=0?R.drawable.label_sav:0);
            chtLabel.setImageResource((flags&2)!=0?R.drawable.label_cht:0);
            ipsLabel.setImageResource((flags&4)!=0?R.drawable.label_ips:0);
            newLabel.setImageResource((flags&8)!=0?R.drawable.label_new:0);
            midLabel.setImageResource((flags&16)!=0?R.drawable.label_mid:0);
            vbaLabel.setImageResource((flags&32)!=0?R.drawable.label_vba:0);
            palLabel.setImageResource((flags&128)!=0?R.drawable.label_pal:0);
            return view;
        }

        /**
         * May be the scanned name set by the constructor instead of the file name.
         */
        public String getName ()
        {
            return name;
        }

        public void setMenuId (int menuId)
        {
            this.menuId = menuId;
        }

        public void setChecked (boolean isChecked)
        {
            this.checked = isChecked;
        }

        /**
         * Queues a box-art lookup for a plain non-zip file and returns what queueBoxArt reports.
         * If the lookup has already answered and syncWait is false, it returns true without
         * queueing again. Directories, zips and pathless items get thumbState 1 and a false
         * result.
         */
        public boolean loadThumbnail (boolean syncWait, final Runnable onThumbnail)
        {
            if (isDirectory == false && path != null && isZipFile(path) == false)
            {
                if (thumbState == 2 && syncWait == false)
                    // Asynchronously we can return immediately
                    return true;
                // Try load external box art into memory async
                Handler sendBoxArt = new Handler () {
                        @Override
                        public void handleMessage (Message msg)
                        {
                            // Runs on the Looper of the thread that called loadThumbnail. Setting
                            // 2 even when no art was found makes later non-waiting calls return at
                            // once.
                            thumbState = 2;
                            if (msg.obj != null)
                            {
                                // Found external box art;
                                flags |= 64;
                                // Bit 64 removes the ".png" thumbnail beside the file and in the
                                // app directory.
                                deleteRelatedFiles(path,64); // delete existing thumbnails
                                if (onThumbnail != null)
                                    // notify the caller, on the handler's looper thread
                                    onThumbnail.run();
                            }
                        }
                    };
                return thumbnails.queueBoxArt(path, getTitle(), null, sendBoxArt);
            }
            else
                thumbState = 1;
            return false;
        }

        public String getPath ()
        {
            return path;
        }

        public void setCheckable (boolean checkable)
        {
            this.checkable = checkable;
        }


        public int getIcon ()
        {
            return icon;
        }


        /**
         * Throws IllegalArgumentException when this item's own name is null.
         */
        public int compareByName (FCItem other)
        {
            if (name == null)
                throw new IllegalArgumentException();
            return this.name.compareToIgnoreCase(other.name);
        }

        public boolean isDirectory ()
        {
            return isDirectory;
        }

        public boolean isFromMenu ()
        {
            return fromMenu;
        }

        public int getMenuId ()
        {
            return menuId;
        }

        /**
         * Prefers the Drawable from a menu item, then the icon resource; 0 means no icon and gives
         * null.
         */
        public Drawable getDrawable ()
        {
            return drawable != null?
                       drawable:
                       (icon != 0?activity.getResources().getDrawable(icon):null);
        }

        /**
         * Directories and pathless items keep a null title, which is looked up again on every
         * call.
         */
        public String getTitle ()
        {
            if (title == null && isDirectory == false && path != null)
                title = FileInfo.getGameId (path);
            return title;
        }

        /**
         * Pathless items get "" instead of null, which lets bindView test its length.
         */
        public String getInfo ()
        {
            if (info == null)
                info = path != null ? new FileInfo(path).toString() : "";
            return info;
        }

        /**
         * Returns the side-file bits without the 65536 marker, checking the disk only once. For
         * "/r/Game.gba" with "Game.sav" and "Game.gba.png" present, flags becomes 65536|64|1, and
         * 65 is returned.
         */
        public int getFlags (long prefFlatView)
        {
            if ((flags & 65536) == 0)
            {
                if (path != null && !isDirectory && !isZipFile(path))
                {
                    // Strips the last extension, so "/r/Game.gba" becomes "/r/Game". Save, cheat,
                    // patch, palette and .vba files use this base, while .mid, .png and .box are
                    // appended to the full path.
                    final String basePath = path.replaceFirst("\\.[^\\.]*$","");

                    flags = 65536 |
                             (cacheDirs.getCachedFile(path + ".mid").exists() ? 16 : 0) |
                             (cacheDirs.getCachedFile(path + ".png").exists() ? 64 : 0) |
                             (cacheDirs.getCachedFile(path + ".box").exists() ? 64 : 0) |
                             (cacheDirs.getCachedFile(basePath + ".sav").exists() ?  1 : 0) |
                             (cacheDirs.getCachedFile(basePath + ".vba").exists() ? 32 : 0) |
                             (cacheDirs.getCachedFile(basePath + ".cht").exists() ?  2 : 0)|
                             (cacheDirs.getCachedFile(basePath + ".ips").exists() ?  4 : 0) |
                             (cacheDirs.getCachedFile(basePath + ".pal").exists() ? 128: 0);
                    flags |= (modifiedTime > prefFlatView?8:0);
                }
                else
                    // Not a plain file - nothing to check
                    flags = 65536;
            }
            return flags&(~65536);
        }

        /**
         * Returns the folder string for directories and "" for sizes of 0 or less. Otherwise the
         * size is shown in MB from 1048576 bytes up, in kB above 1024, and in bytes below that, so
         * 1536 gives "1.50kB" and exactly 1024 gives "1024 bytes". A localized date in parentheses
         * follows.
         */
        public String getSizeText ()
        {
            if (sizeText == null)
                sizeText = isDirectory?activity.getString(R.string.Folder):
                           size <= 0? "":
                           (size >= 1024*1024?String.format("%.2f",((double)size/1024.0/1024.0))+"MB":
                            size > 1024?String.format("%.2f",((double)size / 1024.0))+"kB":
                            String.format("%d",size) + " bytes")
                           + " ("+DateFormat.getDateInstance().format(new Date(modifiedTime)) + ")";
            return sizeText;
        }
        
        /**
         * Clearing the marker makes the next getFlags check the disk again, and lets loadBoxArt
         * try loading once more.
         */
        public void resetFlags ()
        {
            flags = 0;
        }
        
        /**
         * Section key for the list. It is the folder label for directories and pathless items. In
         * date mode it is the "yyyy-MM" month of the modified time, and otherwise the upper-cased
         * first letter, so "zelda.gba" gives "Z".
         */
        public String getSortKey ()
        {
            return (path == null || isDirectory || name == null || name.length() <= 0)?
                       folderLabel:
                       sortByDate?
                           monthFormat.format(new Date(modifiedTime)):
                           name.substring(0,1).toUpperCase();
        }

        /**
         * Any argument that is not an FCItem throws ClassCastException.
         */
        @Override
        public int compareTo (Object another)
        {
            return compareByName((FCItem)another);
        }
    }

}

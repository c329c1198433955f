/*
 * Holds per-application settings and helpers for the emulator front end. The constructor's first
 * call fills static fields shared by every later instance: package flags, manifest metadata, app
 * name, version, icon, store link and storage directory. Static utilities cover storage paths,
 * dialogs, permission requests, zip extraction and device checks. Instance methods use the wrapped
 * activity to share games, open store pages, copy content URIs into local files, build shortcuts
 * and the toolbar, and send analytics events through a lazily created tracker. getCachedFile,
 * getCachePath and resolveUriPath rely on appDir, so an instance must be constructed before they
 * are used.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Instances are cheap wrappers around an activity; everything read from the package and device is
 * cached in static fields on the first construction.
 */
class AppSettings
{
    /** Known emulator "deluxe" packages*/
    public static final String[] knownPackages =
    {
        "com.dalbenor.fmsx.deluxe",
        "com.dalbenor.speccy.deluxe",
        "com.dalbenor.colem.deluxe",
        "com.dalbenor.mg",
        "com.dalbenor.ati",
        "com.dalbenor.emu",
    };

    /** Toolbar view IDs and the packages they switch to */
    public static final String[][] packageAliases =
    {
        { "fmsx",   "com.dalbenor.fmsx" },
        { "speccy", "com.dalbenor.speccy" },
        { "colem",  "com.dalbenor.colem" },
        { "ines",   "com.dalbenor.emu" },
        { "vgb",    "com.dalbenor.emu" },
        { "vgba",   "com.dalbenor.emu" },
        { "mg",     "com.dalbenor.mg" },
        { "ati",    "com.dalbenor.ati" },
    };

    /**
     * Activity used for dialogs, intents, resources and package lookups; each new instance
     * replaces it, but the static data is not reloaded.
     */
    private Activity activity;

    /** Tracking settings, static per application */
    private static String analyticsId = null;
    private static String admobPublisherId = null;
    /**
     * Base directory chosen by getStoragePath during first construction; getCachedFile,
     * getCachePath and resolveUriPath build their paths from it.
     */
    private static String appDir = null;
    private static String appName = null;
    private static String versionName = null;
    private static String productName = null;
    private static String androidId = null;
    /**
     * Store page link substituted for the ZZZ placeholder in share templates.
     */
    private static String storeUrl = null;
    /**
     * Activity that created the tracker; endSession only clears the tracker when called from this
     * same activity.
     */
    private static Activity trackerActivity = null;
    /**
     * Created lazily by initTracker; null means events are dropped until initTracker succeeds.
     */
    private static Tracker tracker = null;
    private static Drawable appIcon = null;
    private static int iconResId = 0;

    /**
     * Makes the constructor's detection and metadata reads run once per process, however many
     * instances are made.
     */
    private static boolean firstRun = true;
    /**
     * When true, getCachedFile returns the app-directory copy whenever the original file is
     * missing.
     */
    private static boolean preferAppDir = false;
    /**
     * True when the running package is not an exact entry of knownPackages.
     */
    private static boolean unlistedPackage = false;
    private static boolean televisionMode = false;
    private static boolean patcherInstalled = false;
    private static boolean rooted = false;
    /**
     * Read once at startup so later queries skip reopening the package zip.
     */
    private static long dexCrc = 0;

  public AppSettings(Activity a)
  {
    // Set on every construction, so instance methods act on the most recent activity even though
    // the cached static fields stay as first read.
    activity = a;
    if(firstRun)
    {
      firstRun = false;
      String pkg = activity.getPackageName();
      PackageManager pm = activity.getPackageManager();
      unlistedPackage   = isUnknownPackage(pkg);
      rooted            = isRootedDevice();
      patcherInstalled  = hasPatcher(activity);
      televisionMode    = isTelevision(activity);
      androidId         = readAndroidId(activity);
      dexCrc            = getDexCrc(activity);
      // If the manifest has no meta-data bundle, getString throws; the catch then leaves appName,
      // versionName, appIcon and iconResId unset as well. analyticsId stays null in that case,
      // which makes initTracker refuse to create a tracker.
      try
      {
        ApplicationInfo ainfo = pm.getApplicationInfo(pkg,PackageManager.GET_META_DATA);
        analyticsId      = ainfo.metaData.getString("ANALYTICS_ID");
        admobPublisherId = ainfo.metaData.getString("ADMOB_PUBLISHER_ID");
        appName          = pm.getApplicationLabel(ainfo).toString();
        versionName      = pm.getPackageInfo(pkg,0).versionName;
        appIcon          = pm.getApplicationIcon(pkg);
        iconResId        = ainfo.icon;
      }
      catch(Exception e) {}
      // Guarantees getDisplayName can call equals() on productName without a null check.
      if(productName == null) productName = "";
      // Falls back to the package name when the metadata block failed before reading the label.
      if(appName == null) appName = pkg;
      // The store link depends on the device maker, matching the store that openMarket later
      // opens.
      storeUrl =
      (
        isAmazonDevice()?
        "http://www.amazon.com/gp/mas/dl/android?p="+pkg :
        "http://play.google.com/store/apps/details?id="+pkg
      );
      // create is true here, so the first construction may create the external folder and its
      // .nomedia marker.
      appDir = getStoragePath(activity,true);

      /* Read settings */
      setPreferAppDir(getPreferences().getBoolean("PreferAppDir",false));
    }
  }

  /** Open settings for reading or writing */
  static SharedPreferences openPrefs(Context c)
  {
    // The name matches the file used for default shared preferences, so values written through the
    // standard preference screens are visible here. From Honeycomb on, multi-process mode makes
    // the file reload changes written by other processes.
    String s = c.getPackageName()+"_preferences";
    return
    (
      (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)?
      c.getSharedPreferences(s,Context.MODE_MULTI_PROCESS) :
      c.getSharedPreferences(s,Context.MODE_PRIVATE)
    );
  }

  /** EXTERNAL-STORAGE-DIR/<AppName>, or the app's external files directory */
  public static String getStoragePath(Context c,boolean create)
  {
    // d is the fallback app-specific directory, used only when the named folder f is unusable or
    // cannot be created.
    File d = null;
    File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getShortAppName(c));
    // The fallback is looked up only when f is not an existing, writable directory.
    if(!f.isDirectory() || !f.canWrite())
      try
      {
        // Before KitKat only the primary external files directory exists.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
          d = c.getExternalFilesDir(null);
        }
        else
        {
          File[] dirs = c.getExternalFilesDirs(null);
          d = null;
          // Scans from the end and stops at the first non-null entry, so on a device returning
          // [primary, removable] the removable card's directory wins.
          for(int i=((dirs!=null)?dirs.length-1:-1);(i>=0)&&(d==null);--i)
            if(dirs[i]!=null)
              d=dirs[i];
        }
      }
      catch(Exception e) {}

    // f is created only on request, and only when there is no fallback or the fallback directory
    // is still empty. An app-specific directory that already holds files is kept in use rather
    // than replaced.
    if(!f.exists() && create)
    {
      if(d==null) f.mkdirs();
      else
      {
        File[] files = d.listFiles();
        if((files==null)||(files.length==0))
          f.mkdirs();
      }
      // The .nomedia marker keeps media scanners out of the emulator folder; clearing d makes the
      // newly created f the result.
      if(f.exists())
      {
        try { (new File(f.getAbsolutePath()+"/.nomedia")).createNewFile(); } catch(Exception e) {}
        d = null;
      }
    }
    // Example: f missing, create false, fallback found, so the fallback path is returned and
    // nothing is created.
    return((d!=null)?d:f).getAbsolutePath();
  }

  /** Display alert dialog window */
  public static void showMessageDialog(Activity a,String title,String msg,String button)
  {
    showMessageDialogOnCancel(a,title,msg,button,null);
  }

  /** Display alert dialog window */
  public static void showMessageDialogOnCancel(Activity a,String title,String msg,String button,final Runnable onCancel)
  {
    AlertDialog.Builder dialog = new AlertDialog.Builder(a);
    // Null title or message becomes a default, so the span calls below always get a string.
    SpannableString styledTitle = new SpannableString((title!=null)?title:"Message");
    SpannableString styledMsg = new SpannableString((msg!=null)?msg:"");
    styledTitle.setSpan(new StyleSpan(Typeface.BOLD),0,styledTitle.length(),0);
    // The message is drawn at 70% size and then linkified, so any URLs, emails or phone numbers in
    // it become clickable spans.
    styledMsg.setSpan(new RelativeSizeSpan(0.7f),0,styledMsg.length(),0);
    Linkify.addLinks(styledMsg, Linkify.ALL);
    Drawable icon;
    // Uses the app's own icon, falling back to a built-in star drawable if the lookup throws.
    try
    {
      PackageManager pm = a.getPackageManager();
      String pkg = a.getPackageName();
      icon = pm.getApplicationIcon(pkg);
    }
    catch(Exception e)
    {
      icon = a.getResources().getDrawable(android.R.drawable.star_big_on);
    }
    dialog.setIcon(icon);
    dialog.setTitle(styledTitle);
    dialog.setMessage(styledMsg);
    // The button cancels instead of dismissing, so pressing it and pressing Back both reach the
    // cancel listener and run onCancel.
    dialog.setPositiveButton((button!=null)?button:"Ok",
      new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface d,int i) { d.cancel(); }
      }
    );
    dialog.setOnCancelListener(
      new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          if(onCancel!=null) onCancel.run();
        }
      }
    );
    // The message TextView exists only once the dialog is shown, so the link movement method is
    // attached after show(); without it the links would not respond to taps.
    AlertDialog ad = dialog.create();
    ad.show();
    ((TextView)ad.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Pads the window's root view so content sits away from the screen edges, or removes that
   * padding.
   */
  public static void setFullscreenPadding(Activity a,boolean padded)
  {
    Window w    = a.getWindow();
    View dv     = (w!=null)?w.getDecorView():null;
    View rv     = (dv!=null)?dv.getRootView():null;
    if(rv!=null) 
      if(!padded) rv.setPadding(0,0,0,0);
      else
      {
        // Padding values are in pixels; the black background fills the padded border.
        rv.setPadding(48,27,48,27);
        rv.setBackgroundColor(Color.BLACK);
      }
  }

  /** Request missing PERMISSION_GRANTED permissions on Marshmallow and later */
  public static boolean requestMissingPermissions(Activity a,int rc)
  {
    // Before Marshmallow permissions are granted at install time, so nothing is requested.
    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) return true;
    PackageInfo pi = null;
    try
    {
      PackageManager pm = a.getPackageManager();
      pi = pm.getPackageInfo(a.getPackageName(),PackageManager.GET_PERMISSIONS);
    }
    catch(Exception e) { return true; }
    // True means every declared permission is already granted or the check could not run, so the
    // caller may continue.
    if((pi==null)||(pi.requestedPermissions==null)) return true;
    ArrayList<String> perms = new ArrayList<String>();
    // requestedPermissionsFlags is indexed in parallel with requestedPermissions; an entry without
    // the GRANTED bit is still pending.
    for(int i=0;i<pi.requestedPermissions.length;++i)
      if((pi.requestedPermissionsFlags[i]&PackageInfo.REQUESTED_PERMISSION_GRANTED)!=0)
        Log.i("emulib","Permission: "+pi.requestedPermissions[i]+" (GRANTED)");
      else
      {
        Log.i("emulib","Permission: "+pi.requestedPermissions[i]+" (PENDING)");
        perms.add(pi.requestedPermissions[i]);
      }
    if(perms.size()>0)
    {
      for(String s : perms)
        Log.i("emulib","Requesting: "+s);
      a.requestPermissions(perms.toArray(new String[perms.size()]),rc);
      // False tells the caller to wait; the answer comes back to the activity's permission
      // callback with request code rc.
      return false;
    }
    return true;
  }

  /** Get android ID, returned string is never null */
  public static String readAndroidId(Context c)
  {
    String s = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    // An empty string stands in for a missing ID, so callers can use equals() directly.
    return (s!=null)?s:"";
  }

  /** Check if the device is made by Amazon */
  public static boolean isAmazonDevice()
  {
    // Exact, case-sensitive match; it decides both the stored share link and which store
    // openMarket opens.
    return Build.MANUFACTURER.equals("Amazon");
  }

  /** Read classes.dex CRC value. */
  public static long getDexCrc(Context c)
  {
    // Fallback returned when the package file cannot be opened or has no classes.dex entry; in the
    // latter case the null entry throws and is caught.
    long r = 0xDEADBEEFL;
    try(ZipFile f = new ZipFile(c.getPackageCodePath()))
    {
      ZipEntry e = f.getEntry("classes.dex");
      // The CRC comes from the zip entry's header, so the dex data itself is not read; ZipEntry
      // reports -1 when the CRC is unknown.
      r = e.getCrc();
    }
    catch(Exception x) {}
    return r;
  }

  /** Unzip archive */
  public static boolean unzipArchive(String target,String archive)
  {
    // One 16 KB buffer is reused for every entry.
    byte[] b = new byte[16384];

    try(ZipFile f = new ZipFile(archive))
    {
      File d = new File(target);

      // The target must exist as a directory before anything is extracted; otherwise the whole
      // call fails.
      if(!d.isDirectory() && !d.mkdirs())
      {
        Log.i("emulib","Failed creating '"+target+"'");
        return false;
      }
      // A canonical base with a trailing separator lets the prefix test at the containment check
      // reject sibling folders such as "games2" when the base is "games".
      String base = d.getCanonicalPath();
      if(!base.endsWith(File.separator)) base = base+File.separator;
      for(Enumeration<? extends ZipEntry> files=f.entries();files.hasMoreElements();)
      {
        /* Try to get the next zip entry */
        ZipEntry e = files.nextElement();
        // Entries that cannot be resolved or written are logged and skipped; the method still
        // returns true once the archive opened.
        if(e==null) continue;

        /* Construct output file name */
        String n = (e!=null)? target+"/"+e.getName() : null;
  
        /* Try to unpack the file */
        try
        {
          // Canonicalising resolves ".." parts, so an entry named "../x" lands outside base and is
          // skipped.
          String c = new File(n).getCanonicalPath();
          // The second test admits an entry that resolves to the target directory itself, whose
          // canonical form lacks the trailing separator.
          if(!c.startsWith(base) && !(c+File.separator).equals(base))
          {
            Log.i("emulib","Skipping '"+n+"': outside of '"+target+"'");
            continue;
          }
          // Directory entries only create folders; no stream is opened for them.
          if(e.isDirectory()) { new File(n).mkdirs(); continue; }
          // Each file is copied in 16 KB chunks until read() reports end of stream with -1.
          try(FileOutputStream out = new FileOutputStream(n);
              InputStream in       = f.getInputStream(e))
          {
            int l;
  
            while((l=in.read(b))>=0) out.write(b,0,l);
          }
        }
        catch(Exception e2)
        {
          Log.i("emulib","Failed creating '"+n+"': "+e2.toString());
        }
      }

      /* Done */
      return true;
    }
    catch(Exception e)
    {
      // Reached when the archive cannot be opened or read as a whole; the method then returns
      // false.
      Log.i("emulib","Failed opening '"+archive+"': "+e.toString());
    }

    /* Failed unzipping archive */
    return false;
  }

  /**
   * Reports whether the Wi-Fi network, taken from the connectivity service, is currently
   * connected.
   */
  public static boolean isWifiConnected(Context c)
  {
    ConnectivityManager m = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
    return(m.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected());
  }

  /** Check for a known LuckyPatcher available */
  public static boolean hasPatcher(Context c)
  {
    PackageManager pm = c.getPackageManager();
    // getPackageInfo throws when a package is absent, so each probe is wrapped separately; any one
    // of the four names being installed returns true.
    try { if(pm.getPackageInfo("com.chelpus.lackypatch",0)!=null) return true; } catch(Exception e) {}
    try { if(pm.getPackageInfo("com.chelpus.luckypatch",0)!=null) return true; } catch(Exception e) {}
    try { if(pm.getPackageInfo("com.dimonvideo.luckypatcher",0)!=null) return true; } catch(Exception e) {}
    try { if(pm.getPackageInfo("com.forpda.lp",0)!=null) return true; } catch(Exception e) {}
    return false;
  }
  
  /** Check for unlisted package (not one of the known packages) */
  public static boolean isUnknownPackage(String pkg)
  {
    // Exact match only; for example "com.dalbenor.fmsx" is unknown while
    // "com.dalbenor.fmsx.deluxe" is known.
    for(String s : knownPackages)
      if(pkg.equals(s)) return false;
    return true;
  }

  /** Get "deluxe" pkg name from an old "free" pkg name */
  public static String toDeluxePackage(String pkg)
  {
    // Old free packages map to "com.dalbenor.emu", "x.free" to "x", anything else to "x.deluxe", e.g.
    // "com.dalbenor.colem" gives "com.dalbenor.colem.deluxe".
    return
    ( pkg.equals("com.dalbenor.vgba")
    || pkg.equals("com.dalbenor.ines")
    || pkg.equals("com.dalbenor.vgb")
    )? "com.dalbenor.emu"               :
    pkg.endsWith(".free")? pkg.replaceAll("\\.free$","") :
    pkg+".deluxe";
  }

  /**
   * The current UI mode type is only checked from API 13 on; older systems always report false.
   */
  public static boolean isTelevision(Context c)
  {
    return(
      (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2) &&
      (((UiModeManager)c.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION)
    );
  }

  /* Check for permanent hard menu key API */
  public static boolean hasMenuKey(Context c)
  {
    try
    {
      // Reflection keeps this call working on API levels where hasPermanentMenuKey does not exist;
      // any failure reports no menu key.
      Method m = ViewConfiguration.class.getMethod("hasPermanentMenuKey");
      if(m!=null)
      {
        Object v = m.invoke(ViewConfiguration.get(c),(Object[])null);
        if(Boolean.TRUE.equals(v)) return true;
      }
    }
    catch (Exception e) {}

    return false;
  }

  /** Storage path, without creating the directory */
  public static String getStoragePathNoCreate(Context c)
  {
    return getStoragePath(c,false);
  }

  /** Open stream to the given HTTP source */
  public static InputStream openHttpStream(String url)
  {
    try
    {
      // Returns null when the URL is malformed or unreachable; the caller owns the stream and must
      // close it.
      return(new URL(url).openStream());
    }
    catch(Exception e)
    {
      Log.i("emulib","OpenHTTPStream("+url+"): "+e.toString());
      return null;
    }
  }

  /** Read short app name */
  public static String getShortAppName(Context c)
  {
    String pkg = c.getPackageName();
    String r;
    try
    {
      PackageManager pm = c.getPackageManager();
      ApplicationInfo ainfo = pm.getApplicationInfo(pkg,PackageManager.GET_META_DATA);
      r = pm.getApplicationLabel(ainfo).toString();
      // Keeps the label up to its first whitespace, so "Foo Bar Deluxe" becomes "Foo"; an empty or
      // unreadable label falls back to the package name.
      r = r.replaceAll("\\s.*$","");
    }
    catch(Exception e) { r = null; }
    if((r==null) || r.isEmpty()) r = pkg;
    return r;
  }

  /**
   * Two checks only: test-keys in the build tags, or a Superuser.apk under /system/app.
   */
  public static boolean isRootedDevice()
  {
    String s = Build.TAGS;
    if((s!=null)&&s.contains("test-keys")) return true;
    try
    {
      if((new File("/system/app/Superuser.apk")).exists()) return true;
    }
    catch(Exception e) {}
    return false;
  }

  /** Get local IP address */
  public static String getLocalIpAddress()
  {
    // Holds the last non-loopback dotted-quad address seen, returned if no preferred 192.168
    // address turns up; null if there is none.
    String ip = null;
    try
    {
      for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();)
      {
        NetworkInterface intf = en.nextElement();
        for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
        {
          InetAddress inetAddress = enumIpAddr.nextElement();
          String address = inetAddress.getHostAddress();
          // IPv6 addresses never match either dotted-quad pattern and are ignored.
          if(!inetAddress.isLoopbackAddress())
          {
            if(address.matches("192\\.168\\.\\d\\.\\d+")) return address;
            else if(address.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) ip = address;
          }
        }
      }
    }
    catch(Exception ex) {}
    return ip;
  }

  /** Create new instance of Google Tracker */
  private boolean initTracker()
  {
    // One tracker per process, since the field is static; repeated calls reuse it.
    if(tracker!=null) return true;
    if(analyticsId==null) return false;
    // Records the creating activity so endSession can tell whether this activity may end the
    // session.
    trackerActivity = activity;
    tracker = GoogleAnalytics.getInstance(activity).getTracker(analyticsId);
    return true;
  }

  /** "<product> (<android ID>)" */
  public String getDisplayName()
  {
    // Examples: product "" and ID "a1" gives "a1"; product "X" and ID "" gives "X"; both set gives
    // "X (a1)".
    return
    (
      productName.equals("")? androidId :
      androidId.equals("")? productName :
      productName+" ("+androidId+")"
    );
  }

  /** Returns a local file path for the given URI, copying its contents if needed */
  public String resolveUriPath(Uri uri)
  {
    /* In most cases, the path is given directly */
    String scheme = uri!=null? uri.getScheme() : null;
    // A null URI leaves fullPath null, which the next test returns unchanged.
    String fullPath = uri!=null? uri.getPath() : null;
    // File URIs, URIs without a scheme and empty paths need no copy; the path is returned as is.
    if((fullPath==null)||fullPath.equals("")||(scheme==null)||scheme.equals("file"))
      return fullPath;

    /* Is this a file-sharing content provider? */
    if
    (
      scheme.equals(ContentResolver.SCHEME_CONTENT)
      && (uri.getHost()!=null)
      && uri.getHost().matches(".*\\.filecontent$")
    )
      /* Extract file path */
      return fullPath.replaceAll("^/file/","/");

    /* Derive local path from the content provider path */
    String path = getAppDir()+"/"+fullPath.replaceAll("^.*/","").replaceAll("^.*?\\.","Content.");

    /* Try to copy URI contents to the derived local path */
    try(InputStream input = activity.getContentResolver().openInputStream(uri);
        OutputStream output = new FileOutputStream(path))
    {
      // The copy goes to appDir under a name built from the last path segment with everything up
      // to its first dot replaced by "Content.". For example ".../docs/game.rom" is written to
      // "<appDir>/Content.rom"; a segment without a dot keeps its name.
      int n;
      byte[] buffer = new byte[4096];
      while((n=input.read(buffer))>0) output.write(buffer,0,n);
      output.flush();
      // Reached only when the whole stream was copied, so callers get either a complete file path
      // or null.
      return path;
    }
    catch(Exception e)
    {
      Log.e("emulib","Failed reading "+uri.toString()+" to "+path);
    }

    /* Try to cleanup and return null */
    try { (new File(path)).delete(); } catch(Exception e) {}
    // Removes any partially written file before reporting failure with null.
    return null;
  }

  /** Track the current screen view */
  public void trackScreen(String s)
  {
    // The display name becomes the event label, tying screen views to a device.
    sendEvent(s,getDisplayName(),0);
  }

  /** Track screen view with a value */ 
  public void trackScreenWithValue(String s,long value)
  {
    sendEvent(s,getDisplayName(),value);
  }

  /** Track the given event */
  public void trackEvent(String category,String action)
  {
    sendEvent(category,action,0);
  }

  /** Send low-level event to the tracker */
  public void sendEvent(String category,String action,long value)
  {
    // Events are dropped when no tracker exists and initTracker fails, which happens when no
    // analytics ID was found. The app name is sent as the event category, so category becomes the
    // action and action the label.
    if((tracker!=null)||initTracker())
      tracker.send(
        MapBuilder.createEvent(
          appName,
          category,
          action,
          Long.valueOf(value)
        ).build()
      );
  }

  /** Read scrshot and share the given ROM. Does caching and media scanning. */
  public void shareScreenshot
  (
    final String subjectTemplate,
    final String textTemplate,
    final String romFile
  )
  {
    // Without a ROM there is no title or screenshot, so the share uses the generic game text.
    if((romFile==null)||romFile.equals(""))
    {
      shareGame(subjectTemplate,textTemplate,null,null);
      return;
    }

    // The screenshot is the ROM path plus ".png", taken from the app directory when that copy is
    // preferred or newer.
    final String title = FileInfo.getRealName(activity,romFile);
    File f = getCachedFile(romFile+".png");
    final String scrFile = (f==null)||!f.isFile()? null : f.getAbsolutePath();

    if(scrFile==null)
    {
      shareGame(subjectTemplate,textTemplate,title,null);
      return;
    }

    // The first attempt shares a plain file URI; only if starting the chooser throws is the file
    // scanned and shared again.
    if(!shareGame(subjectTemplate,textTemplate,title,Uri.fromFile(f)))
      // Scan the screenshot and retry sharing with the scanned URI
      new MediaScannerConnection.MediaScannerConnectionClient()
      {
        // The instance initializer connects at construction, so creating this anonymous object
        // starts the scan; no reference to it is kept here.
        private MediaScannerConnection scanner = null;
        {
          scanner = new MediaScannerConnection(activity.getApplicationContext(),this);
          scanner.connect();
        }
        public void onMediaScannerConnected()
        {
          // Runs once the scanner service connects; the scan result arrives in onScanCompleted.
          scanner.scanFile(scrFile,null);
        }
        // A null uri from a failed scan makes shareGame send the text without an attachment.
        public void onScanCompleted(String path,Uri uri)
        {
          scanner.disconnect();
          shareGame(subjectTemplate,textTemplate,title,uri);
        }
      };
  }

  /** Set preferAppDir option (in-memory only) */
  public void setPreferAppDir(boolean v)
  {
    // Not written to preferences; the constructor seeds it from the PreferenceAfterDir setting
    // only on first construction.
    preferAppDir = v;
  }

  /** Show changelog and new version information dialogs */
  public boolean showChangelog(final Runnable onCancel)
  {
    // Any failure, including a missing changelog asset, returns false without showing anything.
    try
    {
      // Read changes
      InputStream stream = activity.getAssets().open("changelog.html");
      BufferedReader in = new BufferedReader(new InputStreamReader(stream));
      String changes = "\n";
      // n is 0 until a line starting with "<UL " (the tag followed by a space) appears; from then
      // on only that first list is collected, up to "</UL>".
      for(int n=0;;)
      {
        String s = in.readLine();
        if(s==null) break;
        if(n==0)
        {
          if(s.matches("^<UL .*")) { changes = "\n"; n = 1; }
        }
        else if(s.matches("^<LI>.*"))
        {
          // Example: "<LI> Fixed <B>sound</B>" becomes "* Fixed sound", with the prefix swapped
          // and every tag stripped.
          changes += s.replaceAll("^<LI>\\s*","* ").replaceAll("<.*?\\/?>","") + "\n";
        }
        else if(s.matches("^<\\/UL>.*"))
          break;
      }
      stream.close();
  
      // Produce strings for the "New Version" dialog
      final String game  = activity.getString(R.string.AGame);
      // XXX, YYY and ZZZ are replaced by a generic game name, app name with version, and store
      // link.
      final String shareSubject = activity.getString(R.string.IAmPlaying).replaceAll("XXX",game).replaceAll("YYY",appName+" "+versionName).replaceAll("ZZZ",storeUrl);
      final String shareText    = activity.getString(R.string.ANewVersion).replaceAll("XXX",game).replaceAll("YYY",appName+" "+versionName).replaceAll("ZZZ",storeUrl) + changes;

      // Create web view window
      WebView v = new WebView(activity);
      v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
      v.setBackgroundColor(Color.WHITE);
      // The dialog shows the full HTML changelog, while the plain-text list is used only in the
      // share text.
      v.loadUrl("file:///android_asset/changelog.html");

      // Show dialog window
      AlertDialog.Builder dialog;
      // The themed dialog builder constructor exists only from Honeycomb on.
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
        dialog = new AlertDialog.Builder(activity,R.style.ChangesTheme);
      else
        dialog = new AlertDialog.Builder(activity);
      dialog.setTitle(activity.getResources().getString(R.string.WhatIsNew)+" "+appName);
      dialog.setView(v);
      dialog.setCancelable(true);
      dialog.setPositiveButton("Ok",
        new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int i) { d.cancel(); } }
      );
      // Records a rating event, opens this app's store page, then closes the dialog through
      // cancel.
      dialog.setNeutralButton("Rate Me!",
        new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int i) { trackScreen("AppRate"); openMarket(activity.getPackageName(),null); d.cancel(); } }
      );
      // A null ROM makes shareScreenshot share the prepared text without a screenshot.
      dialog.setNegativeButton("Share",
        new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int i) { trackScreen("NewsShare"); shareScreenshot(shareSubject,shareText,null); d.cancel(); } }
      );      
      // Every button cancels, so onCancel runs after whichever one is pressed, as well as on Back.
      dialog.setOnCancelListener(
        new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface d) { if(onCancel!=null) onCancel.run(); } }
      );
      dialog.create().show();
      return true;
    }
    catch(Exception e) {}
    // Reached only through the catch; a shown dialog returns true above.
    return false;
  }

  /** Create home screen shortcut to launch an activity for the given file */
  public boolean addHomeShortcut(String path,int logoId)
  {
    final File f = new File(path);
    // Only existing regular files get a shortcut.
    if(!f.isFile()) return false;

    // Create intent to launch the given file
    // content://.filecontent/file<path> form
    Uri uri = Uri.parse("content://.filecontent/file"+Uri.encode(f.getAbsolutePath()));
    // The content URI with host ".filecontent" and path "/file<path>" is the form resolveUriPath
    // maps back to a plain path, so FileChooser receives the file location.
    Intent intent = new Intent(Intent.ACTION_VIEW,uri,activity,FileChooser.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // Determine shortcut name
    String name = FileInfo.getRealName(activity,path); 
    // Falls back to the bare file name when the file has no better name.
    if(name==null) name = f.getName();

    // Get shortcut icon
    if(logoId==0) logoId = activity.getResources().getIdentifier("drawable/icon",null,activity.getPackageName());

    // Create shortcut
    Intent shortcut = new Intent();
    // The icon falls back to the drawable named "icon"; getIdentifier gives 0 if it does not
    // exist.
    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,intent);
    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,name);
    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(activity,logoId));
    // Legacy launcher broadcast; a true result only means the broadcast was sent, not that a
    // launcher added the shortcut.
    shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

    // Send request to install shortcut
    try
    {
      activity.sendBroadcast(shortcut);
    }
    catch(Exception e)
    {
      Log.w("emulib","Failed installing shortcut to "+name+": "+e.toString());
      // False is returned only when sending the broadcast throws.
      return false;
    }
    Log.i("emulib","Added shortcut to "+name);
    return true;
  }

  /** Prompts user to enter a string */
  public boolean promptText(String caption,final Handler handler)
  {
    // Cancel sends nothing; Ok posts message 1 with the entered text as its object to the given
    // handler.
    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
    final EditText input = new EditText(activity);

    dialog.setTitle((caption!=null)?caption:appName);
    dialog.setView(input);
    dialog.setNegativeButton(activity.getString(R.string.Cancel),
      new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int i) { d.dismiss(); } }
    );
    dialog.setPositiveButton("Ok",
      new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int i) { handler.sendMessage(handler.obtainMessage(1,input.getText().toString())); } }
    );
    dialog.create().show();
    // Always true; the text arrives later through the handler, not as a return value.
    return true;
  }

  /** Share a game through the system chooser, optionally attaching a screenshot */
  public boolean shareGame(String subjectTemplate,String textTemplate,String gameTitle,Uri screenshotUri)
  {
    // Create base intent
    Intent intent = new Intent(Intent.ACTION_SEND);
    // A wildcard type lets any sharing app accept the intent, with or without the attached stream.
    intent.setType("*/*");
    if(screenshotUri!=null)
      intent.putExtra(Intent.EXTRA_STREAM,screenshotUri);

    // Create notes strings
    if(subjectTemplate==null) subjectTemplate= activity.getString(R.string.IAmPlaying);
    // Null templates and title fall back to string resources, so the replacements below always
    // have input.
    if(textTemplate   ==null) textTemplate   = activity.getString(R.string.YouCanGet);
    if(gameTitle   ==null) gameTitle   = activity.getString(R.string.AGame);

    // XXX becomes the game title, YYY the app name and ZZZ the store link, in both subject and
    // text.
    String subject = subjectTemplate.replaceAll("XXX",gameTitle).replaceAll("YYY",appName).replaceAll("ZZZ",storeUrl);
    String msg     = textTemplate.replaceAll("XXX",gameTitle).replaceAll("YYY",appName).replaceAll("ZZZ",storeUrl);
    intent.putExtra(Intent.EXTRA_SUBJECT,subject);
    intent.putExtra(Intent.EXTRA_TEXT,msg);

    // Starting the chooser can throw; false then lets shareScreenshot retry with a scanned media
    // URI.
    try
    {
      activity.startActivity(Intent.createChooser(intent,activity.getString(R.string.ShareWithFriends)));
    }
    catch(Exception e)
    {
      Log.w("emulib","When sharing "+gameTitle+" screenshot, got '"+e.toString()+"'");
      return false;
    }
    Log.i("emulib","Shared "+gameTitle+(screenshotUri!=null? " screenshot "+screenshotUri.toString() : " no screenshot" ));
    return true;
  }

  public void setVersionName(String version)
  {
    // Overwrites the static value, so every instance and later share or changelog text uses it.
    versionName = version;
  }

  /** Open link in the Google Play Store or an Amazon Store */
  public void openMarket(String packageName,String message)
  {
    String appUri = null;
    String tkcode = null;
    
    // The three older package names are sent to the combined package's store page.
    if
    (
      "com.dalbenor.vgba".equals(packageName)
      || "com.dalbenor.ines".equals(packageName)
      || "com.dalbenor.vgb".equals(packageName)
    )
      packageName = "com.dalbenor.emu";

    // When openUrl fails no event is tracked and no toast appears.
    if(isAmazonDevice())
    {
      // Open Amazon Store
      appUri =
      (
        (packageName!=null)?
        "http://www.amazon.com/gp/mas/dl/android?p="+packageName :
        "http://www.amazon.com/gp/mas/dl/android?p="+activity.getPackageName()+"&showAll=1"
      );

      // Track symbolic event
      if(!openUrl(appUri)) return;
      tkcode = "KindleMarket "+packageName;
    }
    else
    {
      // Open Google Play
      try
      {
        // A null package opens a publisher search instead of a single app page.
        appUri =
        (
          (packageName!=null)?
          ("market://details?id="+packageName) :
          "market://search?q=pub:Sample+Emulator+Studio"
        );
        // Throws when no app handles market links; the catch then retries with a web link.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(appUri)));
      }
      catch(Exception e)
      {
        // Web fallback mirroring the market link; if no browser opens it either, the method
        // returns early.
        appUri =
        (
          (packageName!=null)?
          ("http://play.google.com/store/apps/details?id="+packageName) :
          "http://play.google.com/store/apps/developer?id=Sample+Emulator+Studio"
        );
        if(!openUrl(appUri)) return;
      }
      // Tracked only after a store or browser actually opened.
      tkcode = (packageName==null)? "EmuMarket" : "EmuMarket "+packageName;
    }

    // Done
    trackScreen(tkcode);

    // Pop up a message if requested
    if(message!=null)
      Toast.makeText(activity.getApplicationContext(),message,Toast.LENGTH_LONG).show();
  }

  /** Directory for application files */
  public String getAppDir()
  {
    // Null until a first constructor call has run.
    return appDir;
  }

  /** Path for caching the given local file */
  public String getCachePath(String romFile)
  {
    // Only the file name is kept, so "/a/b/game.rom" maps to "<appDir>/game.rom"; equal names from
    // different folders share one cache path.
    return appDir+"/"+(new File(romFile)).getName();
  }

  /** Given local file name, returns a file to access that file or 
      it's CacheFile (whichever is "fresher"). Can be used for ROM,
      scrshot files, etc. */
  public File getCachedFile(String romFile)
  {
    File f = new File(romFile);
    File t = new File(appDir+"/"+f.getName());
    // Example: original modified at time 100, app-directory copy at 200, so the copy is returned.
    // With preferAppDir set and the original missing, the copy is returned even if it does not
    // exist either.
    return
    (
      (preferAppDir && !f.exists())
      ||
      (t.exists() && (!f.exists() || (t.lastModified()>f.lastModified())))
    )? t : f;
  }

  public String getAppName()
  {
    return appName;
  }

  public Drawable getAppIcon()
  {
    return appIcon;
  }

  public int getIconResId()
  {
    return iconResId;
  }

  public String getVersionName()
  {
    return versionName;
  }

  /** Fix up package name by potentially appending .deluxe */
  public String resolveDeluxePackage(String packageName)
  {

    // Known packages are returned unchanged; unknown ones are tried under their deluxe alias.
    if(isUnknownPackage(packageName))
    {
      try
      {
        String alias = toDeluxePackage(packageName);
        PackageManager pm = activity.getPackageManager();
        // The alias is used only if it is installed; otherwise the lookup throws and the original
        // name is kept.
        if(pm.getPackageInfo(alias,PackageManager.GET_ACTIVITIES)!=null)
          return alias;
      }
      catch(Exception e) {}
    }
    return packageName;
  }

  /** End current session */
  public boolean endSession()
  {
    // Only the creating activity can clear the tracker; the next sendEvent then builds a new one
    // bound to the current activity.
    if((tracker!=null)&&(activity==trackerActivity))
    {
      tracker = null;
      return true;
    }
    return false;
  }

  /** Open URL in the default browser */
  public boolean openUrl(String url)
  {
    try
    {
      activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
      return true;
    }
    catch(Exception e)
    {
      // Reports a missing browser with a short toast, and the caller gets false.
      Toast.makeText(activity.getApplicationContext(),activity.getString(R.string.NoBrowser_Msg),Toast.LENGTH_SHORT).show();
    }
    return false;
  }

  /** Get preferences */
  SharedPreferences getPreferences()
  {
    return openPrefs(activity);
  }

  /** Check if package is not one of the known packages */
  public boolean isUnlistedPackage()
  {
    return unlistedPackage;
  }

  /** Get productized package name (appending .deluxe) */
  public String getDeluxePackage()
  {
    // Mapped with toDeluxePackage's rules, whether or not that package exists.
    return toDeluxePackage(activity.getPackageName());
  }

  /** Get Android ID */
  public String getAndroidId()
  {
    return androidId;
  }

  /** CRC32 of classes.dex, precalculated */
  public long getDexCrcValue()
  {
    return dexCrc;
  }

  /** Has patcher */
  public boolean isPatcherInstalled()
  {
    return patcherInstalled;
  }

  /** Is root device */
  public boolean isRooted()
  {
    return rooted;
  }

  /** Is television */
  public boolean isTelevisionMode()
  {
    return televisionMode;
  }

  /** Has hard menu key */
  public boolean hasMenuKeyCheck()
  {
    return hasMenuKey(activity);
  }

  /** Open FAQ in the browser window */
  public void openFaq()
  {
    openUrl("http://emulator-home.example/EmuAndroid/#FAQ");
  }

  /** Check for updates */
  public void checkForUpdates()
  {
    try
    {
      // The result is read on a worker thread and acted on back on the caller's thread.
      final SharedPreferences prefs = getPreferences();
      final String packageName = activity.getPackageName();
      // Bound to the calling thread's looper, so checker later runs there; a thread without a
      // looper throws here and the outer catch skips the whole check.
      final Handler handler    = new Handler();
      final Runnable checker = new Runnable()
      {
        @Override public void run()
        {
          try
          {
            // Installed versionCode; any lookup failure leaves the app untouched.
            int  aver  = activity.getPackageManager().getPackageInfo(packageName,0).versionCode;
            // Defaults to the installed version, so with no stored value nothing happens.
            int  gver  = prefs.getInt("GVC",aver);
            // Example: stored 42, installed 40, so the store opens with an upgrade toast and the
            // activity finishes.
            if(gver>aver)
            {
              trackScreen("OldVersion "+aver+"<"+gver);
              openMarket(packageName,activity.getString(R.string.NeedUpgrade_Msg).replace("XXX",appName));
              activity.finish();
            }
          }
          catch(Exception e) {}
        }
      };

      // Network reading happens off the UI thread.
      new Thread()
      {
        public void run()
        {
          BufferedReader input = null;
          try
          {
            URL url = new URL("http://emulator-updates.example/versions.txt");
            input = new BufferedReader(new InputStreamReader(url.openStream()));
            // The package name is placed in the pattern unescaped, so its dots match any
            // character.
            String n = packageName;
            
            // Versions 5000 and later of com.dalbenor.vgba are listed as com.dalbenor.vgba.free
            if
            (
              n.equals("com.dalbenor.vgba")
              && (activity.getPackageManager().getPackageInfo(packageName,0).versionCode>=5000)
            )
              n = "com.dalbenor.vgba.free";

            // Store the first matching version number as GVC
            Pattern p = Pattern.compile("\\s*"+n+":\\s*(\\d+)\\s*");
            // Matches whole lines such as " pkg: 42 "; only the first match is stored as GVC.
            for(;;)
            {
              String s = input.readLine();
              if(s==null) break;
              Matcher m = p.matcher(s);
              if(!m.matches()) continue;
              int v = Integer.parseInt(m.group(1));
              SharedPreferences.Editor e = prefs.edit();
              e.putInt("GVC",v);
              // commit() writes synchronously, which is acceptable on this worker thread.
              e.commit();
              break;
            }
            input.close();
          }
          catch(Exception x) {}
          finally { try { if(input!=null) input.close(); } catch(Exception x) {} }
          // Posted even when the download failed, so a GVC stored by an earlier run can still
          // trigger the upgrade prompt.
          handler.post(checker);
        }
      }.start();
    }
    catch(Exception e) {}
  }

  /** Create toolbar view */
  public LinearLayout createToolbar()
  {
    // Create toolbar layout
    LayoutInflater li = LayoutInflater.from(activity);
    // Returns null if the toolbar layout cannot be inflated.
    LinearLayout toolbar = (LinearLayout)li.inflate(R.layout.toolbar,null);
    if(toolbar==null) return null;

    // Access TextView items and program actions
    String pkg = activity.getPackageName();
    // Each alias names a view ID in the toolbar layout; IDs the layout lacks are skipped.
    for(String[] alias : packageAliases)
    {
      TextView tv = (TextView)toolbar.findViewById(activity.getResources().getIdentifier(alias[0],"id",pkg));
      if(tv==null) continue;
      // Several aliases share "com.dalbenor.emu", so all of their entries are bold inside that
      // package.
      if(pkg.equals(alias[1])) tv.setTypeface(Typeface.DEFAULT_BOLD);
      View parent = (View)tv.getParent();
      // The click handler sits on the TextView's parent, so the whole toolbar cell responds to
      // taps.
      parent.setOnClickListener(
        new View.OnClickListener()
        {
          // Captures the target package for this cell's click handler.
          private String tpkg = alias[1];

          @Override
          public void onClick(View v)
          {
            try
            {
              // The "com.dalbenor.ati" package starts ROMFinder; every other target starts
              // FileChooser.
              final Intent i = new Intent()
                .setAction(Intent.ACTION_MAIN)
                .setClassName(tpkg,tpkg.equals("com.dalbenor.ati")? "com.dalbenor.emulib.ROMFinder" : "com.dalbenor.emulib.FileChooser");
              // The current activity finishes right after launching, handing control to the other
              // package.
              activity.startActivityForResult(i,0);
              trackScreen("AppSwitch "+tpkg);
              activity.finish();
            }
            catch(Exception e)
            {
              // Starting fails when the target package is not installed, so its store page opens
              // with a message instead.
              openMarket(tpkg,activity.getString(R.string.NoApp_Msg));
            }
          }
        }
      );
      // Makes sure the parent cell accepts taps.
      parent.setClickable(true);
    }

    // Done
    return toolbar;
  }
}

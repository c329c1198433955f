/*
 * A list screen lets the user browse nested cheat menus read from cheat index files and tick
 * cheats, then writes the ticked cheats to a file beside the launched game. onCreate finds the
 * cheat folder and derives the save path from the launch intent. restoreState then rebuilds the
 * navigation path from preferences and calls loadCheatSet, which parses one file on a worker
 * thread into a map of sets keyed by name. The handler passes that map to openCheatSet, which
 * shows a set through CheatAdapter and pushes it onto navStack. Subclasses supply the cheat-line
 * recognition through the protected hooks.
 */
package com.dalbenor.emulib;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cheatopedia extends ListActivity
{
   /**
    * Tries the qualified key "name / parentOrigin" first, then the plain name. Callers pass the
    * parent set's name here, which matches the keys parseCheats builds for Code entries. For
    * example, item "Lives" under set "Level 1" looks up "Lives / Level 1" before "Lives".
    */
   private CheatSet findCheatSetInOrigin(String name, String parentOrigin)
   {
      CheatSet result = (parentOrigin == null) ? null :
         cheatSetsByName.get(name + " / " + parentOrigin);
      if (result == null)
         result = cheatSetsByName.get(name);
      return result;
   }
   
   /**
    * Falls back to a linear scan for a set whose ID equals the name. This lets restoreState load a
    * set by game ID. Returns null when neither the name nor an ID matches.
    */
   CheatSet findCheatSet(String name)
   {
      CheatSet result = findCheatSetInOrigin(name, null);
      if (result != null)
         return result;
      
      for (CheatSet cheatSet : cheatSetsByName.values())
         if ((cheatSet.id != null) && cheatSet.id.equals(name))
            return cheatSet;
      return result;
   }
   
   /**
    * Probes the asset root only. If the root index is not bundled, findCheatDir may extract the
    * downloaded zip as a side effect.
    */
   public static boolean HasCheatAssets(Context context) {
      return hasCheatRoot(context, null);
   }
   
   public static boolean hasCheatRoot(Context context, String assetDir) {
      String rootFileName = ((assetDir == null) ? "" : (assetDir + "/")) + "ROOT.chts";
      try {
         // Opening the asset and closing it at once is only an existence check. Any exception
         // falls through to the storage search below.
         context.getAssets().open(rootFileName).close();
         return true;
      } catch (Exception e) {}
      return (findCheatDir(context, assetDir) != null);
   }
   
   /**
    * Looks for the root index in the storage base path, then in each of its immediate subfolders.
    * If neither has it, the default base/Cheats is used. A found folder is returned unchanged
    * unless the downloaded zip is newer than its index, in which case the zip is extracted over
    * it. The result is null when no root index exists afterwards.
    */
   private static String findCheatDir(Context context, String assetDir) {
      String rootFileName = ((assetDir == null) ? "" : (assetDir + "/")) + "ROOT.chts";

      // Check if the cheats are already in place
      String basePath = AppSettings.getStoragePathNoCreate(context);
      String cheatDir = null;
      try {
         if (new File(basePath + "/" + rootFileName).isFile())
            cheatDir = basePath;
      } catch (Exception e) {}

      // Now look in the subdirs as well
      if (cheatDir == null)
         try {
            // listFiles returns null when the base path is not a folder. The resulting exception
            // is caught and cheatDir stays null.
            for (File file : new File(basePath).listFiles())
               if (file.isDirectory() && new File(file.getAbsolutePath() + "/" + rootFileName).isFile()) {
                  cheatDir = file.getAbsolutePath();
                  break;
               }
         } catch (Exception e) {}
      
      // The zip is looked up in the public Downloads folder, named "<short app name>-Cheats.zip".
      String zipPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
         + "/" + AppSettings.getShortAppName(context) + "-Cheats.zip";
      if (cheatDir == null)
         cheatDir = basePath + "/Cheats";
      else {
         // Re-extract the zip only if the downloaded file is newer than the root index
         File outputCheatIndex = new File(cheatDir + "/" + rootFileName);
         File zipCheats = new File(zipPath);
         // The empty branch means "go on and extract". A missing zip, a missing index, or a zip no
         // newer than the index all return the existing folder.
         if (zipCheats.isFile() && outputCheatIndex.isFile() &&
            (zipCheats.lastModified() > outputCheatIndex.lastModified())) {
         } else
            return cheatDir;
      }

      // Extraction counts as success only if it actually produced the root index. A failed
      // extraction keeps the index already in place.
      if (AppSettings.unzipArchive(cheatDir, zipPath) || new File(cheatDir + "/" + rootFileName).isFile()) {
         boolean unzipSuccessful = false;
         try {
            // Checks the index again, because extraction may have returned true without producing
            // it.
            unzipSuccessful = new File(cheatDir + "/" + rootFileName).isFile();
         } catch (Exception e) {}
         return unzipSuccessful ? cheatDir : null;
      } else
         return null;
   }

   /**
    * Matches a section header and captures the text inside the brackets, with the outer whitespace
    * trimmed. For example, "  [Level 1] " gives "Level 1".
    */
   private static final Pattern CHEAT_SECTION_PATTERN = Pattern.compile("^\\s*\\[(.*)\\]\\s*$", Pattern.CASE_INSENSITIVE);
   /**
    * The key is letters only and the regex ignores case, but parseCheats compares keys with exact
    * spelling. Any line of this shape is treated as a key line, so it is never passed to
    * isCheatLine.
    */
   private static final Pattern KEY_VALUE_PATTERN = Pattern.compile("^\\s*([A-Z]+)\\s*=\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE);
   /**
    * The lazy first group splits at the first colon. "X : Y" gives group 1 "X" (the cheat text)
    * and group 2 "Y" (the menu label).
    */
   private static final Pattern CODE_PATTERN = Pattern.compile("^\\s*(.*?)\\s*:\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE);

   // Hooks for subclasses
   protected boolean isCheatLine(String cheatLine) { return false; }
   protected Cheat parseCheat(String cheatLine) { return null; }
   protected String getAssetDir() { return null; }
   protected String cheatExtension() { return ".cht"; }
   
   /**
    * Set once in onCreate. When it is null, only assets and absolute paths can be opened.
    */
   private String cheatDir;
   private CheatAdapter cheatAdapter;
   /**
    * The path from the root to the displayed set; the last element is the current set.
    * openCheatSet pushes, and back pops.
    */
   private ArrayList<CheatSet> navStack;
   /**
    * Holds the sets of the currently loaded file only, and is replaced whole on each load. Keys
    * are plain section names or "label / section" for Code items.
    */
   private HashMap<String, CheatSet> cheatSetsByName;
   /**
    * The origin of the loaded map. A set whose origin differs must be loaded through loadCheatSet
    * before it can be shown.
    */
   private String currentOrigin;
   private String launchPath, savePath, fileId;
   private boolean sortCheats;
   private boolean whiteUi;
   private AppSettings helper;
   
   /**
    * Persists the stack as CheatPathLength plus CheatSet<i>/CheatOrigin<i> pairs. CheatLastID is
    * stored so restoreState can tell whether the same game was reopened. Entries beyond the new
    * length stay in preferences but are never read.
    */
   private void saveState()
   {
      SharedPreferences.Editor config = helper.getPreferences().edit();
      config.putInt("CheatPathLength", navStack.size());
      if (fileId != null)
         config.putString("CheatLastID", fileId);
      else
         config.remove("CheatLastID");
      for (int i = 0; i < navStack.size(); i++)
      {
         CheatSet cheatSet = navStack.get(i);
         config.putString("CheatSet" + i, cheatSet.name);
         if (cheatSet.origin != null)
            config.putString("CheatOrigin" + i, cheatSet.origin);
         else
            config.remove("CheatOrigin" + i);
      }
      config.commit();
   }
   
   /**
    * Rebuilds navStack from preferences. The entries are placeholders carrying only a name and an
    * origin; only the top one is actually loaded.
    */
   private void restoreState()
   {
      SharedPreferences config = helper.getPreferences();
      int pathLength = config.getInt("CheatPathLength", 0);
      navStack.clear();
      String lastOrigin = "ROOT.chts";
      String lastFileId = config.getString("CheatLastID", null);
      // A different game starts fresh: the stack becomes [ROOT] and the set named by the game ID
      // is loaded from ROOT.chts, where findCheatSet can match it by ID. For example, last "A" and
      // now "B" loads "B". With no fileId, the saved path is always restored.
      if ((fileId != null) && ((lastFileId == null) || !lastFileId.equals(fileId))) {
         CheatSet rootSet = new CheatSet("ROOT", "ROOT.chts");
         navStack.add(rootSet);
         loadCheatSet(fileId, "ROOT.chts");
         return;
      }
      
      // Re-hydrate the rest of the stack
      for (int i = 0; i < pathLength; i++)
      {
         String name = config.getString("CheatSet" + i, null);
         // A missing origin defaults to the previous entry's origin, and the first entry defaults
         // to ROOT.chts.
         String origin = config.getString("CheatOrigin" + i, lastOrigin);
         
         // Null names are skipped, so the stack can end up shorter than pathLength.
         if (name != null)
         {
            CheatSet cheatSet = new CheatSet(name, origin);
            navStack.add(cheatSet);
            lastOrigin = origin;
         }
      }
      
      // Set the working cheat set to the last item in the stack.
      if (navStack.size() == 0)
         loadCheatSet("ROOT", "ROOT.chts");
      else
      {
         // The top entry is popped because loading it goes through openCheatSet, which pushes it
         // again. Without the pop it would appear twice.
         CheatSet workCheatSet = navStack.get(navStack.size() - 1);
         navStack.remove(navStack.size() - 1);
         loadCheatSet(workCheatSet.name, workCheatSet.origin);
      }
   }
   
   /**
    * Saves the path, then returns the ticked cheats. The result stays RESULT_CANCELED unless a
    * write succeeds.
    */
   void applyAndFinish()
   {
      saveState();

      // Take the checked cheats from the first stack entry that has any
      ArrayList<Cheat> returnCheats = null;
      // Stops at the first stack entry that yields a non-empty list. Placeholder entries from
      // restoreState have no menu and are unchecked, so they yield null and the loop moves on.
      for (int i = 0; (i < navStack.size()) && ((returnCheats == null) || (returnCheats.size() == 0)); i++)
         returnCheats = navStack.get(i).collectCheats(null);
      
      // Cheats are written and RESULT_OK set only when there is a save path (launched by
      // ACTION_VIEW), something is checked and the write succeeds. Otherwise the RESULT_CANCELED
      // set in onCreate stands.
      if ((savePath != null) && (returnCheats != null) && (returnCheats.size() > 0))
      {
         Toast.makeText(this, "Saving cheats...", Toast.LENGTH_SHORT).show();
         if (saveCheats(savePath, returnCheats))
            setResult(RESULT_OK);
      }
      
      finish();
   }

   void cancelAndFinish()
   {
      saveState();
      finish();
   }

   /**
    * Parses the file on a worker thread while a non-cancellable spinner blocks input. The Handler
    * is created on the UI thread, so handleMessage runs there and may touch the list and navStack.
    */
   public void loadCheatSet(final String name, final String origin)
   {
      final ProgressDialog progress = new ProgressDialog(this);
      progress.setCancelable(false);
      progress.setMessage("Loading " + name + " cheats...");
      progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progress.show();

      final Handler handler = new Handler()
      {
         @Override public void handleMessage(Message msg)
         {
            // The activity may have finished while the file was being parsed.
            if (isFinishing())
               return;
            switch (msg.what)
            {
            case 1:
               progress.dismiss();
               // A null map means the file could not be opened. The dialog is dismissed and the
               // old map and view stay.
               if (msg.obj == null)
                  break;
               HashMap<String, CheatSet> oldCheatSetsByName = cheatSetsByName;
               cheatSetsByName = (HashMap<String, CheatSet>)msg.obj;
               CheatSet cheatSet = findCheatSet(name);
               // If the requested set is missing from the new file, the path is dropped and the
               // root is reloaded.
               if (cheatSet == null)
               {
                  navStack.clear();
                  loadCheatSet("ROOT", "ROOT.chts");
                  break;
               }
               // Set before openCheatSet so its origin check passes and the set is shown rather
               // than loaded again.
               currentOrigin = origin;
               openCheatSet(cheatSet.name);
               break;
            case 2:
               progress.dismiss();
               break;
            }
         }
      };

      new Thread(new Runnable()
      {
         public void run()
         {
            // Message 1 carries the parsed map, or null when the file could not be opened.
            handler.sendMessage(handler.obtainMessage(1, readCheatFile(origin)));
         }
      }).start();
   }
   
   /**
    * Shows a loaded set and pushes it onto navStack. A set from another file is loaded first, and
    * loading calls back here. Unknown names are ignored.
    */
   public void openCheatSet(String name)
   {
      CheatSet cheatSet = findCheatSet(name);
      if (cheatSet == null)
         return;
      else if (!cheatSet.origin.equals(currentOrigin))
         loadCheatSet(cheatSet.name, cheatSet.origin);
      else
      {
         setTitle(cheatSet.name.equals("ROOT") ? "Cheatopedia" : cheatSet.name);
         if (sortCheats)
            cheatSet.sortMenu();
         cheatAdapter = new CheatAdapter(this, whiteUi ? R.layout.cheatopedia_white : R.layout.cheatopedia, cheatSet);
         getListView().setFastScrollEnabled(false);
         setListAdapter(cheatAdapter);
         // Fast scroll is enabled for sorted lists and for ROOT. The adapter's sections record
         // only the first position of each first letter.
         getListView().setFastScrollEnabled(sortCheats || name.equals("ROOT"));
         navStack.add(cheatSet);
      }
   }

   /**
    * Resolution order: assets (with the asset dir prefixed to relative names), then an absolute
    * file path, then a relative path under cheatDir. Returns null when every attempt fails.
    */
   public InputStream openCheatStream(String origin)
   {
      if (!origin.startsWith("/") && (getAssetDir() != null))
         origin = getAssetDir() + "/" + origin;
      try {
         return getAssets().open(origin, AssetManager.ACCESS_BUFFER);
      } catch (Exception e) { }
      
      if (origin.startsWith("/"))
         try {
            return new BufferedInputStream(new FileInputStream(origin));
         } catch (Exception e2) { }
      else if (cheatDir != null)
         try {
            return new BufferedInputStream(new FileInputStream(cheatDir + "/" + origin));
         } catch (Exception e2) { }
      return null;
   }
   
   /**
    * path selects the file to read, and origin tags every set parsed from it. Include passes the
    * including file's origin, so included sets count as part of the loaded file.
    */
   public HashMap<String, CheatSet> loadCheatFile(String path, String origin)
   {
      InputStream stream = openCheatStream(path);
      if (stream != null)
         return parseCheats(stream, path, origin);
      return null;
   }
   
   public HashMap<String, CheatSet> readCheatFile(String origin)
   {
      return loadCheatFile(origin, origin);
   }

   /**
    * Parses line by line: a section header starts a new set, key lines change the current set, and
    * other lines go to isCheatLine/parseCheat. Lines before the first header are ignored. A
    * repeated section name replaces the earlier set. Any exception ends parsing, and the sets read
    * so far are still returned.
    */
   public HashMap<String, CheatSet> parseCheats(InputStream stream, String path, final String origin)
   {
      HashMap<String, CheatSet> cheatSetsByName = new HashMap<String, CheatSet>();
      CheatSet currentCheatSet = null;
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
      while (true)
      {
         String line = reader.readLine();
         if (line == null)
            break;

         Matcher cheatSectionMatcher = CHEAT_SECTION_PATTERN.matcher(line);
         if (cheatSectionMatcher.matches())
         {
            currentCheatSet = new CheatSet(cheatSectionMatcher.group(1), origin);
            cheatSetsByName.put(cheatSectionMatcher.group(1), currentCheatSet);
            continue;
         }
         
         Matcher cheatKeyValueMatcher = KEY_VALUE_PATTERN.matcher(line);
         
         if ((currentCheatSet != null) && cheatKeyValueMatcher.matches())
         {
            // A Menu entry names a child set; the child is resolved by name only when shown.
            if (cheatKeyValueMatcher.group(1).equals("Menu"))
               currentCheatSet.menuItems.add(cheatKeyValueMatcher.group(2));
            else if (cheatKeyValueMatcher.group(1).equals("Note"))
               currentCheatSet.note = cheatKeyValueMatcher.group(2);
            else if (cheatKeyValueMatcher.group(1).equals("File"))
               currentCheatSet.origin = cheatKeyValueMatcher.group(2).
                  replaceAll("^/sdcard/",
                     Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
            else if (cheatKeyValueMatcher.group(1).equals("ID"))
               currentCheatSet.id = cheatKeyValueMatcher.group(2);
            else if (cheatKeyValueMatcher.group(1).equals("Include"))
            {
               // An included file that cannot be opened adds nothing.
               HashMap<String, CheatSet> included = loadCheatFile(cheatKeyValueMatcher.group(2), origin);
               // Included sets are merged and replace earlier sets with the same key.
               if (included != null)
                  cheatSetsByName.putAll(included);
            }
            else if (cheatKeyValueMatcher.group(1).equals("Code"))
            {
               // A Code entry becomes a one-cheat child set keyed "label / section", so equal
               // labels in different sections do not clash. For example, "Code=X : Lives" under
               // [Level 1] is keyed "Lives / Level 1". Entries that do not match, or whose cheat
               // text is rejected, are dropped.
               Matcher cheatMenuMatcher = CODE_PATTERN.matcher(cheatKeyValueMatcher.group(2));
               if (cheatMenuMatcher.matches() && isCheatLine(cheatMenuMatcher.group(1)))
               {
                  CheatSet menuItemSet = new CheatSet(cheatMenuMatcher.group(2), origin);
                  menuItemSet.add(parseCheat(cheatMenuMatcher.group(1)));
                  cheatSetsByName.put(cheatMenuMatcher.group(2) + " / " + currentCheatSet.name, menuItemSet);
                  currentCheatSet.menuItems.add(cheatMenuMatcher.group(2));
               }
            }
         }
         else if ((currentCheatSet != null) && isCheatLine(line))
         {
            // A plain cheat line belongs to the current section. A section with cheats and no Menu
            // entries becomes a tickable leaf.
            Cheat newCheat = parseCheat(line);
            currentCheatSet.add(newCheat);
         }
      }
      } catch (Exception e) { }
      return cheatSetsByName;
   }
   
   /** False when writing fails; the file may then be partly written. */
   public boolean saveCheats(String path, ArrayList<Cheat> cheats)
   {
      // An empty list leaves the file untouched and counts as success.
      if (cheats.size() < 1)
         return true;
      BufferedWriter writer = null;
      try
      {
         try {
            // Overwrites the file. If it cannot be opened, the path given by helper.getCachePath
            // is tried instead.
            writer = new BufferedWriter(new FileWriter(path));
         } catch (FileNotFoundException e2) {
            writer = new BufferedWriter(new FileWriter(helper.getCachePath(path)));
         }
         // Only valid cheats are written, one per line, in their toString form.
         for (Cheat cheat : cheats)
            if (cheat.isValid())
            {
               writer.write(cheat.toString());
               writer.newLine();
            }
         // Closing here turns flush errors into false. The finally close does nothing on a writer
         // that is already closed.
         writer.close();
      }
      catch (Exception e) { return false; }
      finally { try { if (writer != null) writer.close(); } catch (Exception e) { } }
      return true;
   }
   
   @Override protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      helper = new AppSettings(this);
      navStack = new ArrayList<CheatSet>();
      currentOrigin = "";
      launchPath = null;
      savePath = null;
      fileId = null;

      // Must run before restoreState, because openCheatStream reads cheatDir.
      cheatDir = findCheatDir(this, getAssetDir());

      // The default result. Only applyAndFinish changes it, after a successful save.
      setResult(RESULT_CANCELED);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
         getActionBar().setDisplayHomeAsUpEnabled(true);

      // Config
      SharedPreferences config = helper.getPreferences();
      sortCheats = config.getBoolean("SortCheats", false);
      whiteUi = config.getBoolean("WhiteUI", true);
      if (helper.isTelevisionMode()) {
         AppSettings.setFullscreenPadding(this, config.getBoolean("AddOverscan", true));
      }
      
      // Disclaimer
      int cheatRunCount = config.getInt("CheatsRunCount", 0);
      // The disclaimer is shown on the first four runs (counts 0 to 3).
      if (cheatRunCount < 4)
      {
         String cheatDisclaimer = getString(R.string.CheatsDisclaimer_Msg).replace("XXX",
            "http://emu.example/EmuAndroid");
         AppSettings.showMessageDialog(this, "Disclaimer", cheatDisclaimer,
            getString(R.string.Understand_Msg));
         SharedPreferences.Editor configEditor = config.edit();
         configEditor.putInt("CheatsRunCount", cheatRunCount + 1);
         configEditor.commit();
      }

      // Identify the launched file and derive the cheat save path from it
      if (Intent.ACTION_VIEW.equals(getIntent().getAction()))
      {
         launchPath = getIntent().getData().getPath();
         launchPath = (launchPath == null) ? "" : launchPath;
         // Replaces the last extension, or appends one when there is none. "/roms/game.rom"
         // becomes "/roms/game.cht", and "/a.b/game" becomes "/a.b/game.cht", because the regex
         // excludes "/" after the dot.
         savePath = launchPath.matches("^.*\\.[^/\\.]*$") ?
            launchPath.replaceAll("\\.[^/\\.]*$", cheatExtension()) :
            launchPath + cheatExtension();
         fileId = FileInfo.getGameId(launchPath);
      }
      Log.i("emulib", "File '" + launchPath + "' identified as '"
         + ((fileId == null) ? "<NULL>" : fileId) + "'");

      ListView listView = getListView();
      listView.setBackgroundResource(whiteUi ? R.drawable.stripes : R.drawable.carbonfibre);
      registerForContextMenu(listView);
      // Runs last, after fileId, cheatDir and the list view are set.
      restoreState();
      
      // Touchscreen
      if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
         Toast.makeText(this, getString(R.string.ApplyHint_Msg), Toast.LENGTH_SHORT).show();
   }
   
   @Override public boolean onCreateOptionsMenu(Menu menu)
   {
   	getMenuInflater().inflate(R.menu.cheatopedia_menu, menu);
   	// Shows the persisted sort state.
   	menu.findItem(R.id.Sort).setChecked(sortCheats);
      return true;
   }

   @Override public boolean onOptionsItemSelected(MenuItem item)
   {
      int itemId = item.getItemId();
      
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && itemId == android.R.id.home)
      {
         // Up navigation is sent as a Back key press, so it pops one level just like Back.
         dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
         return true;
      }
      else if (itemId == R.id.Apply)
      {
         applyAndFinish();
         return true;
      }
      else if (itemId == R.id.Cancel)
      {
         cancelAndFinish();
         return true;
      }
      else if (itemId == R.id.Sort)
      {
         // The current set is popped and reopened so the new order is applied. Turning sort off
         // keeps the current order, because sortMenu reorders menuItems in place.
         sortCheats = !item.isChecked();
         item.setChecked(sortCheats);
         if (navStack.size() > 0)
         {
            CheatSet workCheatSet = navStack.get(navStack.size() - 1);
            navStack.remove(navStack.size() - 1);
            openCheatSet(workCheatSet.name);
         }
         SharedPreferences.Editor configEditor = helper.getPreferences().edit();
         configEditor.putBoolean("SortCheats", sortCheats);
         configEditor.commit();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
   {
      // ArrayAdapter uses the position as the item id, so id is the row position.
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
      int itemNo = (int)info.id;
      CheatSet cheatSet = findCheatSetInOrigin(
         cheatAdapter.getCheatNameAt(itemNo),
         (navStack.size() > 0) ? navStack.get(navStack.size() - 1).name : null);
      // Only leaf cheats of the loaded file get the menu. Items that load another file or open a
      // submenu get none.
      if ((cheatSet == null) || !cheatSet.origin.equals(currentOrigin) || !cheatSet.menuItems.isEmpty())
         return;
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.cheat_context_menu, menu);
      menu.setHeaderTitle(helper.getAppName());
   }
   
   @Override public boolean onContextItemSelected(MenuItem item)
   {
      int itemNo = (int)((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).id;
      int itemId = item.getItemId();
      CheatSet cheatSet = findCheatSetInOrigin(
         cheatAdapter.getCheatNameAt(itemNo),
         (navStack.size() > 0) ? navStack.get(navStack.size() - 1).name : null);
      if (cheatSet == null)
         return false;
      
      if (itemId == R.id.Report)
      {
         // The event value is "gameId:origin: name", with "???" for any missing part.
         helper.trackEvent("BadCheat", ((fileId != null) ? fileId : "???") + ":" +
            (cheatSet.origin != null ? cheatSet.origin : "???") + ": " +
            (cheatSet.name != null ? cheatSet.name : "???"));
			Toast.makeText(this, getString(R.string.ReportSubmitted_Msg), Toast.LENGTH_LONG).show();
			return true;
      }
      return false;
   }
   
   @Override protected void onListItemClick(ListView list, View view, int itemNo, long id)
   {
      super.onListItemClick(list, view, itemNo, id);
      // The item is resolved in three steps: another file is loaded, a submenu is opened, and a
      // leaf has its checked flag toggled.
      CheatSet cheatSet = findCheatSetInOrigin(
         cheatAdapter.getCheatNameAt(itemNo),
         (navStack.size() > 0) ? navStack.get(navStack.size() - 1).name : null);
      if (cheatSet == null)
         return;
      else if (!cheatSet.origin.equals(currentOrigin))
         loadCheatSet(cheatSet.name, cheatSet.origin);
      else if (!cheatSet.menuItems.isEmpty())
         openCheatSet(cheatSet.name);
      else
      {
         cheatSet.checked = !cheatSet.checked;
         CheckBox checkBox = (CheckBox)view.findViewById(R.id.CheckBox01);
         // setChecked fires the row's listener, which stores the same value again.
         checkBox.setChecked(cheatSet.checked);
      }
   }
   
   @Override public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      switch (keyCode)
      {
   	case KeyEvent.KEYCODE_BACK:
         // At the root, or with an empty stack, Back saves and closes with the result left as
         // RESULT_CANCELED.
         if (navStack.size() <= 1)
         {
            saveState();
            finish();
         }
         else
         {
            CheatSet currentCheatSet = navStack.get(navStack.size() - 1);
            CheatSet parentCheatSet = navStack.get(navStack.size() - 2);
            // Both the current set and its parent are popped, because reopening the parent pushes
            // it again.
            navStack.remove(navStack.size() - 1);
            navStack.remove(navStack.size() - 1);
            if (!parentCheatSet.origin.equals(currentOrigin))
               loadCheatSet(parentCheatSet.name, parentCheatSet.origin);
            else
               openCheatSet(parentCheatSet.name);
         }
         return true;
      // Gamepad X applies and Y cancels, matching the menu items.
      case KeyEvent.KEYCODE_BUTTON_X:
         applyAndFinish();
         return true;
      case KeyEvent.KEYCODE_BUTTON_Y:
         cancelAndFinish();
         return true;
      }
      
      return super.onKeyDown(keyCode, event);
   }
   
   @Override public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      setContentView(getListView());
   }

   @Override protected void onDestroy()
   {
      helper.endSession();
      super.onDestroy();
   }
   
   /**
    * Lists the set's menuItems and indexes them into fast-scroll sections by first character.
    */
   public class CheatAdapter extends ArrayAdapter implements SectionIndexer {
      private Context context;
      private int layoutResId;
      private CheatSet cheatSet;
      
      private HashMap<String, Integer> sectionIndex;
      private String[] sectionNames;

      public CheatAdapter(Context context, int textViewResourceId, CheatSet cheatSet)
      {
         super(context, textViewResourceId, cheatSet.menuItems);
         this.context = context;
         this.layoutResId = textViewResourceId;
         this.cheatSet = cheatSet;

         int itemNo = 0;
         sectionIndex = new HashMap<String, Integer>();
         // Each first character maps to its first position. For example, "Apple", "Bear", "Axe"
         // gives A→0 and B→1.
         for (String theName : cheatSet.menuItems)
         {
            String sectionName = theName.substring(0, 1);
            if (!sectionIndex.containsKey(sectionName))
               sectionIndex.put(sectionName, itemNo);
            itemNo++;
         }
         sectionNames = sectionIndex.keySet().toArray(new String[0]);
         // Sections are ordered by first position, i.e. in list order.
         Arrays.sort(sectionNames, new Comparator()
         {
            private int compareSectionIndex(String left, String right)
            {
               int compareSections = (sectionIndex.get(left) - sectionIndex.get(right));
               return (compareSections < 0) ? -1 :
                  (compareSections > 0) ?  1 :
                  0;
            }

            public int compare(Object left, Object right)
            {
               return compareSectionIndex((String)left, (String)right);
            }
         });
      }

      public String getCheatNameAt(int itemNo)
      {
         return cheatSet.menuItems.get(itemNo);
      }
      
      @Override public Object getItem(int itemNo)
      {
         return getCheatNameAt(itemNo);
      }
      
      @Override public View getView(int itemNo, View view, ViewGroup parent)
      {
         View row = view;
         if (row == null)
            row = LayoutInflater.from(context).inflate(layoutResId, null);
         // Odd rows get a translucent dark background. Recycled rows are always reset, because
         // even rows get 0.
         row.setBackgroundColor(((itemNo & 1) != 0) ? 0x40000000 : 0);
         
         String cheatName = cheatSet.menuItems.get(itemNo);
         TextView cheatNameText = (TextView)row.findViewById(R.id.TextView01);
         cheatNameText.setText(cheatName);
         
         // An item is looked up as "name / current set" first, then by plain name. Without a
         // matching set, the row shows the current set's note.
         final CheatSet cheatSet = findCheatSetInOrigin(
            cheatName,
            (navStack.size() > 0) ? navStack.get(navStack.size() - 1).name : null);
         TextView cheatNoteText = (TextView)row.findViewById(R.id.TextView02);
         cheatNoteText.setText((cheatSet != null) ? cheatSet.note : CheatAdapter.this.cheatSet.note);
         
         // Items that load another file or open a submenu show an icon instead of a checkbox.
         if ((cheatSet != null) && (!cheatSet.origin.equals(currentOrigin) || (cheatSet.menuItems.size() > 0)))
         {
            CheckBox cheatEnabled = (CheckBox)row.findViewById(R.id.CheckBox01);
            ImageView imageView = (ImageView)row.findViewById(R.id.ImageView01);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_archive));
            imageView.setVisibility(View.VISIBLE);
            cheatEnabled.setVisibility(View.GONE);
         }
         else
         {
            CheckBox cheatEnabled = (CheckBox)row.findViewById(R.id.CheckBox01);
            row.findViewById(R.id.ImageView01).setVisibility(View.GONE);
            cheatEnabled.setVisibility(View.VISIBLE);

            final CheatSet workCheatSet = findCheatSetInOrigin(
               cheatName,
               (navStack.size() > 0) ? navStack.get(navStack.size() - 1).name : null);
            if (workCheatSet == null)
            {
               // The listener is replaced before setChecked, so a recycled row's old listener
               // cannot change a different set.
               cheatEnabled.setOnCheckedChangeListener(null);
               cheatEnabled.setChecked(false);
            }
            else
            {
               cheatEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
               {
                  public void onCheckedChanged(CompoundButton checkBox, boolean isChecked)
                  {
                     workCheatSet.checked = isChecked;
                  }
               });
               cheatEnabled.setChecked(workCheatSet.checked);
            }
         }
         return row;
      }
      
      public int getPositionForSection(int sectionIndex)
      {
         Integer theSearchIndex = ((sectionIndex < 0) || (sectionIndex >= sectionNames.length)) ? null :
            this.sectionIndex.get(sectionNames[sectionIndex]);
         return (theSearchIndex != null) ? theSearchIndex.intValue() : 0;
      }

      /**
       * Arrays.binarySearch assumes sectionNames is in string order. That holds when the menu is
       * sorted, since first positions then follow letter order. A miss uses the insertion point,
       * clamped into range.
       */
      public int getSectionForPosition(int position)
      {
         int theSearchIndex = 0;
         if ((position >= 0) && (position < cheatSet.menuItems.size()))
         {
            theSearchIndex = Arrays.binarySearch(sectionNames, cheatSet.menuItems.get(position).substring(0, 1));
            theSearchIndex = (theSearchIndex < 0) ? -(theSearchIndex + 1) : theSearchIndex;
            theSearchIndex = (theSearchIndex < 0) ? 0 :
               (theSearchIndex >= sectionNames.length) ? (sectionNames.length - 1) :
               theSearchIndex;
         }
         return theSearchIndex;
      }

      public Object[] getSections()
      {
         return sectionNames;
      }
   }
   
   /**
    * Holds the set's own cheats, plus the metadata parsed from its section. checked is meaningful
    * for leaves only.
    */
   private class CheatSet extends ArrayList<Cheat>
   {
      public String name;
      public String note;
      public String origin;
      public String id;
      public boolean checked;
      public ArrayList<String> menuItems;

      // Collects this set's cheats together with the checked cheats of its submenus
      ArrayList<Cheat> collectCheats(ArrayList<Cheat> resultSet) 
      {
         if (menuItems.size() == 0)
         {
            if (checked)
               if (resultSet != null)
                  resultSet.addAll(this);
               else
                  resultSet = new ArrayList<Cheat>(this);
         }
         else
         {
            ArrayList<Cheat> subResults = null;
            for (String itemName : menuItems)
            {
               CheatSet itemSet = findCheatSetInOrigin(itemName, name);
               if (itemSet != null)
                  subResults = itemSet.collectCheats(subResults);
            }

            if ((subResults != null) && (subResults.size() > 0))
            {
               if (resultSet != null)
                  resultSet.addAll(this);
               else
                  resultSet = new ArrayList<Cheat>(this);
               resultSet.addAll(subResults);
            }
         }
         return resultSet;
      }

      public CheatSet(String name, String origin)
      {
         this.name = name;
         this.note = "";
         this.origin = origin;
         this.id = null;
         this.checked = false;
         this.menuItems = new ArrayList<String>();
      }

      public void sortMenu()
      {
         // Natural String order is case-sensitive, so "Zebra" sorts before "apple".
         Collections.sort(menuItems, new Comparator()
         {
            private int compareNames(String left, String right)
            {
               return left.compareTo(right);
            }

            public int compare(Object leftItem, Object rightItem)
            {
               return compareNames((String)leftItem, (String)rightItem);
            }
         });
      }
   }
}

/*
 * Shows one page of emulator settings, loaded from the XML resource named by the "Page" extra, and
 * hides entries that do not fit the current mode, the device, or the app's meta-data. onCreate
 * loads the page, prunes it, and fills summaries by passing each stored key through
 * onSharedPreferenceChanged. It then binds click handlers. Key-mapping entries open a dialog that
 * gathers pressed key codes into mappedKeys and saves them as a comma list, and a second dialog
 * records the input device for player two. While either dialog is open, mapDialog is set and
 * dispatchKeyEvent sends keys to it; otherwise gamepad buttons are turned into Enter and Back for
 * list navigation.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also listens for preference changes so that list and key-mapping summaries track stored values;
 * the listener is registered only between onResume and onPause.
 */
public class PreferenceTab
extends PreferenceActivity
implements OnSharedPreferenceChangeListener
{

  /**
   * A key that is not on the loaded page is skipped silently, so the same binding code works for
   * pages that lack some of these entries.
   */
  private void bindClickListener(String key,
                                 OnPreferenceClickListener listener)
  {
    Preference preference = findPreference(key);
    if (preference != null) {
      preference.setOnPreferenceClickListener(listener);
    }
  }

  /**
   * The layout editor gets the resolved mode as its "Mode" extra, so it edits the layout of the
   * same emulator mode this page was opened for.
   */
  private void bindEditorLinks()
  {
    OnPreferenceClickListener listener = new OnPreferenceClickListener()
    {

      @Override
      public boolean onPreferenceClick(Preference preference)
      {
        String key = preference.getKey();
        if (key.equals("CfgJoyLayout")) {
          startActivity(new Intent(getBaseContext(), LayoutEditor.class)
            .putExtra("Mode", mode));
        }
        else if (key.equals("CfgKeyMapping")) {
          startActivity(new Intent(getBaseContext(), KeyEditor.class));
        }
        // Returning true marks the click as handled, so the preference's default click behaviour
        // does not also run.
        return true;
      }

    };

    bindClickListener("CfgJoyLayout", listener);
    bindClickListener("CfgKeyMapping", listener);
  }

  /**
   * On API 12 and later the platform name is used without its prefix, so KEYCODE_BUTTON_A gives
   * "BUTTON_A". Older systems get hex instead, so code 96 gives "0x60".
   */
  private static String keyCodeName(int keyCode)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      return KeyEvent
        .keyCodeToString(keyCode)
        .replaceAll("^KEYCODE_","");
    }

    return "0x" + Integer.toHexString(keyCode);
  }

  /**
   * Turns a stored comma list into readable names. For example, "96,abc" gives "BUTTON_A, abc",
   * because an entry that fails to parse is kept as written. An empty string splits to one empty
   * entry, which also fails to parse, so the result is "".
   */
  private static String keyListNames(String keyList)
  {
    String names = null;
    for (String key : keyList.split(",")) {
      try {
        key = keyCodeName(Integer.parseInt(key));
      }
      catch (Exception ex) {
        // Keep the same
      }
      names = (names != null) ? names + ", " + key : key;
    }
    return (names != null) ? names : "";
  }

  /**
   * Joins mappedKeys in the set's iteration order, so {96, 97} is stored as "96,97" or "97,96". An
   * empty set removes the key, and the summary then shows the not-mapped text.
   */
  private void saveMappedKeys()
  {
    if (mappingPreference == null) {
      return;
    }
    Enumeration<Integer> enumeration = Collections.enumeration(mappedKeys);
    String keyList = "";
    while (enumeration.hasMoreElements()) {
      keyList += enumeration.nextElement().toString();
      if (enumeration.hasMoreElements()) {
        keyList += ",";
      }
    }
    SharedPreferences.Editor editor = mappingPreference.getEditor();
    if (keyList.equals("")) {
      editor.remove(mappingPreference.getKey());
    }
    else {
      editor.putString(mappingPreference.getKey(), keyList);
    }
    editor.commit();
    // Clearing mappingPreference makes a second call before the next dialog a no-op, because of
    // the guard at the top.
    mappingPreference = null;
  }


    /**
     * Each click builds a new dialog from this shared builder. The click handler clears mappedKeys
     * first, so every session starts with no keys mapped rather than with the stored list.
     */
    private void bindKeyMapDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.PressKeys_Msg));
        // Not cancelable, so Back does not close the dialog on its own; the key listener below
        // decides when Back closes it.
        builder.setCancelable(false);
        builder.setNegativeButton("Cancel",
          new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int id)
            {
              mapDialog = null;
              dialog.cancel();
            }
          });
        builder.setPositiveButton("Done",
          new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int id)
            {
              saveMappedKeys();
              mapDialog = null;
              dialog.dismiss();
            }
          });
        // Returns true for every key, so keys never reach the dialog's own handling. The dialog
        // closes only through its buttons, the back-key check, or pressing the same key three
        // times in a row.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
          @Override
          public boolean onKey(DialogInterface dialog, int keyCode,
            KeyEvent event)
          {
            /* If iCade mode is enabled... */
            if (icadeEnabled) {
              event = InputHandler.mapRemoteKeyEvent(event);
              // A null result from the remote mapping means the key is absorbed, so it neither
              // toggles a mapping nor counts toward the three-press close.
              if(event == null) return true;
              keyCode = event.getKeyCode();
            }
            if (wmoteEnabled) {
              event = InputHandler.mapLegacyKeyEvent(event);
              keyCode = event.getKeyCode();
            }
            // Only first key-down events count, so holding a key or releasing it does not toggle
            // it again.
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getRepeatCount() == 0) {
                // Alt+Back is treated as BUTTON_B
                if(keyCode == KeyEvent.KEYCODE_BACK && event.isAltPressed()) keyCode = KeyEvent.KEYCODE_BUTTON_B;
              // Counts consecutive presses of the same code; any other key resets the count to 1.
              if (keyCode == lastKeyCode) {
                repeatCount++;
              }
              else {
                lastKeyCode = keyCode;
                repeatCount = 1;
              }
              if(InputHandler.isBackKey(event))
              {
                  mapDialog = null;
                  dialog.cancel();
              }
              else if (repeatCount >= 3 && !mappedKeys.contains(lastKeyCode)) {
                saveMappedKeys();
                mapDialog = null;
                dialog.dismiss();
              }
              else {
                // Each press toggles the key, so pressing a mapped key again unmaps it.
                if (mappedKeys.contains(keyCode)) {
                  mappedKeys.remove(keyCode);
                }
                else {
                  mappedKeys.add(keyCode);
                }
                // The dialog message is rebuilt from the whole set after each toggle, in the set's
                // iteration order.
                mappedKeysText = null;
                for (int mapCode : mappedKeys) {
                  mappedKeysText = (mappedKeysText != null)
                    ? mappedKeysText + ", " + keyCodeName(mapCode)
                    : keyCodeName(mapCode);
                }
                ((AlertDialog)dialog).setMessage((mappedKeysText != null)
                  ? "Mapped " + mappedKeysText
                  : "No keys mapped.");
              }
            }
            return true;
          }
        });

        OnPreferenceClickListener listener = new OnPreferenceClickListener()
        {
          public boolean onPreferenceClick(Preference preference)
          {
            mappingPreference = preference;
            mappedKeysText = null;
            lastKeyCode = 0;
            repeatCount = 0;
            mappedKeys.clear();
            mapDialog = builder.create();
            mapDialog.setTitle(preference.getTitle());
            mapDialog.show();
            return true;
          }
        };

        bindClickListener("CfgFIREA", listener);
        bindClickListener("CfgFIREB", listener);
        bindClickListener("CfgFIREL", listener);
        bindClickListener("CfgFIRER", listener);
        bindClickListener("CfgSTART",  listener);
        bindClickListener("CfgSELECT", listener);
        bindClickListener("CfgLEFT",   listener);
        bindClickListener("CfgRIGHT",  listener);
        bindClickListener("CfgUP",     listener);
        bindClickListener("CfgDOWN",   listener);
        bindClickListener("CfgFFWD",   listener);
        bindClickListener("CfgFREEZE", listener);
        bindClickListener("CfgRESTORE",listener);
        bindClickListener("CfgREPLAY", listener);
        bindClickListener("CfgULEFT", listener);
        bindClickListener("CfgURIGHT", listener);
        bindClickListener("CfgDLEFT", listener);
        bindClickListener("CfgDRIGHT", listener);
    }

    /** Binds the second player device selection dialog */
    private void bindPlayer2Dialog()
    {
      // Same pattern as the key-mapping dialog, but it records one device identifier instead of a
      // set of key codes.
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(getString(R.string.Player2_Msg));
      builder.setCancelable(false);
      builder.setNegativeButton("Cancel",
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            mapDialog = null;
            dialog.cancel();
          }
        });
      builder.setPositiveButton("Done",
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            // Saves whatever device was seen last. A null or empty value removes the stored key,
            // so no second-player device is set.
            SharedPreferences.Editor editor =
              mappingPreference.getEditor();
            if (player2Device == null || player2Device.equals("")) {
              editor.remove(mappingPreference.getKey());
            }
            else {
              editor.putString(mappingPreference.getKey(), player2Device);
            }
            editor.commit();
            mapDialog = null;
            dialog.cancel();
          }
        });
      builder.setOnKeyListener(new DialogInterface.OnKeyListener()
      {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
          KeyEvent event)
        {
          // Confirm, escape and directional keys return false, so the dialog can move focus
          // between its buttons and press them. These keys therefore never select a device.
          switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_B:
              return false;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
              return false;
          }
          if (event.getAction() == KeyEvent.ACTION_DOWN &&
              event.getRepeatCount() == 0) {
            if (InputHandler.isBackKey(event)) {
              mapDialog = null;
              dialog.cancel();
            }
            else {
              InputDevice device = event.getDevice();
              // On API 16 and later the device descriptor is stored; on older systems, the device
              // name. Events that come with no device clear the choice back to null.
              player2Device = (device != null)
                ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? device.getDescriptor() : device.getName())
                : null;
              ((AlertDialog)dialog).setMessage((player2Device != null)
                ? (getString(R.string.Player2OK_Msg).replace("XXX", device.getName()))
                : getString(R.string.Player2_Msg));
            }
          }
          return true;
        }
      });
      bindClickListener("CfgPlayer2", new OnPreferenceClickListener()
      {
        public boolean onPreferenceClick(Preference preference)
        {
          // player2Device is reset on each open, so pressing Done without pressing a key removes
          // the stored setting.
          mappingPreference = preference;
          player2Device = null;
          mapDialog = builder.create();
          mapDialog.setTitle(preference.getTitle());
          mapDialog.show();
          return true;
        }
      });
    }

    /**
     * Events whose code is changed by a remote mapping are sent again through this method, so the
     * new event also reaches the dialog and the gamepad translation below.
     */
    public boolean dispatchKeyEvent(KeyEvent event)
    {
      int keyCode;

      /* If iCade mode is enabled... */
      if (icadeEnabled) {
        keyCode = event.getKeyCode();
        event   = InputHandler.mapRemoteKeyEvent(event);
        if (event == null) {
          // A null mapping result means the key is swallowed with no further handling.
          return(true);
        }
        if (event.getKeyCode() != keyCode) {
          dispatchKeyEvent(event);
          return(true);
        }
      }
      if (wmoteEnabled) {
        keyCode = event.getKeyCode();
        event   = InputHandler.mapLegacyKeyEvent(event);
        if (event.getKeyCode() != keyCode) {
          dispatchKeyEvent(event);
          return(true);
        }
      }
      // While a mapping dialog is open, every key that reaches this point goes to the dialog, so
      // the gamepad translation below does not interfere with mapping.
      if (mapDialog != null) {
        mapDialog.dispatchKeyEvent(event);
        return(true);
      }
      else switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BUTTON_A:
        case KeyEvent.KEYCODE_BUTTON_X:
        case KeyEvent.KEYCODE_BUTTON_START:
          // Synthesised Enter and Back events carry only the action and code, then pass through
          // this method again and reach the default branch.
          dispatchKeyEvent(new KeyEvent(event.getAction(),
                                        KeyEvent.KEYCODE_ENTER));
          return(true);
        case KeyEvent.KEYCODE_BUTTON_B:
        case KeyEvent.KEYCODE_BUTTON_Y:
          dispatchKeyEvent(new KeyEvent(event.getAction(),
                                        KeyEvent.KEYCODE_BACK));
          return(true);
        default:
          // Without window focus, events are reported as not handled instead of being passed to
          // the activity.
          return(hasWindowFocus()? super.dispatchKeyEvent(event):false);
      }
    }


  @SuppressWarnings("deprecation")
@Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    settings              = new AppSettings(this);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // Multi-process mode makes the preferences file be re-read, so values written by another
      // process of the app are seen here.
      getPreferenceManager().setSharedPreferencesMode(MODE_MULTI_PROCESS);
    }

    Bundle bundle         = getIntent().getExtras();
    String packageName    = getPackageName();
    // Both extras are optional; with no "Page", nothing is loaded, every findPreference returns
    // null, and the removals and bindings below do nothing.
    String page           = (bundle != null)
      ? bundle.getString("Page") : null;
    String mode           = (bundle != null)
      ? bundle.getString("Mode") : null;
    boolean unknownFormat = AppSettings.isUnknownPackage(packageName);
    if (mode == null) {
      // The mode defaults to the package segment after "com.dalbenor.": "com.dalbenor.fmsx.free" gives
      // "fmsx" and "com.dalbenor.colem" gives "colem". A package that doesn't match gives "", which
      // drops every emulator-specific setting below.
      Pattern pattern = Pattern.compile("com\\.dalbenor\\.(.*?)(\\..*)?");
      Matcher matcher = pattern.matcher(packageName);
      mode = matcher.matches() ? matcher.group(1) : "";
    }
    this.mode = mode;

    if (page != null) {
      int pageId = getResources().getIdentifier(page, "xml", packageName);
      if (pageId > 0) {
        addPreferencesFromResource(pageId);
      }
    }
    // Key-mapping features are set up only when the page contains this screen.
    joyMappingScreen = (PreferenceScreen)findPreference("CfgJoyMapping");

    // If info.metaData is null, or the lookup throws, the exception ends this block at that point,
    // and the settings checked later in it stay shown.
    try {
      ApplicationInfo info =
        getPackageManager().getApplicationInfo(packageName,
          PackageManager.GET_META_DATA);
      Bundle            meta = info.metaData;
      if (!getPackageManager().
             hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
        removeSetting("CfgJoyLayout");
      }
      if (!meta.getBoolean("toolBar") || unknownFormat) {
        removeSetting("NeedToolBar");
      }
      if (unknownFormat) {
        removeSetting("ShowFAB");
      }
      if (!meta.getBoolean("hasKeyMap")) {
        removeSetting("CfgKeyMapping");
      }
      if (!AppSettings.isTelevision(this)) {
        removeSetting("AddOverscan");
      }
      PreferenceScreen autoFirePrefs =
        (PreferenceScreen)findPreference("CfgAutoFire");
      if (autoFirePrefs != null) {
        if (!meta.getBoolean("autoFIREA")) {
          Preference pref = autoFirePrefs.findPreference("AutoFIREA");
          if (pref != null) {
            autoFirePrefs.removePreference(pref);
          }
        }
        if (!meta.getBoolean("autoFIREB")) {
          Preference pref = autoFirePrefs.findPreference("AutoFIREB");
          if (pref != null) {
            autoFirePrefs.removePreference(pref);
          }
        }
        if (!meta.getBoolean("autoFIREL")) {
          Preference pref = autoFirePrefs.findPreference("AutoFIREL");
          if (pref != null) {
            autoFirePrefs.removePreference(pref);
          }
        }
        if (!meta.getBoolean("autoFIRER")) {
          Preference pref = autoFirePrefs.findPreference("AutoFIRER");
          if (pref != null) {
            autoFirePrefs.removePreference(pref);
          }
        }
        if (!meta.getBoolean("autoFIREX")) {
          Preference pref = autoFirePrefs.findPreference("AutoFIREX");
          if (pref != null) {
            autoFirePrefs.removePreference(pref);
          }
        }
        if (!meta.getBoolean("autoSTART")) {
          Preference pref = autoFirePrefs.findPreference("AutoSTART");
          if (pref != null) {
            autoFirePrefs.removePreference(pref);
          }
        }
        if (!meta.getBoolean("autoSELECT")) {
          Preference pref = autoFirePrefs.findPreference("AutoSELECT");
          if (pref != null) {
            autoFirePrefs.removePreference(pref);
          }
        }
        // If every auto-fire entry was removed, the now-empty screen stays listed but is disabled.
        if (autoFirePrefs.getPreferenceCount() <= 0) {
          autoFirePrefs.setEnabled(false);
        }
      }
    }
    catch (Exception e) {
      // Ignored
    }

    // Below API level 14 or without a menu key, this setting is N/A
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ||
        !AppSettings.hasMenuKey(this)) {
      removeSetting("CfgNeedActionBar");
    }

    // Show app dir name
    Preference dirpref = findPreference("PreferAppDir");
    if(dirpref!=null)
      dirpref.setSummary(getResources().getString(R.string.PreferAppDir_Text)
                         .replaceAll("XXX",settings.getAppDir()));

    /* If not editing generic emulator preferences, hide relevant options */
    if (!mode.equals("emu")) {
      removeSetting("CfgNoEmuPrefs");
    }

    /* If not editing preferences for vGBA, remove inapplicable options */
    if (!mode.equals("vgba")) {
      removeSetting("CfgEEPROM14");
      removeSetting("CfgTickRTC");
    }

    /* If not editing preferences for Speccy, remove inapplicable options */
    if (!mode.equals("speccy")) {
      removeSetting("CfgZXModel");
      removeSetting("CfgZXInput");
      removeSetting("CfgZXColors");
      removeSetting("CfgKbdType");
      removeSetting("CfgZXS_AutoLoad");
      removeSetting("CfgZXS_FastTape");
      removeSetting("CfgZXS_TapeSound");
      removeSetting("CfgZXS_Melodic");
      removeSetting("CfgZXS_DbgInfo");
      removeSetting("CfgZXS_DbgGrid");
    }

    /* If not editing preferences for fMSX, remove inapplicable options */
    if (!mode.equals("fmsx")) {
      removeSetting("CfgMSXModel");
      removeSetting("CfgMSXInput");
      removeSetting("CfgMSX_ShowAll");
      removeSetting("CfgMSX_PatchBDOS");
      removeSetting("CfgMSX_MSXDOS2");
    }

    /* If not editing preferences for CoLEM, remove inapplicable options */
    if (!mode.equals("colem")) {
      removeSetting("CfgCVVideo");
      removeSetting("CfgCV_ShowAll");
      removeSetting("CfgCV_SGM");
    }

    /* If not editing preferences for MG, remove inapplicable options */
    if (!mode.equals("mg")) {
      removeSetting("CfgSMSModel");
      removeSetting("CfgMG_ShowAll");
      removeSetting("CfgMG_DelayVRAM");
      removeSetting("CfgMG_LightGun");
      removeSetting("CfgMG_OPLL");
      removeSetting("CfgMG_EEPROM");
      removeSetting("CfgMG_CDMasters");
    }

    /* If not editing preferences for iNES, remove inapplicable options */
    if (!mode.equals("ines")) {
      removeSetting("CfgNESVideo");
      removeSetting("CfgNES_ShowAll");
      removeSetting("CfgNES_LightGun");
      removeSetting("CfgNES_FDSWrites");
      removeSetting("CfgNES_PaddleUS");
      removeSetting("CfgNES_PaddleJP");
      removeSetting("CfgNES_PowerPad");
    }

    /* If not editing preferences for vGB, remove inapplicable options */
    if (!mode.equals("vgb")) {
      removeSetting("CfgGBModel");
      removeSetting("CfgGB_Printer");
      removeSetting("CfgGB_LineDelay");
      removeSetting("CfgGB_DIHALT");
      removeSetting("CfgGB_WashOut");
      removeSetting("CfgGB_CheckCRC");
    }

    /* If editing preferences for vGBA or vGB, remove inapplicable options */
    if (mode.equals("vgba") || mode.equals("vgb")) {
      removeSetting("CfgVKBD");
      removeSetting("CfgVKBDClick");
    }

    /* Below API level 9, remove CfgSLES */
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
      removeSetting("CfgSLES");
    }

    // Replays each stored key through the change handler to set initial summaries. Keys with no
    // stored value keep the summary from the XML.
    SharedPreferences prefs = AppSettings.openPrefs(this);
    for (String key : prefs.getAll().keySet()) {
      onSharedPreferenceChanged(prefs, key);
    }

    // Read once here; later changes to these options on this screen do not update the fields while
    // the activity lives.
    this.icadeEnabled = prefs.getBoolean("CfgICADE", false);
    this.wmoteEnabled = prefs.getBoolean("CfgWMOTE", false);

    if (joyMappingScreen != null) {
      // mappedKeys is created only with the mapping screen, so the dialogs that use it are bound
      // only in that case.
      mappedKeys = new HashSet<Integer>();
      bindEditorLinks();
      bindKeyMapDialog();
      bindPlayer2Dialog();
    }

    bindClickListener("CfgResetAll", new OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference preference)
      {
        // Clears the preferences behind this entry, then lets Preferences.resetAll reset the rest.
        // Finishing the activity avoids showing stale values.
        SharedPreferences.Editor editor = preference.getEditor();
        editor.clear();
        editor.commit();

        Preferences.resetAll(getApplicationContext());
        finish();
        return(true);
      }
    });
  }

  @Override
  protected void onPause()
  {
    // Unregistering while paused stops summary updates for an activity that is not visible;
    // onResume registers again.
    getPreferenceManager().getSharedPreferences()
      .unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    getPreferenceManager().getSharedPreferences()
      .registerOnSharedPreferenceChangeListener(this);
  }

  /**
   * Only list entries and entries inside the joy-mapping screen get summaries here; any other
   * preference, or a key not on this page, is left alone.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs,
                                        String key)
  {
    Preference preference = findPreference(key);
    if (preference == null) {
      return;
    }
    String summary = null;
    if (preference instanceof ListPreference) {
      ListPreference listPref = (ListPreference)preference;
      CharSequence description = listPref.getEntry();
      if (description == null) {
        return;
      }
      // A ListPreference formats its summary with the entry, so each "%" is doubled to show a
      // literal percent sign.
      summary = description.toString().replaceAll("%", "%%");
    }
    else if (joyMappingScreen != null &&
      joyMappingScreen.findPreference(key) == preference) {
      String value = prefs.getString(key, null);
      // The stored comma list of key codes is shown as names. A missing value shows the not-mapped
      // text, which matches saveMappedKeys removing the key when the set is empty.
      summary = (value != null) ? keyListNames(value) :
        getResources().getString(R.string.NotMapped);
    }
    else {
      return;
    }
    preference.setSummary(summary);
  }

  /** Reference to AppSettings */
  private AppSettings settings;
  /**
   * Joy-mapping screen, or null when the page lacks it; this gates both the key-mapping setup and
   * its summaries.
   */
  PreferenceScreen joyMappingScreen;
  /**
   * Key codes collected while the key-mapping dialog is open.
   */
  HashSet<Integer> mappedKeys;
  /**
   * The dialog currently open, or null. While it is set, dispatchKeyEvent sends keys to it.
   */
  AlertDialog mapDialog;
  /**
   * Preference whose key receives the result of the open dialog.
   */
  Preference mappingPreference;
  String mappedKeysText, player2Device;
  /**
   * Last key pressed in the mapping dialog and its run length, used for the three-press close.
   */
  int lastKeyCode, repeatCount;
  /**
   * Mode from the "Mode" extra or derived from the package name; it is never null after onCreate.
   */
  String mode;
    private boolean icadeEnabled;
    private boolean wmoteEnabled;

  @SuppressWarnings("deprecation")
private void removeSetting(String key)
  {
    // When no page was loaded, nothing is found and this does nothing.
    Preference preference = findPreference(key);
    if (preference != null) {
      getPreferenceScreen().removePreference(preference);
    }
  }
}

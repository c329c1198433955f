/*
 * Tests the settings page Preferences, its base PreferenceTab and KeyEditor under Robolectric,
 * checking what each page shows and what it leaves in the store that setUp opens with
 * AppSettings.openPrefs. Pages are built by open(), with or without a "Mode" extra. Mapping
 * dialogs are driven by three helpers used in this order: click() fires a preference's click
 * listener and takes the newest AlertDialog, press() sends each key as a down and an up event
 * through the page's dispatchKeyEvent, and done() confirms the dialog.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen as FileChooser starts it: Preferences with the "Mode" extra. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
  /**
   * Fresh Robolectric application for each test, used to build intents and open the store.
   */
  private Application app;
  private SharedPreferences prefs;

  @Before
  public void setUp()
  {
    app = RuntimeEnvironment.getApplication();
    // The store the pages save to, so assertions read what an activity committed.
    prefs = AppSettings.openPrefs(app);
  }

  /**
   * A null mode leaves the extra out, so the page must work out its mode on its own.
   */
  private Preferences open(String mode)
  {
    Intent intent = new Intent(app, Preferences.class);
    if (mode != null) {
      intent.putExtra("Mode", mode);
    }
    // setup() runs create, start and resume, so the preference tree exists before findPreference
    // is called.
    return Robolectric.buildActivity(Preferences.class, intent).setup().get();
  }

  /**
   * The listener is called directly instead of tapping the list; the dialog returned is whichever
   * AlertDialog was shown last, so this must be called right after the click that opens it.
   */
  private static AlertDialog click(PreferenceTab tab, String key)
  {
    Preference pref = tab.findPreference(key);
    pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    return (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * Both halves of the press reach the page, so the mapping dialog sees one whole key press per
   * call.
   */
  private static void press(PreferenceTab tab, int keyCode)
  {
    tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
  }

  @Test
  public void pageKeepsThisModesSettingsAndShowsListEntries()
  {
    // Defaults first and the model after, because defaults never replace a stored value: the page
    // then shows "2" as "MSX2+" rather than the default "1".
    Preferences.setDefaults(app);
    prefs.edit().putString("CfgMSXModel", "2").commit();
    // FileChooser's mode for this package; without the extra the page derives the same one
    for (String mode : new String[] { "fmsx", null }) {
      Preferences page = open(mode);
      assertEquals("MSX2+", page.findPreference("CfgMSXModel").getSummary().toString());
      assertEquals("Joystick in port A", page.findPreference("CfgMSXInput").getSummary().toString());
      assertNotNull(page.findPreference("CfgMSX_MSXDOS2"));
      // This app's manifest: no key map link, auto-fire for A and B only
      assertNull(page.findPreference("CfgKeyMapping"));
      assertNotNull(page.findPreference("AutoFIREA"));
      assertNull(page.findPreference("AutoFIREL"));
      // The browsers' own menu toggles stay off the page
      for (String key : new String[] { "SortByDate", "ShowRealNames", "ShowBAFirst", "GetBoxArt" })
        assertNull(key, page.findPreference(key));
    }
    // Another emulator's mode drops the MSX-only entries but keeps the shared WhiteUI one.
    Preferences other = open("colem");
    assertNull(other.findPreference("CfgMSXModel"));
    assertNull(other.findPreference("CfgMSX_PatchBDOS"));
    assertNotNull(other.findPreference("WhiteUI"));
  }

  @Test
  public void mappingDialogTogglesSavesCancelsAndClears()
  {
    Preferences page = open("fmsx");
    Preference fireA = page.findPreference("CfgFIREA");
    AlertDialog dialog = click(page, "CfgFIREA");
    press(page, KeyEvent.KEYCODE_BUTTON_A);
    // Each new key is added to the dialog's list: after A and X the message names both, in the
    // order they were pressed.
    press(page, KeyEvent.KEYCODE_BUTTON_X);
    assertEquals("Mapped " + name(KeyEvent.KEYCODE_BUTTON_A) + ", " + name(KeyEvent.KEYCODE_BUTTON_X),
      message(dialog));
    press(page, KeyEvent.KEYCODE_BUTTON_X);
    // A second press of X takes it out again, leaving only A.
    assertEquals("Mapped " + name(KeyEvent.KEYCODE_BUTTON_A), message(dialog));
    // The third press of the same key ends the dialog and saves
    press(page, KeyEvent.KEYCODE_BUTTON_X);
    assertFalse(dialog.isShowing());
    // The mapping is stored as the decimal key code, while the summary shows the key's name.
    assertEquals("" + KeyEvent.KEYCODE_BUTTON_A, prefs.getString("CfgFIREA", null));
    assertEquals(name(KeyEvent.KEYCODE_BUTTON_A), fireA.getSummary().toString());

    // Back cancels and keeps the stored value
    dialog = click(page, "CfgFIREA");
    press(page, KeyEvent.KEYCODE_BUTTON_Y);
    // Y was pressed but never confirmed, so Back drops it and the stored A stays.
    press(page, KeyEvent.KEYCODE_BACK);
    assertFalse(dialog.isShowing());
    assertEquals("" + KeyEvent.KEYCODE_BUTTON_A, prefs.getString("CfgFIREA", null));

    // Alt+Back is mapped as button B; Done with no key clears the mapping
    dialog = click(page, "CfgFIREA");
    page.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0,
      KeyEvent.META_ALT_ON));
    assertTrue(dialog.isShowing());
    assertEquals("Mapped " + name(KeyEvent.KEYCODE_BUTTON_B), message(dialog));
    // A plain Back cancels this dialog, so B is never saved; the dialog opened next starts with no
    // key.
    press(page, KeyEvent.KEYCODE_BACK);
    dialog = click(page, "CfgFIREA");
    done(dialog);
    // With nothing mapped, Done removes the key from the store instead of saving an empty value,
    // and the summary falls back to NotMapped.
    assertFalse(prefs.contains("CfgFIREA"));
    assertEquals(page.getString(R.string.NotMapped), fireA.getSummary().toString());
  }

  /** Done, and the dialog's queued click */
  private static void done(AlertDialog dialog)
  {
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Without idling the looper the queued click has not run yet, and the caller would read the
    // store before the save.
    ShadowLooper.idleMainLooper();
  }

  /** The name the summary gives a key code */
  private static String name(int keyCode)
  {
    // For example KEYCODE_BUTTON_A gives "BUTTON_A".
    return KeyEvent.keyCodeToString(keyCode).replaceAll("^KEYCODE_", "");
  }

  private static String message(AlertDialog dialog)
  {
    // The text of the dialog's standard message view, which the mapping dialog updates on each
    // key.
    return ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
  }

  @Test
  public void player2StoresTheDeviceOfTheKey()
  {
    Preferences page = open("fmsx");
    AlertDialog dialog = click(page, "CfgPlayer2");
    KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X);
    // The key event carries a fake device with id 7, the name "Pad Two" and a descriptor.
    shadowOf(key).setDevice(InputDeviceBuilder.newBuilder().setId(7).setName("Pad Two")
      .setDescriptor("pad-two-id").build());
    page.dispatchKeyEvent(key);
    // The message puts the device's name where the string has XXX.
    assertEquals(page.getString(R.string.Player2OK_Msg).replace("XXX", "Pad Two"),
      message(dialog));
    done(dialog);
    // The descriptor is what gets stored, not the name or the id.
    assertEquals("pad-two-id", prefs.getString("CfgPlayer2", null));
  }

  @Test
  public void resetAllClearsRestoresDefaultsAndCloses()
  {
    // Defaults never overwrite a stored value
    prefs.edit().putBoolean("WhiteUI", false).putString("CfgFIREA", "96").commit();
    Preferences.setDefaults(app);
    assertFalse(prefs.getBoolean("WhiteUI", true));
    // CfgMSXModel had no stored value, so it gets the default "1".
    assertEquals("1", prefs.getString("CfgMSXModel", null));

    Preferences page = open("fmsx");
    Preference reset = page.findPreference("CfgResetAll");
    // Reset clears every value, including the earlier mapping, applies the defaults again (WhiteUI
    // back to true) and closes the page.
    reset.getOnPreferenceClickListener().onPreferenceClick(reset);
    assertTrue(page.isFinishing());
    assertTrue(prefs.getBoolean("WhiteUI", false));
    assertFalse(prefs.contains("CfgFIREA"));
    assertEquals("1", prefs.getString("CfgMSXModel", null));
  }

  @Test
  public void tabWithoutOrWithUnknownPageOpensEmptyAndPageStillTracksChanges()
  {
    for (String page : new String[] { null, "nosuchpage" }) {
      Intent intent = new Intent(app, PreferenceTab.class);
      if (page != null)
        intent.putExtra("Page", page);
      // A pause and resume with no screen loaded must not fail.
      PreferenceTab tab = Robolectric.buildActivity(PreferenceTab.class, intent)
        .setup().pause().resume().get();
      assertNull(tab.findPreference("CfgMSXModel"));
    }
    Preferences.setDefaults(app);
    // No Mode extra here, so the page's change tracking is checked on the mode it works out
    // itself.
    Preferences page = Robolectric.buildActivity(Preferences.class,
      new Intent(app, Preferences.class)).setup().pause().resume().get();
    ((ListPreference)page.findPreference("CfgMSXModel")).setValue("2");
    assertEquals("MSX2+", page.findPreference("CfgMSXModel").getSummary().toString());
  }

  @Test
  public void keyEditorShowsTheMappingScreenAlone()
  {
    KeyEditor editor = Robolectric.buildActivity(KeyEditor.class,
      new Intent(app, KeyEditor.class)).setup().get();
    PreferenceScreen screen = editor.getPreferenceScreen();
    // KeyEditor's root is the joystick mapping screen itself, not the whole settings tree.
    assertEquals("CfgJoyMapping", screen.getKey());
    AlertDialog dialog = click(editor, "CfgFIREB");
    // A keyboard key can be mapped as well as a gamepad button.
    press(editor, KeyEvent.KEYCODE_Q);
    done(dialog);
    assertEquals("" + KeyEvent.KEYCODE_Q, prefs.getString("CfgFIREB", null));
    assertEquals(name(KeyEvent.KEYCODE_Q), editor.findPreference("CfgFIREB").getSummary().toString());
  }
}

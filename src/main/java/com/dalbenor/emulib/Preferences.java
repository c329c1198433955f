package com.dalbenor.emulib;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * The settings screen that FileChooser and TVFragment start with the "Mode" extra. It is
 * PreferenceTab showing the settings page, pruned there by that mode.
 */
public class Preferences
extends PreferenceTab
{
  /** Name of the settings page in res/xml */
  static final String PAGE = "preferences";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    if (getIntent().getStringExtra("Page") == null) {
      getIntent().putExtra("Page", PAGE);
    }
    super.onCreate(savedInstanceState);
  }

  /** Writes the page's defaults into <package>_preferences, keeping values already stored */
  @SuppressWarnings("deprecation")
  public static void setDefaults(Context c)
  {
    PreferenceManager.setDefaultValues(c, c.getPackageName() + "_preferences",
      Context.MODE_MULTI_PROCESS, R.xml.preferences, true);
  }

  /** Clears every stored setting, then writes the defaults again */
  public static void resetAll(Context c)
  {
    AppSettings.openPrefs(c).edit().clear().commit();
    setDefaults(c);
  }
}

package com.dalbenor.emulib;

import android.os.Bundle;

/**
 * PreferenceTab showing only the key mapping screen CfgJoyMapping of the settings page.
 */
public class KeyEditor
extends PreferenceTab
{
  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    getIntent().putExtra("Page", Preferences.PAGE);
    super.onCreate(savedInstanceState);
    if (joyMappingScreen != null) {
      setPreferenceScreen(joyMappingScreen);
    }
  }
}

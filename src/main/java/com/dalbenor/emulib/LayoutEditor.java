package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Editor of the on-screen buttons: dragging a button moves it, the bar in the middle scales the
 * button touched last. The layout is kept per mode (the "Mode" extra, else the package as
 * PreferenceTab derives it) and MainActivity places its buttons from it through loadButtons.
 */
public class LayoutEditor
extends Activity
{
  /** The skin image shipped in assets, copied to a file for OvrButton.loadSkin */
  static final String SKIN = "buttons.png";
  static final int MIN_SCALE = 50;
  static final int MAX_SCALE = 200;

  private OvrButton[] buttons;
  private OvrButton selected;
  private int dragX, dragY;
  private SeekBar scaleBar;
  private View buttonView;

  /** The "Mode" extra, or the package segment after "com.dalbenor." ("" if there is none) */
  static String getMode(Activity a)
  {
    String mode = a.getIntent().getStringExtra("Mode");
    if (mode == null) {
      Matcher matcher = Pattern.compile("com\\.dalbenor\\.(.*?)(\\..*)?")
        .matcher(a.getPackageName());
      mode = matcher.matches() ? matcher.group(1) : "";
    }
    return mode;
  }

  /**
   * Loads the shipped skin, creates the buttons, lays them out over the whole display and
   * applies the layout saved for the mode. Returns the null-terminated list of OvrButton, or null
   * if the skin can't be loaded. The buttons share one LayerDrawable (buttons[0].layers): after
   * changing its bounds, call OvrButton.layoutAll again.
   */
  public static OvrButton[] loadButtons(Activity a)
  {
    LayerDrawable layers = OvrButton.loadSkin(a, skinFile(a));
    if (layers == null) {
      return null;
    }
    DisplayMetrics dm = new DisplayMetrics();
    a.getWindowManager().getDefaultDisplay().getMetrics(dm);
    layers.setBounds(0, 0, dm.widthPixels, dm.heightPixels);
    OvrButton[] list = OvrButton.createButtons(layers);
    SharedPreferences prefs = AppSettings.openPrefs(a);
    String mode = getMode(a);
    for (int i = 0; list[i] != null; i++) {
      String value = prefs.getString(layoutKey(mode, list[i]), null);
      if (value != null) {
        try {
          String[] v = value.split(",");
          list[i].setScalePercent(Integer.parseInt(v[3]));
          list[i].gravity = Integer.parseInt(v[0]);
          list[i].x = Integer.parseInt(v[1]);
          list[i].y = Integer.parseInt(v[2]);
        }
        catch (Exception e) {
          Log.e("emulib", "Bad button layout " + value);
        }
      }
    }
    OvrButton.layoutAll(list);
    return list;
  }

  private static String layoutKey(String mode, OvrButton b)
  {
    return "Layout_" + mode + "_" + b.name;
  }

  /** Stores each button as "gravity,x,y,scale" */
  private static void saveButtons(Activity a, OvrButton[] list)
  {
    SharedPreferences.Editor editor = AppSettings.openPrefs(a).edit();
    String mode = getMode(a);
    for (int i = 0; list[i] != null; i++) {
      editor.putString(layoutKey(mode, list[i]), list[i].gravity + "," +
        list[i].x + "," + list[i].y + "," + list[i].scalePercent);
    }
    editor.commit();
  }

  /** Copies the skin from assets to the app's files folder and returns the file's path */
  static String skinFile(Context c)
  {
    File file = new File(c.getFilesDir(), SKIN);
    try {
      InputStream in = c.getAssets().open(SKIN);
      OutputStream out = new FileOutputStream(file);
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
      out.close();
      in.close();
    }
    catch (Exception e) {
      Log.e("emulib", "Error copying skin: " + e.toString());
    }
    return file.getPath();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    buttons = loadButtons(this);
    if (buttons == null) {
      finish();
      return;
    }
    FrameLayout root = new FrameLayout(this);
    buttonView = new ButtonView(this);
    root.addView(buttonView);
    scaleBar = new SeekBar(this);
    scaleBar.setMax(MAX_SCALE - MIN_SCALE);
    scaleBar.setEnabled(false);
    scaleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
      {
        if (selected != null) {
          selected.setScalePercent(progress + MIN_SCALE);
          buttonView.invalidate();
        }
      }

      public void onStartTrackingTouch(SeekBar bar) {}

      public void onStopTrackingTouch(SeekBar bar) {}
    });
    root.addView(scaleBar, new FrameLayout.LayoutParams(
      getResources().getDisplayMetrics().widthPixels / 2,
      FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    setContentView(root);
  }

  @Override
  protected void onPause()
  {
    if (buttons != null) {
      saveButtons(this, buttons);
    }
    super.onPause();
  }

  /** Draws the buttons over the whole view and moves the one touched */
  private class ButtonView
  extends View
  {
    ButtonView(Context c)
    {
      super(c);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
      buttons[0].layers.setBounds(0, 0, w, h);
      OvrButton.layoutAll(buttons);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
      buttons[0].layers.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
      int x = (int)event.getX();
      int y = (int)event.getY();
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          selected = null;
          for (int i = 0; buttons[i] != null; i++) {
            if (buttons[i].hitTest(x, y)) {
              selected = buttons[i];
            }
          }
          if (selected != null) {
            dragX = x - selected.getX();
            dragY = y - selected.getY();
            scaleBar.setProgress(selected.scalePercent - MIN_SCALE);
          }
          scaleBar.setEnabled(selected != null);
          return true;
        case MotionEvent.ACTION_MOVE:
          if (selected != null) {
            selected.setPosition(x - dragX, y - dragY);
            invalidate();
          }
          return true;
      }
      return true;
    }
  }
}

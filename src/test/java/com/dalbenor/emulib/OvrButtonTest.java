package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** On-screen buttons: the layout editor as the settings page starts it, and OvrButton's rules. */
@RunWith(RobolectricTestRunner.class)
public class OvrButtonTest
{
  private static OvrButton find(OvrButton[] list, String name)
  {
    for (int i = 0; list[i] != null; i++) {
      if (list[i].name.equals(name)) {
        return list[i];
      }
    }
    return null;
  }

  private static void touch(View view, int action, int x, int y)
  {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  @Test
  public void draggedButtonKeepsItsPlaceInEditorAndEmulatorScreen()
  {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
    Preferences page = Robolectric.buildActivity(Preferences.class,
      new Intent(app, Preferences.class).putExtra("Mode", "fmsx")).setup().get();
    Preference link = page.findPreference("CfgJoyLayout");
    link.getOnPreferenceClickListener().onPreferenceClick(link);
    Intent intent = shadowOf(page).getNextStartedActivity();
    assertEquals(LayoutEditor.class.getName(), intent.getComponent().getClassName());
    assertEquals("fmsx", intent.getStringExtra("Mode"));

    ActivityController<LayoutEditor> editor =
      Robolectric.buildActivity(LayoutEditor.class, intent).setup();
    ViewGroup root = (ViewGroup)((ViewGroup)editor.get()
      .findViewById(android.R.id.content)).getChildAt(0);
    View view = root.getChildAt(0);
    SeekBar scale = (SeekBar)root.getChildAt(1);
    assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
    // Button L starts in the top left corner: drag it to the bottom right one and scale it
    touch(view, MotionEvent.ACTION_DOWN, 2, 2);
    touch(view, MotionEvent.ACTION_MOVE, view.getWidth() - 1, view.getHeight() - 1);
    touch(view, MotionEvent.ACTION_UP, view.getWidth() - 1, view.getHeight() - 1);
    assertTrue(scale.isEnabled());
    scale.setProgress(150 - LayoutEditor.MIN_SCALE);
    editor.pause().stop().destroy();

    // Reopened editor, and the emulator screen (no Mode extra: the mode comes from the package)
    LayoutEditor again = Robolectric.buildActivity(LayoutEditor.class, intent).setup().get();
    Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    for (Activity a : new Activity[] { again, game }) {
      OvrButton fireL = find(LayoutEditor.loadButtons(a), "firel");
      assertEquals(Gravity.RIGHT | Gravity.BOTTOM, fireL.gravity);
      assertEquals(150, fireL.scalePercent);
      Rect bounds = fireL.layers.getBounds();
      assertEquals(bounds.right, fireL.getX() + fireL.width);
      assertEquals(bounds.bottom, fireL.getY() + fireL.height);
    }
  }

  @Test
  public void anchoringClampingHitTestAndScaling()
  {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    OvrButton[] list = LayoutEditor.loadButtons(a);
    assertNotNull(list);
    LayerDrawable layers = list[0].layers;
    layers.setBounds(0, 0, 2000, 1500);
    OvrButton.layoutAll(list);
    OvrButton b = find(list, "firea");
    int w = b.width, h = b.height;

    // Nearer edges: left and bottom; offsets kept from those edges
    b.setPosition(10, 1500 - h - 20);
    assertEquals(Gravity.LEFT | Gravity.BOTTOM, b.gravity);
    assertEquals(10, b.x);
    assertEquals(-h - 20, b.y);
    // Clamped inside the bounds
    b.setPosition(5000, -30);
    assertEquals(Gravity.RIGHT | Gravity.TOP, b.gravity);
    assertEquals(2000 - w, b.getX());
    assertEquals(0, b.getY());
    // Half-open hit area
    assertTrue(b.hitTest(2000 - w, 0));
    assertTrue(b.hitTest(1999, h - 1));
    assertFalse(b.hitTest(2000 - w - 1, 0));
    assertFalse(b.hitTest(1999, h));

    // Scaling and new bounds keep the button on the right edge, where it is drawn
    b.setScalePercent(200);
    assertEquals(Gravity.RIGHT | Gravity.TOP, b.gravity);
    assertEquals(2 * w, b.width);
    assertEquals(2000, b.getX() + b.width);
    layers.setBounds(0, 0, 1200, 900);
    OvrButton.layoutAll(list);
    assertEquals(1200, b.getX() + b.width);
    Rect drawn = new Rect();
    Gravity.apply(b.gravity, b.width, b.height,
      layers.findDrawableByLayerId(b.layerId).getBounds(), drawn);
    assertEquals(new Rect(1200 - 2 * w, 0, 1200, 2 * h), drawn);

    // A top-left button is drawn at its new size at once: the drawable's room right of the bitmap shrinks
    OvrButton l = find(list, "firel");
    assertEquals(Gravity.LEFT | Gravity.TOP, l.gravity);
    BitmapDrawable ld = (BitmapDrawable) layers.findDrawableByLayerId(l.layerId);
    int right = ld.getOpticalInsets().right;
    l.setScalePercent(200);
    assertEquals(right - l.width / 2, ld.getOpticalInsets().right);
  }

  @Test
  public void buttonsKeepTheirLoadedSizeAtFullScale()
  {
    // The display here is not 480dpi: at 100% each button is its image as the skin decoded it
    OvrButton[] list = LayoutEditor.loadButtons(Robolectric.buildActivity(Activity.class).setup().get());
    for (int i = 0; list[i] != null; i++) {
      Bitmap loaded = ((BitmapDrawable) list[i].layers.findDrawableByLayerId(list[i].layerId)).getBitmap();
      assertEquals(list[i].name, loaded.getWidth(), list[i].width);
      assertEquals(list[i].name, loaded.getHeight(), list[i].height);
    }
  }
}

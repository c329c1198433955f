/*
 * Builds an on-screen controller overlay from one skin image and lets each button in it be scaled,
 * moved and hit-tested. loadSkin cuts eight regions of the image into one LayerDrawable, with one
 * layer id per button. createButtons then wraps each id in an OvrButton that shares that drawable.
 * Each OvrButton keeps its offset from the edge its gravity names, so its position follows the
 * layer bounds when they change, and applyLayout turns offset, size and scale back into drawable
 * bounds and density. layoutAll needs a null-terminated array such as the one createButtons
 * returns.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;

public class OvrButton {
	/**
	 * Decodes the skin scaled from 160dpi to the display density, so every source rectangle and
	 * inset below is multiplied by densityRatio. At 320dpi the ratio is 2, and the first region
	 * becomes 0,0 with a size of 192x72. Returns null when the file cannot be decoded or any crop
	 * throws.
	 */
	public static LayerDrawable loadSkin(Activity a, String filename) {
		// Source rectangles of the button images in the skin bitmap, at 160dpi
		int[] src_x = { 0, 224, 0, 224, 112, 228, 228, 0 };
		int[] src_y = { 0, 0, 240, 240, 240, 48, 144, 48 };
		int[] src_w = { 96, 96, 96, 96, 96, 92, 92, 160 };
		int[] src_h = { 36, 36, 36, 36, 36, 92, 92, 160 };
		int overlay_cnt = 8;
		BitmapDrawable[] overlays = new BitmapDrawable[overlay_cnt];
		Bitmap buttons;
		DisplayMetrics dm = new DisplayMetrics();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		a.getWindowManager().getDefaultDisplay().getMetrics(dm);
		opt.inScaled = true;
		opt.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		opt.inTargetDensity = dm.densityDpi;
		float densityRatio = opt.inTargetDensity / (float) opt.inDensity;
		try {
			buttons = BitmapFactory.decodeFile(filename, opt);
			if (buttons == null)
				return null;
			Resources r = a.getResources();
			for (int i = 0; i < overlays.length; i++) {
				overlays[i] = new BitmapDrawable(r, Bitmap.createBitmap(
						buttons, (int) (src_x[i] * densityRatio),
						(int) (src_y[i] * densityRatio),
						(int) (src_w[i] * densityRatio), (int) (src_h[i]
								* densityRatio)));
			}
			buttons.recycle();
		} catch (Exception e) {
			Log.e("emulib", "Error loading skin: " + e.toString());
			return null;
		}
		// The layer order set here must match the indices used by setId and setLayerInset below.
		overlays[0].setGravity(Gravity.TOP | Gravity.LEFT);
		overlays[1].setGravity(Gravity.TOP | Gravity.RIGHT);
		overlays[2].setGravity(Gravity.BOTTOM | Gravity.LEFT);
		overlays[3].setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		overlays[4].setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		overlays[5].setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		overlays[6].setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		overlays[7].setGravity(Gravity.BOTTOM | Gravity.LEFT);
		LayerDrawable layers = new LayerDrawable(overlays);
		layers.setId(0, R.id.BtnFIREL);
		layers.setId(1, R.id.BtnFIRER);
		layers.setId(2, R.id.BtnSELECT);
		layers.setId(3, R.id.BtnSTART);
		layers.setId(4, R.id.BtnFIREX);
		layers.setId(5, R.id.BtnFIREA);
		layers.setId(6, R.id.BtnFIREB);
		layers.setId(7, R.id.BtnARROWS);
		// Insets keep layers that share a corner gravity from overlapping: layer 4 sits 104 units
		// in from the right edge, and layers 5 and 6 stack 160 and 56 units above the bottom.
		layers.setLayerInset(4, 0, 0, (int) (104 * densityRatio), 0);
		layers.setLayerInset(5, 0, 0, (int) (8 * densityRatio),
				(int) (160 * densityRatio));
		layers.setLayerInset(6, 0, 0, (int) (8 * densityRatio),
				(int) (56 * densityRatio));
		layers.setLayerInset(7, (int) (8 * densityRatio), 0, 0,
				(int) (56 * densityRatio));
		return layers;
	}

	public LayerDrawable layers = null;
	public String name = null;
	public int layerId = 0;
	public int x, y;
	public int width, height, baseDensity, gravity;
	public int scalePercent;

	/**
	 * Derives an offset from the layer's current bounds. For RIGHT gravity, x is the drawable's
	 * right edge minus its width minus the layer's right edge, so a 96-wide button flush with an
	 * 800-wide layer gets x = -96. If the id has no bitmap layer, every value drops to zero, and
	 * gravity 0 later makes applyLayout draw the button fully transparent.
	 */
	public OvrButton(int id, String name, LayerDrawable l) {
		layerId = id;
		this.name = name;
		layers = l;
		try {
			BitmapDrawable drawable = (BitmapDrawable) layers
					.findDrawableByLayerId(layerId);
			Rect lr = layers.getBounds();
			Rect dr = drawable.getBounds();
			baseDensity = drawable.getBitmap().getDensity();
			width = drawable.getIntrinsicWidth();
			height = drawable.getIntrinsicHeight();
			gravity = drawable.getGravity();
			x = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? (dr.right
					- width - lr.right)
					: dr.left;
			y = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? (dr.bottom
					- height - lr.bottom)
					: dr.top;
			scalePercent = 100;
		} catch (Exception e) {
			gravity = baseDensity = height = width = y = x = 0;
			scalePercent = 100;
		}
	}

	/**
	 * Stops at the first null entry, so the array must carry a null terminator.
	 */
	public static void layoutAll(OvrButton[] bl) {
		for (int i = 0; bl[i] != null; i++) {
			bl[i].applyLayout();
		}
	}

	/**
	 * lid and names are parallel arrays, and the 0/null pair ends the loop, which leaves the final
	 * slot null as layoutAll expects. Each button is laid out once through setScalePercent(100).
	 */
	public static OvrButton[] createButtons(LayerDrawable layers) {
		final int[] lid = { R.id.BtnARROWS, R.id.BtnFIREA, R.id.BtnFIREB,
				R.id.BtnFIREL, R.id.BtnFIRER, R.id.BtnFIREX, R.id.BtnSELECT,
				R.id.BtnSTART, 0, };
		final String[] names = { "arrows", "firea", "fireb", "firel", "firer",
				"firex", "select", "start", null, };
		OvrButton[] buttonlist = new OvrButton[names.length];
		for (int i = 0; names[i] != null; i++) {
			buttonlist[i] = new OvrButton(lid[i], names[i], layers);
			buttonlist[i].setScalePercent(100);
		}
		buttonlist[names.length - 1] = null;
		return buttonlist;
	}

	private void applyLayout() {
		BitmapDrawable drawable = (BitmapDrawable) layers
				.findDrawableByLayerId(layerId);
		Rect lr = layers.getBounds();
		// At 100% the target density is baseDensity, the density the skin was decoded at. At 150% a
		// 480dpi skin gets 480*150/100 = 720.
		drawable.setTargetDensity(scalePercent * baseDensity / 100);
		// A zero gravity, as a failed constructor leaves, hides the button.
		drawable.setAlpha(gravity == 0 ? 0 : 255);
		drawable.setGravity(gravity);
		// For RIGHT gravity the bounds run from 0 to x+lr.right+width, so the right edge sits
		// x+width from the layer edge. With x=-96 and width=96, that is exactly lr.right.
		// Clearing the bounds first makes the drawable place its bitmap anew at the new scale.
		drawable.setBounds(0, 0, 0, 0);
		drawable.setBounds(new Rect(((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? 0
				: x), ((gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM ? y : 0),
				((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? (x + lr.right + width)
						: lr.right),
				((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? (y + lr.bottom + height)
						: lr.bottom)));
	}

	/**
	 * The hit area is half-open, so a 96-wide button at x 704 covers 704 through 799.
	 */
	public boolean hitTest(int tx, int ty) {
		int lx = getX();
		int ly = getY();
		return (tx >= lx) && (ty >= ly) && (tx < (lx + width))
				&& (ty < (ly + height));
	}

	/**
	 * Converts a right-anchored offset to an absolute coordinate: a right edge of 800 plus x = -96
	 * gives 704.
	 */
	public int getX() {
		return (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? layers
				.getBounds().right + x
				: x;
	}

	public int getY() {
		return (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? layers
				.getBounds().bottom + y
				: y;
	}

	/**
	 * Tries the new density and reads the resulting size; a zero size restores the previous
	 * density and leaves all fields unchanged. Otherwise the offsets scale with the size: at 150%,
	 * a 96-wide right-anchored button with x = -96 becomes 144 wide with x = -144, so it stays
	 * flush with the edge.
	 */
	public void setScalePercent(int scale) {
		BitmapDrawable drawable = (BitmapDrawable) layers
				.findDrawableByLayerId(layerId);
		drawable.setTargetDensity(baseDensity * scale / 100);
		int neww = drawable.getIntrinsicWidth();
		int newh = drawable.getIntrinsicHeight();
		if (neww <= 0 || newh <= 0) {
			drawable.setTargetDensity(scalePercent * baseDensity / 100);
			return;
		}
		x = width > 0 ? (x * neww / width) : x;
		y = height > 0 ? (y * newh / height) : y;
		width = neww;
		height = newh;
		scalePercent = scale;
		applyLayout();
	}

	/**
	 * Clamps the absolute position inside the layer, anchors the button to the nearer edge and
	 * stores its offset from that edge. In a layer spanning 0 to 800, a 96-wide button at x 650
	 * has 650 units to its left and 54 to its right, so it gets RIGHT gravity and x = -150.
	 */
	public void setPosition(int x, int y) {
		Rect r = layers.getBounds();
		int maxw = r.right - r.left;
		int maxh = r.bottom - r.top;
		if (x < 0)
			x = 0;
		else if ((x + width) > maxw)
			x = maxw - width;
		if (y < 0)
			y = 0;
		else if ((y + height) > maxh)
			y = maxh - height;
		gravity = (x < (maxw - x - width) ? Gravity.LEFT : Gravity.RIGHT)
				| (y < (maxh - y - height) ? Gravity.TOP : Gravity.BOTTOM);
		this.x = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? (x - r.right)
				: x;
		this.y = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? (y - r.bottom)
				: y;
		applyLayout();
	}
}

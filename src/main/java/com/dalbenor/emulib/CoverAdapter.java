package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

/** CoverFlow's covers: each file's .png screenshot, else its .box art, else the app icon. */
class CoverAdapter extends BaseAdapter {

	private final Context context;
	private final CoverFlow owner;
	private final ArrayList<String> paths;

	CoverAdapter(Context context, CoverFlow owner, ArrayList<String> paths) {
		this.context = context;
		this.owner = owner;
		this.paths = paths;
	}

	public int getCount() {
		return paths.size();
	}

	public Object getItem(int position) {
		return paths.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv = (ImageView) convertView;

		if (iv == null) {
			iv = new ImageView(context);
			iv.setLayoutParams(new Gallery.LayoutParams(130, 130));
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}

		File art = owner.helper.getCachedFile(paths.get(position) + ".png");
		if (!art.exists())
			art = owner.helper.getCachedFile(paths.get(position) + ".box");

		Bitmap bitmap = art.exists() ? BitmapFactory.decodeFile(art.getAbsolutePath()) : null;
		if (bitmap != null)
			iv.setImageBitmap(bitmap);
		else
			iv.setImageResource(context.getApplicationInfo().icon);
		return iv;
	}
}

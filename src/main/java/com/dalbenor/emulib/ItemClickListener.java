package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

/** CoverFlow's click: returns the clicked file's path as RESULT_OK and closes the gallery. */
class ItemClickListener implements AdapterView.OnItemClickListener {

	private final CoverFlow owner;

	ItemClickListener(CoverFlow owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String path = (String) owner.adapter.getItem(position);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content:///" + Uri.encode(path)));

		owner.setResult(Activity.RESULT_OK, intent);
		owner.finish();
	}
}

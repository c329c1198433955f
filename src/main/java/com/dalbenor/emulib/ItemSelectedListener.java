package com.dalbenor.emulib;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * CoverFlow's selection: shows the selected file's real name (or file name), its FileInfo line,
 * its size line and the labels of its related files; with nothing selected, the app name and the
 * number of titles.
 */
class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

	private final CoverFlow owner;
	private final ArrayList<String> paths;

	ItemSelectedListener(CoverFlow owner, ArrayList<String> paths) {
		this.owner = owner;
		this.paths = paths;
	}

	private void setLabel(int id, int label) {
		((ImageView) owner.container.findViewById(id)).setImageResource(label);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		String path = paths.get(position);
		String name = owner.showRealNames ? FileInfo.getRealName(owner.getApplicationContext(), path) : null;
		String basename = path.replaceFirst("\\.[^\\.]*$", "");

		((TextView) owner.container.findViewById(R.id.TextView01)).setText(name != null ? name : path.replaceAll("^.*/", ""));
		((TextView) owner.container.findViewById(R.id.TextView02)).setText(new FileInfo(path).toString());
		((TextView) owner.container.findViewById(R.id.TextView03)).setText(CoverFlow.getFileInfo(path));

		setLabel(R.id.ImageSAV, new File(basename + ".sav").exists() ? R.drawable.label_sav : 0);
		setLabel(R.id.ImageCHT, new File(basename + ".cht").exists() ? R.drawable.label_cht : 0);
		setLabel(R.id.ImageIPS, new File(basename + ".ips").exists() ? R.drawable.label_ips : 0);
		setLabel(R.id.ImageNEW, new File(path).lastModified() > owner.lastTime ? R.drawable.label_new : 0);
		setLabel(R.id.ImageMID, new File(path + ".mid").exists() ? R.drawable.label_mid : 0);
		setLabel(R.id.ImageVBA, new File(basename + ".vba").exists() ? R.drawable.label_vba : 0);
		setLabel(R.id.ImagePAL, new File(basename + ".pal").exists() ? R.drawable.label_pal : 0);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		((TextView) owner.container.findViewById(R.id.TextView01)).setText(owner.helper.getAppName());
		((TextView) owner.container.findViewById(R.id.TextView02)).setText(null);
		((TextView) owner.container.findViewById(R.id.TextView03)).setText(paths.size() + " titles");
		for (int id : new int[] { R.id.ImageSAV, R.id.ImageCHT, R.id.ImageIPS, R.id.ImageNEW, R.id.ImageMID, R.id.ImageVBA, R.id.ImagePAL })
			setLabel(id, 0);
	}
}

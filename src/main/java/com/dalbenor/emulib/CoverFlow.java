/*
 * Shows the non-folder files of a folder, passed in an ACTION_VIEW intent, as a cover gallery. It
 * also turns gamepad and MOGA controller keys into gallery navigation. onCreate reads the path and
 * preferences, lists the files through the FCFactory filter and builds the gallery with its
 * adapter and listeners. If there is no path or nothing is listed, the activity finishes instead.
 * The controller instance is created in onCreate and is then passed the activity's pause, resume
 * and destroy calls.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CoverFlow extends Activity implements
		ControllerListener {

	private String filePath;

	AppSettings helper;
	CoverAdapter adapter;
	FrameLayout container;
	private FileGallery.GalleryView gallery;
	boolean showRealNames;
	long lastTime;
	private Controller controller;
	private boolean hasConnected;
	private boolean icadeEnabled;

	// describes a file by its size and modification date, or as a folder
	static String getFileInfo(String path) {
		File file = new File(path);
		String info;
		if (file.isDirectory()) {
			info = "Folder";
		} else {
			long length = file.length();
			// Sizes from 1048576 bytes up are shown in MB and sizes above 1024 in kB, for example
			// 2621440 gives "2.50MB" and 2048 gives "2.00kB". Exactly 1024 still gives "1024
			// bytes" because the kB test is strict. The date uses the default locale's date
			// format.
			info = (length >= 1048576L ? String.format("%.2f",
					Double.valueOf(length / 1024.0 / 1024.0)) + "MB"
					: length > 1024L ? String.format("%.2f",
							Double.valueOf(length / 1024.0)) + "kB"
							: String.format("%d", Long.valueOf(length))
									+ " bytes")
					+ " ("
					+ DateFormat.getDateInstance().format(
							new Date(file.lastModified())) + ")";
		}
		return info;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = new AppSettings(this);
		// The result is set to cancelled before any early finish, so every path that closes the
		// activity below reports a cancel unless the result is changed later.
		setResult(Activity.RESULT_CANCELED);
		controller = Controller.getInstance(this);
		hasConnected = false;
		controller.init(); // always call init
		// Controller callbacks are posted through a Handler created on this thread, so the toasts
		// and dispatchKeyEvent calls in them run on the UI thread.
		controller.setListener(this, new Handler());

		// handle the intent/action options
		Intent launcher = getIntent();
		// Any other action leaves filePath null, which makes the activity finish further down.
		filePath = Intent.ACTION_VIEW.equals(launcher.getAction()) ? launcher
				.getData().getPath()
				: null;

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// If no LastTime value is stored, the current time is used.
		lastTime = sharedPrefs.getLong("LastTime", System.currentTimeMillis());
		showRealNames = sharedPrefs.getBoolean("ShowRealNames", true);
		icadeEnabled = sharedPrefs.getBoolean("CfgICADE", false);

		this.setTitle(helper.getAppName() + " | Browsing " + filePath);

		// retrieve data from preselected path; without one there is nothing to show
		if (filePath == null) {
			finish();
			return;
		}
		File dir = new File(filePath);
		ArrayList<String> mediaFiles = new ArrayList<String>();
		FCFactory.FCFilter filefilter = new FCFactory.FCFilter();

		try {
			// listFiles returns null when the path is not a readable directory. The loop then
			// throws, and the catch below shows that error as a toast.
			for (File mediaFile : dir.listFiles(filefilter)) {
				// Folders are skipped even when the filter accepts them, so only plain files reach
				// the adapter.
				if (mediaFile.isDirectory()) {
				} else {
					mediaFiles.add(mediaFile.getPath());
				}
			}
		} catch (Exception e) {
			Toast.makeText(this,
					"Failed listing " + dir.getName() + ": " + e.toString(),
					Toast.LENGTH_SHORT).show();
		}

		// With nothing to show, the activity closes with the result still RESULT_CANCELED.
		if (mediaFiles.isEmpty()) {
			finish();
		} else {

			container = (FrameLayout) FrameLayout.inflate(this,
					R.layout.gallery, null);
			gallery = new FileGallery.GalleryView(this);

			adapter = new CoverAdapter(this, this, mediaFiles);
			gallery.setOnItemClickListener(new ItemClickListener(this));
			gallery.setOnItemSelectedListener(new ItemSelectedListener(this,
					mediaFiles));
			gallery.setAdapter(adapter);

			gallery.setSpacing(75);
			// The gallery starts at the middle item, for example index 2 for both 4 and 5 files.
			gallery.setSelection(mediaFiles.size() / 2, true);

			gallery.setAnimationDuration(1000);
			gallery.setFocusableInTouchMode(true);
			gallery.setFocusable(true);

			// Index 0 puts the gallery behind any views the inflated layout already holds.
			container.addView(gallery, 0);
			setContentView(container);
			gallery.requestFocus();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != controller) {
			controller.exit();
		}
		helper.endSession();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// With CfgICADE on, a null mapping swallows the key. A mapping to a different key code is
		// dispatched as a new event instead of being handled here, and only a matching code
		// carries on with the mapped event.
		if (icadeEnabled) {
			KeyEvent icadeEvent = InputHandler.mapRemoteKeyEvent(event);
			if (icadeEvent == null)
				return true;
			if (icadeEvent.getKeyCode() != keyCode) {
				this.dispatchKeyEvent(icadeEvent);
				return true;
			} else
				event = icadeEvent;
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			finish();
			break;
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_BUTTON_X:
		case KeyEvent.KEYCODE_BUTTON_Y:
		case KeyEvent.KEYCODE_BUTTON_START:
			// The face buttons and Start are sent on as Enter with the same action. onKeyUp does
			// the same, so the gallery receives a full Enter press and release.
			dispatchKeyEvent(new KeyEvent(event.getAction(),
					KeyEvent.KEYCODE_ENTER));
			break;
		default:
			return super.onKeyDown(keyCode, event);

		}
		return true;
	}

	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent event) {
		// MOGA key events are rebuilt as Android key events so they go through the same key
		// handling as hardware buttons.
		this.dispatchKeyEvent(new KeyEvent(event.getAction(), event
				.getKeyCode()));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (icadeEnabled) {
			KeyEvent icadeEvent = InputHandler.mapRemoteKeyEvent(event);
			if (icadeEvent == null)
				return true;
			if (icadeEvent.getKeyCode() != keyCode) {
				this.dispatchKeyEvent(icadeEvent);
				return true;
			} else
				event = icadeEvent;
		}

		// Select is not handled on release, because its press has already finished the activity.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_BUTTON_X:
		case KeyEvent.KEYCODE_BUTTON_Y:
		case KeyEvent.KEYCODE_BUTTON_START:
			dispatchKeyEvent(new KeyEvent(event.getAction(),
					KeyEvent.KEYCODE_ENTER));
			return true;
		default:
			return super.onKeyUp(keyCode, event);

		}

	}

	@Override
	public void onMotionEvent(MotionEvent event) {
		// do nothing
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (null != controller) {
			controller.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (null != controller) {
			controller.onResume();
		}
	}

	@Override
	public void onStateEvent(StateEvent event) {
		final int state = event.getState();

		// once the controller has connected, report every connection change
		if (state == StateEvent.STATE_CONNECTION) {
			// A disconnect that arrives before any connect shows no toast, since hasConnected is
			// still false.
			if (event.getAction() == StateEvent.ACTION_CONNECTED) {
				hasConnected = true;
			}
			if (hasConnected) {
				final String message = (event.getAction() == StateEvent.ACTION_CONNECTED ? getString(R.string.MogaON)
						: getString(R.string.MogaOFF));

				// just a toast in this case
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
		}
	}
}

// Stand-in for the MOGA gamepad service client (a Bluetooth controller and its service app,
// which this machine does not have). It keeps the listener and its handler the way the
// service client does; with no controller attached, no events ever arrive.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller {
	private ControllerListener listener;
	private Handler handler;

	public static Controller getInstance(Context context) {
		return new Controller();
	}

	// Binds to the controller service; there is none, so nothing is bound.
	public boolean init() {
		return false;
	}

	public void setListener(ControllerListener listener, Handler handler) {
		this.listener = listener;
		this.handler = handler;
	}

	// Nothing is bound, so there are no updates to stop or restart.
	public void onPause() {
	}

	public void onResume() {
	}

	public void exit() {
		listener = null;
		handler = null;
	}
}

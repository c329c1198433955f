// Stand-in for a MOGA gamepad key event (see Controller); actions and key codes are the
// platform's own values.
package com.bda.controller;

public class KeyEvent {
	private final int action;
	private final int keyCode;

	public KeyEvent(int action, int keyCode) {
		this.action = action;
		this.keyCode = keyCode;
	}

	public int getAction() {
		return action;
	}

	public int getKeyCode() {
		return keyCode;
	}
}

// Stand-in for a MOGA gamepad motion event (see Controller); axes are indexed by the
// platform's AXIS_* numbers.
package com.bda.controller;

public class MotionEvent {
	private final float[] axes;

	public MotionEvent(float[] axes) {
		this.axes = axes;
	}

	public float getAxisValue(int axis) {
		return axes != null && axis >= 0 && axis < axes.length ? axes[axis] : 0f;
	}
}

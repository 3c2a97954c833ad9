package com.telrivik.skitracks.dataobjects;

/**
 * Mutable int box; the value is 0 until setValue is called.
 */
public class IntHolder {
	private int v;

	public void setValue(int v) {
		this.v = v;
	}

	public int getValue() {
		return this.v;
	}
}

package com.telrivik.skitracks.dataobjects;

/**
 * Mutable int id holder; the id is 0 until setId is called.
 */
public class IntHolder {
	private int v;

	public void setId(int v) {
		this.v = v;
	}

	public int getId() {
		return this.v;
	}
}

/*
 * Holds two int codes, separate and type, both 0 by default, with no range checks.
 */
package com.talneza.molishuwu.model;

public class BookContentPractise {

	private int separate;
	private int type;

	public int getSeparate() {
		return separate;
	}

	public void setSeparate(int separate) {
		this.separate = separate;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}

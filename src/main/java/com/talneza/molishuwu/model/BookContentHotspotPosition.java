/*
 * Stores a rectangle as left, top, width and height doubles, all 0.0 until set. The class keeps no
 * unit or range rule, so callers decide whether the values are pixels or fractions.
 */
package com.talneza.molishuwu.model;

public class BookContentHotspotPosition {

	private double left;
	private double top;
	private double width;
	private double height;

	public double getLeft() {
		return left;
	}

	public void setLeft(double left) {
		this.left = left;
	}

	public double getTop() {
		return top;
	}

	public void setTop(double top) {
		this.top = top;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}
}

/*
 * Holds a time value and an x,y position as doubles, with plain getters and setters and no logic.
 */
package com.talneza.molishuwu.model;

public class BookContentElf {

	private int time;
	private double x;
	private double y;

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}
}

/*
 * Pairs a time string with an int total, which defaults to 0 when not set.
 */
package com.talneza.molishuwu.model;

public class MainTools {

	private String time;
	private int totals;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getTotals() {
		return totals;
	}

	public void setTotals(int totals) {
		this.totals = totals;
	}
}

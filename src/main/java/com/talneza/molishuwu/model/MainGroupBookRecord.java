/*
 * Holds a single audio string, used as an element of MainGroupBook's record list.
 */
package com.talneza.molishuwu.model;

public class MainGroupBookRecord {

	private String audio;

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}
}

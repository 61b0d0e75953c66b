/*
 * Holds one word paired with an audio string; both fields stay null until their setters run.
 */
package com.talneza.molishuwu.model;

public class BookContentHelpWord {

	private String word;
	private String audio;

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}
}

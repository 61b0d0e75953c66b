/*
 * Holds a word, its audio string and a test count.
 */
package com.talneza.molishuwu.model;

public class BookContentTestSpell {

	private String word;
	private String audio;
	/**
	 * An Integer that starts at 0 rather than null; setTestNum stores whatever it is given, null
	 * included.
	 */
	private Integer testNum = 0;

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

	public Integer getTestNum() {
		return testNum;
	}

	public void setTestNum(Integer testNum) {
		this.testNum = testNum;
	}
}

/*
 * Plain record of an id, a word, its translation and an audio string; every field is a nullable
 * String set only through its setter.
 */
package com.talneza.molishuwu.model;

public class BookContentImportant {

	private String id;
	private String word;
	/**
	 * The property is named translation here but translate in BookContentHotspot and
	 * BookContentTestWord, so any name-based mapping sees them as different keys.
	 */
	private String translation;
	private String audio;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getTranslation() {
		return translation;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}
}

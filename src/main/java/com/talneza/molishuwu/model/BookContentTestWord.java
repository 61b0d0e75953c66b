/*
 * Record of a word with an id, translation, image and audio strings, plus a counter field named
 * testNum.
 */
package com.talneza.molishuwu.model;

public class BookContentTestWord {

	private String id;
	private String word;
	private String translate;
	private String img;
	private String audio;
	/**
	 * Boxed and initialized to 0, so a freshly built object reports 0, while a null passed to the
	 * setter is kept as null.
	 */
	private Integer testNum = 0;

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

	public String getTranslate() {
		return translate;
	}

	public void setTranslate(String translate) {
		this.translate = translate;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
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

/*
 * Describes one item with an id, audio, original text and int start and end times, plus two
 * BookContentMoreSeparate values held in separateHot and separate.
 */
package com.talneza.molishuwu.model;

public class BookContentMore {

	private String id;
	private String audio;
	private String original;
	private int startTime;
	private int endTime;
	/**
	 * Both BookContentMoreSeparate fields are created eagerly, so on a fresh instance each getter
	 * returns its own distinct non-null object. The setters may replace either one, including with
	 * null, after which the matching getter returns null.
	 */
	private BookContentMoreSeparate separateHot = new BookContentMoreSeparate();
	private BookContentMoreSeparate separate = new BookContentMoreSeparate();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public String getOriginal() {
		return original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public BookContentMoreSeparate getSeparateHot() {
		return separateHot;
	}

	public void setSeparateHot(BookContentMoreSeparate separateHot) {
		this.separateHot = separateHot;
	}

	public BookContentMoreSeparate getSeparate() {
		return separate;
	}

	public void setSeparate(BookContentMoreSeparate separate) {
		this.separate = separate;
	}
}

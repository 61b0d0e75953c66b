/*
 * Holds one record with an id, a creation time, a book name, the sentence's original text and ID,
 * an image path and an audio string, all Strings.
 */
package com.talneza.molishuwu.model;

public class MainRecordMyself {

	private String id;
	/**
	 * createTime is stored as text, so sorting or comparing records by it works on the string
	 * unless a caller parses it.
	 */
	private String createTime;
	private String bookName;
	private String sentenceOriginal;
	/**
	 * sentenceID and audio mirror the same pair in BookRecord, while this class adds the sentence
	 * text and book details beside them.
	 */
	private String sentenceID;
	private String imagePath;
	private String audio;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getSentenceOriginal() {
		return sentenceOriginal;
	}

	public void setSentenceOriginal(String sentenceOriginal) {
		this.sentenceOriginal = sentenceOriginal;
	}

	public String getSentenceID() {
		return sentenceID;
	}

	public void setSentenceID(String sentenceID) {
		this.sentenceID = sentenceID;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}
}

/*
 * Plain record of an id, a sentenceID and an audio string; MainRecordMyself carries the same
 * sentenceID and audio pair alongside more fields.
 */
package com.talneza.molishuwu.model;

public class BookRecord {

	private String id;
	private String sentenceID;
	private String audio;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSentenceID() {
		return sentenceID;
	}

	public void setSentenceID(String sentenceID) {
		this.sentenceID = sentenceID;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}
}

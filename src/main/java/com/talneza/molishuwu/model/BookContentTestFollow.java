/*
 * Plain record for one item made of an id, an image string, a phrase and an audio string, all
 * nullable Strings with no validation in the setters.
 */
package com.talneza.molishuwu.model;

public class BookContentTestFollow {

	private String id;
	private String img;
	private String phrase;
	private String audio;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getPhrase() {
		return phrase;
	}

	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}
}

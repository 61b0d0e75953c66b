/*
 * Holds a word with its audio and translation, an integer start and end time, and a list of
 * BookContentHotspotPosition rectangles attached to it.
 */
package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

public class BookContentHotspot {

	/**
	 * Both times are ints that default to 0, and nothing here checks that startTime is not after
	 * endTime.
	 */
	private int startTime;
	private int endTime;
	private String word;
	private String audio;
	private String translate;
	/**
	 * Begins as an empty list, not null. getHotspotPositionArr returns this same list, so adding
	 * to it alters the hotspot directly.
	 */
	private List<BookContentHotspotPosition> hotspotPositionArr = new ArrayList<BookContentHotspotPosition>();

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

	public String getTranslate() {
		return translate;
	}

	public void setTranslate(String translate) {
		this.translate = translate;
	}

	public List<BookContentHotspotPosition> getHotspotPositionArr() {
		return hotspotPositionArr;
	}

	public void setHotspotPositionArr(List<BookContentHotspotPosition> hotspotPositionArr) {
		this.hotspotPositionArr = hotspotPositionArr;
	}
}

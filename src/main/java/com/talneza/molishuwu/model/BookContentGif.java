/*
 * Data holder for one animated element: a list of hotspot points, an image string, a frame
 * interval, a word with its audio, and a start and end time. There is no logic, and no rule links
 * the start and end times or the interval to the images.
 */
package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

public class BookContentGif {

	/**
	 * Starts as an empty list, so the getter returns a non-null list until the setter is given
	 * null.
	 */
	private List<BookContentGifHotspot> hotspotLineArr = new ArrayList<BookContentGifHotspot>();
	/**
	 * A single string, not a list; this class does not split or parse it.
	 */
	private String imgArr;
	private int interval;
	private String word;
	private String audio;
	/**
	 * startTime and endTime are independent ints; nothing here makes sure the start comes before
	 * the end.
	 */
	private int startTime;
	private int endTime;

	public List<BookContentGifHotspot> getHotspotLineArr() {
		return hotspotLineArr;
	}

	public void setHotspotLineArr(List<BookContentGifHotspot> hotspotLineArr) {
		this.hotspotLineArr = hotspotLineArr;
	}

	public String getImgArr() {
		return imgArr;
	}

	public void setImgArr(String imgArr) {
		this.imgArr = imgArr;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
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
}

/*
 * Pairs a word and an audio string with a list of integers and a swf string.
 */
package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

public class BookContentSeparate {

	private String word;
	private String audio;
	/**
	 * Initialized to an empty ArrayList of boxed Integers. The getter returns the live list, so
	 * its contents can be changed without calling setArr.
	 */
	private List<Integer> arr = new ArrayList<Integer>();
	private String swf;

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

	public List<Integer> getArr() {
		return arr;
	}

	public void setArr(List<Integer> arr) {
		this.arr = arr;
	}

	public String getSwf() {
		return swf;
	}

	public void setSwf(String swf) {
		this.swf = swf;
	}
}

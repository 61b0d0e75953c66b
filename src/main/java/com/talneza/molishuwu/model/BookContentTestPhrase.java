/*
 * Holds a phrase with four candidate answer strings, an int answer, an audio string, an int test
 * type and a boxed test count.
 */
package com.talneza.molishuwu.model;

public class BookContentTestPhrase {

	private int testType;
	private String phrase;
	private String answer1;
	private String answer2;
	private String answer3;
	private String answer4;
	/**
	 * Stored as an int apart from the four answer strings; this class neither ties its value to
	 * answer1 through answer4 nor checks its range.
	 */
	private int answer;
	private String audio;
	/**
	 * A boxed Integer starting at 0, unlike the primitive ints above, so it can also hold null
	 * when setTestNum is passed null.
	 */
	private Integer testNum = 0;

	public int getTestType() {
		return testType;
	}

	public void setTestType(int testType) {
		this.testType = testType;
	}

	public String getPhrase() {
		return phrase;
	}

	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}

	public String getAnswer1() {
		return answer1;
	}

	public void setAnswer1(String answer1) {
		this.answer1 = answer1;
	}

	public String getAnswer2() {
		return answer2;
	}

	public void setAnswer2(String answer2) {
		this.answer2 = answer2;
	}

	public String getAnswer3() {
		return answer3;
	}

	public void setAnswer3(String answer3) {
		this.answer3 = answer3;
	}

	public String getAnswer4() {
		return answer4;
	}

	public void setAnswer4(String answer4) {
		this.answer4 = answer4;
	}

	public int getAnswer() {
		return answer;
	}

	public void setAnswer(int answer) {
		this.answer = answer;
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

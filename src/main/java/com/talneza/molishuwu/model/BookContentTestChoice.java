/*
 * Describes one multiple-choice question: a prompt with its audio, and four answer slots, each
 * held as separate text, image, audio and correctness fields numbered 1 to 4. It only stores
 * values. No method checks that a slot is filled or that any slot is marked correct. Int flags
 * default to 0, while testNum is a boxed Integer that starts at 0 and can be set to null.
 */
package com.talneza.molishuwu.model;

public class BookContentTestChoice {

	private String id;
	
	private String problem;
	
	private String problemAudio;
	
	/**
	 * The four answers are flat fields rather than an array, so slot n is read and written only
	 * through the matching _n accessors, and a fifth choice would need a new set of fields.
	 */
	private String answer_1;
	
	private String answer_2;
	
	private String answer_3;
	
	private String answer_4;
	
	private String answerImg_1;

	private String answerImg_2;
	
	private String answerImg_3;
	
	private String answerImg_4;
	
	private String answerAudio_1;
	
	private String answerAudio_2;
	
	private String answerAudio_3;
	
	private String answerAudio_4;
	
	/**
	 * Correctness per slot is an int, 0 by default; the class gives no meaning to other values and
	 * allows several slots to be nonzero at once.
	 */
	private int isCorrect_1;
	
	private int isCorrect_2;
	
	private int isCorrect_3;
	
	private int isCorrect_4;
	
	/**
	 * Plain int code, 0 unless set; its values are not interpreted here.
	 */
	private int answerType;
	
	/**
	 * Kept as an int flag rather than a boolean, 0 by default.
	 */
	private int isTest;
	
	/**
	 * Boxed so the setter can store null, yet initialised to 0 so a new instance never returns
	 * null; unboxing it into an int fails only after null was set.
	 */
	private Integer testNum = 0;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProblem() {
        return problem;
    }

    public void setProblem(String problem) {
        this.problem = problem;
    }

    public String getProblemAudio() {
        return problemAudio;
    }

    public void setProblemAudio(String problemAudio) {
        this.problemAudio = problemAudio;
    }

    public String getAnswer_1() {
        return answer_1;
    }

    public void setAnswer_1(String answer_1) {
        this.answer_1 = answer_1;
    }

    public String getAnswer_2() {
        return answer_2;
    }

    public void setAnswer_2(String answer_2) {
        this.answer_2 = answer_2;
    }

    public String getAnswer_3() {
        return answer_3;
    }

    public void setAnswer_3(String answer_3) {
        this.answer_3 = answer_3;
    }

    public String getAnswer_4() {
        return answer_4;
    }

    public void setAnswer_4(String answer_4) {
        this.answer_4 = answer_4;
    }

    public String getAnswerImg_1() {
        return answerImg_1;
    }

    public void setAnswerImg_1(String answerImg_1) {
        this.answerImg_1 = answerImg_1;
    }

    public String getAnswerImg_2() {
        return answerImg_2;
    }

    public void setAnswerImg_2(String answerImg_2) {
        this.answerImg_2 = answerImg_2;
    }

    public String getAnswerImg_3() {
        return answerImg_3;
    }

    public void setAnswerImg_3(String answerImg_3) {
        this.answerImg_3 = answerImg_3;
    }

    public String getAnswerImg_4() {
        return answerImg_4;
    }

    public void setAnswerImg_4(String answerImg_4) {
        this.answerImg_4 = answerImg_4;
    }

    public String getAnswerAudio_1() {
        return answerAudio_1;
    }

    public void setAnswerAudio_1(String answerAudio_1) {
        this.answerAudio_1 = answerAudio_1;
    }

    public String getAnswerAudio_2() {
        return answerAudio_2;
    }

    public void setAnswerAudio_2(String answerAudio_2) {
        this.answerAudio_2 = answerAudio_2;
    }

    public String getAnswerAudio_3() {
        return answerAudio_3;
    }

    public void setAnswerAudio_3(String answerAudio_3) {
        this.answerAudio_3 = answerAudio_3;
    }

    public String getAnswerAudio_4() {
        return answerAudio_4;
    }

    public void setAnswerAudio_4(String answerAudio_4) {
        this.answerAudio_4 = answerAudio_4;
    }

    public int getIsCorrect_1() {
        return isCorrect_1;
    }

    public void setIsCorrect_1(int isCorrect_1) {
        this.isCorrect_1 = isCorrect_1;
    }

    public int getIsCorrect_2() {
        return isCorrect_2;
    }

    public void setIsCorrect_2(int isCorrect_2) {
        this.isCorrect_2 = isCorrect_2;
    }

    public int getIsCorrect_3() {
        return isCorrect_3;
    }

    public void setIsCorrect_3(int isCorrect_3) {
        this.isCorrect_3 = isCorrect_3;
    }

    public int getIsCorrect_4() {
        return isCorrect_4;
    }

    public void setIsCorrect_4(int isCorrect_4) {
        this.isCorrect_4 = isCorrect_4;
    }

    public int getAnswerType() {
        return answerType;
    }

    public void setAnswerType(int answerType) {
        this.answerType = answerType;
    }

    public int getIsTest() {
        return isTest;
    }

    public void setIsTest(int isTest) {
        this.isTest = isTest;
    }

    /**
     * Returns the boxed value, which is null only if setTestNum was given null.
     */
    public Integer getTestNum() {
        return testNum;
    }

    public void setTestNum(Integer testNum) {
        this.testNum = testNum;
    }
}

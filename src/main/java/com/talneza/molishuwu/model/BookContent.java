/*
 * Holds the content of one book page as a plain data holder: scalar identifiers and metadata, a
 * list for each kind of page element, test and extra, and one practise object and one tools
 * object. It performs no logic of its own. Every getter returns the stored field and every setter
 * replaces it. Lists and the two nested objects start as empty instances, so a newly built object
 * returns non-null, empty values until a setter overwrites them.
 */
package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

public class BookContent {

	/**
	 * Identifier of this content record; null until setId is called.
	 */
	private String id;
	
	private String moliID;
	
	private String imageID;
	    
	/**
	 * Plain int rank, 0 by default; this class applies no range or ordering rule to it.
	 */
	private int rank;
	    
	private String imagePath;
	    
	private String imageName;
	    
	private String userID;
	    
	/**
	 * Time is kept as an unparsed String, so any format check or conversion happens outside this
	 * class.
	 */
	private String time;
	    
	/**
	 * Plain int, 0 by default; nothing here keeps it in step with the size of the separate list.
	 */
	private int separateNum;
	    
	/**
	 * Each list is created eagerly so callers can add to it at once without a null check; a setter
	 * can still replace it, including with null.
	 */
	private List<BookContentElf> elfArr = new ArrayList<BookContentElf>();
	    
	private List<BookContentHotspot> hotspotArr = new ArrayList<BookContentHotspot>();
	   
	private List<BookContentSeparate> separate = new ArrayList<BookContentSeparate>();

	private List<BookContentMore> listMore = new ArrayList<BookContentMore>();
	    
	private List<BookContentImportant> listImportant = new ArrayList<BookContentImportant>();

	private List<BookContentHelpWord> helpWordArr = new ArrayList<BookContentHelpWord>();
	    
	private List<BookContentGif> gifArr = new ArrayList<BookContentGif>();

	private List<BookContentTestWord> testWordArr = new ArrayList<BookContentTestWord>();
	    
	private List<BookContentTestPhrase> testPhraseArrNew = new ArrayList<BookContentTestPhrase>();
	    
	private List<BookContentTestFollow> testFollowArr = new ArrayList<BookContentTestFollow>();
	    
	private List<BookContentTestChoice> testChoiceArr = new ArrayList<BookContentTestChoice>();
	    
	private List<BookContentTestSpell> testSpellArr = new ArrayList<BookContentTestSpell>();
	
	/**
	 * Unlike the lists this is a single object, also created eagerly so it is never null on a new
	 * instance.
	 */
	private BookContentPractise mapPractise = new BookContentPractise();
	
	private BookContentTools tools = new BookContentTools();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMoliID() {
        return moliID;
    }

    public void setMoliID(String moliID) {
        this.moliID = moliID;
    }

    public String getImageID() {
        return imageID;
    }

    public void setImageID(String imageID) {
        this.imageID = imageID;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getSeparateNum() {
        return separateNum;
    }

    public void setSeparateNum(int separateNum) {
        this.separateNum = separateNum;
    }

    /**
     * Returns the live list rather than a copy, so adding or removing elements through it changes
     * this object directly; the same holds for every list getter here.
     */
    public List<BookContentElf> getElfArr() {
        return elfArr;
    }

    /**
     * Stores the given reference as is, so later changes the caller makes to that list show up
     * here, and passing null makes the getter return null; every list setter behaves this way.
     */
    public void setElfArr(List<BookContentElf> elfArr) {
        this.elfArr = elfArr;
    }

    public List<BookContentHotspot> getHotspotArr() {
        return hotspotArr;
    }

    public void setHotspotArr(List<BookContentHotspot> hotspotArr) {
        this.hotspotArr = hotspotArr;
    }

    public List<BookContentSeparate> getSeparate() {
        return separate;
    }

    public void setSeparate(List<BookContentSeparate> separate) {
        this.separate = separate;
    }

    public List<BookContentMore> getListMore() {
        return listMore;
    }

    public void setListMore(List<BookContentMore> listMore) {
        this.listMore = listMore;
    }

    public List<BookContentImportant> getListImportant() {
        return listImportant;
    }

    public void setListImportant(List<BookContentImportant> listImportant) {
        this.listImportant = listImportant;
    }

    public List<BookContentHelpWord> getHelpWordArr() {
        return helpWordArr;
    }

    public void setHelpWordArr(List<BookContentHelpWord> helpWordArr) {
        this.helpWordArr = helpWordArr;
    }

    public List<BookContentGif> getGifArr() {
        return gifArr;
    }

    public void setGifArr(List<BookContentGif> gifArr) {
        this.gifArr = gifArr;
    }

    /**
     * Returns the single practise object, which is non-null unless the setter was given null.
     */
    public BookContentPractise getMapPractise() {
        return mapPractise;
    }

    public void setMapPractise(BookContentPractise mapPractise) {
        this.mapPractise = mapPractise;
    }

    public List<BookContentTestWord> getTestWordArr() {
        return testWordArr;
    }

    public void setTestWordArr(List<BookContentTestWord> testWordArr) {
        this.testWordArr = testWordArr;
    }

    public List<BookContentTestPhrase> getTestPhraseArrNew() {
        return testPhraseArrNew;
    }

    public void setTestPhraseArrNew(List<BookContentTestPhrase> testPhraseArrNew) {
        this.testPhraseArrNew = testPhraseArrNew;
    }

    public List<BookContentTestFollow> getTestFollowArr() {
        return testFollowArr;
    }

    public void setTestFollowArr(List<BookContentTestFollow> testFollowArr) {
        this.testFollowArr = testFollowArr;
    }

    public List<BookContentTestChoice> getTestChoiceArr() {
        return testChoiceArr;
    }

    public void setTestChoiceArr(List<BookContentTestChoice> testChoiceArr) {
        this.testChoiceArr = testChoiceArr;
    }

    public List<BookContentTestSpell> getTestSpellArr() {
        return testSpellArr;
    }

    public void setTestSpellArr(List<BookContentTestSpell> testSpellArr) {
        this.testSpellArr = testSpellArr;
    }

    public BookContentTools getTools() {
        return tools;
    }

    /**
     * Replaces the tools object by reference; no copy is taken.
     */
    public void setTools(BookContentTools tools) {
        this.tools = tools;
    }
}

/*
 * Plain data bean for one book, with getters and setters and no logic, so each field stays null or
 * 0 until it is set. In MainGradedReadAdapter the name serves as the label, the cover is appended
 * to the upload prefix to load the image, and the whole object goes to BookOpenUtil.open.
 * Yes-or-no style fields such as isBuy, isCollect and isPublic are ints, and nothing here limits
 * them to 0 or 1.
 */
package com.talneza.molishuwu.model;

public class Book {

	private String id;
	/**
	 * Shown under each cover in the graded reading map.
	 */
	private String name;
	private String pack;
	/**
	 * Kept as a plain int; nothing in this class compares or checks it.
	 */
	private int version;
	private int type;
	private int price;
	private int previewPage;
	/**
	 * Like the other is-prefixed fields, this is an int flag with no range check.
	 */
	private int isBuy;
	private int isTest;
	private int isCollect;
	private int like;
	private int readNum;
	private int isSubmit;
	private String nickname;
	private String portraitUser;
	/**
	 * A relative path, turned into a full image address by joining it to the appIpUpload string.
	 */
	private String cover;
	/**
	 * Stored apart from cover; nothing here derives one from the other.
	 */
	private String coverPath;
	private String userID;
	private String collectionID;
	/**
	 * audioPath and audioSeparate are separate raw strings; this class neither parses nor checks
	 * them.
	 */
	private String audioPath;
	private String audioSeparate;
	private int matchType;
	private int isNeedShare;
	private int isShared;
	private int isPublic;
	/**
	 * Raw tag string with no parsing.
	 */
	private String tag;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPack() {
		return pack;
	}

	public void setPack(String pack) {
		this.pack = pack;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getPreviewPage() {
		return previewPage;
	}

	public void setPreviewPage(int previewPage) {
		this.previewPage = previewPage;
	}

	public int getIsBuy() {
		return isBuy;
	}

	public void setIsBuy(int isBuy) {
		this.isBuy = isBuy;
	}

	public int getIsTest() {
		return isTest;
	}

	public void setIsTest(int isTest) {
		this.isTest = isTest;
	}

	public int getIsCollect() {
		return isCollect;
	}

	public void setIsCollect(int isCollect) {
		this.isCollect = isCollect;
	}

	public int getLike() {
		return like;
	}

	public void setLike(int like) {
		this.like = like;
	}

	public int getReadNum() {
		return readNum;
	}

	public void setReadNum(int readNum) {
		this.readNum = readNum;
	}

	public int getIsSubmit() {
		return isSubmit;
	}

	public void setIsSubmit(int isSubmit) {
		this.isSubmit = isSubmit;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPortraitUser() {
		return portraitUser;
	}

	public void setPortraitUser(String portraitUser) {
		this.portraitUser = portraitUser;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getCoverPath() {
		return coverPath;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getCollectionID() {
		return collectionID;
	}

	public void setCollectionID(String collectionID) {
		this.collectionID = collectionID;
	}

	public String getAudioPath() {
		return audioPath;
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public String getAudioSeparate() {
		return audioSeparate;
	}

	public void setAudioSeparate(String audioSeparate) {
		this.audioSeparate = audioSeparate;
	}

	public int getMatchType() {
		return matchType;
	}

	public void setMatchType(int matchType) {
		this.matchType = matchType;
	}

	public int getIsNeedShare() {
		return isNeedShare;
	}

	public void setIsNeedShare(int isNeedShare) {
		this.isNeedShare = isNeedShare;
	}

	public int getIsShared() {
		return isShared;
	}

	public void setIsShared(int isShared) {
		this.isShared = isShared;
	}

	public int getIsPublic() {
		return isPublic;
	}

	public void setIsPublic(int isPublic) {
		this.isPublic = isPublic;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}

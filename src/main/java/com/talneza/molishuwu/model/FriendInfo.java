/*
 * Collects a user's profile data: identity and description text, a subscription price, several
 * book counts, a friend flag and three lists of BookCollection, FriendInfoComment and Banner
 * objects. Scalars default to 0 or null while each list starts empty, so callers can iterate the
 * lists without null checks unless a setter replaced one with null. The getters return the stored
 * lists themselves, so code that adds to them edits this object.
 */
package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

public class FriendInfo {

	private String id;
	private String nickname;
	private String description;
	private String descriptionLong;
	private String portraitUser;
	/**
	 * An int with no unit stated here; it reads 0 both when unset and when explicitly zero.
	 */
	private int subscriptPrice;
	/**
	 * The total and the public, friend and self counts are independent ints; nothing here keeps
	 * bookTotalCount equal to the sum of the others.
	 */
	private int bookTotalCount;
	private int bookPublicCount;
	private int bookFriendCount;
	private int bookSelfCount;
	private int friendBuyCount;
	/**
	 * An int flag rather than a boolean, holding whatever value the code that fills this object
	 * supplies.
	 */
	private int isFriend;
	private List<BookCollection> collectionList = new ArrayList<BookCollection>();
	private List<FriendInfoComment> commentList = new ArrayList<FriendInfoComment>();
	private List<Banner> coverPathList = new ArrayList<Banner>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescriptionLong() {
		return descriptionLong;
	}

	public void setDescriptionLong(String descriptionLong) {
		this.descriptionLong = descriptionLong;
	}

	public String getPortraitUser() {
		return portraitUser;
	}

	public void setPortraitUser(String portraitUser) {
		this.portraitUser = portraitUser;
	}

	public int getSubscriptPrice() {
		return subscriptPrice;
	}

	public void setSubscriptPrice(int subscriptPrice) {
		this.subscriptPrice = subscriptPrice;
	}

	public int getBookTotalCount() {
		return bookTotalCount;
	}

	public void setBookTotalCount(int bookTotalCount) {
		this.bookTotalCount = bookTotalCount;
	}

	public int getBookPublicCount() {
		return bookPublicCount;
	}

	public void setBookPublicCount(int bookPublicCount) {
		this.bookPublicCount = bookPublicCount;
	}

	public int getBookFriendCount() {
		return bookFriendCount;
	}

	public void setBookFriendCount(int bookFriendCount) {
		this.bookFriendCount = bookFriendCount;
	}

	public int getBookSelfCount() {
		return bookSelfCount;
	}

	public void setBookSelfCount(int bookSelfCount) {
		this.bookSelfCount = bookSelfCount;
	}

	public int getFriendBuyCount() {
		return friendBuyCount;
	}

	public void setFriendBuyCount(int friendBuyCount) {
		this.friendBuyCount = friendBuyCount;
	}

	public int getIsFriend() {
		return isFriend;
	}

	public void setIsFriend(int isFriend) {
		this.isFriend = isFriend;
	}

	public List<BookCollection> getCollectionList() {
		return collectionList;
	}

	public void setCollectionList(List<BookCollection> collectionList) {
		this.collectionList = collectionList;
	}

	public List<FriendInfoComment> getCommentList() {
		return commentList;
	}

	public void setCommentList(List<FriendInfoComment> commentList) {
		this.commentList = commentList;
	}

	public List<Banner> getCoverPathList() {
		return coverPathList;
	}

	public void setCoverPathList(List<Banner> coverPathList) {
		this.coverPathList = coverPathList;
	}
}

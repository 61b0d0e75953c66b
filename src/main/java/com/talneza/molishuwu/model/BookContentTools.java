/*
 * Links an id to a toolsID with an int toolsCount; UserInfo keeps a list of these in
 * toolsCountList.
 */
package com.talneza.molishuwu.model;

public class BookContentTools {

	private String id;
	private String toolsID;
	private int toolsCount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getToolsID() {
		return toolsID;
	}

	public void setToolsID(String toolsID) {
		this.toolsID = toolsID;
	}

	public int getToolsCount() {
		return toolsCount;
	}

	public void setToolsCount(int toolsCount) {
		this.toolsCount = toolsCount;
	}
}

/*
 * Groups a name, a record time and a cover path with a list of MainGroupBookRecord entries, each
 * holding one audio string.
 */
package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

public class MainGroupBook {

	private String name;
	private String recordTime;
	private String coverPath;
	/**
	 * Starts empty, not null, and the getter returns this same list, so appending records changes
	 * the book in place.
	 */
	private List<MainGroupBookRecord> recordList = new ArrayList<MainGroupBookRecord>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(String recordTime) {
		this.recordTime = recordTime;
	}

	public String getCoverPath() {
		return coverPath;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	public List<MainGroupBookRecord> getRecordList() {
		return recordList;
	}

	public void setRecordList(List<MainGroupBookRecord> recordList) {
		this.recordList = recordList;
	}
}

/*
 * Wraps a count with a list of Group objects; the list starts empty, and count is not derived from
 * its size.
 */
package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

public class GroupTotal {

	private int count;
	private List<Group> list = new ArrayList<Group>();

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<Group> getList() {
		return list;
	}

	public void setList(List<Group> list) {
		this.list = list;
	}
}

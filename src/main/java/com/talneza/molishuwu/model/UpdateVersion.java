/*
 * Describes an available release by an int versionCode, versionName, size and description text,
 * and an apk string.
 */
package com.talneza.molishuwu.model;

public class UpdateVersion {

	/**
	 * A primitive int, so it can be compared numerically with another version code; size stays a
	 * String and is not parsed here.
	 */
	private int versionCode;
	private String versionName;
	private String size;
	private String description;
	private String apk;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getApk() {
		return apk;
	}

	public void setApk(String apk) {
		this.apk = apk;
	}
}

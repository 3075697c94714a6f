/*
 * Bean for one download record, with a getter and a setter for each field and a toString that
 * lists them all.
 */
package com.tormevex.video.utils;

/**
 * 下载记录，一行table_records
 */
public class Record {
	/**
	 * Every field starts at the Java default, 0 for numbers and null for strings, until it is set.
	 */
	private long id;
	private String url;
	private String pkgName;
	private String appname;
	private String filePath;
	private String downsucc;
	private String installsucc;
	private String appactive;
	private String downstart;
	private String installstart;
	private String owner;
	private int notify;
	private int dayofyear;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getDownsucc() {
		return downsucc;
	}

	public void setDownsucc(String downsucc) {
		this.downsucc = downsucc;
	}

	public String getInstallsucc() {
		return installsucc;
	}

	public void setInstallsucc(String installsucc) {
		this.installsucc = installsucc;
	}

	public String getAppactive() {
		return appactive;
	}

	public void setAppactive(String appactive) {
		this.appactive = appactive;
	}

	public String getDownstart() {
		return downstart;
	}

	public void setDownstart(String downstart) {
		this.downstart = downstart;
	}

	public String getInstallstart() {
		return installstart;
	}

	public void setInstallstart(String installstart) {
		this.installstart = installstart;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public int getNotify() {
		return notify;
	}

	public void setNotify(int notify) {
		this.notify = notify;
	}

	public int getDayofyear() {
		return dayofyear;
	}

	public void setDayofyear(int dayofyear) {
		this.dayofyear = dayofyear;
	}

	@Override
	public String toString() {
		// Lists all thirteen fields in declaration order; unset strings print as null.
		return "Record [id=" + id + ", url=" + url + ", pkgName=" + pkgName + ", appname=" + appname + ", filePath=" + filePath + ", downsucc=" + downsucc + ", installsucc=" + installsucc + ", appactive=" + appactive + ", downstart=" + downstart + ", installstart=" + installstart + ", owner=" + owner + ", notify=" + notify + ", dayofyear=" + dayofyear + "]";
	}
}

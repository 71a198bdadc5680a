/*
 * Serializable holder for one language pack of a ROM: its language tag, download link, size and
 * md5 hash, each filled in through its own setter.
 */
package com.seldebex.miuirm.bean;

import java.io.Serializable;

public class MiuiLanguagePack implements Serializable {

	private String language;

	private String url;

	private int size;

	private String md5;

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

}

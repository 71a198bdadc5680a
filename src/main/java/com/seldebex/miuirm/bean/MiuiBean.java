/*
 * Serializable value object describing one MIUI ROM release: version, subtitle, download links and
 * sizes for the ROM and Google Apps, a changelog link, an MD5 string, optional image and
 * language-pack lists, and a UI selection flag. It holds no logic beyond two display strings built
 * from the version.
 */
package com.seldebex.miuirm.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MiuiBean implements Serializable {

	private String version;

	private String subTitle;

	private String romLink;

	/**
	 * Expected size as an int; a download compares it byte for byte against the bytes it receives.
	 */
	private int romSize;

	private String googleAppsLink;

	private int googleAppsSize;

	private String changeLogLink;

	private String md5;

	// Optionals arrays
	private List<String> imageList = new ArrayList<String>();
	/**
	 * Both optional lists start empty rather than null, so callers can iterate or add without a
	 * null check unless a setter replaces them with null.
	 */
	private List<MiuiLanguagePack> languagePacks = new ArrayList<MiuiLanguagePack>();

	// Application parameter
	private boolean selected = false;

	public String toString() {
		return "MIUI Ver. " + version + " - " + subTitle + " - " + romLink;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	/**
	 * Derived from version on each call; there is no backing title field or setter.
	 */
	public String getTitle() {
		return "MIUI Ver. " + version;
	}

	public String getRomLink() {
		return romLink;
	}

	public void setRomLink(String romLink) {
		this.romLink = romLink;
	}

	public int getRomSize() {
		return romSize;
	}

	public void setRomSize(int romSize) {
		this.romSize = romSize;
	}

	public String getGoogleAppsLink() {
		return googleAppsLink;
	}

	public void setGoogleAppsLink(String googleAppsLink) {
		this.googleAppsLink = googleAppsLink;
	}

	public int getGoogleAppsSize() {
		return googleAppsSize;
	}

	public void setGoogleAppsSize(int googleAppsSize) {
		this.googleAppsSize = googleAppsSize;
	}

	public List<MiuiLanguagePack> getLanguagePacks() {
		return languagePacks;
	}

	public void setLanguagePacks(List<MiuiLanguagePack> languagePacks) {
		this.languagePacks = languagePacks;
	}

	/**
	 * Returns the live list, so additions made by the caller change this bean.
	 */
	public List<String> getImageList() {
		return imageList;
	}

	public void setImageList(List<String> imageList) {
		this.imageList = imageList;
	}

	public String getChangeLogLink() {
		return changeLogLink;
	}

	public void setChangeLogLink(String changeLogLink) {
		this.changeLogLink = changeLogLink;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

}

/*
 * Serializable holder for one clinic entry; lists of them travel between screens inside
 * ClinicSerializeData, so every field, including the icon bytes, goes along with the list.
 * nameKana, nameIdx and url have setters but no getters, so only code in this package reads them,
 * and sepFlg starts false.
 */
package com.torrinix.p_connect.data;

import java.io.Serializable;

public class ClinicData implements Serializable {

	/**
	 * Left at 1 so data written earlier still reads as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	int id;
	String name;
	String nameKana;
	int nameIdx;
	String nameIdxKana;
	String url;
	int badge;
	String imgName;
	byte[] iconImgDataByte;
	boolean sepFlg = false;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setNameKana(String nameKana) {
		this.nameKana = nameKana;
	}
	public void setNameIdx(int nameIdx) {
		this.nameIdx = nameIdx;
	}
	public String getNameIdxKana() {
		return nameIdxKana;
	}
	public void setNameIdxKana(String nameIdxKana) {
		this.nameIdxKana = nameIdxKana;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getBadge() {
		return badge;
	}
	public void setBadge(int badge) {
		this.badge = badge;
	}
	public String getImgName() {
		return imgName;
	}
	public void setImgName(String imgName) {
		this.imgName = imgName;
	}
	public byte[] getIconImgDataByte() {
		return iconImgDataByte;
	}
	public void setIconImgDataByte(byte[] iconImgDataByte) {
		this.iconImgDataByte = iconImgDataByte;
	}
	public boolean isSepFlg() {
		return sepFlg;
	}
	public void setSepFlg(boolean sepFlg) {
		this.sepFlg = sepFlg;
	}

}

/*
 * Plain holder for one branch: name, id, two address lines, position, phone, mail and postal code,
 * all text except the id. Nothing is checked or parsed here, so an empty or null value stays as it
 * was set.
 */
package com.torrinix.p_connect.data;

public class ShopData {

	String name;
	int shopid;
	String address;
	String address2;
	/**
	 * Latitude and longitude stay strings, so code that needs numbers must parse them.
	 */
	String lat;
	String lon;
	String tel;
	String mail;
	String zip;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setShopid(int shopid) {
		this.shopid = shopid;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getAddress2() {
		return address2;
	}
	public void setAddress2(String address2) {
		this.address2 = address2;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getLon() {
		return lon;
	}
	public void setLon(String lon) {
		this.lon = lon;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getMail() {
		return mail;
	}
	public void setMail(String mail) {
		this.mail = mail;
	}
	public String getZip() {
		return zip;
	}
	public void setZip(String zip) {
		this.zip = zip;
	}

}

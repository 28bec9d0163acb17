/*
 * Holds one reservation's shop, date, time and treatment; ScheduleAdapter also builds instances
 * with sepFlg true as header rows that carry only date and time.
 */
package com.torrinix.p_connect.data;

public class ScheduleData {

	int reserveId;
	String shopName;
	String reserveDate;
	String reserveTime;
	String treatment;
	boolean sepFlg;

	/**
	 * Every instance starts as an ordinary reservation row until setSepFlg(true) marks it as a
	 * header.
	 */
	public ScheduleData(){
		super();
		sepFlg = false;
	}
	
	public int getReserveId() {
		return reserveId;
	}
	public void setReserveId(int reserveId) {
		this.reserveId = reserveId;
	}
	public String getShopName() {
		return shopName;
	}
	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
	public String getReserveDate() {
		return reserveDate;
	}
	public void setReserveDate(String reserveDate) {
		this.reserveDate = reserveDate;
	}
	public String getReserveTime() {
		return reserveTime;
	}
	public void setReserveTime(String reserveTime) {
		this.reserveTime = reserveTime;
	}
	public String getTreatment() {
		return treatment;
	}
	public void setTreatment(String treatment) {
		this.treatment = treatment;
	}

	public boolean isSepFlg() {
		return sepFlg;
	}

	public void setSepFlg(boolean sepFlg) {
		this.sepFlg = sepFlg;
	}	
	
}

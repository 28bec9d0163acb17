/*
 * Holds one point entry, set and read through its accessors; PointAdapter also creates instances
 * with sepFlg set as day header rows, which carry only pointDay.
 */
package com.torrinix.p_connect.data;

public class PointData {

	int pointId;
	int point;
	String pointTime;
	String remarks;
	String pointDay;
	/**
	 * False for real entries; true only on header rows built by the adapter.
	 */
	boolean sepFlg = false;
	
	public int getPointId() {
		return pointId;
	}
	public void setPointId(int pointId) {
		this.pointId = pointId;
	}
	public int getPoint() {
		return point;
	}
	public void setPoint(int point) {
		this.point = point;
	}
	public String getPointTime() {
		return pointTime;
	}
	public void setPointTime(String pointTime) {
		this.pointTime = pointTime;
	}
	public String getRemarks() {
		return remarks;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	public String getPointDay() {
		return pointDay;
	}
	public void setPointDay(String pointDay) {
		this.pointDay = pointDay;
	}
	public boolean isSepFlg() {
		return sepFlg;
	}
	public void setSepFlg(boolean sep_flg) {
		this.sepFlg = sep_flg;
	}
	
}

/*
 * Holds one check-in or booking record, keyed by a booking request number. It covers the user, the
 * start time, departure and destination names, coordinates and site codes, and a status string. It
 * also stores the creation time, a vehicle number, the time driving began and a separate state
 * classification string. Two int fields carry the usage elapsed so far. Every member is a plain
 * getter or setter, so no field is derived from another; elapsedAmountOfMoney is never computed
 * from elapsedTime here and must be set by whoever fills the bean.
 */
package jp.raltedex.choimobi.bean;

import java.util.Date;

public class Checkin {
	/**
	 * Status values are strings compared with equals. setStatus accepts any string, including ones
	 * that match neither constant.
	 */
	public static final String STATUS_RESERVE = "1";
	public static final String STATUS_DRIVE = "3";
	private String booking_request_no;
	private String user_id;
	private Date start_dt;
	private String dep_name;
	private double dep_lat;
	private double dep_lon;
	private String des_name;
	private double des_lat;
	private double des_lon;
	private String dep_site_cd;
	private String des_site_cd;
	private String status;
	private Date crt_dt;
	private String vehicle_number;
	/**
	 * Separate from start_dt. The two Date fields are set independently, and nothing here keeps
	 * them in order or non-null.
	 */
	private Date driveStart_dt;
	/**
	 * Held apart from status, so the two can disagree; neither setter looks at the other field.
	 */
	private String equipmentBookingRequestStateClassification;
	/**
	 * Both int fields default to 0 until set, so a real zero cannot be told apart from a value
	 * that was never filled.
	 */
	private int elapsedTime; // 利用の経過時間（分）
	private int elapsedAmountOfMoney; // 利用の経過料金（円）

	public String getBooking_request_no() {
		return booking_request_no;
	}

	public void setBooking_request_no(String booking_request_no) {
		this.booking_request_no = booking_request_no;
	}

	public String getEquipmentBookingRequestStateClassification() {
		return equipmentBookingRequestStateClassification;
	}

	public void setEquipmentBookingRequestStateClassification(
			String equipmentBookingRequestStateClassification) {
		this.equipmentBookingRequestStateClassification = equipmentBookingRequestStateClassification;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getDep_name() {
		return dep_name;
	}

	public void setDep_name(String dep_name) {
		this.dep_name = dep_name;
	}

	public double getDep_lat() {
		return dep_lat;
	}

	public void setDep_lat(double dep_lat) {
		this.dep_lat = dep_lat;
	}

	public double getDep_lon() {
		return dep_lon;
	}

	public void setDep_lon(double dep_lon) {
		this.dep_lon = dep_lon;
	}

	public String getDes_name() {
		return des_name;
	}

	public void setDes_name(String des_name) {
		this.des_name = des_name;
	}

	public double getDes_lat() {
		return des_lat;
	}

	public void setDes_lat(double des_lat) {
		this.des_lat = des_lat;
	}

	public double getDes_lon() {
		return des_lon;
	}

	public void setDes_lon(double des_lon) {
		this.des_lon = des_lon;
	}

	public String getDep_site_cd() {
		return dep_site_cd;
	}

	public void setDep_site_cd(String dep_site_cd) {
		this.dep_site_cd = dep_site_cd;
	}

	public String getDes_site_cd() {
		return des_site_cd;
	}

	public void setDes_site_cd(String des_site_cd) {
		this.des_site_cd = des_site_cd;
	}

	public Date getStart_dt() {
		return start_dt;
	}

	public void setStart_dt(Date start_dt) {
		this.start_dt = start_dt;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getCrt_dt() {
		return crt_dt;
	}

	public void setCrt_dt(Date crt_dt) {
		this.crt_dt = crt_dt;
	}

	public String getVehicle_number() {
		return vehicle_number;
	}

	public void setVehicle_number(String vehicle_number) {
		this.vehicle_number = vehicle_number;
	}

	public Date getDriveStart_dt() {
		return driveStart_dt;
	}

	public void setDriveStart_dt(Date driveStart_dt) {
		this.driveStart_dt = driveStart_dt;
	}

	public int getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(int elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public int getElapsedAmountOfMoney() {
		return elapsedAmountOfMoney;
	}

	public void setElapsedAmountOfMoney(int elapsedAmountOfMoney) {
		this.elapsedAmountOfMoney = elapsedAmountOfMoney;
	}

}

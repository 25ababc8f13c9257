/*
 * Holds one automatic check-in record. It covers a user and a reserved time, plus a departure and
 * a destination, each given by name, latitude and longitude. It also stores the chosen site code
 * and site name for each end, a status string and a creation time. Two lists carry candidate Site
 * objects for departure and destination. Every other member is a plain getter or setter with no
 * checks.
 */
package jp.raltedex.choimobi.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AutoCheckin {
	/**
	 * Status codes are strings, not an enum, so comparisons against getStatus() must use equals
	 * rather than ==. setStatus accepts any string, including one matching none of these three.
	 */
	public static final String STATUS_DEFINITION = "2";
	public static final String STATUS_FAILURE = "3";
	public static final String STATUS_ALREADY_USE = "4";
	private String autocheckin_id; 
	private String user_id;
	private Date    reserve_dt;
	private String dep_name;
	private double dep_lat;
	private double dep_lon;
	private String des_name;
	private double des_lat;
	private double des_lon;
	private String dep_site_cd;
	private String des_site_cd;
	private String dep_site_nm;
	private String des_site_nm;
	private String status;
	private Date crt_dt;
	/**
	 * Both lists start as empty ArrayLists, so the getters return a non-null list until a setter
	 * replaces it. The setters store the given reference as is, so passing null makes the getter
	 * return null, and the caller's list stays shared with this object.
	 */
	private List<Site> dep_sites = new ArrayList<Site>();
	private List<Site> des_sites = new ArrayList<Site>();
	/**
	 * Kept separate from status; no constants are defined for it, and nothing here ties the two
	 * together.
	 */
	private String checkin_state;
	
	public String getAutocheckin_id() {
		return autocheckin_id;
	}
	public void setAutocheckin_id(String autocheckin_id) {
		this.autocheckin_id = autocheckin_id;
	}
	public String getUser_id() {
		return user_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public Date getReserve_dt() {
		return reserve_dt;
	}
	public void setReserve_dt(Date reserve_dt) {
		this.reserve_dt = reserve_dt;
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
	public List<Site> getDep_sites() {
		return dep_sites;
	}
	public void setDep_sites(List<Site> dep_sites) {
		this.dep_sites = dep_sites;
	}
	public List<Site> getDes_sites() {
		return des_sites;
	}
	public void setDes_sites(List<Site> des_sites) {
		this.des_sites = des_sites;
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
	public String getDep_site_nm() {
		return dep_site_nm;
	}
	public void setDep_site_nm(String dep_site_nm) {
		this.dep_site_nm = dep_site_nm;
	}
	public String getDes_site_nm() {
		return des_site_nm;
	}
	public void setDes_site_nm(String des_site_nm) {
		this.des_site_nm = des_site_nm;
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
	public String getCheckin_state() {
		return checkin_state;
	}
	public void setCheckin_state(String checkin_state) {
		this.checkin_state = checkin_state;
	}
	
}

/*
 * Describes a facility by an integer id, an attribute string, an enabled flag string, a name and
 * coordinates. It also supplies a fixed list of sample facilities. getFacilityList builds a new
 * list and new objects on every call, so a caller can change the result without affecting later
 * calls.
 */
package jp.raltedex.choimobi.bean;

import java.util.ArrayList;
import java.util.List;

public class Facility {

	private int facilityId;
	private String facilityAttr;
	private String enabled;
	private String facilityNm;
	private double lat;
	private double lon;

	public int getFacilityId() {
		return facilityId;
	}

	public void setFacilityId(int id) {
		this.facilityId = id;
	}

	public String getFacilityAttr() {
		return facilityAttr;
	}

	public void setFacilityAttr(String attribute) {
		this.facilityAttr = attribute;
	}

	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	public String getFacilityNm() {
		return facilityNm;
	}

	public void setFacilityNm(String facilityNm) {
		this.facilityNm = facilityNm;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public static List<Facility> getFacilityList() {
		// Three entries are added in order, with ids 1, 2 and 3. Each gets attribute "0" and
		// enabled "1" as strings, so any filter must compare strings rather than numbers.
		// Coordinates are latitude and longitude in decimal degrees.
		List<Facility> list = new ArrayList<Facility>();
		
		// 日産グローバル本社
		Facility f1 = new Facility();
		f1.setFacilityId(1);
		f1.setFacilityAttr("0");
		f1.setEnabled("1");
		f1.setFacilityNm("日産グローバル本社");
		f1.setLat(35.462874);  
		f1.setLon(139.625593);
		list.add(f1);
		
		// 赤レンガ倉庫
		Facility f2 = new Facility();
		f2.setFacilityId(2);
		f2.setFacilityAttr("0");
		f2.setEnabled("1");
		f2.setFacilityNm("赤レンガ倉庫");
		f2.setLat(35.452413);  
		f2.setLon(139.643315);
		list.add(f2);
		
		// IDC大塚家具 横浜みなとみらいショールーム
		Facility f3 = new Facility();
		f3.setFacilityId(3);
		f3.setFacilityAttr("0");
		f3.setEnabled("1");
		f3.setFacilityNm("IDC大塚家具 横浜みなとみらいショールーム");
		f3.setLat(35.454773);  
		f3.setLon(139.630333);
		list.add(f3);
		
		return list;
	}
}

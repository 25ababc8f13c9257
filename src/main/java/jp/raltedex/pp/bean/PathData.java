/*
 * Carries one path point: time, login id, latitude, longitude, altitude and accuracy, the same
 * values as LocData without speed or bearing. It is filled from an android.location.Location by
 * getInstatnce or copied field by field. toString serializes it as text and writeTo as a binary
 * record.
 */
package jp.raltedex.pp.bean;

import android.location.Location;

import java.io.DataOutputStream;
import java.io.IOException;

public class PathData {

	private String login_id;
	private long msec;
	private double lat;
	private double lon;
	private double alt;
	private float accuracy;
	
	public static PathData getInstatnce(final long curMsec, final String login_id, final Location loc){
		PathData data = new PathData();
		data.setMsec(curMsec);
		data.setLogin_id(login_id);
		data.setLat(loc.getLatitude());
		data.setLon(loc.getLongitude());
		data.setAlt(loc.getAltitude());
		data.setAccuracy(loc.getAccuracy());
		return data;
	}
	public static PathData copy(PathData loc)
	{
		PathData obj = new PathData();
		obj.setMsec(loc.getMsec());
		obj.setLogin_id(loc.getLogin_id());
		obj.setLat(loc.getLat());
		obj.setLon(loc.getLon());
		obj.setAlt(loc.getAlt());
		obj.setAccuracy(loc.getAccuracy());
		return obj;
	}
	
	/**
	 * Leaves out altitude and accuracy, which only writeTo carries.
	 */
	public String toString()
	{
		return msec+","
				+login_id+","
				+lat+","
				+lon+"\n";
	}

	/**
	 * Layout: 8-byte time, modified-UTF-8 id (empty when null), latitude and longitude as ints in
	 * millionths of a degree, then altitude and accuracy truncated toward zero. For example,
	 * longitude 139.7671234 becomes 139767123 and accuracy 12.9 becomes 12.
	 */
	public void writeTo(DataOutputStream dos) throws IOException
	{
		dos.writeLong(msec);
		dos.writeUTF(login_id!=null?login_id:"");
		dos.writeInt((int)(lat*1000000));
		dos.writeInt((int)(lon*1000000));
		dos.writeInt((int)alt);
		dos.writeInt((int)accuracy);
	}
	
	public long getMsec() {
		return msec;
	}
	public void setMsec(final long msec) {
		this.msec = msec;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(final double lat) {
		this.lat = lat;
	}
	public double getLon() {
		return lon;
	}
	public void setLon(final double lon) {
		this.lon = lon;
	}
	public double getAlt() {
		return alt;
	}
	public void setAlt(final double alt) {
		this.alt = alt;
	}
	public float getAccuracy() {
		return accuracy;
	}
	public void setAccuracy(final float accuracy) {
		this.accuracy = accuracy;
	}
	public String getLogin_id() {
		return login_id;
	}
	public void setLogin_id(String login_id) {
		this.login_id = login_id;
	}
}

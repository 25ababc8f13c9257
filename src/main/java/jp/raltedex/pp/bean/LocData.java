/*
 * Carries one location fix: time, user id, latitude, longitude, altitude, accuracy, speed and
 * bearing. getInstatnce fills it from an android.location.Location and a separately supplied time,
 * and copy duplicates it field by field. toString gives a short text line, and writeTo gives a
 * fixed binary record with every measured value.
 */
package jp.raltedex.pp.bean;

import android.location.Location;

import java.io.DataOutputStream;
import java.io.IOException;

public class LocData {

	private long msec;
	private double lat;
	private double lon;
	private double alt;
	private float accuracy;
	private float speed;
	private float bearing;
	private String user_id;
	
	/**
	 * The time comes from curMsec rather than from the Location, so the caller chooses which clock
	 * stamps the record.
	 */
	public static LocData getInstatnce(final long curMsec, final String user_id, final Location loc){
		LocData data = new LocData();
		data.setMsec(curMsec);
		data.setUser_id(user_id);
		data.setLat(loc.getLatitude());
		data.setLon(loc.getLongitude());
		data.setAlt(loc.getAltitude());
		data.setAccuracy(loc.getAccuracy());
		data.setBearing(loc.getBearing());
		data.setSpeed(loc.getSpeed());
		return data;
	}
	public static LocData copy(LocData loc)
	{
		LocData obj = new LocData();
		obj.setMsec(loc.getMsec());
		obj.setUser_id(loc.getUser_id());
		obj.setLat(loc.getLat());
		obj.setLon(loc.getLon());
		obj.setAlt(loc.getAlt());
		obj.setAccuracy(loc.getAccuracy());
		obj.setBearing(loc.getBearing());
		obj.setSpeed(loc.getSpeed());
		return obj;
	}
	
	public String toString()
	{
		// Omits altitude, accuracy, speed and bearing; only writeTo carries them.
		return msec+","
				+user_id+","
				+lat+","
				+lon+"\n";
	}

	/**
	 * Layout: 8-byte time, modified-UTF-8 id (empty when null), then six 4-byte ints: latitude and
	 * longitude in millionths of a degree, altitude, accuracy and bearing truncated to whole
	 * units, and speed in tenths. For example, latitude 35.6812345 becomes 35681234 and speed 3.47
	 * becomes 34.
	 */
	public void writeTo(DataOutputStream dos) throws IOException
	{
		dos.writeLong(msec);
		dos.writeUTF(user_id!=null?user_id:"");
		dos.writeInt((int)(lat*1000000));
		dos.writeInt((int)(lon*1000000));
		dos.writeInt((int)alt);
		dos.writeInt((int)accuracy);
		dos.writeInt((int)bearing);
		dos.writeInt((int)(speed*10));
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
	public float getSpeed() {
		return speed;
	}
	public void setSpeed(final float speed) {
		this.speed = speed;
	}
	public float getBearing() {
		return bearing;
	}
	public void setBearing(final float bearing) {
		this.bearing = bearing;
	}
	public String getUser_id() {
		return user_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
}

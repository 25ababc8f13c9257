/*
 * Carries one accelerometer sample: a time in milliseconds, an id, and X, Y, Z readings. A sample
 * is built by getInstatnce or duplicated by copy, and it leaves either as a comma-separated text
 * line from toString or as a fixed binary record from writeTo.
 */
package jp.raltedex.pp.bean;

import java.io.DataOutputStream;
import java.io.IOException;

public class AccData {

	private String login_id;
	private long msec;
	private float acc_x;
	private float acc_y;
	private float acc_z;
	
	public static AccData getInstatnce(final long curMsec, final String login_id, final float _acc_x, final float _acc_y, final float _acc_z){
		AccData data = new AccData();
		data.setMsec(curMsec);
		data.setLogin_id(login_id);
		data.setAcc_x(_acc_x);
		data.setAcc_y(_acc_y);
		data.setAcc_z(_acc_z);
		return data;
	}
	/**
	 * Copies every field into a new object; the id String is shared, which is harmless because
	 * String is immutable.
	 */
	public static AccData copy(AccData acc)
	{
		AccData obj = new AccData();
		obj.setMsec(acc.getMsec());
		obj.setLogin_id(acc.getLogin_id());
		obj.setAcc_x(acc.getAcc_x());
		obj.setAcc_y(acc.getAcc_y());
		obj.setAcc_z(acc.getAcc_z());
		return obj;
	}

	public String toString()
	{
		return msec+","
				+login_id+","
				+acc_x+","
				+acc_y+","
				+acc_z+"\n";
	}
	/**
	 * Layout: 8-byte time, modified-UTF-8 id (empty when null), then each axis multiplied by
	 * 1,000,000 and truncated to a 4-byte int, so 1.5 becomes 1500000. Magnitudes above about 2147
	 * saturate at the int limits.
	 */
	public void writeTo(DataOutputStream dos) throws IOException
	{
		dos.writeLong(msec);
		dos.writeUTF(login_id!=null?login_id:"");
		dos.writeInt((int)(acc_x*1000000));
		dos.writeInt((int)(acc_y*1000000));
		dos.writeInt((int)(acc_z*1000000));
	}
	
	public String getLogin_id() {
		return login_id;
	}
	public void setLogin_id(String login_id) {
		this.login_id = login_id;
	}
	public long getMsec() {
		return msec;
	}
	public void setMsec(long msec) {
		this.msec = msec;
	}
	public float getAcc_x() {
		return acc_x;
	}
	public void setAcc_x(float acc_x) {
		this.acc_x = acc_x;
	}
	public float getAcc_y() {
		return acc_y;
	}
	public void setAcc_y(float acc_y) {
		this.acc_y = acc_y;
	}
	public float getAcc_z() {
		return acc_z;
	}
	public void setAcc_z(float acc_z) {
		this.acc_z = acc_z;
	}
	/**
	 * Euclidean magnitude of the three axes; for example (3, 4, 0) gives 5.
	 */
	public double getAcc_x2y2z2()
	{
		return Math.sqrt(Math.pow(acc_x,2)+Math.pow(acc_y,2)+Math.pow(acc_z,2));
	}
}

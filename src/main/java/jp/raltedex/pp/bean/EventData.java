/*
 * Carries one event: a time in milliseconds, a user id and an integer event code. EventData_db
 * stores and reloads these records through the setters, while toString and writeTo give text and
 * binary forms.
 */
package jp.raltedex.pp.bean;

import java.io.DataOutputStream;
import java.io.IOException;

public class EventData {

	private String user_id;
	private long msec;
	private int event_cd;
	
	public static EventData getInstatnce(final long curMsec, final String _user_id, final int _event_cd){
		EventData data = new EventData();
		data.setMsec(curMsec);
		data.setUser_id(_user_id);
		data.setEvent_cd(_event_cd);
		return data;
	}
	public static EventData copy(EventData event)
	{
		EventData obj = new EventData();
		obj.setMsec(event.getMsec());
		obj.setUser_id(event.getUser_id());
		obj.setEvent_cd(event.getEvent_cd());
		return obj;
	}
	
	public String toString()
	{
		return msec+","
				+user_id+","
				+event_cd+"\n";
	}
	/**
	 * Writes the 8-byte time and the modified-UTF-8 id (empty when null), then the code as one
	 * byte. DataOutputStream.write keeps only the low 8 bits, so a code of 258 is written as 2.
	 */
	public void writeTo(DataOutputStream dos) throws IOException
	{
		dos.writeLong(msec);
		dos.writeUTF(user_id!=null?user_id:"");
		dos.write(event_cd);
	}
	
	public String getUser_id() {
		return user_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public long getMsec() {
		return msec;
	}
	public void setMsec(long msec) {
		this.msec = msec;
	}
	public int getEvent_cd() {
		return event_cd;
	}
	public void setEvent_cd(int event_cd) {
		this.event_cd = event_cd;
	}
}

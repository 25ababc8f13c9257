/*
 * Ties a long id and a site code to a Date deadline. It has plain getters and setters, with no
 * check that the deadline lies in the future or is non-null.
 */
package jp.raltedex.choimobi.bean;

import java.util.Date;

public class Site_return_notification_hope {
  // 返却可能通知希望情報 
	private long return_notification_hope_id;

	private String site_cd;
 //  返却可能通知希望の有効送信期限 
	private Date send_limit_time;

	public long getReturn_notification_hope_id() {
		return return_notification_hope_id;
	}

	public void setReturn_notification_hope_id(long return_notification_hope_id) {
		this.return_notification_hope_id = return_notification_hope_id;
	}

	public String getSite_cd() {
		return site_cd;
	}

	public void setSite_cd(String site_cd) {
		this.site_cd = site_cd;
	}

	public Date getSend_limit_time() {
		return send_limit_time;
	}

	public void setSend_limit_time(Date send_limit_time) {
		this.send_limit_time = send_limit_time;
	}
}

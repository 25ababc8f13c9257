package jp.raltedex.choimobi.bean;

import java.util.Date;
import java.util.HashMap;

/**
 * 1日分の、ステーション毎・時間毎の空き割合
 */
public class Site_percent_info {

	private Date date;
	// キー：ステーションコード
	private HashMap<String, Site_park_info> site_park_map = new HashMap<String, Site_park_info>();

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public HashMap<String, Site_park_info> getSite_park_map() {
		return site_park_map;
	}

	public void setSite_park_map(HashMap<String, Site_park_info> site_park_map) {
		this.site_park_map = site_park_map;
	}
}

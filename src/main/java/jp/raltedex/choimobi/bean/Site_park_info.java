/*
 * Holds, for one site code, a map from hour strings to a per-hour value. The constructor fills the
 * map with -1.0 for each hour from 08:00 to 19:00.
 */
package jp.raltedex.choimobi.bean;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.HashMap;

public class Site_park_info {

	private String site_cd;
	// 例 HHMM 24時間表記、1時間毎に登録（8：00〜19：00）0800,0900,1000,…,1900
  // 値 他人の車両の自動返却可否　 -1：可 0:不可、正数：予約未定義 
	private HashMap<String,Double> hour_bookable_map = new HashMap<String,Double>();
	
	public Site_park_info(String _site_cd){
		site_cd=_site_cd;
		Calendar cal = Calendar.getInstance();
		// 8：00〜19：00まで1時間毎に登録 
		cal.set(Calendar.HOUR_OF_DAY, 8);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND,0);
		// The loop stops once the hour reaches 20, so twelve keys are written, from 0800 through
		// 1900. The date part of cal does not matter, because only the hour and minute are
		// formatted.
		do {
		  String hhmm=
		     DateFormat.format("kkmm", cal.getTime()).toString();
		  hour_bookable_map.put(hhmm, -1.0);

		  // 1時間ごとに、次の時刻へ
		  cal.add(Calendar.MINUTE, 60);
		} while(cal.get(Calendar.HOUR_OF_DAY) != 20);
	}
	
	public String getSite_cd() {
		return site_cd;
	}

	public void setSite_cd(String site_cd) {
		this.site_cd = site_cd;
	}

	/**
	 * Returns the live map rather than a copy, so callers' changes alter this object's values.
	 */
	public HashMap<String, Double> getHour_bookable_map() {
		return hour_bookable_map;
	}

}

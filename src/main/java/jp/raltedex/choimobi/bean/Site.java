/*
 * Represents a station site by code, name, latitude and longitude, and builds site collections
 * from CommonData.station_infos. Each static factory splits every comma-separated entry into code,
 * name, latitude and longitude, then creates fresh Site objects, so results from separate calls
 * share no instances. getSiteList(lat, lon) sorts that list by straight-line distance from a given
 * point, using the inner comparator. The type field is never set by these factories and stays
 * null.
 */
package jp.raltedex.choimobi.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.raltedex.choimobi.common.CommonData;

public class Site {
	private String site_cd;
	private String site_name;
	private double lat;
	private double lon;
	private String type;

	public Site() {

	}

	public Site(String _site_cd, String _site_name, double _lat, double _lon) {
		this.site_cd = _site_cd;
		this.site_name = _site_name;
		this.lat = _lat;
		this.lon = _lon;
	}

	public String getSite_cd() {
		return site_cd;
	}

	public void setSite_cd(String site_cd) {
		this.site_cd = site_cd;
	}

	public String getSite_name() {
		return site_name;
	}

	public void setSite_name(String site_name) {
		this.site_name = site_name;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public static List<Site> getSiteList() {

		List<Site> sites = new ArrayList<Site>();
		// Each entry needs at least four comma-separated fields, with numeric third and fourth
		// fields. A shorter entry throws ArrayIndexOutOfBoundsException and a non-numeric one
		// throws NumberFormatException, aborting the whole build.
		for (String station_info : CommonData.station_infos) {
			String[] vals = station_info.split(",");
			Site site = new Site(vals[0], vals[1], Double.parseDouble(vals[2]),
					Double.parseDouble(vals[3]));
			sites.add(site);
		}

		return sites;
	}

	public static HashMap<String, Site> getSiteCodeMap() {

		HashMap<String, Site> sites = new HashMap<String, Site>();
		for (String station_info : CommonData.station_infos) {
			String[] vals = station_info.split(",");
			Site site = new Site(vals[0], vals[1], Double.parseDouble(vals[2]),
					Double.parseDouble(vals[3]));

			// Keyed by code: if two entries share a code, the later one replaces the earlier in
			// the map.
			sites.put(site.getSite_cd(), site);
		}

		return sites;
	}

	public static HashMap<String, Site> getSiteNameMap() {

		HashMap<String, Site> sites = new HashMap<String, Site>();
		for (String station_info : CommonData.station_infos) {
			String[] vals = station_info.split(",");
			Site site = new Site(vals[0], vals[1], Double.parseDouble(vals[2]),
					Double.parseDouble(vals[3]));

			// Keyed by name, so duplicate names keep only the last entry, whereas getSiteList
			// keeps every entry.
			sites.put(site.getSite_name(), site);
		}

		return sites;
	}

	/**
	 *  指定した緯度、経度からの距離が近い順にソートしてサイトを返す
	 */
	public static List<Site> getSiteList(double lat, double lon) {

		List<Site> stations = Site.getSiteList();
		// StationComparator is a non-static inner class, so a throwaway Site instance is needed to
		// construct it. The comparator uses none of that instance's fields.
		StationComparator comp = (new Site()).new StationComparator(lat, lon);
		// Collections.sort is stable, so sites at equal distance keep their order from
		// station_infos.
		Collections.sort(stations, comp);
		return stations;
	}

	class StationComparator implements Comparator<Site> {

		private double lat; // 基準地点の緯度
		private double lon; // 基準地点の経度

		public StationComparator(double _lat, double _lon) {
			this.lat = _lat;
			this.lon = _lon;
		}

		@Override
		public int compare(Site s1, Site s2) {
			float[] results1 = new float[1];
			android.location.Location.distanceBetween(this.lat, this.lon,
					s1.getLat(), s1.getLon(), results1);

			float[] results2 = new float[1];
			android.location.Location.distanceBetween(this.lat, this.lon,
					s2.getLat(), s2.getLon(), results2);

			// Returns 1 when s1 is farther, 0 when the distances are equal, and -1 when s1 is
			// nearer, giving ascending distance. For example, 500 m against 200 m returns 1, so s2
			// sorts first. Both distances are recomputed on every comparison.
			return (results1[0] > results2[0])
					? 1
					: ((results1[0] == results2[0]) ? 0 : -1);
		}
	}
}

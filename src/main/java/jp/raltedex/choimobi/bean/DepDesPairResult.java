/*
 * Pairs a departure point and a destination point with the Site chosen for each and its SiteState,
 * and measures how far each point lies from its site. The two distance methods pass the point's
 * own coordinates and the Site's coordinates to Android's Location.distanceBetween. The total
 * method adds the two distances. dep_site and des_site must be set before any of these is called,
 * since each reads the Site's latitude and longitude.
 */
package jp.raltedex.choimobi.bean;

public class DepDesPairResult {   
   	private double dep_lat;
	private double dep_lon;
	private double des_lat;
	private double des_lon;
	private String dep_name;
	private String des_name;
   	     
    private SiteState dep_site_state;
    private SiteState des_site_state;
    private Site dep_site; //出発サイト
    private Site des_site; //到着サイト
	
	public Site getDep_site() {
		return dep_site;
	}
	public void setDep_site(Site dep_site) {
		this.dep_site = dep_site;
	}
	public Site getDes_site() {
		return des_site;
	}
	public void setDes_site(Site des_site) {
		this.des_site = des_site;
	}
	public SiteState getDep_site_state() {
		return dep_site_state;
	}
	public void setDep_site_state(SiteState dep_site_state) {
		this.dep_site_state = dep_site_state;
	}
	public SiteState getDes_site_state() {
		return des_site_state;
	}
	public void setDes_site_state(SiteState des_site_state) {
		this.des_site_state = des_site_state;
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
	public String getDep_name() {
		return dep_name;
	}
	public void setDep_name(String dep_name) {
		this.dep_name = dep_name;
	}
	public String getDes_name() {
		return des_name;
	}
	public void setDes_name(String des_name) {
		this.des_name = des_name;
	}
	       	
	/**
	 *  出発地から出発サイトまでの距離（メートル）
	 */
	public double getDistanceToDepSite() {
		// distanceBetween writes the distance in metres into element 0, so a length-1 array is
		// enough. The float result is widened to double on return. A null dep_site throws
		// NullPointerException here.
		float[] results = new float[1];
        android.location.Location.distanceBetween(
            this.dep_lat, this.dep_lon, dep_site.getLat(), dep_site.getLon(), results);
        return results[0];
	}

	/**
	 *  到着地から到着サイトまでの距離（メートル）
	 */
	public double getDistanceToDesSite() {
		// Mirrors the departure case but uses des_lat, des_lon and des_site. A null des_site
		// throws NullPointerException.
		float[] results = new float[1];
        android.location.Location.distanceBetween(
            this.des_lat, this.des_lon,des_site.getLat(), des_site.getLon(), results);
        return results[0];
	}
	
	/**
	 *  出発サイトまでと到着サイトまでの距離の合計（メートル）
	 */
	public double getTotalDistanceToSite(){
		// Calls both distance methods, so both sites must be set. For example, 120 m to the
		// departure site plus 300 m to the destination site gives 420.0.
		return getDistanceToDepSite()+getDistanceToDesSite();
	}
}

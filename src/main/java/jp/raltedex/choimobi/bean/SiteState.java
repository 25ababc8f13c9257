/*
 * Holds the reported state of one site: code, name, business start and end times, a remark, counts
 * of cars that can be booked and returned, a site class string and coordinates. It is a plain
 * getter and setter bean with no checks. SiteStateExt extends it with probability and point
 * fields.
 */
package jp.raltedex.choimobi.bean;

public class SiteState {
	
	private String site_cd;
	private String site_name;
    /**
     * The times are kept as strings, so nothing here enforces a format or that the start comes
     * before the end.
     */
    private String business_start_time;
    private String business_end_time;
    private String remark_text;
    /**
     * The counts are ints that default to 0, and the setters accept negative values.
     */
    private int bookable_cars;
    private int returnable_cars;
    private String site_class;
    /**
     * Coordinates are named site_lat and site_lon here, separate from Site's lat and lon, so
     * values must be copied by hand between the two types.
     */
    private double site_lat;
    private double site_lon;
	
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
	
	public String getSite_class() {
		return site_class;
	}
	public void setSite_class(String site_class) {
		this.site_class = site_class;
	}
	public String getRemark_text() {
		return remark_text;
	}
	public void setRemark_text(String remark_text) {
		this.remark_text = remark_text;
	}
	public double getSite_lat() {
		return site_lat;
	}
	public void setSite_lat(double site_lat) {
		this.site_lat = site_lat;
	}
	public double getSite_lon() {
		return site_lon;
	}
	public void setSite_lon(double site_lon) {
		this.site_lon = site_lon;
	}
	public String getBusiness_start_time() {
		return business_start_time;
	}
	public void setBusiness_start_time(String business_start_time) {
		this.business_start_time = business_start_time;
	}
	public String getBusiness_end_time() {
		return business_end_time;
	}
	public void setBusiness_end_time(String business_end_time) {
		this.business_end_time = business_end_time;
	}
	public int getBookable_cars() {
		return bookable_cars;
	}
	public void setBookable_cars(int bookable_cars) {
		this.bookable_cars = bookable_cars;
	}
	public int getReturnable_cars() {
		return returnable_cars;
	}
	public void setReturnable_cars(int returnable_cars) {
		this.returnable_cars = returnable_cars;
	}
}

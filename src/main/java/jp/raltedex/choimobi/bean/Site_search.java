/*
 * Extends Site with search-time data: business hours as strings, bookable and returnable car
 * counts, a type code, a remark, a marker id, a probability, and a flag with its own type string.
 * All added members are plain getters and setters.
 */
package jp.raltedex.choimobi.bean;

public class Site_search extends Site {

	/** タイプ：出発 */
	public static final String TYPE_DEP="1";
	/** タイプ：到着 */
	public static final String TYPE_DES="2";
	/** タイプ：出発と到着 */
	public static final String TYPE_BOTH="3";
	
	// サイト可用量　検索用
    private String business_start_time;
    private String business_end_time;
    private int bookable_cars;
    private int returnable_cars;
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
	
	/**
	 * This private type field hides Site's own type field. getType and setType here read and write
	 * only this copy, so Site's field stays null for a Site_search, even when it is accessed
	 * through a Site reference.
	 */
	private String type;
	private String remark_text;
	private String marker_id;
	private int probability;
	/**
	 * The field named setType is read and written through getSetType and setSetType. The method
	 * setType writes the type field instead. The flag and its type string are never kept in step
	 * by this class.
	 */
	private boolean setFlg;
	private String setType;
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getRemark_text() {
		return remark_text;
	}
	public void setRemark_text(String remark_text) {
		this.remark_text = remark_text;
	}
	public String getMarker_id() {
		return marker_id;
	}
	public void setMarker_id(String marker_id) {
		this.marker_id = marker_id;
	}
	public int getProbability() {
		return probability;
	}
	public void setProbability(int probability) {
		this.probability = probability;
	}
	public boolean isSetFlg() {
		return setFlg;
	}
	public void setSetFlg(boolean setFlg) {
		this.setFlg = setFlg;
	}
	public String getSetType() {
		return setType;
	}
	public void setSetType(String setType) {
		this.setType = setType;
	}
}

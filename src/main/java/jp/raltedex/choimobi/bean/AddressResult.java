package jp.raltedex.choimobi.bean;

/**
 * ジオコーディング等の検索結果1件（住所・緯度経度）
 */
public class AddressResult {

	private String address;
	private double lat;
	private double lon;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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
}

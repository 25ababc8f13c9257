/*
 * Holds app-wide settings and shared state as static fields. A static initializer overwrites
 * several defaults from the "setting" resource bundle when the class first loads. The methods hand
 * out one shared DBHelper, parse a fixed experiment end date and test how long the app has been in
 * the background.
 */
package jp.raltedex.choimobi.app;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import jp.raltedex.pp.db.DBHelper;

public class AppBean {

	final public static String TAG_LOG_PREFIX = "jp.raltedex.choimobi_gps";
	/**
	 * トップに戻る際の結果コード
	 */
	public final static int GOTO_TOP_RESULT_CD = 999;

	/**
	 * 許容距離
	 */
	public final static double ALLOW_DISTANCE = 1000d;

	public static final String EXPERIMENT_LAST_DT_STR = "20151001";

	//本番or検証切り替え変数
	public static String ENV = "";

	//RESTful APIサーバーの接続URL
	public static String API_SERVER_URL = "http://192.168.13.104:8080/choimobi-service/";
	public static String GOOGLE_KEY_FOR_SERVER_APPLICATION = "";
	public static String GEOCODING_URL = "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&language=ja";

	public static final String GCM_PREFIX = "gcm_prefix";

	public static String GCM_SENDER_ID = "";

	public static boolean RELEASE_FLG;

	static{
		// ResourceBundle.getString throws MissingResourceException for an absent key, so each of
		// the six keys read here must exist in the bundle, or class initialization fails.
		final ResourceBundle rs = ResourceBundle.getBundle("setting");
		if(rs != null){

			final String _release_flg = rs.getString("RELEASE_FLG");
			// Only the exact string "true" turns the flag on; any other value, including "TRUE",
			// leaves it false.
			if(_release_flg != null && _release_flg.equals("true")){
				RELEASE_FLG = true;
			}else{
				RELEASE_FLG = false;
			}

			final String _env = rs.getString("ENV");
			// An empty value keeps the default declared above instead of blanking it; the keys
			// below follow the same rule.
			if(_env != null && !_env.equals("")){
				ENV = _env;
			}

			final String _api_server_url = rs.getString("API_SERVER_URL");
			if(_api_server_url != null && !_api_server_url.equals("")){
				API_SERVER_URL = _api_server_url;
			}

			final String _google_key_for_server_application = rs.getString("GOOGLE_KEY_FOR_SERVER_APPLICATION");
			if(_google_key_for_server_application != null && !_google_key_for_server_application.equals("")){
				GOOGLE_KEY_FOR_SERVER_APPLICATION = _google_key_for_server_application;
			}

			final String _geocoding_url = rs.getString("GEOCODING_URL");
			if(_geocoding_url != null && !_geocoding_url.equals("")){
				GEOCODING_URL = _geocoding_url;
			}

			final String _sender_id = rs.getString("GCM_SENDER_ID");
			if(_sender_id != null && !_sender_id.equals("")){
				GCM_SENDER_ID = _sender_id;
			}
		}
	}

	/**
	 * Static initializers run in source order, so this copy gets the value the block above loaded,
	 * not the empty initial one.
	 */
	public final static String SENDER_ID = GCM_SENDER_ID;

	//Google Place API
	public static String PLACE_API_TEXTSEARCH_URL = "https://maps.googleapis.com/maps/api/place/textsearch/json?language=ja";
	public static String PLACE_API_NEARBYSEARCH_URL = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?language=ja";

	//共通　地図のデフォルトのズームレベル
	public volatile static float ZOOM_DEFAULT = 15;

	//共通　地図のデフォルトのLAT/LON
	public static double def_lat = 35.454766;
	public static double def_lon = 139.631166;

	//シングルトンで使うDBHelper
	private static DBHelper dbhelper = null;


	public volatile static java.util.Date backgroundInDt = null;

	public static Date getExperimentLastDt() {

		// The string is parsed in the default time zone, so the result is local midnight of that
		// day; a failed parse prints the trace and returns null.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date result = null;
		try {
			result = sdf.parse(EXPERIMENT_LAST_DT_STR);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return result;
	}

	public static void setDBHelper(DBHelper _dbhelper) {
		dbhelper = _dbhelper;
	}

	public static synchronized DBHelper getDBHelper() {
		// Reopens the connection lazily on each fetch; returns null if no helper was set or
		// closeDBHelper cleared it.
		if(dbhelper != null && !dbhelper.isOppen()){
			dbhelper.openConnection();
		}
		return dbhelper;
	}

	public static synchronized void closeDBHelper() {
		if(dbhelper != null && dbhelper.isOppen()){
			dbhelper.closeConnection();
		}
		// The reference is dropped even if the connection was already closed, so setDBHelper must
		// run again before getDBHelper returns a helper.
		dbhelper = null;
	}

	// バックグラウンドに移ってから15分を超えたか
	public static boolean backgroundOverTime(){

		// The window is 60 × 15 × 1000 = 900,000 ms and the test is strict: a stamp 900,001 ms old
		// gives true, one exactly 900,000 ms old gives false, and a null stamp gives false.
		if(AppBean.backgroundInDt != null &&
				( AppBean.backgroundInDt.getTime() + (60L * 15l * 1000l) < System.currentTimeMillis() )){
			return true;
		}else{
			return false;
		}
	}
}

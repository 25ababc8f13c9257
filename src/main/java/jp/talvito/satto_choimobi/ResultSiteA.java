/*
 * Shows the start and destination points on a map, fetches parking-site availability from the
 * server, and proposes sites for picking up and returning a car, which the user can change by
 * tapping markers before checking in or starting navigation. onCreate reads the two coordinates
 * and names from the intent extras, draws endpoint markers and starts GetSiteAsyncHttpRequest with
 * type "1". That task's onPostExecute builds the proposal list and site markers, picks default
 * sites and then starts GetBookingCheckAsyncHttpRequest, which can set checkin_f. The chosen sites
 * (dep_site_search, des_site_search) and their markers are activity fields, written by the search
 * task and the marker dialog and read by the info, navi and checkin buttons and by
 * CheckinAsyncHttpRequest. The caller gets RESULT_OK after a successful checkin, or
 * ResultCode.AUTENTICATE_ERROR when any request reports an authentication error.
 */
package jp.talvito.satto_choimobi;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.bean.Site;
import jp.raltedex.choimobi.bean.SiteState;
import jp.raltedex.choimobi.bean.Site_search;
import jp.raltedex.choimobi.common.ResultCode;
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultSiteA extends FragmentActivity {
	// ログ用タグ
	private final String PAGE_TAG = "ResultSite";

	/** 出発地 */
	private double dep_lat = 0.0;
	/**
	 * Filled from the "dep_lat"/"dep_lon" extras in onCreate and then sent unchanged as parameters
	 * by both the search and the checkin requests; 0.0 is the fallback when an extra is absent.
	 */
	private double dep_lon = 0.0;

	/** 目的地 */
	private double des_lat = 0.0;
	/**
	 * Same as the start coordinates, for the "des_lat"/"des_lon" extras.
	 */
	private double des_lon = 0.0;

	/**
	 * These labels show lbl_dep or lbl_des followed by the currently chosen site name; they are
	 * rewritten after each search and after each marker choice.
	 */
	private TextView site_dep_text;
	private TextView site_des_text;

	/**
	 * Each info button is made visible only while its chosen site has a non-empty remark_text; on
	 * click it shows that remark rendered from HTML, with clickable links.
	 */
	private ImageButton dep_info_btn;
	private ImageButton des_info_btn;

	/**
	 * 出発地/目的地アイコン
	 */
	private BitmapDescriptor dep_icon;
	private BitmapDescriptor des_icon;

	/** 出発地/目的地名称 */
	private String dep_name;
	private String des_name;

	/** チェックインボタン */
	private Button checkin_btn;
	/**
	 * Becomes true only when the booking check reports an existing booking; from then on the
	 * checkin button is relabelled and a click just closes the screen instead of checking in.
	 */
	private boolean checkin_f = false;

	/**
	 * Shown only when the chosen start and destination are different Site_search objects, since a
	 * route from a site to itself is not needed.
	 */
	private Button navi_btn;

	/**
	 * 単駐車場アイコン
	 */
	private BitmapDescriptor free_site_icon;

	/**
	 * 選択中駐車場アイコン
	 */
	private BitmapDescriptor dep_site_icon;
	/**
	 * Icons for the currently chosen start site, destination site, and for one site chosen as
	 * both.
	 */
	private BitmapDescriptor des_site_icon;
	private BitmapDescriptor both_site_icon;

	/**
	 * 提案駐車場アイコン
	 */
	private BitmapDescriptor dep_prop_site_icon;
	/**
	 * Icons for proposals that are not chosen, picked by site type: "1" start only, "2"
	 * destination only, "3" usable for both.
	 */
	private BitmapDescriptor des_prop_site_icon;
	private BitmapDescriptor both_prop_site_icon;

	/** 戻るボタン */
	private ImageButton return_btn;

	/** 駐車場更新ボタン */
	private ImageButton updte_search_site_btn;

	/** マップ */
	private GoogleMap googlemap;

	/**
	 * 提案駐車場リスト
	 */
	private List<Site_search> site_search_list;

	/** 全駐車場マップ */
	private HashMap<String, Site> stationMap = Site.getSiteCodeMap();

	/**
	 * 一括削除用マーカーリスト
	 */
	private List<Marker> site_marker_list;

	/**
	 * マーカーIDと駐車場の対応マップ
	 */
	private HashMap<String, Site_search> marker_site_search_map;

	/**
	 * 出発地駐車場検索結果
	 */
	private Site_search dep_site_search;

	/**
	 * 出発地マーカーオブジェクト
	 */
	private Marker dep_site_marker;

	/**
	 * 目的地駐車場検索結果
	 */
	private Site_search des_site_search;

	/**
	 * 目的地マーカーオブジェクト
	 */
	private Marker des_site_marker;

	/**
	 * Upper bound on how many proposals each of the two lists collects; 3 until a search reply
	 * carries "proposal_size", which then replaces it for this and later searches. With 3 and five
	 * start sites that have cars, only the first three are kept.
	 */
	private int PROPOSAL_SIZE = 3;
	
	/**
	 * Stays -1 until a search reply includes "search_site_log_seq"; the checkin request sends
	 * whatever value it holds.
	 */
	private long search_site_log_seq = -1L;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result_site);
		/* アクションバーを非表示に */
		ActionBar ab = getActionBar();
		ab.hide();

		site_dep_text = (TextView)findViewById(R.id.site_dep_text);
		site_des_text = (TextView)findViewById(R.id.site_des_text);

		// 出発地/目的地アイコン
		dep_icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_start_64);
		des_icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_goal_64);

		dep_info_btn = (ImageButton)findViewById(R.id.dep_info_button);
		// Reads dep_site_search at click time, so the dialog always describes the site chosen at
		// that moment, not the default.
		dep_info_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(ResultSiteA.this);
				dialog.setTitle(dep_site_search.getSite_name());
				TextView msg = new TextView(ResultSiteA.this);
				msg.setText(Html.fromHtml(dep_site_search.getRemark_text()));
				msg.setTextSize(19);
				msg.setMovementMethod(LinkMovementMethod.getInstance());
				msg.setPadding(15, 5, 15, 5);
				dialog.setView(msg);
				dialog.setCancelable(true);
				dialog.show();
			}
		});

		des_info_btn = (ImageButton)findViewById(R.id.des_info_button);
		// Same dialog as the start info button, for the chosen destination site.
		des_info_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(ResultSiteA.this);
				dialog.setTitle(des_site_search.getSite_name());
				TextView msg = new TextView(ResultSiteA.this);
				msg.setText(Html.fromHtml(des_site_search.getRemark_text()));
				msg.setTextSize(19);
				msg.setMovementMethod(LinkMovementMethod.getInstance());
				msg.setPadding(10, 5, 10, 5);
				dialog.setView(msg);
				dialog.setCancelable(true);
				dialog.show();
			}
		});
		// 単駐車場アイコン
		free_site_icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);

		// 選択中駐車場アイコン
		dep_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01);
		des_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_flag03);
		both_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05);

		// 提案駐車場アイコン
		dep_prop_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02);
		des_prop_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_flag01);
		both_prop_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01);

		// マップフラグメント
		MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.googlemap);
		// The map is configured once here; later searches only add and remove markers on it.
		googlemap = mapFragment.getMap();
		// UI設定
		UiSettings uiSettings = googlemap.getUiSettings();
		uiSettings.setCompassEnabled(true);	//	北マーク
		uiSettings.setZoomControlsEnabled(true);	//	＋/-　ズームボタン
		uiSettings.setRotateGesturesEnabled(true);	//	回転
		uiSettings.setScrollGesturesEnabled(true);	//	スクロール
		uiSettings.setTiltGesturesEnabled(true);	//	傾き
		uiSettings.setZoomGesturesEnabled(true);	//	縮小/拡大
		// マップ設定
		googlemap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		// Turns on the map's own-location layer so the user's position is shown next to the
		// proposed sites.
		googlemap.setMyLocationEnabled(true);

		// 戻るボタン
		return_btn = (ImageButton)findViewById(R.id.return_btn);
		return_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 駐車場更新ボタン
		updte_search_site_btn = (ImageButton)findViewById(R.id.update_serach_site_button);
		// Reruns the search with type "2"; unlike the first search, cancelling its progress dialog
		// keeps the screen open, and onPostExecute removes the previous site markers before
		// drawing new ones.
		updte_search_site_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetSiteAsyncHttpRequest site_search_async_task = new GetSiteAsyncHttpRequest();
				site_search_async_task.execute("2");
			}
		});

		// チェックインボタン
		checkin_btn = (Button)findViewById(R.id.checkin_button);
		checkin_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While no existing booking was reported, a click asks for confirmation and only
				// the positive button starts CheckinAsyncHttpRequest; after the booking check sets
				// checkin_f, a click closes the screen.
				if(!checkin_f) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(ResultSiteA.this, android.R.style.Theme_DeviceDefault_Light_Dialog));
					dialog.setTitle(R.string.msg_checkin_confirm);
					dialog.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// チェックイン実行
							CheckinAsyncHttpRequest async_task = new CheckinAsyncHttpRequest();
							async_task.execute();
						}
					});
					dialog.setNegativeButton(R.string.confirm_no, null);
					dialog.setCancelable(true);
					dialog.create();
					dialog.show();
				} else {
					finish();
				}
			}
		});

		// ナビボタン
		navi_btn = (Button)findViewById(R.id.navi_button);
		navi_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ログ
				AppSetting appSetting = (AppSetting)getApplication();
				SharedPreferences perf = appSetting.getLoginPreferences();
				Login login = appSetting.loadLoginPreference(perf);
				// The transition log is sent only when a stored login with a user id exists;
				// navigation still starts without it.
				if ((login != null) && (login.getUserid() != null)) {
					PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
					task.execute(login.getUserid(), "navi-1");
				}

				// GoogleMap起動
				Intent intent = new Intent();
				// Opens the Google Maps app (setPackage limits the intent to it) with driving
				// directions between the chosen sites' coordinates, not between the user's
				// original start and destination points.
				intent.setAction(Intent.ACTION_VIEW);
				intent.setPackage( "com.google.android.apps.maps" );
				// http://maps.google.com/maps?saddr=P&daddr=Q&dirflg=d
				Uri uri = Uri.parse( "http://maps.google.com/maps?" + "saddr=" + dep_site_search.getLat() + "," + dep_site_search.getLon() + "&daddr=" + des_site_search.getLat() + "," + des_site_search.getLon() + "&dirflg=" + "d");
				// For a start site at 35.0,139.0 and a destination site at 35.1,139.1 the URI ends
				// with saddr=35.0,139.0&daddr=35.1,139.1&dirflg=d.
				intent.setData( uri );
				startActivity( intent );
			}
		});
		
		// The four coordinates and two names must come as extras; without any extras the activity
		// is finished.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if(extras != null) {
			// 起点座標
			dep_lat = extras.getDouble("dep_lat", 0.0);
			dep_lon = extras.getDouble("dep_lon", 0.0);
			// 終点座標
			des_lat = extras.getDouble("des_lat", 0.0);
			des_lon = extras.getDouble("des_lon", 0.0);
			// 地名
			dep_name = extras.getString("dep_name", "");
			des_name = extras.getString("des_name", "");

			/**
			 * 出発地マーカーを表示
			 */
			LatLng location_dep = new LatLng(dep_lat, dep_lon);
			// The endpoint markers are added to neither site_marker_list nor
			// marker_site_search_map, so later searches do not remove them and the marker click
			// handler ignores them.
			MarkerOptions options_dep = new MarkerOptions();
			options_dep.position(location_dep);
			options_dep.icon(dep_icon);
			googlemap.addMarker(options_dep);

			/**
			 * 目的地マーカーを表示
			 */
			LatLng location_des = new LatLng(des_lat, des_lon);
			MarkerOptions options_des = new MarkerOptions();
			options_des.position(location_des);
			options_des.icon(des_icon);
			googlemap.addMarker(options_des);
		} else {
			finish();
		}

		// 駐車場取得処理
		GetSiteAsyncHttpRequest site_search_async_task = new GetSiteAsyncHttpRequest();
		// Type "1" marks the first search; cancelling its progress dialog closes the screen.
		site_search_async_task.execute("1");
	}

	@Override
	protected void onResume() {
		// finish() here does not end the method, so the page log and super.onResume below still
		// run.
		if(AppBean.backgroundOverTime()) {
			finish();
		}

		// ログ
		AppSetting appSetting = (AppSetting)getApplication();
		SharedPreferences perf = appSetting.getLoginPreferences();
		Login login = appSetting.loadLoginPreference(perf);
		// Logs this page's transition under PAGE_TAG only when a stored login has a user id.
		if((login != null) && (login.getUserid() != null)) {
			PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
			task.execute(login.getUserid(), PAGE_TAG);
		}
		super.onResume();
	}

	/**
	 * 駐車場検索リクエストクラス
	 */
	class GetSiteAsyncHttpRequest extends AsyncTask<String, Void, Integer> {
		/**
		 * Set only for UnknownHostException; other I/O failures leave it false and end in the
		 * not-found toast instead of the network-error toast.
		 */
		private boolean network_error = false;
		private ProgressDialog prdialog = null;
		private List<SiteState> site_state_list = null;
		/**
		 * Holds the search type passed to execute ("1" first search, "2" refresh); read by the
		 * cancel listener and sent as the "type" parameter.
		 */
		private String type = "1";

		/**
		 * Runs on a worker thread: POSTs form parameters to SearchSiteServlet, joins the reply
		 * lines and parses them as JSON. Returns 1 on ResultCode.SUCCESS with site_state_list
		 * filled, 2 on ResultCode.AUTENTICATE_ERROR, and 0 for any other result code or any
		 * exception.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			int ret = 0;
			try {
				type = params[0];
				URL url = new URL(AppBean.API_SERVER_URL + "SearchSiteServlet");
				StringBuilder jsonsb = new StringBuilder();
				HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
				try {
					ucon.setRequestMethod("POST");
					ucon.setUseCaches(false);
					ucon.setDoOutput(true);
					// Connection timeout 10 s and read timeout 20 s; exceeding either throws an
					// IOException, which ends in return value 0.
					ucon.setConnectTimeout(10000);
					ucon.setReadTimeout(20000);
					AppSetting appSetting = (AppSetting)getApplication();
					SharedPreferences perf = appSetting.getLoginPreferences();
					Login login = appSetting.loadLoginPreference(perf);
					// A missing login makes login.getUserid() throw here; the generic catch below
					// turns that into return value 0.
					String param_user_id = "user_id=" + login.getUserid();

					// 検索種別
					String param_type = "&type=" + type;
					// 出発地座標
					String param_dep_name = "&dep_name=" + URLEncoder.encode(dep_name, "UTF-8");
					// Coordinates are appended as Java's decimal string for a double, without URL
					// encoding; only the two names are encoded.
					String param_dep_lat = "&dep_lat=" + dep_lat;
					String param_dep_lon = "&dep_lon=" + dep_lon;
					// 目的地座標
					String param_des_name = "&des_name=" + URLEncoder.encode(des_name, "UTF-8");
					String param_des_lat = "&des_lat=" + des_lat;
					String param_des_lon = "&des_lon=" + des_lon;
					// パラメータを設定
					PrintWriter outstream = new PrintWriter(ucon.getOutputStream());
					// The body looks like
					// user_id=U&type=1&dep_name=...&dep_lat=35.0&dep_lon=139.0&des_name=...&des_lat=35.1&des_lon=139.1.
					outstream.print(param_user_id + param_type
							+ param_dep_name + param_dep_lat + param_dep_lon
							+ param_des_name + param_des_lat + param_des_lon);
					outstream.close();

					// Lines are concatenated without separators, which the JSON parser below does
					// not need.
					BufferedReader bufferReader = new BufferedReader(new InputStreamReader(ucon.getInputStream(), "UTF-8"));
					String line;
					while((line = bufferReader.readLine()) != null){
						jsonsb.append(line);
					}
					bufferReader.close();
				} finally {
					ucon.disconnect();
				}
				JSONObject json = new JSONObject(jsonsb.toString());
				// ret is set to 1 before the site list is parsed; any exception during parsing is
				// caught below and resets it to 0, so a partly read list is reported as a failure.
				if(json.getInt("result") == ResultCode.SUCCESS) {
					ret = 1;
					// Optional key; without it the activity field keeps the value from an earlier
					// search, or -1.
					if(json.has("search_site_log_seq")) {
						search_site_log_seq = json.getLong("search_site_log_seq");
					}
					// Optional key; it changes the activity-wide cap used by onPostExecute for
					// this search and every later one.
					if(json.has("proposal_size")) {
						PROPOSAL_SIZE = json.getInt("proposal_size");
					}
					JSONArray site_jsons = json.getJSONArray("site_states");
					// An empty site_states array leaves site_state_list null, which onPostExecute
					// treats like a failed search: not-found toast and finish.
					if(site_jsons.length() != 0) {
						site_state_list = new ArrayList<SiteState>();
						for (int i=0 ; i < site_jsons.length() ; i++) {
							JSONObject site_json = site_jsons.getJSONObject(i);
							String site_cd = site_json.getString("site_cd");
							// Every site code in the reply is expected in stationMap. An unknown
							// code throws and ends the loop, and the catch below turns the search
							// into a failure.
							Site site = stationMap.get(site_cd);
							// Each SiteState combines the fixed name and position from stationMap
							// with the live hours and car counts from the reply.
							SiteState site_state = new SiteState();
							site_state.setSite_cd(site.getSite_cd());
							site_state.setSite_name(site.getSite_name());
							site_state.setSite_lat(site.getLat());
							site_state.setSite_lon(site.getLon());

							site_state.setBusiness_start_time(site_json.getString("business_start_time"));
							site_state.setBusiness_end_time(site_json.getString("business_end_time"));
							site_state.setBookable_cars(site_json.getInt("bookable_cars"));
							site_state.setReturnable_cars(site_json.getInt("returnable_cars"));
							// 備考テキスト
							if(site_json.has("remark_text")) {
								// Without this key remark_text stays unset, and onPostExecute
								// hides the matching info button when it is null.
								site_state.setRemark_text(site_json.getString("remark_text"));
							}
							site_state_list.add(site_state);
						}
					}
				} else if(json.getInt("result") == ResultCode.AUTENTICATE_ERROR) {
					// Only this result code yields 2; any other non-success code falls through
					// with ret 0.
					ret = 2;
				}
			} catch (UnknownHostException e) {
				// An unknown host is the only failure reported as a network error.
				network_error = true;
				Log.e("ERROR", e.toString());
			} catch (IOException e) {
				Log.e("ERROR", e.toString());
			} catch (Exception e) {
				Log.e("ERROR", e.toString());
				// Resets ret, which may already be 1 when a JSON or lookup error happens after the
				// result code was read.
				ret = 0;
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cancellable spinner shown on the UI thread before the request; AsyncTask does not
			// call onPostExecute for a cancelled task, so a cancelled search changes no markers or
			// selections.
			ProgressDialog dlg = new ProgressDialog(ResultSiteA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			dlg.setMessage(getResources().getText(R.string.lbl_search_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					dialog.dismiss();
					// 初回の検索の場合、キャンセルボタンを押すと画面を戻す
					if(type.equals("1")) {
						// Only the first search closes the screen on cancel; a cancelled refresh
						// leaves the earlier result on the map.
						finish();
					}
				}
			});
			prdialog = dlg;
			prdialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Dismissed before any branch below, including the ones that finish the activity.
			if(prdialog != null) {
				prdialog.dismiss();
			}

			// Network errors are checked first because network_error can be true while result is
			// 0.
			if(!network_error) {
				// Success needs both the code 1 and a non-null list; an empty site list falls to
				// the not-found branch.
				if((result == 1) && (site_state_list != null)){
					// 既存のマーカーを一括削除
					if(site_marker_list != null && site_marker_list.size() > 0) {
						// Removes the markers drawn by the previous search; on the first search
						// the list is still null.
						for(Marker marker : site_marker_list) {
							marker.remove();
						}
					}

					// 全ての駐車場が収まるための座標範囲構築
					LatLngBounds.Builder boundBuilder = LatLngBounds.builder();
					boundBuilder.include(new LatLng(dep_lat, dep_lon));
					boundBuilder.include(new LatLng(des_lat, des_lon));

					// 駐車場コードから状態を引けるようにする
					HashMap<String, SiteState> site_state_map = new HashMap<String, SiteState>();
					// Indexes the live states by site code so the static site lists below can look
					// them up; a duplicate code keeps the last state.
					for(SiteState siteState : site_state_list) {
						site_state_map.put(siteState.getSite_cd(), siteState);
					}

					// Counts proposals accepted into the current list; compared with PROPOSAL_SIZE
					// after each increment.
					int size = 0;
					// 出発地に近い順に提案駐車場をセット
					HashMap<String, Site_search> site_search_dep_map = new HashMap<String, Site_search>();
					// Rebuilt on every search; the marker loop below draws exactly these entries.
					site_search_list = new ArrayList<Site_search>();
					// 前回の検索の選択は引き継がない
					dep_site_search = null;
					// Cleared so a refresh never keeps a choice that is absent from the new reply.
					des_site_search = null;
					// Start proposals are taken in the order getSiteList returns for the start
					// point; the first accepted site becomes the default start.
					for(Site site : Site.getSiteList(dep_lat ,dep_lon)){
						if(site_state_map.containsKey(site.getSite_cd())) {
							SiteState site_state = site_state_map.get(site.getSite_cd());
							// 貸出可能台数の確認
							if(site_state.getBookable_cars() <= 0) {
								// A site with no bookable car cannot serve as a start and is
								// skipped without counting toward the cap.
								continue;
							}
							// Sites whose code is not in stationMap are skipped here rather than
							// failing the whole search.
							Site depStation = stationMap.get(site_state.getSite_cd());
							if(depStation == null) {
								continue;
							}
							Site_search site_search = new Site_search();
							site_search.setSite_cd(depStation.getSite_cd());
							site_search.setSite_name(depStation.getSite_name());
							site_search.setLat(depStation.getLat());
							site_search.setLon(depStation.getLon());
							// 時刻と台数情報セット
							site_search.setBusiness_start_time(site_state.getBusiness_start_time());
							site_search.setBusiness_end_time(site_state.getBusiness_end_time());
							site_search.setBookable_cars(site_state.getBookable_cars());
							site_search.setReturnable_cars(site_state.getReturnable_cars());
							// 出発地のみは「1」
							site_search.setType("1");
							// Type "1" marks a start-only proposal; the destination loop may later
							// upgrade this same object to "3".
							site_search.setRemark_text(site_state.getRemark_text());
							site_search_list.add(site_search);
							site_search_dep_map.put(site_search.getSite_cd(), site_search);
							/**
							 * 表示default
							 */
							if(size == 0) {
								// The first accepted site is the default start choice.
								dep_site_search = site_search;
							}
							size++;
							// Compared only after an increment, so with a PROPOSAL_SIZE of 0 or
							// less the check never matches and every qualifying site is kept.
							if(size == PROPOSAL_SIZE){
								break;
							}
						}
					}

					// The destination list has its own cap, counted separately from the start
					// list.
					size = 0;
					// Destination proposals are taken in the order getSiteList returns for the
					// destination point; an upgraded start site counts toward this cap too.
					for(Site site : Site.getSiteList(des_lat ,des_lon)){
						if(site_state_map.containsKey(site.getSite_cd())) {
							SiteState site_state = site_state_map.get(site.getSite_cd());
							// A site already in the start list is not added again. The same object
							// is upgraded to type "3", so each site appears once in
							// site_search_list and gets one marker. The upgrade needs returnable_cars;
							// without it the site stays type "1", whose "both" choice still fits
							// (its own car's space).
							if(site_search_dep_map.containsKey(site_state.getSite_cd()) && site_state.getReturnable_cars() > 0) {
								// 出発地リストに既存
								Site_search depSearch = site_search_dep_map.get(site_state.getSite_cd());
								// 出発地と目的地の両方で使用できるため「3」
								depSearch.setType("3");
								/**
								 * 表示default
								 */
								if(size == 0) {
									// When the first accepted destination is already a start
									// proposal, des_site_search refers to the same object as that
									// proposal, and may even be dep_site_search itself.
									des_site_search = depSearch;
								}
								size++;
							} else if(site_state.getReturnable_cars() > 0) {
								// 返却可能台数がある場合のみ
								Site desStation = stationMap.get(site_state.getSite_cd());
								// Skipped without counting when the code is missing from
								// stationMap.
								if(desStation != null) {
									Site_search site_search = new Site_search();
									site_search.setSite_cd(desStation.getSite_cd());
									site_search.setSite_name(desStation.getSite_name());
									site_search.setLat(desStation.getLat());
									site_search.setLon(desStation.getLon());
									// 時刻と台数情報セット
									site_search.setBusiness_start_time(site_state.getBusiness_start_time());
									site_search.setBusiness_end_time(site_state.getBusiness_end_time());
									site_search.setBookable_cars(site_state.getBookable_cars());
									site_search.setReturnable_cars(site_state.getReturnable_cars());
									// 目的地のみは「2」
									site_search.setType("2");
									// Type "2" marks a destination-only proposal, which the marker
									// dialog offers only as a destination.
									site_search.setRemark_text(site_state.getRemark_text());
									site_search_list.add(site_search);
									/**
									 * 表示default
									 */
									if(size == 0) {
										des_site_search = site_search;
									}
									size++;
								}
							}
							// Checked after every visited site, but size grows only when a site is
							// added or upgraded, so sites without returnable cars never use up the
							// cap.
							if(size == PROPOSAL_SIZE){
								break;
							}
						}
					}

					// Both a start and a destination default are needed; if either list is empty
					// the user sees the not-found toast and the screen closes.
					if(dep_site_search == null || des_site_search == null) {
						Toast.makeText(ResultSiteA.this, R.string.error_notfound, Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					
					// Both defaults are non-null here, so the checkin button is always shown on
					// this path.
					if(dep_site_search != null && des_site_search != null) {
						// チェックインボタン表示
						checkin_btn.setVisibility(View.VISIBLE);
						// ナビボタン表示
						if(dep_site_search != des_site_search) {
							// Navigation is offered only when the two defaults are different
							// sites; one site used as both needs no route.
							navi_btn.setVisibility(View.VISIBLE);
						}
					}

					// 出発地駐車場名称
					site_dep_text.setText(getResources().getString(R.string.lbl_dep) + dep_site_search.getSite_name());
					// A null or empty remark hides the info button, so the click handlers never
					// show an empty dialog for a fresh search.
					if(dep_site_search.getRemark_text() != null && !dep_site_search.getRemark_text().equals("")) {
						dep_info_btn.setVisibility(View.VISIBLE);
					} else {
						dep_info_btn.setVisibility(View.GONE);
					}
					// 目的地駐車場名称
					site_des_text.setText(getResources().getString(R.string.lbl_des) + des_site_search.getSite_name());
					if(des_site_search.getRemark_text() != null && !des_site_search.getRemark_text().equals("")) {
						des_info_btn.setVisibility(View.VISIBLE);
					} else {
						des_info_btn.setVisibility(View.GONE);
					}
					
					// マーカーを描画
					site_marker_list = new ArrayList<Marker>();
					// Maps each marker id to its Site_search so the click handler can find the
					// proposal behind a tapped marker.
					marker_site_search_map = new HashMap<String, Site_search>();
					// Each Site_search gets exactly one marker, since a site in both lists was
					// upgraded rather than added twice.
					for(Site_search site_search : site_search_list) {
						LatLng location = new LatLng(site_search.getLat(), site_search.getLon());
						MarkerOptions options = new MarkerOptions();
						options.position(location);
						final Marker marker;
						// Icon priority: one site chosen as both gets the both icon, then the
						// chosen start, then the chosen destination; every other proposal gets the
						// proposal icon for its type.
						if(dep_site_search != null && des_site_search != null
								&& dep_site_search == des_site_search && dep_site_search.getSite_cd().equals(site_search.getSite_cd())) {
							options.icon(both_site_icon);
							marker = googlemap.addMarker(options);
							// 出発地/目的地同アイコン
							dep_site_marker = marker;
							des_site_marker = marker;
						} else if(dep_site_search != null && dep_site_search.getSite_cd().equals(site_search.getSite_cd())) {
							options.icon(dep_site_icon);
							marker = googlemap.addMarker(options);
							// 出発地アイコン
							dep_site_marker = marker;
						} else if(des_site_search != null && des_site_search.getSite_cd().equals(site_search.getSite_cd())) {
							options.icon(des_site_icon);
							marker = googlemap.addMarker(options);
							// 目的地アイコン
							des_site_marker = marker;
						} else {
							if(site_search.getType().equals("1")) {
								options.icon(dep_prop_site_icon);
							} else if(site_search.getType().equals("2")) {
								options.icon(des_prop_site_icon);
							} else {
								options.icon(both_prop_site_icon);
							}
							marker = googlemap.addMarker(options);
						}
						// Kept so the next search can remove these markers in one pass.
						site_marker_list.add(marker);
						// The marker id is also stored on the proposal itself.
						site_search.setMarker_id(marker.getId());
						marker_site_search_map.put(marker.getId(), site_search);
						// Every drawn site widens the camera bounds.
						boundBuilder.include(location);
					}

					// マーカーのクリック
					googlemap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
						// Registered again on every successful search, replacing the previous
						// listener, so it always reads the current marker_site_search_map.
						@Override
						public boolean onMarkerClick(final Marker marker) {
							// 出発地/目的地マーカーは対象外
							if(!marker_site_search_map.containsKey(marker.getId())) {
								// Endpoint markers are not in the map; returning true consumes the
								// click so nothing else happens.
								return true;
							}

							final Site_search site_search = marker_site_search_map.get(marker.getId());
							final Marker choice_marker = marker;

							// ダイアログ表示用項目
							List<String> items = new ArrayList<String>();
							// 駐車場種類チェック
							if(site_search.getType().equals("1")) {
								// A type "1" site offers start or both: it has a bookable car, and
								// returning that car to the same site is the both option.
								items.add(getResources().getString(R.string.msg_set_dep_site));
								items.add(getResources().getString(R.string.msg_set_both_site));
							} else if(site_search.getType().equals("2")) {
								items.add(getResources().getString(R.string.msg_set_des_site));
							} else if(site_search.getType().equals("3")) {
								items.add(getResources().getString(R.string.msg_set_dep_site));
								items.add(getResources().getString(R.string.msg_set_des_site));
								items.add(getResources().getString(R.string.msg_set_both_site));
							}
							// The dialog title is the tapped site's name, and its items follow the
							// type-dependent order built above.
							AlertDialog.Builder listDlg = new AlertDialog.Builder(ResultSiteA.this);
							listDlg.setTitle(site_search.getSite_name());
							listDlg.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Turns the item index into 1 (start), 2 (destination) or 3
									// (both). For a type "3" site, index 1 gives 2; for type "2"
									// the only item gives 2.
									int set_type = 0;
									// 駐車場種類チェック
									if(site_search.getType().equals("1")) {
										switch(which) {
										case 0:
											set_type = 1;
											break;
										case 1:
											set_type = 3;
											break;
										}
									} else if(site_search.getType().equals("2")) {
										set_type = 2;
									} else if(site_search.getType().equals("3")) {
										switch(which) {
										case 0:
											set_type = 1;
											break;
										case 1:
											set_type = 2;
											break;
										case 2:
											set_type = 3;
											break;
										}
									}
									// set_type stays 0 only for an unknown type, in which case no
									// selection changes and only the icon refresh below runs.
									switch(set_type) {
									case 1:
										// Before switching, the old start marker goes back to its
										// proposal icon by type, so only the new choice carries a
										// selected icon.
										site_dep_text.setText(getResources().getString(R.string.lbl_dep) + site_search.getSite_name());
										if(dep_site_marker != null) {
											if(dep_site_search.getType().equals("1")) {
												dep_site_marker.setIcon(dep_prop_site_icon);
											} else if(dep_site_search.getType().equals("2")) {
												dep_site_marker.setIcon(des_prop_site_icon);
											} else {
												dep_site_marker.setIcon(both_prop_site_icon);
											}
										}
										// Marker and search result are replaced together; other
										// code relies on them referring to the same site.
										dep_site_search = site_search;
										dep_site_marker = choice_marker;
										break;
									case 2:
										// Same swap for the destination: old destination marker
										// back to its proposal icon, then the new choice is
										// stored.
										site_des_text.setText(getResources().getString(R.string.lbl_des) + site_search.getSite_name());
										if(des_site_marker != null) {
											if(des_site_search.getType().equals("1")) {
												des_site_marker.setIcon(dep_prop_site_icon);
											} else if(des_site_search.getType().equals("2")) {
												des_site_marker.setIcon(des_prop_site_icon);
											} else {
												des_site_marker.setIcon(both_prop_site_icon);
											}
										}
										des_site_search = site_search;
										des_site_marker = choice_marker;
										break;
									case 3:
										// Choosing both resets both old markers and then points
										// start and destination at the same object, which makes
										// the navi button hide below.
										site_dep_text.setText(getResources().getString(R.string.lbl_dep) + site_search.getSite_name());
										site_des_text.setText(getResources().getString(R.string.lbl_des) + site_search.getSite_name());
										if(dep_site_marker != null) {
											if(dep_site_search.getType().equals("1")) {
												dep_site_marker.setIcon(dep_prop_site_icon);
											} else if(dep_site_search.getType().equals("2")) {
												dep_site_marker.setIcon(des_prop_site_icon);
											} else {
												dep_site_marker.setIcon(both_prop_site_icon);
											}
										}
										if(des_site_marker != null) {
											if(des_site_search.getType().equals("1")) {
												des_site_marker.setIcon(dep_prop_site_icon);
											} else if(des_site_search.getType().equals("2")) {
												des_site_marker.setIcon(des_prop_site_icon);
											} else {
												des_site_marker.setIcon(both_prop_site_icon);
											}
										}
										dep_site_search = site_search;
										des_site_search = site_search;
										dep_site_marker = choice_marker;
										des_site_marker = choice_marker;
										break;
									}

									// Icons are reapplied in the order start, destination, both.
									// Example: site X was both and Y is picked as start; X is
									// first reset, then Y gets the start icon and X the
									// destination icon.
									if(dep_site_search != null) {
										dep_site_marker.setIcon(dep_site_icon);

										if(dep_site_search.getRemark_text() != null && !dep_site_search.getRemark_text().equals("")) {
											dep_info_btn.setVisibility(View.VISIBLE);
										} else {
											dep_info_btn.setVisibility(View.GONE);
										}
									}
									if(des_site_search != null) {
										des_site_marker.setIcon(des_site_icon);

										if(des_site_search.getRemark_text() != null && !des_site_search.getRemark_text().equals("")) {
											des_info_btn.setVisibility(View.VISIBLE);
										} else {
											des_info_btn.setVisibility(View.GONE);
										}
									}
									
									// Applied last so it overrides the start and destination icons
									// when both refer to one site.
									if(dep_site_search != null && des_site_search != null
											&& dep_site_search == des_site_search) {
										des_site_marker.setIcon(both_site_icon);
									}

									// Unlike the post-search code, this also hides the navi button
									// when the two choices become the same site.
									if(dep_site_search != null && des_site_search != null) {
										// チェックインボタン表示
										checkin_btn.setVisibility(View.VISIBLE);
										// ナビボタン表示
										if(dep_site_search != des_site_search) {
											navi_btn.setVisibility(View.VISIBLE);
										} else {
											navi_btn.setVisibility(View.GONE);
										}
									}
								}
							});
							// Returning true keeps the map from also handling the tap.
							listDlg.create().show();
							return true;
						}
					});

					// マーカーが表示されるように自動的にカメラを移動
					CameraUpdate cameraUd = CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), 100);
					// Fits the endpoints and all site markers into the view with 100 pixels of
					// padding.
					googlemap.moveCamera(cameraUd);
					
					// 予約重複チェック
					GetBookingCheckAsyncHttpRequest booking_check_async_task = new GetBookingCheckAsyncHttpRequest();
					// The booking check runs only after a successful search, and its result
					// decides what the checkin button does.
					booking_check_async_task.execute();
				} else if(result == 2) {
					// Hands the authentication error to the caller with the original intent and
					// closes the screen.
					Intent intent = getIntent();
					setResult(ResultCode.AUTENTICATE_ERROR, intent);
					finish();
				} else {
					// Covers return value 0 and a successful reply with an empty site list.
					Toast.makeText(ResultSiteA.this, R.string.error_notfound, Toast.LENGTH_SHORT).show();
					finish();
				}
			} else {
				// Shown only for an unknown host; the screen closes in this case too.
				Toast.makeText(ResultSiteA.this, R.string.error_network_message, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * 予約重複チェックリクエストクラス
	 */
	class GetBookingCheckAsyncHttpRequest extends AsyncTask<String, Void, Integer> {
		/**
		 * Set only by UnknownHostException, mirroring the search task.
		 */
		private boolean network_error = false;
		private ProgressDialog prdialog = null;

		/**
		 * POSTs only user_id to BookingCheckServlet and returns 1 on success, 2 on an
		 * authentication error and 0 otherwise; a true "booking" sets the activity's checkin_f.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			int ret = 0;
			try {
				// Same timeouts and reply handling as the search request.
				URL url = new URL(AppBean.API_SERVER_URL + "BookingCheckServlet");
				StringBuilder jsonsb = new StringBuilder();
				HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
				try {
					ucon.setRequestMethod("POST");
					ucon.setUseCaches(false);
					ucon.setDoOutput(true);
					ucon.setConnectTimeout(10000);
					ucon.setReadTimeout(20000);
					AppSetting appSetting = (AppSetting)getApplication();
					SharedPreferences perf = appSetting.getLoginPreferences();
					Login login = appSetting.loadLoginPreference(perf);
					String param_user_id = "user_id=" + login.getUserid();

					// パラメータを設定
					PrintWriter outstream = new PrintWriter(ucon.getOutputStream());
					outstream.print(param_user_id);
					outstream.close();

					BufferedReader bufferReader = new BufferedReader(new InputStreamReader(ucon.getInputStream(), "UTF-8"));
					String line;
					while((line = bufferReader.readLine()) != null){
						jsonsb.append(line);
					}
					bufferReader.close();
				} finally {
					ucon.disconnect();
				}
				JSONObject json = new JSONObject(jsonsb.toString());
				// ret is set to 1 before "booking" is read, and the catch below does not reset it,
				// so a reply without that key still counts as success with checkin_f unchanged.
				if(json.getInt("result") == ResultCode.SUCCESS) {
					ret = 1;
					// 重複している場合
					if(json.getBoolean("booking")) {
						// Only ever set to true here; once set, later checks leave it true.
						checkin_f = true;
					}
				} else if(json.getInt("result") == ResultCode.AUTENTICATE_ERROR) {
					ret = 2;
				}
			} catch (UnknownHostException e) {
				network_error = true;
				Log.e("ERROR", e.toString());
			} catch (IOException e) {
				Log.e("ERROR", e.toString());
			} catch (Exception e) {
				// Parsing and lookup failures keep ret as it was, 0 unless the success code was
				// already read.
				Log.e("ERROR", e.toString());
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialog dlg = new ProgressDialog(ResultSiteA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			dlg.setMessage(getResources().getText(R.string.lbl_search_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling this check closes the whole screen, not just the dialog.
					finish();
					cancel(true);
					dialog.dismiss();
				}
			});
			prdialog = dlg;
			prdialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if(prdialog != null) {
				prdialog.dismiss();
			}
			// Same branch structure as the search task: network error, success, auth error, other
			// failure.
			if(!network_error) {
				if(result == 1){
					// With an existing booking the checkin button becomes a grey "return to top"
					// button; its click listener then only finishes.
					if(checkin_f) {
						checkin_btn.setText(R.string.lbl_return_top);
						checkin_btn.setBackgroundResource(R.drawable.button_gray);
						checkin_btn.setTextColor(Color.BLACK);
					}
				} else if(result == 2) {
					Intent intent = getIntent();
					setResult(ResultCode.AUTENTICATE_ERROR, intent);
					finish();
				} else {
					Toast.makeText(ResultSiteA.this, R.string.error_notfound, Toast.LENGTH_SHORT).show();
					finish();
				}
			} else {
				Toast.makeText(ResultSiteA.this, R.string.error_network_message, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * チェックインリクエストクラス
	 */
	class CheckinAsyncHttpRequest extends AsyncTask<String, Void, Integer> {
		/**
		 * Set only by UnknownHostException; it selects the retry dialog instead of a toast.
		 */
		private boolean network_error = false;
		private ProgressDialog prdialog = null;

		/**
		 * Filled only when the server answers "0" with an "error_message"; otherwise the generic
		 * checkin error toast is used.
		 */
		private String error_message = null;

		/**
		 * POSTs the endpoints, their names, the chosen site codes and the search log sequence to
		 * CheckinServlet; returns 1 when the reply's result is "1", otherwise 0.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			int ret = 0;
			try {
				URL url = new URL(AppBean.API_SERVER_URL + "CheckinServlet");
				StringBuilder jsonsb = new StringBuilder();
				HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
				try {
					ucon.setRequestMethod("POST");
					ucon.setUseCaches(false);
					ucon.setDoOutput(true);
					// Shorter timeouts than the searches: 5 s to connect, 10 s to read.
					ucon.setConnectTimeout(5000);
					ucon.setReadTimeout(10000);
					AppSetting appSetting = (AppSetting)getApplication();
					SharedPreferences perf = appSetting.getLoginPreferences();
					Login login = appSetting.loadLoginPreference(perf);
					String param_user_id = "user_id=" + login.getUserid();

					// 出発地座標
					String param_dep_lat = "dep_lat=" + dep_lat;
					String param_dep_lon = "dep_lon=" + dep_lon;
					// 目的地座標
					String param_des_lat = "des_lat=" + des_lat;
					String param_des_lon = "des_lon=" + des_lon;

					// 地名
					String param_dep_name = "dep_name=" + URLEncoder.encode(dep_name, "UTF-8");
					String param_des_name = "des_name=" + URLEncoder.encode(des_name, "UTF-8");

					// Uses whatever start and destination sites are chosen when the request runs,
					// including choices changed via marker taps.
					String param_dep_site_cd = "dep_site_cd=" + dep_site_search.getSite_cd();
					String param_des_site_cd = "des_site_cd=" + des_site_search.getSite_cd();
					// Sends -1 when no search reply provided a sequence.
					String param_search_site_log_seq = "search_site_log_seq=" + search_site_log_seq;

					// パラメータを設定
					PrintWriter outstream = new PrintWriter(ucon.getOutputStream());
					// The body looks like
					// type=1&user_id=U&dep_lat=35.0&dep_lon=139.0&des_lat=35.1&des_lon=139.1&dep_name=...&des_name=...&dep_site_cd=A&des_site_cd=B&search_site_log_seq=7.
					outstream.print(
							"type=" + "1" + "&"	// タイプ
							+ param_user_id + "&"
							+ param_dep_lat + "&"
							+ param_dep_lon + "&"
							+ param_des_lat + "&"
							+ param_des_lon + "&"
							+ param_dep_name + "&"
							+ param_des_name + "&"
							+ param_dep_site_cd + "&"
							+ param_des_site_cd + "&"
							+ param_search_site_log_seq
							);
					outstream.close();
					BufferedReader bufferReader = new BufferedReader(new InputStreamReader(ucon.getInputStream(), "UTF-8"));
					String line;
					while((line = bufferReader.readLine()) != null){
						jsonsb.append(line);
					}
					bufferReader.close();
				} finally {
					ucon.disconnect();
				}
				JSONObject json = new JSONObject(jsonsb.toString());
				// The result is compared as a string here ("1" success, "0" failure), unlike the
				// other tasks, which compare getInt against ResultCode.
				String result = json.getString("result");
				if(result.equals("1")) {
					ret = 1;
					Intent intent = getIntent();
					setResult(RESULT_OK, intent);
					finish();
				} else {
					// Any result other than "1" leaves ret 0; only "0" together with an
					// "error_message" supplies a specific message.
					if(result.equals("0") && json.has("error_message")) {
						// リクエスト失敗
						error_message = json.getString("error_message");
					}
				}
			} catch (UnknownHostException e) {
				network_error = true;
				Log.e("ERROR", e.toString());
			} catch (IOException e) {
				Log.e("ERROR", e.toString());
			} catch (Exception e) {
				Log.e("ERROR", e.toString());
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialog dlg = new ProgressDialog(ResultSiteA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			dlg.setMessage(getResources().getText(R.string.lbl_checkin_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					dialog.dismiss();
				}
			});
			prdialog = dlg;
			prdialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if(prdialog != null) {
				prdialog.dismiss();
			}

			if(!network_error) {
				// On success the caller receives RESULT_OK with the original intent.
				if(result == 1){
					Intent intent = getIntent();
					setResult(RESULT_OK, intent);
					finish();
				} else {
					// A server-supplied message takes priority over the generic checkin error; the
					// screen stays open so the user can try again.
					if(error_message != null) {
						Toast.makeText(ResultSiteA.this, error_message, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ResultSiteA.this, R.string.error_checkin_message, Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				// エラーダイアログ表示 ネットワークエラー発生時
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(ResultSiteA.this);
				// On a network error the screen stays open behind the error dialog, so the choices
				// remain for another checkin attempt.
				error_dialog.show();
			}
		}
	}
}

/*
 * Shows sites on a Google Map as car markers whose icon tells whether a return notification is
 * requested for that site, and lets the user set, extend or cancel that request. onCreate sets up
 * the map and starts GetScheduledReturnSiteAsyncHttpRequest, which posts type=1, keeps only sites
 * found in Site.getSiteCodeMap() and draws one marker per kept site. Tapping a marker opens a list
 * dialog whose choice starts ScheduledReturnSiteAsyncHttpRequest with type 2 or 3. On success that
 * task swaps the icon and id, and if no push registration id is stored it runs
 * registerInBackground, which passes the id to RegistIDAsyncHttpRequest.
 */
package jp.talvito.satto_choimobi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.bean.Site;
import jp.raltedex.choimobi.bean.Site_return_notification_hope;
import jp.raltedex.choimobi.common.ResultCode;
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;
import jp.raltedex.pp.util.GCMUtility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the map state shared by the nested tasks; markers and click handlers read it on the main
 * thread, while the fetch task's doInBackground fills site_return_notification_hope_list off it.
 */
public class ReturnNotificationHopeMapA extends FragmentActivity {

	// ページ遷移ログに使う画面名
	private final String PAGE_TAG = "ReturnNotificationHopeMap";

	/**
	 * Site code to Site lookup, used to filter the server list and to supply each marker's
	 * coordinates and dialog title.
	 */
	private HashMap<String, Site> siteMap = Site.getSiteCodeMap();
	/**
	 * Filled by the fetch task in server order; position i here matches position i in
	 * site_marker_list.
	 */
	private List<Site_return_notification_hope> site_return_notification_hope_list;
	/**
	 * Keyed by marker id so a tapped Marker can be traced back to its entry.
	 */
	private Map<String, Site_return_notification_hope> site_return_notification_hope_map;
	private List<Marker> site_marker_list;

	private GoogleMap googlemap;
	/**
	 * check_icon marks a site whose return_notification_hope_id is nonzero, nocheck_icon one whose
	 * id is 0.
	 */
	private BitmapDescriptor check_icon, nocheck_icon;
	
	private GoogleCloudMessaging gcm;
	/**
	 * Set in onResume from the saved login; sent as user_id by RegistIDAsyncHttpRequest.
	 */
	private String user_id;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_return_notification_hope_map);
		// ActionBarを表示
		getActionBar().setHomeButtonEnabled(true);
		// ActionBarのタイトルを設定
		setTitle(R.string.lbl_return_notification_hope);

		// Google Mapを用意
		nocheck_icon = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_car02);
		check_icon = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_car01);

		MapFragment mapFragment = (MapFragment) getFragmentManager()
				.findFragmentById(R.id.googlemap);
		// The map is configured here, before the fetch task starts, because that task's
		// onPostExecute draws markers on googlemap.
		googlemap = mapFragment.getMap();
		UiSettings settings = googlemap.getUiSettings();
		settings.setCompassEnabled(true);
		settings.setZoomControlsEnabled(true);
		settings.setRotateGesturesEnabled(true);
		settings.setScrollGesturesEnabled(true);
		settings.setTiltGesturesEnabled(true);
		settings.setZoomGesturesEnabled(true);
		googlemap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googlemap.setMyLocationEnabled(true);

		// API サーバと通信開始
		GetScheduledReturnSiteAsyncHttpRequest task_a = new GetScheduledReturnSiteAsyncHttpRequest();
		// Started once per onCreate; its onPostExecute is posted to the main thread, so it runs
		// only after onCreate returns, by which point gcm and context below are set.
		task_a.execute();
		
		gcm = GoogleCloudMessaging.getInstance(this);
		// Application context used by GCMUtility and GCM registration; it outlives this Activity.
		context = getApplicationContext();
	}

	@Override
	protected void onResume() {
		// 一定時間以上バックグラウンドにいた場合
		if (AppBean.backgroundOverTime()) {
			// finish() only schedules closing; the login read and page log below still run on this
			// pass.
			finish();
		}

		// ログインしたアカウントを取得
		AppSetting appSetting = (AppSetting) getApplication();
		SharedPreferences prefs = appSetting.getLoginPreferences();
		Login login = appSetting.loadLoginPreference(prefs);
		// ユーザー情報がある場合
		if (login != null && login.getUserid() != null) {
			user_id = login.getUserid();
			// ページ遷移ログ
			PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
			// Logs the screen visit with PAGE_TAG on every resume, not only the first.
			task.execute(new String[] { login.getUserid(), PAGE_TAG });
		}
		
		super.onResume();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// タップされたMenuItemを判別する
		if (android.R.id.home == item.getItemId()) {
			// The ActionBar home button closes this screen rather than navigating up.
			finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Gets a push registration id off the main thread and hands it to RegistIDAsyncHttpRequest,
	 * which stores it locally only when the server accepts it.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						// gcm is normally set in onCreate; this covers the case where it is still
						// null.
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// register() blocks on the network, which is why it runs in doInBackground.
					String regid = gcm.register(AppBean.SENDER_ID);
					msg = regid;
					Log.d("tag", "Device registered, registration ID=" + msg);
				} catch (IOException ex) {
					// msg stays empty: the error text is not an id.
					Log.e("ERROR", ex.toString());
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d("tag", msg);
				// The value from doInBackground is forwarded to RegistrationServlet as regist_id
				// (empty when registration failed).
				RegistIDAsyncHttpRequest task = new RegistIDAsyncHttpRequest();
				task.execute(new String[] { msg });
			}
		}.execute(null, null, null);
    }
	
	// 返却通知希望サイトリスト取得
	class GetScheduledReturnSiteAsyncHttpRequest extends
			AsyncTask<String, Void, Integer> {

		/**
		 * Set only for UnknownHostException; other failures leave it false and yield ret 0.
		 */
		private boolean network_error = false;
		private ProgressDialog prdialog = null;

		@Override
		protected Integer doInBackground(String... params) {

			// Result codes: 0 failure, 1 success, 2 authentication error; onPostExecute branches
			// on these.
			int ret = 0;

			try {
				// Create URL object.
				URL url = new URL(AppBean.API_SERVER_URL + "ReturnNotificationHopeSiteServlet");

				// Create StringBuilder object for JSON string.
				StringBuilder jsonsb = new StringBuilder();

				// Connect to the server using HTTP POST method.
				HttpURLConnection ucon = (HttpURLConnection) url
						.openConnection();
				try {
					// Request Preference
					ucon.setRequestMethod("POST");
					ucon.setUseCaches(false);
					ucon.setDoOutput(true);
					ucon.setConnectTimeout(10000); // 10秒
					ucon.setReadTimeout(20000); // 20秒

					// Set user_id parameters to the server identify user.
					AppSetting appSetting = (AppSetting) getApplication();
					SharedPreferences prefs = appSetting
							.getLoginPreferences();
					Login login = appSetting.loadLoginPreference(prefs);
					// Reads the saved login directly instead of user_id, which onResume may not
					// have set yet when this background work starts.
					String parameters = "user_id=" + login.getUserid();

					// Post parameters
					PrintWriter printWriter = new PrintWriter(
							ucon.getOutputStream());
					// type=1 asks the servlet for the site list; the same servlet takes type 2 and
					// 3 for changes.
					printWriter.print(parameters + "&type=1");
					printWriter.close();

					String str;

					// Read the JSON string from the server.
					BufferedReader bufferReader = new BufferedReader(
							new InputStreamReader(ucon.getInputStream(),
									"UTF-8"));
					// Lines are joined without separators, which is enough to rebuild a single
					// JSON object.
					while (true) {
						if ((str = bufferReader.readLine()) == null) {
							break;
						}
						jsonsb.append(str);
					}
					bufferReader.close();
				} finally {
					ucon.disconnect();
				}
				// Make JSONObject object from JSON string.
				JSONObject json = new JSONObject(jsonsb.toString());

				if (json.getInt("result") == ResultCode.SUCCESS) {
					
					ret = 1;
					
					if( json.has("site_states")){
						JSONArray site_jsons = json.getJSONArray("site_states");
						
						// An empty or missing site_states leaves
						// site_return_notification_hope_list as it was, null on the first load,
						// which onPostExecute treats as no sites.
						if( site_jsons.length() != 0 ){

							// Expects 14 digits, year through seconds; a malformed value throws
							// ParseException, caught by the generic handler, and the whole load
							// returns 0.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

							site_return_notification_hope_list = new ArrayList<>();
							
							// 配列サイズ分以下を繰り返す
							for (int i = 0; i < site_jsons.length(); i++) {
								// 配列オブジェクトを取得
								JSONObject site_json = site_jsons.getJSONObject(i);
								String site_cd = site_json.getString("site_cd");
								
								// 0 means no notification request exists for this site; the marker
								// icon and the dialog choices both depend on it.
								long return_notification_hope_id = 0;
								if( site_json.has("return_notification_hope_id") ){
									return_notification_hope_id = site_json.getLong("return_notification_hope_id");
								}
								
								Date send_limit_time = null;
								if( site_json.has("send_limit_time") ){
									send_limit_time = sdf.parse(site_json.getString("send_limit_time"));
								}
								
								// サイト情報と一致したら、リストに追加
								if( siteMap.containsKey(site_cd) ){
									// Codes missing from siteMap are dropped, so every kept entry
									// has coordinates when markers are drawn.
									Site_return_notification_hope site = new Site_return_notification_hope(); 
									site.setReturn_notification_hope_id(return_notification_hope_id);
									site.setSite_cd(site_cd);
									site.setSend_limit_time(send_limit_time);
									site_return_notification_hope_list.add(site);
								}
							}
						}
					}
					
				} else if (json.getInt("result") == ResultCode.AUTENTICATE_ERROR) {
					ret = 2;
				}

			} catch (java.net.UnknownHostException e) {
				this.network_error = true;
				Log.e("ERROR", e.toString());
			} catch (IOException e) {
				Log.e("ERROR", e.toString());
			} catch (Exception e) {
				Log.e("ERROR", e.toString());
				// Resets ret because it may already be 1 when a later step fails; a bad
				// send_limit_time after the result check still ends as 0.
				ret = 0;
			}

			return ret;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			ProgressDialog dlg = new ProgressDialog(
					ReturnNotificationHopeMapA.this); // Activityを渡す
			dlg.setIndeterminate(false);
			// Cancelable: backing out closes the screen and cancels the task, so AsyncTask skips
			// onPostExecute and no markers are drawn.
			dlg.setCancelable(true);
			dlg.setMessage(getResources().getText(R.string.lbl_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();

					// HttpRequest中断
					GetScheduledReturnSiteAsyncHttpRequest.this.cancel(true);

					// ダイアログ閉じる
					dialog.dismiss();
				}
			});
			this.prdialog = dlg;
			this.prdialog.show(); // スピナー表示開始
		}

		@Override
		protected void onPostExecute(Integer result) {

			super.onPostExecute(result);

			// ダイアログ閉じる
			if (this.prdialog != null) {
				this.prdialog.dismiss();
			}

			if (!this.network_error) {
				if (result == 1) {// 成功

					// すでにMAPにマーカーが貼られている場合、それをけす
					if (site_marker_list != null && site_marker_list.size() >0 ){
						// Removes markers from an earlier load so old markers do not stay on the
						// map when the lists are rebuilt.
						for( Marker marker: site_marker_list ){
							marker.remove();
						}
					}
						
					// サイトがある場合
					if( site_return_notification_hope_list != null && site_return_notification_hope_list.size() >0 ){

						// Both collections are rebuilt together, so a marker's position in
						// site_marker_list equals its entry's position in the hope list.
						site_return_notification_hope_map = new HashMap<>();
						site_marker_list = new ArrayList<>();
						
						LatLngBounds.Builder boundBuilder = LatLngBounds.builder();

						for( Site_return_notification_hope site_hope: site_return_notification_hope_list){
							// Non-null, since doInBackground kept only codes present in siteMap.
							Site site = siteMap.get(site_hope.getSite_cd());
							LatLng location = new LatLng(site.getLat(),site.getLon());
							MarkerOptions options = new MarkerOptions();
							options.position(location);
							
							// 通知設定状態によって、アイコンを変える
							if( site_hope.getReturn_notification_hope_id() == 0 ){
								options.icon(nocheck_icon);
							}else{
								options.icon(check_icon);
							}
							
							Marker marker = googlemap.addMarker(options);
							site_return_notification_hope_map.put(marker.getId(), site_hope);
							site_marker_list.add(marker);
							
							// The camera moves after each marker using the bounds grown so far;
							// after the last pass it frames all markers with 100 px padding, and
							// with one site the bounds are a single point.
							boundBuilder.include(location);
							CameraUpdate cameraUd = CameraUpdateFactory
									.newLatLngBounds(boundBuilder.build(),
											100);
							googlemap.moveCamera(cameraUd);
							
		                    // Set again on every pass, each call replacing the last; they behave
		                    // alike because they read the shared fields rather than loop
		                    // variables.
		                    googlemap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			                        @Override
			                        public boolean onMarkerClick(Marker marker) {
			                        	
			                        	// マーカーIDに対応するサイトからリストの位置を求める
			                            int index = site_return_notification_hope_list.indexOf(site_return_notification_hope_map.get(marker.getId()));
			                            // index is later passed to the update task, which uses it
			                            // to find both the marker and the entry.
			                            final Site_return_notification_hope select_site = site_return_notification_hope_list.get(index);

			                            List<String> items = new ArrayList<>();
			                            // サイト情報を取得
			                            final Site site = siteMap.get(select_site.getSite_cd());
			                            // return_notification_hope_id が 0 の場合は「通知設定する」をセット
			                            if( select_site.getReturn_notification_hope_id() == 0 ){
			                                items.add("返却されたら通知設定する（今から１時間以内）");
			                            // return_notification_hope_id が 0 でない場合は「通知期間を延長する」「キャンセルする」をセット
			                            }else{
			                                items.add("通知期間を延長する（今から１時間以内）");
			                                items.add("キャンセルする");
			                            }

			                            // ダイアログ
			                            AlertDialog.Builder listDlg = new AlertDialog.Builder(ReturnNotificationHopeMapA.this);
			                            listDlg.setTitle(site.getSite_name());
			                            // Choice 0 maps to type 2 (set or extend) in either list;
			                            // choice 1 exists only in the two-item list and maps to
			                            // type 3 (cancel). With id 0 the single item gives which
			                            // 0, so type 2.
			                            listDlg.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
			                                    @Override
			                                    public void onClick(DialogInterface dialog, int which) {
			                                        String type;

			                                        switch (which){
			                                            case 0 :
			                                                type = "2"; // 通知or通知延長
			                                                break;
			                                            case 1 :
			                                                type = "3"; // 通知キャンセル
			                                                break;
			                                            default :
			                                                return;
			                                        }

			                                        ScheduledReturnSiteAsyncHttpRequest task_scheduled_return_site = new ScheduledReturnSiteAsyncHttpRequest();
			                                        // Params are positional: type, site code, current id
			                                        // as text, list index as text; doInBackground reads
			                                        // them in this order.
			                                        task_scheduled_return_site.execute(
			                                                type,
			                                                select_site.getSite_cd(),
			                                                String.valueOf(select_site.getReturn_notification_hope_id()),
			                                                String.valueOf(index));
			                                    }
			                                }
			                            );
			                            listDlg.create().show();

			                            // Returning true consumes the tap, so the map's default
			                            // centring and info window do not happen.
			                            return true;
			                        }
			                    }
			                );
							
						}
					}else{
						Toast.makeText(ReturnNotificationHopeMapA.this, R.string.error_notfound, Toast.LENGTH_SHORT).show();
  						
						// デフォルトの位置を表示
						googlemap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
								AppBean.def_lat, AppBean.def_lon), 13));
					}

				} else if (result == 2) {// result 400
					Intent intent = getIntent();
					// Returns AUTENTICATE_ERROR as this Activity's result so the calling screen
					// can react to it.
					setResult(ResultCode.AUTENTICATE_ERROR, intent);
					finish();
				}else{
					// Covers ret 0 from any non-network failure, including a server result other
					// than SUCCESS or AUTENTICATE_ERROR.
					Toast.makeText(ReturnNotificationHopeMapA.this, R.string.error_notfound, Toast.LENGTH_SHORT).show();
					finish();
				}
			}else{
				Toast.makeText(ReturnNotificationHopeMapA.this, R.string.error_network_message,	Toast.LENGTH_SHORT).show();
				finish();
			}
		}

	}

	// 返却通知希望を設定
	class ScheduledReturnSiteAsyncHttpRequest extends AsyncTask<String, Void, Integer> {

		private boolean network_error = false;
		private ProgressDialog prdialog = null;
		/**
		 * Position in both site_marker_list and the hope list; -1 until doInBackground parses
		 * params[3].
		 */
		private int marker_index = -1;

		private String type = null;
		private String site_cd = null;
		/**
		 * Filled only for type 2, from the server reply, and applied to the entry in
		 * onPostExecute.
		 */
		private long return_notification_hope_id_reg = 0;
		
		@Override
		protected Integer doInBackground(String... params) {

			int ret = 0;
			String return_notification_hope_id_str = "";

			try {

				type = params[0];
				site_cd = params[1];
				return_notification_hope_id_str = params[2];
				// A non-numeric index throws NumberFormatException, caught by the generic handler,
				// so ret stays 0.
				marker_index = Integer.parseInt(params[3]);

				// Create URL object.
				URL url = new URL(AppBean.API_SERVER_URL + "ReturnNotificationHopeSiteServlet");

				// Create StringBuilder object for JSON string.
				StringBuilder jsonsb = new StringBuilder();

				// Connect to the server using HTTP POST method.
				HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
				try {
					// Request Preference
					ucon.setRequestMethod("POST");
					ucon.setUseCaches(false);
					ucon.setDoOutput(true);
					ucon.setConnectTimeout(10000); // 10秒
					ucon.setReadTimeout(20000); // 20秒

					// Set user_id parameters to the server identify user.
					AppSetting appSetting = (AppSetting) getApplication();
					SharedPreferences prefs = appSetting.getLoginPreferences();
					Login login = appSetting.loadLoginPreference(prefs);
					String parameters = "user_id=" + login.getUserid();
					parameters += "&type=" + type;
					// For type 3 the current id tells the server which request to cancel; for type
					// 2 it is 0 when none exists yet, or the id being extended.
					parameters += "&return_notification_hope_id="
							+ return_notification_hope_id_str;
					parameters += "&site_cd=" + site_cd;

					// Post parameters
					PrintWriter printWriter = new PrintWriter(ucon.getOutputStream());
					printWriter.print(parameters);
					printWriter.close();

					String str;

					// Read the JSON string from the server.
					BufferedReader bufferReader = new BufferedReader(
							new InputStreamReader(ucon.getInputStream(), "UTF-8"));
					while (true) {
						if ((str = bufferReader.readLine()) == null) {
							break;
						}
						jsonsb.append(str);
					}
					bufferReader.close();
				} finally {
					ucon.disconnect();
				}
				// Make JSONObject object from JSON string.
				JSONObject json = new JSONObject(jsonsb.toString());

				if (json.getInt("result") == ResultCode.SUCCESS) {
					// Only type 2 replies carry a new return_notification_hope_id; a missing key
					// throws and leaves ret 0.
					if( type.equals("2")){
						return_notification_hope_id_reg =json.getLong("return_notification_hope_id");
					}
					ret = 1;
				} else if (json.getInt("result") == ResultCode.AUTENTICATE_ERROR) {
					ret = 2;
				}

			} catch (java.net.UnknownHostException e) {
				this.network_error = true;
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

			ProgressDialog dlg = new ProgressDialog(ReturnNotificationHopeMapA.this); // Activityを渡す
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			dlg.setMessage(getResources().getText(R.string.lbl_updating));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();

					// HttpRequest中断
					ScheduledReturnSiteAsyncHttpRequest.this.cancel(true);

					// ダイアログ閉じる
					dialog.dismiss();
				}
			});
			this.prdialog = dlg;
			this.prdialog.show(); // スピナー表示開始
		}

		@Override
		protected void onPostExecute(Integer result) {

			super.onPostExecute(result);

			// ダイアログ閉じる
			if (this.prdialog != null) {
				this.prdialog.dismiss();
			}

			if (!this.network_error) {
				if (result == 1) {// 成功
				
					Toast.makeText(ReturnNotificationHopeMapA.this, R.string.lbl_updated, Toast.LENGTH_LONG).show();
					
                    // 端末ID登録
            		String regid = GCMUtility.getRegistrationId(context);
            		// Registration is attempted only after a successful change and only when no id
            		// is stored yet.
            		if (regid.isEmpty()) {
            			registerInBackground();
            		}
            		
					// マーカーを取得
					Marker marker = site_marker_list.get(marker_index);
					Site_return_notification_hope return_hope = site_return_notification_hope_list.get(marker_index);

					// Type 2 marks the site as requested and records the new id, so a later tap
					// offers extend or cancel; type 3 resets it to 0, so a later tap offers set
					// again.
					if (type.equals("2")) {
						marker.setIcon(check_icon);
						return_hope.setReturn_notification_hope_id(return_notification_hope_id_reg);
					} else if (type.equals("3")) {
						marker.setIcon(nocheck_icon);
						return_hope.setReturn_notification_hope_id(0);
					}

				} else if (result == 2) {// result 400
					Intent intent = getIntent();
					setResult(ResultCode.AUTENTICATE_ERROR, intent);
					finish();
				}else{
					// Unlike the fetch task, a failed update keeps the screen open so the user can
					// try again from the map.
					Toast.makeText(ReturnNotificationHopeMapA.this,	"更新に失敗しました", Toast.LENGTH_LONG).show();
				}
			}
			else{
				Toast.makeText(ReturnNotificationHopeMapA.this, R.string.error_network_message, Toast.LENGTH_LONG).show();
				// A network error closes the screen, as the fetch task does.
				finish();
			}
		}
	}

	// 端末ID登録
	class RegistIDAsyncHttpRequest extends AsyncTask<String, Void, Integer> {

		private boolean network_error = false;
		/**
		 * Never assigned in this task, so no spinner is shown and the dismiss check below does
		 * nothing.
		 */
		private ProgressDialog prdialog = null;
		private String message = null;
		private String register_id = null;

		@Override
		protected Integer doInBackground(String... params) {

			int ret = 0;

			try {
				// Uses the field set by onResume rather than reading the login again.
				String userid = user_id;
				register_id = params[0];

				// Create URL object.
				URL url = new URL(AppBean.API_SERVER_URL + "RegistrationServlet");

				// Create StringBuilder object for JSON string.
				StringBuilder jsonsb = new StringBuilder();

				// Connect to the server using HTTP POST method.
				HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
				try {
					// Request Preference
					ucon.setRequestMethod("POST");
					ucon.setUseCaches(false);
					ucon.setDoOutput(true);
					// Shorter timeouts than the site requests: 5 s to connect, 10 s to read.
					ucon.setConnectTimeout(5000); // 5秒
					ucon.setReadTimeout(10000); // 10秒

					// Set parameters to the server.
					String parameterString = "user_id=" + userid + "&regist_id=" + register_id ;
					
			    	// Post parameters
					PrintWriter printWriter = new PrintWriter(ucon.getOutputStream());
					printWriter.print(parameterString);
					printWriter.close();

					String str;

					// Read the JSON string from the server.
					BufferedReader bufferReader = new BufferedReader(new InputStreamReader(
							ucon.getInputStream(), "UTF-8"));
					while (true) {
						if ((str = bufferReader.readLine()) == null) {
							break;
						}
						jsonsb.append(str);
					}
					bufferReader.close();
				} finally {
					ucon.disconnect();
				}
				// Make JSONObject object from JSON string.
				JSONObject json = new JSONObject(jsonsb.toString());
				
				// Here result is compared as the string "1", not against ResultCode.
				if (json.getString("result").equals("1")) {
					ret = 1;
				}
				// A server message, when present, replaces the default error toast in
				// onPostExecute.
				if( json.has("message")){
					message = json.getString("message");
				}
			} catch (java.net.UnknownHostException e) {
				this.network_error = true;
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
			
		}

		@Override
		protected void onPostExecute(Integer result) {

			super.onPostExecute(result);

			// ダイアログ閉じる
			if (this.prdialog != null) {
				this.prdialog.dismiss();
			}
		
			if (!this.network_error) {
				if (result == 1) {// 成功
					// 端末IDを保存
					GCMUtility.storeRegistrationId(context, register_id);

				} else {
					if (message != null) {
						Toast.makeText(ReturnNotificationHopeMapA.this,message, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ReturnNotificationHopeMapA.this,R.string.error_regist_id_message, Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				// Unlike the site tasks, a network error here shows a dialog and keeps the screen
				// open.
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(ReturnNotificationHopeMapA.this);
				error_dialog.show();
			}
		}
	}

}

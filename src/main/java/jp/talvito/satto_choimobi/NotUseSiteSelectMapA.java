/*
 * Shows every site on a Google map and lets the user mark sites as not used or clear that mark on
 * the server. onCreate sets up the map and starts GetNotUseSiteAsyncHttpRequest. That task posts
 * type=1 to NotUseSiteServlet and fills not_use_site_map from the reply. When it finishes, it
 * draws one marker per site and installs a tap handler. A tap opens a one-item dialog that starts
 * NotUseSiteRegisterAsyncHttpRequest with type 2 (register) or 3 (release). On success, that task
 * swaps the tapped marker's icon and updates not_use_site_map, so later taps offer the opposite
 * action.
 */
package jp.talvito.satto_choimobi;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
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
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.bean.Site;
import jp.raltedex.choimobi.common.ResultCode;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 未利用施設地図選択画面
 *
 */
public class NotUseSiteSelectMapA extends FragmentActivity {
	/**
	 * ページID
	 */
	private final String PAGE_TAG = "NotUseSiteSelectMap";

	/**
	 * GoogleMap
	 */
	private GoogleMap googlemap;
	/**
	 * 施設マップ
	 */
	private HashMap<String, Site> siteMap = Site.getSiteCodeMap();
	/**
	 * 未利用施設マップ
	 */
	private HashMap<String, Site> not_use_site_map = new HashMap<String, Site>();
	/**
	 * 施設マーカリスト
	 */
	private List<Marker> site_marker_list;
	/**
	 * 利用施設を表すアイコン
	 */
	private BitmapDescriptor use_icon;
	/**
	 * 未利用施設を表すアイコン
	 */
	private BitmapDescriptor not_use_icon;

	/**
	 * onCreateメソッド
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_not_use_site_select_map);
		// ActionBarの設定
		ActionBar actionbar = this.getActionBar();
		actionbar.setHomeButtonEnabled(true);
		this.setTitle(R.string.title_not_use_site);

		// use_icon is drawn for sites outside not_use_site_map and not_use_icon for sites inside
		// it; the onPostExecute of both tasks picks between these two.
		use_icon = BitmapDescriptorFactory.fromResource(R.drawable.btn_rating_star_on_normal_holo_light);
		not_use_icon = BitmapDescriptorFactory.fromResource(R.drawable.btn_rating_star_off_normal_holo_light);

		//地図
		MapFragment mapfragment = (MapFragment)this.getFragmentManager().findFragmentById(R.id.googlemap);
		// The map must be ready before the fetch starts, because the fetch task's onPostExecute
		// adds markers to googlemap.
		googlemap = mapfragment.getMap();

		//各種設定
		UiSettings settings = googlemap.getUiSettings();
		settings.setCompassEnabled(true);
		settings.setZoomControlsEnabled(true);
		settings.setRotateGesturesEnabled(true);
		settings.setScrollGesturesEnabled(true);
		settings.setTiltGesturesEnabled(true);
		settings.setZoomGesturesEnabled(true);

		//通常の地図にする。
		googlemap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		//現在地表示
		googlemap.setMyLocationEnabled(true);

		//施設情報を表示する。
		GetNotUseSiteAsyncHttpRequest achr = new GetNotUseSiteAsyncHttpRequest ();
		// No markers exist until the server replies; they are all created in the fetch task's
		// onPostExecute.
		achr.execute();
	}

	/**
	 * onResumeメソッド
	 */
	@Override
	protected void onResume() {
		// finish() only marks the activity to close; the rest of onResume still runs in this call,
		// including the page log.
		if(AppBean.backgroundOverTime() == true) {
			//規定時間以上バックグラウンドにいる場合、ログイン画面で最初にいく
			finish();
		}
		//ログイン情報から、ユーザ情報を取得する。
		AppSetting appsetting = (AppSetting) this.getApplication();
		SharedPreferences pref_login = appsetting.getLoginPreferences();
		Login login = appsetting.loadLoginPreference(pref_login);
		// A page transition log entry is sent only when a stored login with a user id exists.
		if(login != null && login.getUserid() != null) {
			//ページ遷移ログを登録する。
			PageTransitionLogAsyncTask ptlat = new PageTransitionLogAsyncTask();
			ptlat.execute(login.getUserid(), PAGE_TAG);
		}

		super.onResume();
	}

	/**
	 * メニュー処理
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		//Homeの時は終了
		if(android.R.id.home == item.getItemId()) {
			// Home closes the screen, and the event is still handed to the superclass.
			finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * 非同期タスク<br>
	 * 施設リスト取得
	 */
	class GetNotUseSiteAsyncHttpRequest extends AsyncTask<String, Void, Integer> {
		/**
		 * Set only on UnknownHostException; onPostExecute checks it before the result code, so
		 * that case shows the network message instead of the not-found message.
		 */
		private boolean network_error = false;
		private ProgressDialog prdialog = null;

		/**
		 * 非同期処理
		 */
		@Override
		protected Integer doInBackground(String... params) {
			// 0 means failure or an unrecognised server result, 1 success and 2 authentication
			// error; onPostExecute branches on these three values.
			int ret = 0;
			try {
				URL url = new URL(AppBean.API_SERVER_URL + "NotUseSiteServlet");

				StringBuilder jsonsb = new StringBuilder();
				HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
				try{
					ucon.setRequestMethod("POST");
					ucon.setUseCaches(false);
					ucon.setDoOutput(true);
					ucon.setConnectTimeout(10000);
					ucon.setReadTimeout(20000);

					//ログイン情報から、ユーザ情報を取得する。
					AppSetting appsetting = (AppSetting) getApplication();
					SharedPreferences pref_login = appsetting.getLoginPreferences();
					Login login = appsetting.loadLoginPreference(pref_login);
					// If no login is stored, login is null and the resulting exception lands in
					// the last catch, giving result 0.
					String user_id = "user_id=" + login.getUserid();
					// type=1 asks the servlet for the user's list; the register task uses the same
					// servlet with type 2 or 3.
					String type = "&type=1";

					//HTTP Postメソッドでdoを送る。
					PrintWriter out = new PrintWriter(ucon.getOutputStream());
					out.print(user_id + type);
					out.close();

					//結果を受け取る。
					BufferedReader inreader = new BufferedReader(new InputStreamReader(ucon.getInputStream(), "UTF-8"));
					// Lines are joined without separators, which leaves the JSON text valid
					// because line breaks between tokens are only whitespace.
					for (;;) {
						String str = inreader.readLine();
						if (str == null) {
							break;
						}
						jsonsb.append(str);
					}
					inreader.close();
				}finally{
					// disconnect runs even when writing or reading throws; the exception then
					// reaches the catches below.
					ucon.disconnect();
				}

				//JSONを解析
				JSONObject json = new JSONObject(jsonsb.toString());
				// Any result other than SUCCESS or AUTENTICATE_ERROR leaves ret at 0, which
				// onPostExecute treats as not found.
				if(json.getInt("result") == ResultCode.SUCCESS) {
					//正常時
					ret = 1;

					//サイトリストを取得
					if(json.has("not_use_sites") == true) {
						JSONArray site_jsons = json.getJSONArray("not_use_sites");
						if(site_jsons.length() != 0) {
							for(int i = 0; i < site_jsons.length(); i++) {
								JSONObject site_json = site_jsons.getJSONObject(i);
								String site_cd = site_json.getString("site_cd");
								// Codes absent from siteMap are skipped, so not_use_site_map holds
								// only locally known Site objects, keyed by their own code.
								if(siteMap.containsKey(site_cd) == true) {
									Site site = siteMap.get(site_cd);
									not_use_site_map.put(site.getSite_cd(), site);
								}
							}
						}
					}

				}else if(json.getInt("result") == ResultCode.AUTENTICATE_ERROR){
					//未ログインの場合
					ret = 2;
				}

			} catch (UnknownHostException e) {
				//ネットワークに接続されていないなど
				network_error = true;
				Log.e("ERROR", e.toString());
			} catch (IOException e) {
				Log.e("ERROR", e.toString());
			} catch (Exception e) {
				Log.e("ERROR", e.toString());
			}
			return ret;
		}
		/**
		 * 非同期処理の前処理
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialog dlg = new ProgressDialog(NotUseSiteSelectMapA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			dlg.setMessage(getResources().getText(R.string.lbl_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the spinner closes the screen and cancels the task; a cancelled
					// AsyncTask skips onPostExecute, so no markers get added.
					NotUseSiteSelectMapA.this.finish();
					GetNotUseSiteAsyncHttpRequest.this.cancel(true);
					dialog.dismiss();
				}
			});
			prdialog = dlg;
			prdialog.show();
		}
		/**
		 * 非同期処理の後処理
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(prdialog != null) {
				prdialog.dismiss();
			}

			if(network_error == false) {
				if(result == 1) {
					final List<Site> site_list = Site.getSiteList();
					// Markers are added in site_list order, so position i here and in site_list
					// refer to the same site; the register task relies on this to find the marker
					// to recolor.
					site_marker_list = new ArrayList<Marker>();
					LatLngBounds.Builder boundBuilder = LatLngBounds.builder();
					for(final Site site : site_list) {
						//施設を地図に表示
						LatLng spot = new LatLng(site.getLat(), site.getLon());
						MarkerOptions markerOptions = new MarkerOptions();
						markerOptions.position(spot);
						markerOptions.anchor(0.5f,0.5f);
						// Sites in not_use_site_map get not_use_icon and every other site gets
						// use_icon. If the server sent no list, every site gets use_icon.
						if(not_use_site_map.containsKey(site.getSite_cd()) == true) {
							//既に登録されている場合
							markerOptions.icon(not_use_icon);
						}else {
							//登録されていない場合
							markerOptions.icon(use_icon);
						}
						Marker marker = googlemap.addMarker(markerOptions);
						site_marker_list.add(marker);

						//すべてのマーカーが入るようにズーム
						boundBuilder.include(spot);
						// The bounds grow by one site per pass and the camera moves each time,
						// ending fitted to all sites with 100 px padding. With an empty site_list,
						// nothing is built and the camera stays where it was.
						CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), 100);
						googlemap.moveCamera(cu);

						//マーカをクリックした時のリスナ
						googlemap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){

							@Override
							public boolean onMarkerClick(Marker marker) {
								//選択された施設を取得する
								final int index = Integer.valueOf(marker.getId().replace("m", ""));
								final Site select_site = site_list.get(index);

								//表示する項目を準備する
								List<String> items = new ArrayList<String>();
								// Only one item is offered: release if the site is already in
								// not_use_site_map, register otherwise.
								if(not_use_site_map.containsKey(select_site.getSite_cd()) == true) {
									//解除の場合
									items.add(getResources().getString(R.string.lbl_not_use_site_release));
								}else {
									//登録の場合
									items.add(getResources().getString(R.string.lbl_not_use_site_register));
								}

								//ダイアログ表示
								AlertDialog.Builder list_dlg = new AlertDialog.Builder(NotUseSiteSelectMapA.this);
								list_dlg.setTitle(select_site.getSite_name());

								list_dlg.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String type = "";

										//登録or解除
										if(not_use_site_map.containsKey(select_site.getSite_cd()) == true) {
											type = "3";
										}else {
											type = "2";
										}

										//非同期タスクでDBに登録or解除する
										NotUseSiteRegisterAsyncHttpRequest nusrahr = new NotUseSiteRegisterAsyncHttpRequest();
										// The index is passed as a string because the task takes
										// String params; doInBackground parses it back to locate
										// the marker.
										nusrahr.execute(type, select_site.getSite_cd(), String.valueOf(index));
									}
								});
								list_dlg.create().show();

								// Returning true consumes the tap, so the map does not run its
								// default marker behaviour.
								return true;
							}
						});
					}
				}else if(result == 2){
					//ログインしていない場合
					Intent intent = NotUseSiteSelectMapA.this.getIntent();
					// Returns AUTENTICATE_ERROR to the calling screen with the original intent
					// before closing.
					setResult(ResultCode.AUTENTICATE_ERROR, intent);

					finish();
				}else {
					//エラーの場合
					Toast.makeText(NotUseSiteSelectMapA.this, R.string.error_notfound, Toast.LENGTH_SHORT).show();
					finish();
				}
			}else {
				//ネットワークエラーの場合
				Toast.makeText(NotUseSiteSelectMapA.this, R.string.error_network_message, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * 非同期タスク<br>
	 * 未利用施設登録・解除
	 */
	class NotUseSiteRegisterAsyncHttpRequest extends AsyncTask<String, Void, Integer> {
		private boolean network_error = false;
		private ProgressDialog prdialog = null;
		/**
		 * Stays -1 until doInBackground parses the third parameter.
		 */
		private int marker_index = -1;
		private String type = null;
		private String site_cd = null;

		/**
		 * 非同期処理
		 */
		@Override
		protected Integer doInBackground(String... params) {
			int ret = 0;
			try {
				// Parameter order is type, site code, then marker index, matching the execute call
				// in the marker dialog.
				type = params[0];
				site_cd = params[1];
				// A non-numeric index throws NumberFormatException, which the last catch turns
				// into result 0.
				marker_index = Integer.parseInt(params[2]);

				URL url = new URL(AppBean.API_SERVER_URL + "NotUseSiteServlet");

				StringBuilder jsonsb = new StringBuilder();
				HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
				try{
					ucon.setRequestMethod("POST");
					ucon.setUseCaches(false);
					ucon.setDoOutput(true);
					ucon.setConnectTimeout(10000);
					ucon.setReadTimeout(20000);

					//ログイン情報から、ユーザ情報を取得する。
					AppSetting appsetting = (AppSetting) NotUseSiteSelectMapA.this.getApplication();
					SharedPreferences pref_login = appsetting.getLoginPreferences();
					Login login = appsetting.loadLoginPreference(pref_login);
					String user_id = "user_id=" + login.getUserid();
					// type and site_cd are appended to the body exactly as received from the
					// dialog: "2" or "3" and the site's code.
					String type_param = "&type=" + type;
					String site_cd_param = "&site_cd=" + site_cd;

					//HTTP Postメソッドでdoを送る。
					PrintWriter out = new PrintWriter(ucon.getOutputStream());
					out.print(user_id + type_param + site_cd_param);
					out.close();

					//結果を受け取る。
					BufferedReader inreader = new BufferedReader(new InputStreamReader(ucon.getInputStream(), "UTF-8"));
					for (;;) {
						String str = inreader.readLine();
						if (str == null) {
							break;
						}
						jsonsb.append(str);
					}
					inreader.close();
				}finally{
					ucon.disconnect();
				}

				//JSONを解析
				JSONObject json = new JSONObject(jsonsb.toString());
				if(json.getInt("result") == ResultCode.SUCCESS) {
					ret = 1;
				}else if(json.getInt("result") == ResultCode.AUTENTICATE_ERROR){
					//未ログインの場合
					ret = 2;
				}

			} catch (UnknownHostException e) {
				//ネットワークに接続されていないなど
				network_error = true;
				Log.e("ERROR", e.toString());
			} catch (IOException e) {
				Log.e("ERROR", e.toString());
			} catch (Exception e) {
				Log.e("ERROR", e.toString());
			}
			return ret;
		}
		/**
		 * 非同期処理の前処理
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialog dlg = new ProgressDialog(NotUseSiteSelectMapA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			dlg.setMessage(getResources().getText(R.string.lbl_updating));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// As with the fetch task, cancelling closes the whole screen, and
					// onPostExecute does not run, so the marker keeps its old icon.
					NotUseSiteSelectMapA.this.finish();
					NotUseSiteRegisterAsyncHttpRequest.this.cancel(true);
					dialog.dismiss();
				}
			});
			prdialog = dlg;
			prdialog.show();
		}
		/**
		 * 非同期処理の後処理
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(prdialog != null) {
				prdialog.dismiss();
			}

			if(network_error == false) {
				if(result == 1) {
					Toast.makeText(NotUseSiteSelectMapA.this, R.string.lbl_updated, Toast.LENGTH_SHORT).show();
					// marker_index comes from the tapped marker's id, and site_marker_list is in
					// site_list order, so this is the tapped marker.
					Marker marker = site_marker_list.get(marker_index);
					// Type 2 moves the site into not_use_site_map with not_use_icon, and type 3
					// removes it and restores use_icon, so the next tap on the same marker offers
					// the opposite action.
					if(type.equals("2") == true) {
						//登録の場合
						marker.setIcon(not_use_icon);
						// siteMap.get may return null for an unknown code, but later checks use
						// only containsKey, so the key alone marks the site.
						not_use_site_map.put(site_cd, siteMap.get(site_cd));
					}else if(type.equals("3") == true) {
						//解除の場合
						marker.setIcon(use_icon);
						not_use_site_map.remove(site_cd);
					}
				}else if(result == 2){
					//ログインしていない場合
					Intent intent = NotUseSiteSelectMapA.this.getIntent();
					setResult(ResultCode.AUTENTICATE_ERROR, intent);

					finish();
				}else {
					// Result 0 closes the screen without a message, while the fetch task shows a
					// not-found toast for the same value.
					finish();
				}
			}else {
				//ネットワークエラー
				Toast.makeText(NotUseSiteSelectMapA.this, R.string.error_network_message, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
}

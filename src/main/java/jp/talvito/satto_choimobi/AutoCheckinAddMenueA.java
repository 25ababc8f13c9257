/*
 * Lets the user choose how to pick a departure or destination point: speech, text autocomplete, a
 * saved facility list or a map, and returns the chosen name and coordinates to the launching
 * screen. The launching intent supplies dep_des, lat, lon and first, and onCreate either builds
 * the four-row menu or, when first is 2, starts speech recognition at once. Each menu choice
 * starts a sub-activity with its own request code, and onActivityResult matches on that code. A
 * result code of 1 copies name, lat and lon into this activity's own launching intent, returns it
 * with result 1 and finishes; AppBean.GOTO_TOP_RESULT_CD just finishes. Spoken text is confirmed
 * in a dialog and then geocoded in the background; several matches open a selection screen, whose
 * answer comes back through the same onActivityResult.
 */
package jp.talvito.satto_choimobi;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.bean.AddressResult;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.custom.LocationDecideMenu;
import jp.raltedex.choimobi.custom.LocationDecideMenuArrayAdapter;
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;
import jp.raltedex.choimobi.helper.SpeechRecognitionHelper;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 目的地・出発地の決め方を選ぶメニューActivity
 */
public class AutoCheckinAddMenueA extends FragmentActivity {

	// 選択肢
	private final String[][] menu = new String[4][2];

	// 選択肢がいずれかが押されたときのインテントのリクエストコード
	private final String PAGE_TAG = "LocationDecideMenue";
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they must stay
	 * distinct from each other and from the speech helper's code, or a result would be routed to
	 * the wrong branch.
	 */
	private final int REQ_CODE_AUTOCOMPLETE = 11;
	private final int REQ_CODE_LOCATION_SELECT = 12;
	private final int REQ_CODE_LOCATION_MAP = 13;
	private final int REQ_CODE_MY_FACILITY = 14;

	/**
	 * Read from the intent extras; 0 means no mode was given and makes onCreate finish. It is
	 * forwarded unchanged to the speech, autocomplete and facility screens.
	 */
	private int dep_des = 0;
	/**
	 * Starting position passed to the map screen only; stays 0.0 when the extra is absent.
	 */
	private double lat = 0.0;
	private double lon = 0.0;
	/**
	 * A value of 2 skips the menu and starts speech recognition immediately, and it also makes a
	 * failed or cancelled recognition close this activity, since no menu lies behind it.
	 */
	private int first = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Row order here must match the position switch in the click listener: 0 speech, 1 text, 2
		// my facility, 3 map.
		menu[0][0] = getResources().getString(R.string.menu_speech_title);
		menu[0][1] = getResources().getString(R.string.menu_speech_subtitle);
		menu[1][0] = getResources().getString(R.string.menu_text_title);
		menu[1][1] = getResources().getString(R.string.menu_text_subtitle);
		menu[2][0] = getResources().getString(R.string.menu_myfacility_title);
		menu[2][1] = getResources().getString(R.string.menu_myfacility_subtitle);
		menu[3][0] = getResources().getString(R.string.menu_map_title);
		menu[3][1] = getResources().getString(R.string.menu_map_subtitle);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_auto_checkin_menue);

		// アクションバーを非表示にする
		final ActionBar actionBar = getActionBar();
		actionBar.hide();

		// 画面タイトルを設定
		setTitle(R.string.lbl_location_decide);

		// インテントから値をセット
		final Intent data = getIntent();
		// getExtras returns null when the launching intent carried no extras; the else branch then
		// calls finish.
		final Bundle extras = data.getExtras();

		if (extras != null) {
			dep_des = extras.getInt("dep_des", 0);
			lat = extras.getDouble("lat", 0);
			lon = extras.getDouble("lon", 0);
			first = extras.getInt("first", 0);
		} else {
			finish();
		}

		// finish only marks the activity to close and does not return, so the rest of onCreate
		// still runs after either finish call.
		if (dep_des == 0) {
			finish();
		}

		if (first == 2) {
			// first が 2 の場合はいきなり音声認識を実行
			SpeechRecognitionHelper.run(this, dep_des);
		} else {

			// リストビューの各項目を作成
			final List<LocationDecideMenu> objects = new ArrayList<LocationDecideMenu>();

			// Each menu row becomes one list item holding its title and subtitle, in the same
			// order, so list position equals menu row index.
			for (final String[] val : menu) {
				final LocationDecideMenu item = new LocationDecideMenu();
				item.setTextData1(val[0]);
				item.setTextData2(val[1]);
				objects.add(item);
			}
			final LocationDecideMenuArrayAdapter adapter = new LocationDecideMenuArrayAdapter(
					this, 0, objects);

			// リストビューにアダプタをセット
			final ListView listview = (ListView) findViewById(R.id.select_list);
			listview.setAdapter(adapter);

			// リスト選択時のイベントを定義
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(final AdapterView<?> parent,
						final View view, final int position, final long id) {

					// position is the tapped row index in menu; any other value does nothing.
					switch (position) {
					case 0: {
						SpeechRecognitionHelper.run(AutoCheckinAddMenueA.this,
								dep_des);
					}
						break;
					case 1: {
						// 地名検索サジェスト画面へ
						final Intent intent = new Intent(
								AutoCheckinAddMenueA.this, AutocompleteA.class);
						intent.putExtra("dep_des", dep_des);
						// The autocomplete screen's answer comes back to the REQ_CODE_AUTOCOMPLETE
						// branch of onActivityResult.
						startActivityForResult(intent, REQ_CODE_AUTOCOMPLETE);
					}
						break;
                    case 2: {
                        // マイリスト画面へ
                        final Intent intent = new Intent(
                                AutoCheckinAddMenueA.this, FacilityListA.class);
                        intent.putExtra("dep_des", dep_des);
                        startActivityForResult(intent, REQ_CODE_MY_FACILITY);
                    }
                        break;
					case 3: {
						// 地図画面へ
						final Intent intent = new Intent(
								AutoCheckinAddMenueA.this, LocationMapA.class);
						// The map screen receives the starting coordinates, not dep_des.
						intent.putExtra("lat", lat);
						intent.putExtra("lon", lon);
						startActivityForResult(intent, REQ_CODE_LOCATION_MAP);
					}
						break;
					default:
						break;
					}
				}
			});

		}
	}

    @Override
	protected void onResume() {
        // Each time the screen comes to the foreground, a page-transition log task is started with
        // the user id and PAGE_TAG, but only when a stored login with a non-null user id exists.
        final AppSetting appSetting = (AppSetting) getApplication();
        SharedPreferences pref = appSetting.getLoginPreferences();
        final Login login = appSetting.loadLoginPreference(pref);
        if (login != null && login.getUserid() != null) {
            PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
            task.execute(login.getUserid(), PAGE_TAG);
        }
		super.onResume();
	}

	/**
	 * Activityから戻ってきた場合の処理を実装
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Branches are tested by request code; apart from the speech ones, any result code other
		// than 1 or GOTO_TOP_RESULT_CD leaves this activity open on the menu.
		if (requestCode == REQ_CODE_AUTOCOMPLETE) {

			// サジェスト画面からの遷移の場合

			// サジェスト画面で地名が選択されたら、連携元の画面へ緯度経度と地名を渡す
			if (resultCode == 1) {

				// Result code 1 is the "item chosen" convention used by every sub-screen here; the
				// branch reads data without a null check.
				final Bundle extra = data.getExtras();

				final String name = extra.getString("name");
				final double lat = extra.getDouble("lat");
				final double lon = extra.getDouble("lon");

				// The result is written into the intent that launched this activity, so the caller
				// gets back its own extras, such as dep_des and first, with name, lat and lon
				// overwritten by the chosen place.
				final Intent intent = getIntent();
				intent.putExtra("name", name);
				intent.putExtra("lat", lat);
				intent.putExtra("lon", lon);

				// 起動元画面へ遷移（結果を受け渡す）
				setResult(1, intent);
				finish();

				// サジェスト画面で戻るが選択されたら、キャンセル
			}else if(resultCode == AppBean.GOTO_TOP_RESULT_CD){
				//起動元画面へ遷移（キャンセル）
				finish();
			}

		} else if (requestCode == SpeechRecognitionHelper.VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {

			// 音声認識を行うActivityからの戻り値を受け取る
			ArrayList<String> candidates = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			// インテントからデータを取得
			if (candidates.size() > 0) {
				// Candidates are the recognizer's alternative transcriptions; only the count is
				// logged here.
				Log.i("ONSEI_RESULT", "" + candidates.size());

				StringBuilder sb = new StringBuilder();
				
				
				// The candidates are alternatives for one utterance, best first; only the best is
				// shown and geocoded.
				sb.append(candidates.get(0));

				Log.i("ONSEI_RESULT", sb.toString());

				// 認識結果を表示
				if (!sb.toString().equals("")) {
					
					// Copied into a final local so the dialog listeners and the delayed runnable
					// can use it.
					final String val = sb.toString();
					
					// OK geocodes the text, Cancel just closes the dialog and leaves the menu, and
					// Retry launches speech recognition again with the same dep_des.
					AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
					alertDlg.setTitle(R.string.msg_speech_text);
					alertDlg.setMessage(val);
					alertDlg.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							GeocodingAsyncHttpRequest task = new GeocodingAsyncHttpRequest();
							task.execute(val);
						}
					});
					alertDlg.setNegativeButton(R.string.confirm_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
					alertDlg.setNeutralButton(R.string.confirm_retry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 再実行
							SpeechRecognitionHelper.run(AutoCheckinAddMenueA.this,
									dep_des);
						}
					});
					
					// Cancelable, so the back key or a touch outside also closes the dialog
					// without geocoding.
					alertDlg.setCancelable(true);
					alertDlg.create();
					
					// show returns the created dialog; its message view is looked up afterwards
					// because it exists only once shown.
					final Dialog dlg = alertDlg.show();
					
					// フォントサイズを設定
					TextView msgText = (TextView)dlg.findViewById(android.R.id.message);
					// Enlarges the recognized text (setTextSize(float) uses sp units) so the user
					// can check it at a glance.
					msgText.setTextSize(30);
					
					// 5秒後もダイアログが表示されていれば、そのまま検索を実行
					Handler handler = new Handler();
					// After 5000 ms, if the dialog is still open, meaning no button was pressed,
					// it is cancelled and geocoding starts automatically; if the user pressed OK
					// at 2 s, the dialog is no longer showing at 5 s and the runnable returns, so
					// the search runs only once.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(dlg == null || !dlg.isShowing()){
								return;
							}
							
							dlg.cancel();
							
							GeocodingAsyncHttpRequest task = new GeocodingAsyncHttpRequest();
							task.execute(val);
						}
					}, 5000);
				}
			}
		} else if (requestCode == SpeechRecognitionHelper.VOICE_RECOGNITION_REQUEST_CODE && resultCode != RESULT_OK && first == 2) {
            // Recognition ended without RESULT_OK while the menu was skipped (first == 2), so
            // nothing remains to show and the screen closes.
            finish();
        } else if (requestCode == REQ_CODE_LOCATION_MAP) {

			// 地図画面からの遷移の場合
			if (resultCode == 1) {

					final Bundle extra = data.getExtras();

					// The map screen returns coordinates only, so the place name sent back is
					// empty.
					final String name = "";
					final double lat = extra.getDouble("lat");
					final double lon = extra.getDouble("lon");

					final Intent intent = getIntent();
					
					intent.putExtra("name", name);
					intent.putExtra("lat", lat);
					intent.putExtra("lon", lon);

					// 起動元画面へ遷移（結果を受け渡す）
					setResult(1, intent);
					finish();
			}
			// 地図画面で戻るが選択されたら、キャンセル
			else if(resultCode == AppBean.GOTO_TOP_RESULT_CD){
				// 起動元画面へ遷移（キャンセル）

				finish();
			}
		} else if (requestCode == REQ_CODE_MY_FACILITY) {

            //マイリスト画面からの遷移の場合

            //マイリスト画面で項目が選択されたら、連携元の画面へ緯度経度と地名を渡す
            if (resultCode == 1) {

                // Same hand-back as the autocomplete branch: the facility list returns name, lat
                // and lon under result code 1.
                final Bundle extra = data.getExtras();

                final String name = extra.getString("name");
                final double lat = extra.getDouble("lat");
                final double lon = extra.getDouble("lon");

                final Intent intent = getIntent();
                intent.putExtra("name", name);
                intent.putExtra("lat", lat);
                intent.putExtra("lon", lon);

                //起動元画面へ遷移（結果を受け渡す）
                setResult(1, intent);
                finish();
            }
            //マイリスト画面で戻るが選択されたら、キャンセル
            else if(resultCode == AppBean.GOTO_TOP_RESULT_CD){
                //起動元画面へ遷移（キャンセル）
                finish();
            }
        } else if (requestCode == REQ_CODE_LOCATION_SELECT) {
			// 検索結果が複数ある場合の遷移の場合
			if (resultCode == 1) {

				// 選択された結果を受け取る
				final Bundle extra = data.getExtras();

				// Answer from LocationSelectMapA, opened by a search task when it found several
				// matches.
				final String name = extra.getString("name");
				final double lat = extra.getDouble("lat");
				final double lon = extra.getDouble("lon");

				final Intent intent = getIntent();
				intent.putExtra("name", name);
				intent.putExtra("lat", lat);
				intent.putExtra("lon", lon);

				// 起動元画面へ遷移（確定した場合）
				this.setResult(1, intent);
				finish();

			}else if(resultCode == AppBean.GOTO_TOP_RESULT_CD){
				// GOTO_TOP_RESULT_CD from the selection screen closes this screen as well.
				finish();
			}
		} 

	}

	/**
	 * ジオコーディングの非同期タスク
	 */
	class GeocodingAsyncHttpRequest extends AsyncTask<String, Void, Boolean> {

		// ネットワークエラーフラグ
		private boolean network_error = false;

		// プログレスダイアログ
		private ProgressDialog prdialog = null;

		// ジオコーディングAPIから取得した結果のリスト
		private List<AddressResult> addressList = null;

		// 入力された地名
		private String location_name = null;

		/**
		 * バックグラウンドでAPIを実行
		 */
		@Override
		protected Boolean doInBackground(String... params) {

			// Becomes true only when the response status is "OK", even if the results array is
			// empty; onPostExecute tells those cases apart by the list size.
			boolean ret = false;

			try {

				// Kept in a field because onPostExecute compares the result address with it and
				// returns it as the place name.
				location_name = params[0];

				// Query URL: the configured base URL, a locality component limited to a fixed
				// locality string, and the spoken address, each URL-encoded as UTF-8.
				final String url_str = AppBean.GEOCODING_URL
						+ "&components=locality:"
						+ URLEncoder.encode("\u6a2a\u6d5c\u5e02", "utf-8") + "&address="
						+ URLEncoder.encode(location_name, "utf-8");

				Log.i("GEOCODING_URL", url_str);

				// Declared outside the inner try so the finally block can disconnect it whether or
				// not reading succeeded.
				HttpURLConnection ucon = null;
				URL url = new URL(url_str);

				StringBuilder jsonsb = new StringBuilder();
				String data = null;

				try {
					ucon = (HttpURLConnection) url.openConnection();

					// Read timeout 10 s and connect timeout 15 s; a timeout surfaces as an
					// IOException and ends as "not found", not as a network error.
					ucon.setReadTimeout(10000);
					ucon.setConnectTimeout(15000);
					ucon.setRequestMethod("GET");
					ucon.setDoOutput(true);
					ucon.setDoInput(true);

					// Lines are concatenated without separators, which is enough to parse the JSON
					// body.
					BufferedReader br = new BufferedReader(
							new InputStreamReader(ucon.getInputStream()));
					while ((data = br.readLine()) != null) {
						jsonsb.append(data);
					}

				} finally {
					if (ucon != null) {
						ucon.disconnect();
					}
				}

				// JSONObjectを作成
				JSONObject json = new JSONObject(jsonsb.toString());

				// ステータスコードのチェック
				if (json.getString("status").equals("OK")) {

					// The list is created only for status "OK", so a null list in onPostExecute
					// means a failed request or a non-OK status.
					this.addressList = new ArrayList<AddressResult>();

					JSONArray json_ary = json.getJSONArray("results");

					if (json_ary != null && json_ary.length() > 0) {

						for (int i = 0; i < json_ary.length(); i++) {

							JSONObject obj = json_ary.getJSONObject(i);

							// 住所と座標をそれぞれ取得
							String address = obj.getString("formatted_address");
							// Each result is reduced to its formatted address plus
							// geometry.location lat and lng; a result missing any of these throws
							// and is caught below, leaving ret false.
							double lat = obj.getJSONObject("geometry")
									.getJSONObject("location").getDouble("lat");
							double lon = obj.getJSONObject("geometry")
									.getJSONObject("location").getDouble("lng");

							AddressResult address_result = new AddressResult();
							address_result.setLat(lat);
							address_result.setLon(lon);
							address_result.setAddress(address);
							this.addressList.add(address_result);

						}

					}

					ret = true;

				}

			} catch (UnknownHostException e) {
				// UnknownHostException is caught before IOException, so only a failed host lookup
				// sets network_error and shows the network dialog; every other failure falls
				// through to the not-found toast.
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
		 * API実行前の処理
		 */
		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// プログレスダイアログを作成
			ProgressDialog dlg = new ProgressDialog(AutoCheckinAddMenueA.this);
			// Runs on the UI thread before doInBackground, so the spinner is visible for the whole
			// request.
			dlg.setIndeterminate(false); // true:くるくる false:目盛
			// Not cancelable by the back key, so the cancel listener below runs only if the dialog
			// is cancelled from code.
			dlg.setCancelable(false); // 表示時のキャンセルを許可するか
			// ロード時のメッセージ
			dlg.setMessage(getResources().getText(R.string.lbl_search_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER); // STYLE_SPINNER:くるくる STYLE_HORIZONTAL:目盛
			// キャンセル時の処理
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					// 処理をキャンセルさせる
					GeocodingAsyncHttpRequest.this.cancel(true);

					// ダイアログを閉じる
					dialog.dismiss();
				}
			});

			// Stored so onPostExecute can dismiss the same dialog.
			this.prdialog = dlg;

			this.prdialog.show();
		}

		/**
		 * API実行後の処理
		 */
		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);

			if (prdialog != null) {
				prdialog.dismiss();
			}

			// Three outcomes: a host-lookup failure shows the network error dialog, one or more
			// parsed results are handed on, and anything else shows a not-found toast.
			if (!network_error) {

				if (result && addressList != null && addressList.size() > 0) {

					// 結果画面に表示するデータを加工
					double[] lats = new double[addressList.size()];
					double[] lons = new double[addressList.size()];
					String[] addresses = new String[addressList.size()];
					int i = 0;
					for (AddressResult address_result : addressList) {
						lats[i] = address_result.getLat();
						lons[i] = address_result.getLon();
						addresses[i] = address_result.getAddress();
						i++;
					}

					// After the loop, i equals the number of results.
					if (i == 1) {

						// 結果が1件の場合
						
						// 住所に入力された地名が含まれる場合は目的地設定
						if(addresses[0].indexOf(location_name) != -1){
							// 起動元画面へ遷移（確定した場合）
							final Intent intent = getIntent();
							// The spoken text, not the formatted address, is returned as the place
							// name.
							intent.putExtra("name", location_name);
							intent.putExtra("lat", lats[0]);
							intent.putExtra("lon", lons[0]);
							
							AutoCheckinAddMenueA.this.setResult(1, intent);
							finish();
							
						}else{
							
							Toast.makeText(AutoCheckinAddMenueA.this, R.string.error_notfound, Toast.LENGTH_SHORT).show();

						}
						
						
					} else {

						// 選択画面へ遷移
						final Intent intent = new Intent(
								AutoCheckinAddMenueA.this,
								LocationSelectMapA.class);
						// With two or more matches the user picks one on LocationSelectMapA;
						// input_str lets that screen show what was searched, and the pick returns
						// through REQ_CODE_LOCATION_SELECT.
						intent.putExtra("lats", lats);
						intent.putExtra("lons", lons);
						intent.putExtra("addresses", addresses);
						intent.putExtra("input_str", location_name);
						startActivityForResult(intent,
								REQ_CODE_LOCATION_SELECT);

					}

				} else {

					// 見つからなかった旨を表示
					Toast.makeText(AutoCheckinAddMenueA.this, R.string.error_notfound, Toast.LENGTH_SHORT).show();

				}

			} else {

				// ネットワークエラー用ダイアログを表示
				NetworkErrorDialog error_dialog = NetworkErrorDialog
						.newInstatnce(AutoCheckinAddMenueA.this);
				// On a host-lookup failure neither the toast nor any navigation happens; only this
				// dialog is shown.
				error_dialog.show();

			}

		}

	}

	/**
	 * Place APIのtextSearchの非同期タスク
	 */
	class PlaceApiTextAsyncHttpRequest extends AsyncTask<String, Void, Boolean> {

		// ネットワークエラーフラグ
		private boolean network_error = false;

		// プログレスダイアログ
		private ProgressDialog prdialog = null;

		// Place APIから取得した結果のリスト
		private List<AddressResult> addressList = null;

		// 入力された地名
		private String location_name = null;

		/**
		 * バックグラウンドでAPIを実行
		 */
		@Override
		protected Boolean doInBackground(String... params) {

			// Same flow as the geocoding task, but it queries a text-search endpoint and takes
			// each result's name instead of a formatted address.
			boolean ret = false;

			try {

				location_name = params[0];

				// The query is the place text followed by "+in+" and a fixed area string, both
				// URL-encoded as UTF-8.
				final String query_str = AppBean.PLACE_API_TEXTSEARCH_URL
						+ "&query="
						+ URLEncoder.encode(location_name, "utf-8")
						+ "+in+"
						+ URLEncoder.encode("\u6a2a\u6d5c", "utf-8");
				// The server key is appended only to the full URL after the query part is built,
				// so the log line just below records the query without the key.
				final String url_str = query_str
						+ "&key="
						+ AppBean.GOOGLE_KEY_FOR_SERVER_APPLICATION;

				// APIキーはログに出さない
				Log.i("PLACE_API_TEXTSEARCH_URL", query_str);

				HttpURLConnection ucon = null;
				URL url = new URL(url_str);

				StringBuilder jsonsb = new StringBuilder();
				String data = null;

				try {
					ucon = (HttpURLConnection) url.openConnection();

					ucon.setReadTimeout(10000);
					ucon.setConnectTimeout(15000);
					ucon.setRequestMethod("GET");
					ucon.setDoOutput(true);
					ucon.setDoInput(true);

					BufferedReader br = new BufferedReader(
							new InputStreamReader(ucon.getInputStream()));
					while ((data = br.readLine()) != null) {
						jsonsb.append(data);
					}

				} finally {
					if (ucon != null) {
						ucon.disconnect();
					}
				}

				// JSONObjectを作成
				JSONObject json = new JSONObject(jsonsb.toString());

				// ステータスコードのチェック
				if (json.getString("status").equals("OK")) {

					this.addressList = new ArrayList<AddressResult>();

					JSONArray json_ary = json.getJSONArray("results");

					if (json_ary != null && json_ary.length() > 0) {

						for (int i = 0; i < json_ary.length(); i++) {

							JSONObject obj = json_ary.getJSONObject(i);

							// 名称と座標をそれぞれ取得
							String address = obj.getString("name");
							double lat = obj.getJSONObject("geometry")
									.getJSONObject("location").getDouble("lat");
							double lon = obj.getJSONObject("geometry")
									.getJSONObject("location").getDouble("lng");

							AddressResult address_result = new AddressResult();
							address_result.setLat(lat);
							address_result.setLon(lon);
							address_result.setAddress(address);
							this.addressList.add(address_result);

						}

					}

					// As in the geocoding task, status "OK" marks success even when no results
					// follow.
					ret = true;

				}

			} catch (UnknownHostException e) {
				// Only a host-lookup failure is reported as a network error.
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
		 * API実行前の処理
		 */
		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// プログレスダイアログを作成
			ProgressDialog dlg = new ProgressDialog(AutoCheckinAddMenueA.this);
			// Same non-cancelable spinner as the geocoding task.
			dlg.setIndeterminate(false); // true:くるくる false:目盛
			dlg.setCancelable(false); // 表示時のキャンセルを許可するか
			// ロード時のメッセージ
			dlg.setMessage(getResources().getText(R.string.lbl_search_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER); // STYLE_SPINNER:くるくる STYLE_HORIZONTAL:目盛
			// キャンセル時の処理
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					// 処理をキャンセルさせる
					PlaceApiTextAsyncHttpRequest.this.cancel(true);

					// ダイアログを閉じる
					dialog.dismiss();
				}
			});

			this.prdialog = dlg;

			this.prdialog.show();
		}

		/**
		 * API実行後の処理
		 */
		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);

			if (prdialog != null) {
				prdialog.dismiss();
			}

			if (!network_error) {

				// Same three outcomes as the geocoding task: network dialog, results handed on, or
				// a not-found toast.
				if (result && addressList != null && addressList.size() > 0) {

					// 結果画面に表示するデータを加工
					double[] lats = new double[addressList.size()];
					double[] lons = new double[addressList.size()];
					String[] addresses = new String[addressList.size()];
					int i = 0;
					for (AddressResult address_result : addressList) {
						lats[i] = address_result.getLat();
						lons[i] = address_result.getLon();
						addresses[i] = address_result.getAddress();
						i++;
					}

					// Unlike the geocoding task, a single result is accepted without checking that
					// it contains the input text, and the input text is returned as the name.
					if (i == 1) {

						// 起動元画面へ遷移（確定した場合）
						final Intent intent = getIntent();
						intent.putExtra("name", location_name);
						intent.putExtra("lat", lats[0]);
						intent.putExtra("lon", lons[0]);
						AutoCheckinAddMenueA.this.setResult(1, intent);
						finish();

					} else {

						// 選択画面へ遷移
						final Intent intent = new Intent(
								AutoCheckinAddMenueA.this,
								LocationSelectMapA.class);
						// No input_str extra is sent here, unlike the geocoding task; the
						// selection again returns through REQ_CODE_LOCATION_SELECT.
						intent.putExtra("lats", lats);
						intent.putExtra("lons", lons);
						intent.putExtra("addresses", addresses);
						startActivityForResult(intent,
								REQ_CODE_LOCATION_SELECT);

					}

				} else {

					// 見つからなかった旨を表示
					Toast.makeText(AutoCheckinAddMenueA.this, R.string.error_notfound, Toast.LENGTH_SHORT).show();

				}

			} else {

				// ネットワークエラー用ダイアログを表示
				NetworkErrorDialog error_dialog = NetworkErrorDialog
						.newInstatnce(AutoCheckinAddMenueA.this);
				// Shown on host-lookup failure in place of any result handling.
				error_dialog.show();

			}

		}

	}

}

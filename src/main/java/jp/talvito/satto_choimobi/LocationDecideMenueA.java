/*
 * Lets the user pick a departure or destination point in one of five ways, then hands its
 * latitude, longitude and name back to the calling screen with result code 1. onCreate reads the
 * mode and a starting point from the intent extras, builds a five-row menu and sends each row to a
 * fused location fix, speech input or a child screen started for a request code. onActivityResult
 * matches each request code, copies the child's name, lat and lon into this activity's own intent
 * and finishes. Spoken text is confirmed in a dialog and then resolved by
 * GeocodingAsyncHttpRequest, which either returns a single match or opens a selection map whose
 * answer comes back through the same callback.
 */
package jp.talvito.satto_choimobi;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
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

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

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
 * 出発地/目的地選択画面
 * 選択された地点の位置情報を取得する
 * 取得結果はインテントの返り値として呼び出し元に返す
 */
public class LocationDecideMenueA extends FragmentActivity{
	/** ページ遷移ログ用 TAG*/
	private final String PAGE_TAG = "LocationDecideMenue";

	/** サジェスト入力用のリクエストコード*/
	private final int REQ_CODE_AUTOCOMPLETE = 11;
	
	/** もう一度選択画面の戻り値チェック用*/
	private final int REQ_CODE_LOCATION_SELECT = 12;
	
	/** マップ選択用のリクエストコード*/
	private final int REQ_CODE_LOCATION_MAP = 13; 
	
	/** 登録した施設画面のリクエストコード */
	private final int REQ_CODE_MY_FACILITY = 14; 
	
	/** メニュー用の配列 */
	private final String[][] menu = new String[5][2];

	
	/** 位置情報設定モード（前画面より設定） */
	private int dep_des;

	/** 地点選択時の初期地点（前画面より設定） */
	private double lat = 0.0;
	
	/** 地点選択時の初期地点（前画面より設定） */
	private double lon = 0.0;
	
	/**最初ボイス認識のフラグ */
	private int first =0;
	
	/**
	 * コンストラクタ
	 */
	public LocationDecideMenueA(){
	}
	
	/**
	 * Rows are filled from string resources in the same order as the switch cases in the click
	 * listener, so menu[0] to menu[4] match positions 0 to 4. Reordering the array without
	 * reordering the cases would send a tap to the wrong action.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// メニュー配列をセットする
		menu[0][0] = getResources().getString(R.string.menu_gps_title);
		menu[0][1] = getResources().getString(R.string.menu_gps_subtitle);

		menu[1][0] = getResources().getString(R.string.menu_speech_title);
		menu[1][1] = getResources().getString(R.string.menu_speech_subtitle);

		menu[2][0] = getResources().getString(R.string.menu_text_title);
		menu[2][1] = getResources().getString(R.string.menu_text_subtitle);

		menu[3][0] = getResources().getString(R.string.menu_myfacility_title);
		menu[3][1] = getResources().getString(R.string.menu_myfacility_subtitle);

		menu[4][0] = getResources().getString(R.string.menu_map_title);
		menu[4][1] = getResources().getString(R.string.menu_map_subtitle);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_decide_menu);
		ActionBar bar = getActionBar();
		bar.hide();
		
		// アクティビティタイトル設定
		setTitle(R.string.lbl_location_decide);
		
		// dep_des is passed on to the speech helper, the autocomplete screen and the facility
		// screen. lat and lon only seed the map screen at position 4. A first value of 2 selects
		// the speech-only mode below.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			dep_des = extras.getInt("dep_des", 0);
			lat = extras.getDouble("lat", 0);
			lon = extras.getDouble("lon", 0);
			first =  extras.getInt("first", 0); 
		} else {
			finish();
		}
		if (dep_des == 0) {
			finish();
		}
		// With first == 2 the menu is never built and speech input starts at once.
		// onActivityResult then closes the screen if that recognition does not return RESULT_OK.
		if(first != 2){
			// Each menu row becomes one LocationDecideMenu with a title (textData1) and a subtitle
			// (textData2) for the custom adapter.
			List<LocationDecideMenu> objects = new ArrayList<LocationDecideMenu>();
			for(String[] val : menu) {
				LocationDecideMenu item = new LocationDecideMenu();
				item.setTextData1(val[0]);
				item.setTextData2(val[1]);
				objects.add(item);
			}
		
			LocationDecideMenuArrayAdapter adapter = new LocationDecideMenuArrayAdapter(LocationDecideMenueA.this, 0, objects);
			ListView listview = (ListView)findViewById(R.id.select_list);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new ListView.OnItemClickListener(){
				// The location client and progress dialog are kept on the listener so that the
				// connection callbacks and the cancel listener can reach them. Both are replaced
				// on every tap of row 0.
				private GoogleApiClient googleclient;
				private ProgressDialog proDialog;
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent;
					switch (position) {
					// 現在地取得（GPSから）
					case 0:
						// Row 0 builds a location client, connects it and shows a cancelable
						// spinner. The outcome is handled by one of three callbacks: a location
						// fix, a suspension, or a connection failure.
						googleclient = new GoogleApiClient.Builder(LocationDecideMenueA.this)
						.addApi(LocationServices.API)
						.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks(){
							
							@Override
							public void onConnectionSuspended(int cause) {
								// Suspension and connection failure both end the screen without
								// setResult, so the caller receives RESULT_CANCELED rather than
								// code 1.
								proDialog.dismiss();
								Toast.makeText(LocationDecideMenueA.this, R.string.lbl_failure_search_gps, Toast.LENGTH_SHORT).show();
								if ( googleclient != null ){
									googleclient.disconnect();
								}
								googleclient = null;
								finish();
							}
							
							@Override
							public void onConnected(Bundle connectionHint) {
								// Asks for high-accuracy fixes every 1000 ms with no minimum
								// movement. Only the first fix delivered is used, because
								// onLocationChanged disconnects the client and finishes.
								LocationRequest req = LocationRequest.create(); 
								req.setFastestInterval( 1000 ); 
								req.setInterval( 1000 ); 
								req.setSmallestDisplacement( 0.0f ); 
								req.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY ); 
								LocationServices.FusedLocationApi.requestLocationUpdates(googleclient, req, new LocationListener() {
									@Override
									public void onLocationChanged(Location location) {
										proDialog.dismiss();
										// The launching intent itself is reused as the result, so
										// the caller's own extras (dep_des, first) travel back
										// alongside lat, lon and an empty name.
										Intent intent = getIntent();
										intent.putExtra("lat", location.getLatitude());
										intent.putExtra("lon", location.getLongitude());
										intent.putExtra("name", "");
										// 戻り値をセットして呼び出し元に戻る
										setResult(1, intent);
										if ( googleclient != null ){
											googleclient.disconnect();
										}
										googleclient = null;
										finish();
									}
								});
							}
						})
						.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener(){

							@Override
							public void onConnectionFailed(
									ConnectionResult result) {
								proDialog.dismiss();
								Toast.makeText(LocationDecideMenueA.this, R.string.lbl_failure_search_gps, Toast.LENGTH_SHORT).show();
								if ( googleclient != null ){
									googleclient.disconnect();
								}
								googleclient = null;
								finish();
								
							}}).build();
						googleclient.connect();
						
						proDialog = new ProgressDialog(LocationDecideMenueA.this);
						proDialog.setMessage(getResources().getString(R.string.lbl_searching_gps));
						proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						proDialog.setCancelable(true);

						// Cancelling the spinner only disconnects and drops the client. The screen
						// stays open, so the user can choose another row.
						proDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								Toast.makeText(LocationDecideMenueA.this, R.string.msg_cancele, Toast.LENGTH_SHORT).show();
								if ( googleclient != null ){
									googleclient.disconnect();
								}
								googleclient = null;
							}
						});
						proDialog.show();						
						break;
					// 地点取得（音声認識から）
					case 1:
						// The recognizer's answer is handled in onActivityResult under
						// SpeechRecognitionHelper.VOICE_RECOGNITION_REQUEST_CODE.
						SpeechRecognitionHelper.run(LocationDecideMenueA.this, dep_des);

						AppSetting appSetting = (AppSetting)getApplication();
						SharedPreferences prefs = appSetting.getLoginPreferences();
						Login login = appSetting.loadLoginPreference(prefs);

						// A page-transition entry tagged "Speech" is sent only when a stored login
						// with a non-null user id exists. Otherwise nothing is logged.
						if ( login != null && login.getUserid() != null ) {
							PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
							task.execute(login.getUserid(), "Speech");
						}
						break;
					// 地点取得（サジェスト入力から）
					case 2:
						// The autocomplete and facility screens receive dep_des. The map screen
						// instead receives the starting lat and lon.
						intent = new Intent(LocationDecideMenueA.this, AutocompleteA.class);
						intent.putExtra("dep_des", dep_des);
						startActivityForResult(intent, REQ_CODE_AUTOCOMPLETE);
						break;
					// 登録した施設情報から
					case 3:
						intent = new Intent(LocationDecideMenueA.this, FacilityListA.class);
						intent.putExtra("dep_des", dep_des);
						startActivityForResult(intent, REQ_CODE_MY_FACILITY);
						break;
					// 地図から選択
					case 4:
						intent = new Intent(LocationDecideMenueA.this, LocationMapA.class);
						intent.putExtra("lat", lat);
						intent.putExtra("lon", lon);
						startActivityForResult(intent, REQ_CODE_LOCATION_MAP);
						break;
					}
				}
			});
		}else{
			SpeechRecognitionHelper.run(LocationDecideMenueA.this, dep_des);
		}
	}

	@Override
	protected void onResume() {
		// Logs a visit to this screen under PAGE_TAG each time it comes to the foreground, but
		// only for a stored login with a user id.
		AppSetting appSetting = (AppSetting)getApplication();
		SharedPreferences prefs = appSetting.getLoginPreferences();
		Login login = appSetting.loadLoginPreference(prefs);
		
		if ( login != null && login.getUserid() != null ) {
			PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
			task.execute(login.getUserid(), PAGE_TAG);
		}

		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Each accepted branch copies name, lat and lon into getIntent() and finishes with code 1.
		// AppBean.GOTO_TOP_RESULT_CD finishes without setting a result. Any other code, such as a
		// back press in a child screen, leaves this menu open.
		super.onActivityResult(requestCode, resultCode, intent);
		// サジェスト入力の結果を受け取る
		if (requestCode == REQ_CODE_AUTOCOMPLETE){
			if (resultCode == 1) {
				Bundle extras = intent.getExtras();
				String name = extras.getString("name");
				double lat = extras.getDouble("lat");
				double lon = extras.getDouble("lon");

				Intent i = getIntent();
				i.putExtra("name", name);
				i.putExtra("lat", lat);
				i.putExtra("lon", lon);
				// 戻り値をセットして呼び出し元に戻る
				setResult(1, i);
				finish();

			} else if (resultCode == AppBean.GOTO_TOP_RESULT_CD) {
				finish();
			}
		}//音声コード
		else if (requestCode == SpeechRecognitionHelper.VOICE_RECOGNITION_REQUEST_CODE) {
			if(resultCode == RESULT_OK) {
				// 返り値チェック
				ArrayList<String> texts = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if ( texts.size() > 0 ) {
					Log.i("ONSEI_RESULT", "" + texts.size());
					StringBuilder sb = new StringBuilder();
					for ( String text : texts ) {
						sb.append(text);
					}
					Log.i("ONSEI_RESULT", sb.toString());
					// 確認メッセージを表示
					if ( !sb.toString().equals("") ){
						final String val =sb.toString();
						AlertDialog.Builder dialog = new AlertDialog.Builder(LocationDecideMenueA.this);
						dialog.setTitle(R.string.msg_speech_text);
						dialog.setMessage(val);

						// 確認メッセージを表示
						dialog.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// ok実行
								GeocodingAsyncHttpRequest request = new GeocodingAsyncHttpRequest();
								request.execute(val);
							}
						});
						dialog.setNegativeButton(R.string.confirm_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						dialog.setNeutralButton(R.string.confirm_retry, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								SpeechRecognitionHelper.run(LocationDecideMenueA.this, dep_des);
							}
						});
						dialog.setCancelable(true);
						dialog.create();
						
						final Dialog dlg = dialog.show();
						// Enlarges the dialog's message text (to size 30) so the recognized text
						// is easy to check.
						TextView textView = (TextView) dlg.findViewById(android.R.id.message);
						textView.setTextSize(30);
						
						// After 5000 ms, if the dialog is still showing, it is cancelled and the
						// text is geocoded as if OK had been pressed. Pressing any button closes
						// the dialog first, so the timer then does nothing.
						Handler handler = new Handler();
						handler.postDelayed(
								new Runnable() {
									@Override
									public void run() {
										if (dlg != null && dlg.isShowing()) {
											dlg.cancel(); // 時間が経過したらダイアログを閉じる
											GeocodingAsyncHttpRequest request = new GeocodingAsyncHttpRequest();
											request.execute(val);
										}
									}
								}
								, 5000); // 5秒後にダイアログを閉じるようにする。

					}
				}
			} else if (resultCode != RESULT_OK && first == 2) {
				finish();
			}
		}
		//選択された場所を受け取る。
		else if(requestCode == REQ_CODE_LOCATION_SELECT){
			// This request code answers the selection map opened by the async tasks when a search
			// returns more than one result.
			if(resultCode == 1) { 
				Bundle extras = intent.getExtras();
				String name = extras.getString("name");
				double lat = extras.getDouble("lat");
				double lon = extras.getDouble("lon");

				Intent i = getIntent();
				i.putExtra("name", name);
				i.putExtra("lat", lat);
				i.putExtra("lon", lon);
				// 戻り値をセットして呼び出し元に戻る
				setResult(1, i);
				finish();

			} else if (resultCode == AppBean.GOTO_TOP_RESULT_CD) {
				finish();
			}
		}
		else if(requestCode == REQ_CODE_LOCATION_MAP){
			// 地図選択の結果を受け取る
			if (resultCode == 1){ 
				Bundle extras = intent.getExtras();
				// The map screen returns coordinates only, so an empty name is sent back with
				// them.
				String name = "";
				double lat = extras.getDouble("lat");
				double lon = extras.getDouble("lon");

				Intent i = getIntent();
				i.putExtra("name", name);
				i.putExtra("lat", lat);
				i.putExtra("lon", lon);
				// 戻り値をセットして呼び出し元に戻る
				setResult(1, i);
				finish();

			} else if (resultCode == AppBean.GOTO_TOP_RESULT_CD) {
				finish();
			}
		}
		else if(requestCode == REQ_CODE_MY_FACILITY){
			if (resultCode == 1){ 
				Bundle extras = intent.getExtras();
				String name = extras.getString("name");
				double lat = extras.getDouble("lat");
				double lon = extras.getDouble("lon");

				Intent i = getIntent();
				i.putExtra("name", name);
				i.putExtra("lat", lat);
				i.putExtra("lon", lon);
				// 戻り値をセットして呼び出し元に戻る
				setResult(1, i);
				finish();

			} else if (resultCode == AppBean.GOTO_TOP_RESULT_CD) {
				finish();
			}
		}
	}
	
		/**
		 * Resolves spoken text to coordinates. doInBackground fetches and parses the JSON off the
		 * UI thread. onPostExecute, back on the UI thread, then returns a result, opens the
		 * selection map, or reports an error.
		 */
		class GeocodingAsyncHttpRequest extends AsyncTask<String, Void, Boolean>{
		/**
		 * Set only by UnknownHostException. Other I/O or parse errors leave it false, so those
		 * failures end as a not-found toast instead of the network dialog.
		 */
		private boolean network_error = false;
		private ProgressDialog prdialog = null;
		/**
		 * Stays null unless the response status is OK. With OK but no results, it is an empty
		 * list.
		 */
		private List<AddressResult> addressList = null;
		/**
		 * Kept for onPostExecute, which uses it both for the containment check and as the returned
		 * name.
		 */
		private String location_name = null;
		@Override
		protected Boolean doInBackground(String... args) {
			HttpURLConnection ucon = null;
			boolean ret = false;
			try {
				location_name = args[0];
				// Appends a locality component fixed to one city and the spoken text to the
				// GEOCODING_URL base, each UTF-8 URL-encoded so spaces and non-ASCII text survive
				// the query string.
				String url_str = AppBean.GEOCODING_URL + "&components=locality:" + URLEncoder.encode("横浜市", "utf-8") +  "&address=" + URLEncoder.encode(location_name, "utf-8");
				Log.i("GEOCODING_URL", url_str);
				URL url = new URL(url_str);
				StringBuilder jsonsb = new StringBuilder();
	
				try {
					ucon = (HttpURLConnection) url.openConnection();
					ucon.setReadTimeout(10000);
					ucon.setConnectTimeout(15000);
					ucon.setRequestMethod("GET");
					ucon.setDoOutput(true);
					ucon.setDoInput(true);
	
					// Lines are appended without newlines. The JSON parser does not need them.
					BufferedReader br = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
					String j = null;
					while ((j = br.readLine()) != null) {
						jsonsb.append(j);
					} 
	
				} finally {
					// Disconnects in finally, so the connection is released even when reading
					// throws.
					if (ucon != null) {
						ucon.disconnect();
					}
				}
				// JSON解析
				JSONObject json = new JSONObject(jsonsb.toString());
				// Any status other than OK leaves ret false. With OK and an empty results array,
				// ret is true but the list is empty, which onPostExecute also reports as not
				// found.
				if ( json.getString("status").equals("OK") ) {
					addressList = new ArrayList<AddressResult>();
					JSONArray json_ary = json.getJSONArray("results");
					if ( json_ary != null && json_ary.length() > 0 ){
						for ( int index = 0; index < json_ary.length(); index++ ) {
							JSONObject obj = json_ary.getJSONObject(index);
							String address = obj.getString("formatted_address");
							// Coordinates come from geometry.location. Its "lng" key is stored as
							// lon.
							double lat = obj.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
							double lon = obj.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
							
							AddressResult address_result = new AddressResult();
							address_result.setLat(lat);
							address_result.setLon(lon);
							address_result.setAddress(address);
							addressList.add(address_result);
						}
					}					
					ret = true;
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
		protected void onPreExecute(){
			super.onPreExecute();
			ProgressDialog dlg = new ProgressDialog(LocationDecideMenueA.this);
			dlg.setIndeterminate(false);
			// Because the dialog is not cancelable, back presses and outside touches never fire
			// the cancel listener that would cancel the task.
			dlg.setCancelable(false);
			dlg.setMessage(getResources().getText(R.string.lbl_search_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					GeocodingAsyncHttpRequest.this.cancel(true);
					dialog.dismiss();
				}
			});
			prdialog = dlg;
			prdialog.show();
		}
		@Override
		protected void onPostExecute(Boolean result){
			super.onPostExecute(result);
			if ( prdialog != null ) {
				prdialog.dismiss();
			}
			// For example, input "abcd" with one result whose formatted address contains "abcd"
			// returns that point. With one result not containing it, a not-found toast appears.
			// Two or more results open LocationSelectMapA.
			if ( !network_error ) {
				if ( result == true && addressList != null && addressList.size() > 0) {
					double[] lats = new double[addressList.size()];
					double[] lons = new double[addressList.size()];
					String[] addresses = new String[addressList.size()];
					int index = 0;
					for ( AddressResult address_result : addressList) {
						lats[index] = address_result.getLat();
						lons[index] = address_result.getLon();
						addresses[index] = address_result.getAddress();
						index++;
					}
					if ( index == 1 ) {
						// A single match is accepted only if its formatted address contains the
						// spoken text. This guards against a lone result that has nothing to do
						// with what was said.
						if (addresses[0].indexOf(location_name) != -1) {
							Intent i = getIntent();
							i.putExtra("name", location_name);
							i.putExtra("lat", lats[0]);
							i.putExtra("lon", lons[0]);
							// 戻り値をセットして呼び出し元に戻る
							setResult(1, i);
							finish();
						} else {
							Toast.makeText(LocationDecideMenueA.this, 
									R.string.error_notfound, Toast.LENGTH_SHORT).show();
						}
					} else {
						// The three arrays are parallel by index. input_str carries the spoken
						// text to the selection screen, and its answer arrives under
						// REQ_CODE_LOCATION_SELECT.
						Intent inte = new Intent(LocationDecideMenueA.this, LocationSelectMapA.class);
						inte.putExtra("lats", lats);
						inte.putExtra("lons", lons);
						inte.putExtra("addresses", addresses);
						inte.putExtra("input_str", location_name);
						startActivityForResult(inte, REQ_CODE_LOCATION_SELECT);
					}
				} else {
					Toast.makeText(LocationDecideMenueA.this, 
							R.string.error_notfound, Toast.LENGTH_SHORT).show();
				}
			} else {
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(LocationDecideMenueA.this);
				error_dialog.show();
			}
		}
	}

	/**
	 * Places API非同期HTTPリクエスト
	 */
	class PlaceApiTextAsyncHttpRequest extends AsyncTask<String, Void, Boolean> {

		/** ネットワークエラーかどうか */
		private boolean network_error = false;

		/** プログレスダイアログ */
		private ProgressDialog prdialog = null;

		/** Place API検索結果リスト */
		private List<AddressResult> addressList = null;
		
		/**
		 * Works like GeocodingAsyncHttpRequest but runs a text search. Results are named by each
		 * entry's "name" rather than its formatted address, and a single result is returned
		 * without the containment check.
		 */
		private String location_name = null;
		/**
		 * 非同期処理
		 */
		@Override
		protected Boolean doInBackground(String... args) {
			HttpURLConnection ucon = null;

			boolean ret = false;

			try {
				// 入力された地点名をURLに含んで送信
				location_name = args[0];
				// The query is the input text followed by "+in+" and a fixed area word, both UTF-8
				// encoded, with the server key appended as the last parameter.
				String url_str = AppBean.PLACE_API_TEXTSEARCH_URL + "&query=" + URLEncoder.encode(location_name, "utf-8") +  "+in+" + URLEncoder.encode("横浜", "utf-8") + "&key=" + AppBean.GOOGLE_KEY_FOR_SERVER_APPLICATION;
				Log.i("PLACE_API_TEXTSEARCH_URL", url_str);
				URL url = new URL(url_str);
				StringBuilder jsonsb = new StringBuilder();

				try {
					ucon = (HttpURLConnection) url.openConnection();
					ucon.setReadTimeout(10000);
					ucon.setConnectTimeout(15000);
					ucon.setRequestMethod("GET");
					ucon.setDoOutput(true);
					ucon.setDoInput(true);

					BufferedReader br = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
					String j = null;
					while ((j = br.readLine()) != null) {
						jsonsb.append(j);
					} 

				} finally {
					if (ucon != null) {
						ucon.disconnect();
					}
				}
				// JSON解析
				JSONObject json = new JSONObject(jsonsb.toString());
				if ( json.getString("status").equals("OK") ) {
					addressList = new ArrayList<AddressResult>();
					JSONArray json_ary = json.getJSONArray("results");
					if ( json_ary != null && json_ary.length() > 0 ){
						for ( int index = 0; index < json_ary.length(); index++ ) {
							JSONObject obj = json_ary.getJSONObject(index);
							// The place name, not a street address, fills the address field, so
							// the selection map lists names for this search.
							String address = obj.getString("name");
							double lat = obj.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
							double lon = obj.getJSONObject("geometry").getJSONObject("location").getDouble("lng");

							AddressResult address_result = new AddressResult();
							address_result.setLat(lat);
							address_result.setLon(lon);
							address_result.setAddress(address);
							addressList.add(address_result);
						}
					}					
					ret = true;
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

		/**
		 * 非同期処理の前処理
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialog dlg = new ProgressDialog(LocationDecideMenueA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(false);
			dlg.setMessage(getResources().getText(R.string.lbl_search_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					PlaceApiTextAsyncHttpRequest.this.cancel(true);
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
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if ( prdialog != null ) {
				prdialog.dismiss();
			}
			if ( !network_error ) {
				if ( result == true && addressList != null && addressList.size() > 0) {
					double[] lats = new double[addressList.size()];
					double[] lons = new double[addressList.size()];
					String[] addresses = new String[addressList.size()];
					int index = 0;
					for ( AddressResult address_result : addressList) {
						lats[index] = address_result.getLat();
						lons[index] = address_result.getLon();
						addresses[index] = address_result.getAddress();
						index++;
					}
					// Exactly one result is returned straight to the caller with the typed name
					// and code 1.
					if ( index == 1 ) {
							Intent i = getIntent();
							i.putExtra("name", location_name);
							i.putExtra("lat", lats[0]);
							i.putExtra("lon", lons[0]);
							setResult(1, i);
							finish();
					} else {
						Intent inte = new Intent(LocationDecideMenueA.this, LocationSelectMapA.class);
						inte.putExtra("lats", lats);
						inte.putExtra("lons", lons);
						inte.putExtra("addresses", addresses);
						// Unlike the geocoding task, no input_str is passed to the selection map
						// here.
						startActivityForResult(inte, REQ_CODE_LOCATION_SELECT);
					}
				} else {
					Toast.makeText(LocationDecideMenueA.this, 
							R.string.error_notfound, Toast.LENGTH_SHORT).show();
				}
			} else {
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(LocationDecideMenueA.this);
				error_dialog.show();
			}
		}
		
	}
}

/*
 * Lets the user pick a departure or destination place by typing into an auto-complete field, then
 * turns the chosen suggestion into coordinates and returns them to the caller. A Places API client
 * is connected in onStart and disconnected in onStop, and the suggestion adapter holds it only
 * while it is connected. Picking a suggestion starts GeocodingAsyncHttpRequest, which fetches JSON
 * over HTTP in the background and shows a spinner while it runs. On success it sets result code 1
 * with name, lat and lon extras and finishes. PlaceApiTextAsyncHttpRequest follows the same path
 * against a text-search endpoint.
 */
package jp.talvito.satto_choimobi;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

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
import jp.raltedex.choimobi.autocomplete.PlaceAutoCompleteAdapter;
import jp.raltedex.choimobi.bean.AddressResult;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutocompleteA extends FragmentActivity {
	
	/**
	 * Screen name sent with the user id in the page-transition log on each resume.
	 */
	private final String PAGE_TAG = "Autocomplete";
	
	private AutoCompleteTextView autocomp_text;
	
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Which field is being chosen, read from the "dep_des" extra: 1 shows the departure label, 2
	 * shows the destination label, and 0 ends the screen.
	 */
	private int dep_des;
	
	/**
	 * Supplies suggestion strings to autocomp_text; it receives the API client in onConnected and
	 * loses it on suspension or failure, so it may run without one.
	 */
	private PlaceAutoCompleteAdapter place_adapter;
	/**
	 * Bounds handed to the adapter; LatLngBounds takes the south-west corner first and the
	 * north-east second, and swapping the pairs makes it reject them.
	 */
	private static final LatLngBounds BOUNDS_GREATER_YOKOHAMA = new LatLngBounds(
			new LatLng(35.391940, 139.454970),    //SW boundary
			new LatLng(35.529524, 139.720702));   //NE boundary

	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_autocomplete);
		
		//Intentの取得
		Intent data = getIntent();
		// getInt falls back to 0, so a bundle without "dep_des" is treated the same as mode 0.
		Bundle extras = data.getExtras();
		if(extras != null){
			dep_des = extras.getInt("dep_des", 0);
		}else {
			finish();
		}
		
		// finish() only schedules the close, so the setup below still runs before the activity
		// goes away.
		if(dep_des == 0){
			finish();
		}
		
		TextView text_autocomplete_description = (TextView)findViewById(R.id.autocomplete_description_text);
		// Any value other than 1 or 2 keeps the layout's default label text.
		if(dep_des == 1) {
			text_autocomplete_description.setText(R.string.lbl_autocomplete_departure);
		} else if(dep_des == 2) {
			text_autocomplete_description.setText(R.string.lbl_autocomplete_destination);
		}
		
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		
		// Built here but connected only in onStart, so the callbacks below fire after
		// place_adapter has been assigned.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
		.addApi(Places.GEO_DATA_API)
        .addApi(Places.PLACE_DETECTION_API)
        .addConnectionCallbacks(mConnectionCallbacks)
        .addOnConnectionFailedListener(mOnConnectionFaildedListener)
        .build();
		
		//auto complete text
		autocomp_text = (AutoCompleteTextView)findViewById(R.id.autocomplete_text);
		autocomp_text.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					String str = place_adapter.getItem(position);
					String address_str = str;
					
					// Suggestions may have the form "name:address": "Station:1-2 Main St" gives
					// the name "Station" and geocodes "1-2 Main St". With no colon, both values
					// are the whole string. With two colons, as in "A:B:C", the name is "A" but
					// the whole string is geocoded.
					String[] vals = str.split(":");
					if(vals.length == 2){
						address_str = vals[1];
					}
		        	
		        	// A new task is made for each click, because an AsyncTask instance can run
		        	// only once.
		        	GeocodingAsyncHttpRequest request = new GeocodingAsyncHttpRequest();
		        	request.execute(vals[0], address_str);
				} catch (Exception e) {
					// Failures here are only printed, and the screen stays open.
					e.printStackTrace();
				}
			}
		});
		place_adapter = new PlaceAutoCompleteAdapter(this, R.layout.list_item_autocomplete, BOUNDS_GREATER_YOKOHAMA, null);
		autocomp_text.setAdapter(place_adapter);
		
		// Keeps the keyboard shown whenever this window gets focus, so typing can start at once.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	@Override
	protected void onStop() {
		// Paired with connect in onStart, so the client is held only while the activity is
		// visible.
		mGoogleApiClient.disconnect();
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		mGoogleApiClient.connect();
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		//バックグラウンド滞在時間を超過した場合は画面を終了する
		if(AppBean.backgroundOverTime() == true) {
			// When the app stayed in the background too long, this returns GOTO_TOP_RESULT_CD with
			// the launching intent and closes. The log below is still sent, because finish() does
			// not return.
			Intent intent_res = getIntent();
			this.setResult(AppBean.GOTO_TOP_RESULT_CD, intent_res);
			finish();
		}
		
		//画面遷移ログの送信
		AppSetting appSetting = (AppSetting)getApplication();
		SharedPreferences prefs = appSetting.getLoginPreferences();
		Login login = appSetting.loadLoginPreference(prefs);
		// The log is sent only for a stored login that has a user id.
		if(login != null && login.getUserid() != null){
			PageTransitionLogAsyncTask task_page_trans = new PageTransitionLogAsyncTask();
			task_page_trans.execute(login.getUserid(), PAGE_TAG);
		}
		
		super.onResume();
	}
	
	/**
	 * Keeps the adapter's client in step with the connection: it is set on connect and cleared on
	 * suspension.
	 */
	private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnectionSuspended(int arg0) {
			place_adapter.setGoogleApiClient(null);
		}
		@Override
		public void onConnected(Bundle arg0) {
			place_adapter.setGoogleApiClient(mGoogleApiClient);
		}
	};
	
	/**
	 * A failed connect leaves the adapter without a client; no retry is made here.
	 */
	private GoogleApiClient.OnConnectionFailedListener mOnConnectionFaildedListener = new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult arg0) {
			place_adapter.setGoogleApiClient(null);
		}
	};
	
	/**
	 * Arguments are the display name and the text to geocode. Its fields are written in
	 * doInBackground and read in onPostExecute on the UI thread.
	 */
	class GeocodingAsyncHttpRequest extends AsyncTask<String, Void, Boolean>{
		/**
		 * Set only for UnknownHostException; it chooses the network-error dialog over the
		 * search-error toast.
		 */
		private boolean network_error = false;
		private ProgressDialog prdialog = null;
		private List<AddressResult> addressList = null;
		private String input_name = null;
		@Override
		protected Boolean doInBackground(String... arg0) {
			boolean ret = false;
			try {
				input_name = arg0[0];
				String location_name = arg0[1];
				// Encoding as UTF-8 keeps spaces and non-ASCII characters intact in the query.
				String url_str = AppBean.GEOCODING_URL + "&address=" + URLEncoder.encode(location_name, "utf-8");
	        	Log.i("GEOCODING_URL", url_str);
	        	HttpURLConnection ucon = null;
	        	URL url = new URL(url_str);
	        	StringBuilder jsonsb = new StringBuilder();

				try {
					ucon = (HttpURLConnection)url.openConnection();
					// Times are in milliseconds: 15 s to connect and 10 s between reads. Exceeding
					// either throws an IOException subclass, so it counts as a search error, not a
					// network error.
					ucon.setReadTimeout(10000);
					ucon.setConnectTimeout(15000);
					ucon.setRequestMethod("GET");
					ucon.setDoOutput(true);
					ucon.setDoInput(true);

					BufferedReader br = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
					String line;
					while((line = br.readLine()) != null){
						jsonsb.append(line);
					}
				} finally {
					// Runs even when reading throws, so the connection is released before the
					// catch blocks below.
					if(ucon != null) ucon.disconnect();
				}
				JSONObject json = new JSONObject(jsonsb.toString());
				String status = json.getString("status");
				// Any status other than "OK" leaves ret false and addressList null, which
				// onPostExecute shows as a search error. A missing "status" key falls into the
				// generic Exception branch.
				if(status.equals("OK")){
					addressList = new ArrayList<AddressResult>();
					JSONArray json_ary = json.getJSONArray("results");
					// An "OK" response with no results still returns true, but the empty list
					// fails the size check in onPostExecute.
					if(json_ary != null && json_ary.length() > 0){
						for (int i = 0; i < json_ary.length(); i++) {
							JSONObject obj = json_ary.getJSONObject(i);
							String address = obj.getString("formatted_address");
							// A result without geometry.location throws and leaves ret false, so
							// results already collected are not used.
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
			}catch (UnknownHostException e) {
        		// Only this case counts as a network error. It is caught before IOException, its
        		// superclass, so that the IOException branch does not swallow it.
        		network_error = true;
            	Log.e("ERROR", e.toString());
            }catch (IOException e) {
				Log.e("ERROR", e.toString());
			}catch (Exception e) {
				Log.e("ERROR", e.toString());
			}
			
			return ret;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//ロード中ダイアログの生成
			ProgressDialog dlg = new ProgressDialog(AutocompleteA.this);
			dlg.setIndeterminate(false);
			// Not cancelable, so the back key does not dismiss the spinner while the request runs.
			dlg.setCancelable(false);
			//ロード中ダイアログ中に表示するテキストを設定
			dlg.setMessage(AutocompleteA.this.getResources().getText(R.string.lbl_search_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			//ダイアログキャンセル時に処理中の非同期処理をキャンセルする
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					GeocodingAsyncHttpRequest.this.cancel(true);
					dialog.dismiss();
				}
			});
			prdialog = dlg;
			//ロード中ダイアログの表示
			prdialog.show();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The spinner is dismissed first, so neither the toast nor the error dialog appears
			// under it.
			if(prdialog != null){
				prdialog.dismiss();
			}
			
			if (!network_error) {
				// Only the first result is used: with results [A, B], A's lat and lon are returned
				// together with the suggestion's name.
				if(result == true && addressList !=null && addressList.size() > 0) {
					//Intentの作成
					Intent intent = getIntent();
					
					//Extraデータの格納
					intent.putExtra("name", input_name);
					intent.putExtra("lat", addressList.get(0).getLat());
					intent.putExtra("lon", addressList.get(0).getLon());
					// Reuses the launching intent, so its original extras such as "dep_des" go
					// back to the caller along with name, lat and lon.
					setResult(1, intent);
					finish();
				} else {
					//検索エラーの場合
					Toast.makeText(AutocompleteA.this, R.string.error_text_location_search, Toast.LENGTH_SHORT).show();
					// The screen stays open, so the user can pick another suggestion.
					return;
				}
			} else {
				//ネットワークエラーの場合
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(AutocompleteA.this);
				error_dialog.show();
			}
		}
	}
	
	/**
	 * Same flow as GeocodingAsyncHttpRequest, but it takes a single free-text query, adds the
	 * server key to the URL, and returns the first result's "name" as the chosen name.
	 */
	class PlaceApiTextAsyncHttpRequest extends AsyncTask<String, Void, Boolean>{
		private boolean network_error = false;
		private ProgressDialog prdialog = null;
		private List<AddressResult> addressList = null;
		@Override
		protected Boolean doInBackground(String... arg0) {
			boolean ret = false;
			try {
				String location_name = arg0[0];
				String query_str = AppBean.PLACE_API_TEXTSEARCH_URL + "&query=" + URLEncoder.encode(location_name, "utf-8");
				String url_str = query_str + "&key=" + AppBean.GOOGLE_KEY_FOR_SERVER_APPLICATION;
	        	// Only query_str is logged, so the key appended to url_str stays out of the log.
	        	Log.i("PLACE_API_TEXTSEARCH_URL", query_str);
	        	HttpURLConnection ucon = null;
	        	URL url = new URL(url_str);
	        	StringBuilder jsonsb = new StringBuilder();

				try {
					ucon = (HttpURLConnection)url.openConnection();
					ucon.setReadTimeout(10000);
					ucon.setConnectTimeout(15000);
					ucon.setRequestMethod("GET");
					ucon.setDoOutput(true);
					ucon.setDoInput(true);

					BufferedReader br = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
					String line;
					while((line = br.readLine()) != null){
						// Each raw response line is also written to the log.
						Log.i("PLACE_API_TEXTSEARCH_URL", line);
						jsonsb.append(line);
					}
				} finally {
					if(ucon != null) ucon.disconnect();
				}
				JSONObject json = new JSONObject(jsonsb.toString());
				String status = json.getString("status");
				if(status.equals("OK")){
					addressList = new ArrayList<AddressResult>();
					JSONArray json_ary = json.getJSONArray("results");
					if(json_ary != null && json_ary.length() > 0){
						for (int i = 0; i < json_ary.length(); i++) {
							JSONObject obj = json_ary.getJSONObject(i);
							// Reads the place "name" field rather than "formatted_address", and
							// onPostExecute returns it as the name.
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
			}catch (UnknownHostException e) {
        		network_error = true;
            	Log.e("ERROR", e.toString());
            }catch (IOException e) {
				Log.e("ERROR", e.toString());
			}catch (Exception e) {
				Log.e("ERROR", e.toString());
			}
			
			return ret;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//ロード中ダイアログの生成
			ProgressDialog dlg = new ProgressDialog(AutocompleteA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(false);
			//ロード中ダイアログ中に表示するテキストを設定
			dlg.setMessage(AutocompleteA.this.getResources().getText(R.string.lbl_search_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			//ダイアログキャンセル時に処理中の非同期処理をキャンセルする
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					PlaceApiTextAsyncHttpRequest.this.cancel(true);
					dialog.dismiss();
				}
			});
			prdialog = dlg;
			//ロード中ダイアログの表示
			prdialog.show();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(prdialog != null){
				prdialog.dismiss();
			}
			
			if (!network_error) {
				if(result == true && addressList !=null && addressList.size() > 0) {
					//Intentの作成
					Intent intent = getIntent();
					
					//Extraデータの格納
					intent.putExtra("name", addressList.get(0).getAddress());
					intent.putExtra("lat", addressList.get(0).getLat());
					intent.putExtra("lon", addressList.get(0).getLon());
					setResult(1, intent);
					finish();
				} else {
					//検索エラーの場合
					Toast.makeText(AutocompleteA.this, R.string.error_text_location_search, Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				//ネットワークエラーの場合
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(AutocompleteA.this);
				error_dialog.show();
			}
		}
	}
}

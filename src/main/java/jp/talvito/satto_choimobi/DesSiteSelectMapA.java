/*
 * Shows a map of the sites a booked car can be returned to, and lets the user switch the booking's
 * return site by tapping a marker's info window. onCreate reads site_cd and booking_request_no
 * from the intent, sets up the map, then starts ReturnableSiteAsyncHttpRequest. That task fetches
 * the returnable sites, draws one marker per site and fills site_list in the same order as the
 * markers. A tap on an info window finds its Site by that shared order, and either closes the
 * screen for the current site or runs ChangeDesSiteAsyncHttpRequest, which posts the change and
 * returns RESULT_OK on success.
 */
package jp.talvito.satto_choimobi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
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
import jp.raltedex.choimobi.bean.SiteState;
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class DesSiteSelectMapA extends FragmentActivity {

	/**
	 * Page name sent with the page-transition log in onResume.
	 */
	private final String PAGE_TAG = "DesSiteSelectMap";

	/**
	 * Code of the booking's current return site; its marker gets the second flag icon, and tapping
	 * it closes the screen without a server call.
	 */
	private String site_cd;
	private String booking_request_no;

	private GoogleMap googlemap;

	/**
	 * Flag icons: des_site_icon for other returnable sites, des_prop_site_icon for the current
	 * site.
	 */
	private BitmapDescriptor des_site_icon;
	private BitmapDescriptor des_prop_site_icon;

	/**
	 * Sites in the same order the markers were added, so a marker's position in the add order
	 * indexes this list; stays null until the fetch succeeds.
	 */
	private List<Site> site_list = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_des_site_map);

		des_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_flag01);
		des_prop_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_flag03);

		ActionBar actionBar = getActionBar();
		actionBar.hide();
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.googlemap);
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
		googlemap.setInfoWindowAdapter(new CustomInfoAdapter());

		Intent data = this.getIntent();
		Bundle extras = data.getExtras();
		// Both extras are required; if either is missing the screen closes before any request is
		// made.
		this.site_cd = extras.getString("site_cd", null);
		this.booking_request_no = extras.getString("booking_request_no", null);

		if(this.site_cd == null || this.booking_request_no == null){
			this.finish();
			return;
		}

		// Started only after googlemap is ready, because onPostExecute adds markers to it.
		ReturnableSiteAsyncHttpRequest request = new ReturnableSiteAsyncHttpRequest();
		request.execute(new String[]{});
	}

	@Override
	protected void onResume() {
		// Logs the visit only when a stored login with a user id exists; the log request runs in
		// its own task.
		AppSetting appSetting = (AppSetting)getApplication();

		// 保存しているログイン情報を読み込み
		SharedPreferences prefs = appSetting.getLoginPreferences();
		Login login = appSetting.loadLoginPreference(prefs);

		// ログイン通過認証を経ていれば遷移情報をログ
		if(login != null){
			if(login.getUserid() != null){
				PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
				task.execute(new String[]{login.getUserid(), this.PAGE_TAG});
			}
		}

		super.onResume();
	}


	/**
	 * Loads the returnable sites: doInBackground parses the response into site_state_list off the
	 * UI thread, and onPostExecute draws the markers and wires the info-window click on the UI
	 * thread.
	 */
	class ReturnableSiteAsyncHttpRequest extends AsyncTask<String, Void, Integer>{
		/**
		 * Set only for UnknownHostException; onPostExecute checks it before the result code, so a
		 * host lookup failure shows the network dialog instead of the not-found toast.
		 */
		private boolean network_error = false;

		private ProgressDialog prdialog = null;

		/**
		 * Built only when the server reports success and sends at least one site.
		 */
		private List<SiteState> site_state_list = null;

		@Override
		protected Integer doInBackground(String... params) {
			// Stays 0 for any exception, a result other than "1", or an empty site list; only a
			// non-empty list sets it to 1.
			int ret = 0;
			try{
				URL url = new URL(AppBean.API_SERVER_URL+"ReturnableSiteServlet");
				StringBuilder jsonsb = new StringBuilder();
				HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
				try{
					ucon.setRequestMethod("GET");
					ucon.setUseCaches(false);
					ucon.setDoOutput(true);
					ucon.setConnectTimeout(10000);
					ucon.setReadTimeout(20000);

					BufferedReader bufferReader = new BufferedReader(
						new InputStreamReader(ucon.getInputStream() , "UTF-8")
					);
					// Lines are joined with no separator, which is enough because the body is
					// parsed as one JSON object.
					while(true){
						String str = bufferReader.readLine();
						if(str == null){
							break;
						}
						jsonsb.append(str);
					}
					bufferReader.close();
				}
				finally{
					ucon.disconnect();
				}

				JSONObject json = new JSONObject(jsonsb.toString());
				String result = json.getString("result");

				if(result.equals("1")){

					JSONArray site_state_jsons = json.getJSONArray("site_states");
					// An empty site_states array leaves ret at 0, so the user sees the not-found
					// toast rather than an empty map.
					if(site_state_jsons.length() != 0){
						this.site_state_list = new ArrayList<SiteState>();

						for(int i = 0; i < site_state_jsons.length(); i++){
							JSONObject site_state_json = site_state_jsons.getJSONObject(i);
							String site_cd = site_state_json.getString("site_cd");
							String site_name = site_state_json.getString("site_name");
							String site_class = site_state_json.getString("site_class");
							String remark_text = site_state_json.getString("remark_text");
							double site_lat = site_state_json.getDouble("site_lat");
							double site_lon = site_state_json.getDouble("site_lon");
							String business_start_time = site_state_json.getString("business_start_time");
							String business_end_time = site_state_json.getString("business_end_time");
							int bookable_cars = site_state_json.getInt("bookable_cars");
							int returnable_cars = site_state_json.getInt("returnable_cars");

							SiteState site_state = new SiteState();
							site_state.setSite_cd(site_cd);
							site_state.setSite_name(site_name);
							site_state.setSite_class(site_class);
							site_state.setRemark_text(remark_text);
							site_state.setSite_lat(site_lat);
							site_state.setSite_lon(site_lon);
							site_state.setBusiness_start_time(business_start_time);
							site_state.setBusiness_end_time(business_end_time);
							site_state.setBookable_cars(bookable_cars);
							site_state.setReturnable_cars(returnable_cars);

							this.site_state_list.add(site_state);
						}
						ret = 1;
					}
				}
			}
			catch(UnknownHostException e){
				this.network_error = true;
				Log.e("ERROR", e.toString());
			}
			catch(IOException e){
				Log.e("ERROR", e.toString());
			}
			catch(Exception e){
				Log.e("ERROR", e.toString());
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			ProgressDialog dlg = new ProgressDialog(DesSiteSelectMapA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			dlg.setMessage(DesSiteSelectMapA.this.getResources().getText(R.string.lbl_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cancelling the loading dialog stops the task and closes the whole screen, since
			// nothing can be chosen without the site list.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ReturnableSiteAsyncHttpRequest.this.cancel(true);
					dialog.dismiss();
					DesSiteSelectMapA.this.finish();
				}
			});

			this.prdialog = dlg;
			this.prdialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (this.prdialog != null)
				this.prdialog.dismiss();

			if(!this.network_error){
				if(result == 1){
					HashMap<String, Site> siteMap = Site.getSiteCodeMap();

					DesSiteSelectMapA.this.site_list = new ArrayList<Site>();

					SiteState current_site_state = null;
					for(SiteState site_state : this.site_state_list){

						LatLng latlng = new LatLng(site_state.getSite_lat(), site_state.getSite_lon());
						MarkerOptions options = new MarkerOptions()
						  .position(latlng)
						  .icon(DesSiteSelectMapA.this.des_site_icon);

						// The current site replaces the default options so it is drawn with the
						// other flag icon.
						if(site_state.getSite_cd().equals(DesSiteSelectMapA.this.site_cd)){
							current_site_state = site_state;

							options = new MarkerOptions()
							  .position(latlng)
							  .icon(DesSiteSelectMapA.this.des_prop_site_icon);
						}

						googlemap.addMarker(options);
						// Added right after its marker, which keeps list index and marker add
						// order the same.
						DesSiteSelectMapA.this.site_list.add(siteMap.get(site_state.getSite_cd()));
					}

					// The current site is not in the returnable list, so its marker is built from
					// the locally held site code map and appended last.
					if(current_site_state == null){
						Site current_site = siteMap.get(DesSiteSelectMapA.this.site_cd);

						current_site_state = new SiteState();
						current_site_state.setSite_cd(current_site.getSite_cd());
						current_site_state.setSite_name(current_site.getSite_name());
						current_site_state.setSite_lat(current_site.getLat());
						current_site_state.setSite_lon(current_site.getLon());
						// Only the code, name and position are copied from Site; returnable cars
						// is set to 1.
						current_site_state.setReturnable_cars(1);

						LatLng latlng = new LatLng(current_site_state.getSite_lat(), current_site_state.getSite_lon());
						MarkerOptions options = new MarkerOptions()
						  .position(latlng)
						  .icon(DesSiteSelectMapA.this.des_prop_site_icon);

						googlemap.addMarker(options);
						// Appended after its marker so it gets the last index, matching the last
						// marker added.
						DesSiteSelectMapA.this.site_list.add(siteMap.get(current_site_state.getSite_cd()));
					}

					// The camera always centres on the current site at zoom 13, whether it came
					// from the server list or the fallback.
					googlemap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(current_site_state.getSite_lat(), current_site_state.getSite_lon()), 13 ));

					googlemap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
						@Override
						public void onInfoWindowClick(Marker marker) {
							// 情報ウィンドウをクリックしたときの処理
							int index = Integer.valueOf(marker.getId().replace("m", ""));

							Site site = site_list.get(index);
							if(site.getSite_cd().equals(DesSiteSelectMapA.this.site_cd)){
								DesSiteSelectMapA.this.finish();
							}
							else{
								ChangeDesSiteAsyncHttpRequest request = new ChangeDesSiteAsyncHttpRequest();
								request.execute(new String[]{site.getSite_cd()});
							}
						}
					});
				}
				else{
					Toast.makeText(DesSiteSelectMapA.this, R.string.error_notfound, Toast.LENGTH_LONG).show();
				}
			}
			else{
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(DesSiteSelectMapA.this);
				error_dialog.show();
			}
		}
	}

	/**
	 * Sends the chosen site code to the check-in endpoint and, on success, closes the map screen
	 * with RESULT_OK.
	 */
	class ChangeDesSiteAsyncHttpRequest extends AsyncTask<String, Void, Integer>{
		private boolean network_error = false;

		private ProgressDialog prdialog = null;

		/**
		 * Server-supplied error text, shown instead of the generic failure toast when present.
		 */
		private String message = null;

		@Override
		protected Integer doInBackground(String... params) {
			int ret = 0;
			try{
				// The target site code is passed as the only execute argument from the info-window
				// click.
				String site_cd = params[0];

				URL url = new URL(AppBean.API_SERVER_URL+"CheckinServlet");
				StringBuilder jsonsb = new StringBuilder();
				HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
				try{
					ucon.setRequestMethod("POST");
					ucon.setUseCaches(false);
					ucon.setDoOutput(true);
					ucon.setConnectTimeout(10000);
					ucon.setReadTimeout(20000);

					AppSetting appSetting = (AppSetting)getApplication();
					SharedPreferences prefs = appSetting.getLoginPreferences();
					Login login = appSetting.loadLoginPreference(prefs);

					// Form body: user id from the stored login, the booking number from the
					// intent, the new site code, and type=4.
					String parameterString = "user_id="+login.getUserid()+"&booking_request_no="+DesSiteSelectMapA.this.booking_request_no+"&site_cd="+site_cd+"&type=4";
					PrintWriter printWriter = new PrintWriter(ucon.getOutputStream());
					printWriter.print(parameterString);
					printWriter.close();

					BufferedReader bufferReader = new BufferedReader(
						new InputStreamReader(ucon.getInputStream() , "UTF-8")
					);
					while(true){
						String str = bufferReader.readLine();
						if(str == null){
							break;
						}
						jsonsb.append(str);
					}
					bufferReader.close();
				}
				finally{
					ucon.disconnect();
				}

				JSONObject json = new JSONObject(jsonsb.toString());
				String result = json.getString("result");

				if(result.equals("1")){
					ret = 1;
				}

				// Read whether or not the call succeeded; it only matters in the failure branch of
				// onPostExecute.
				if(json.has("error_message")){
					this.message = json.getString("error_message");
				}

			}
			catch(UnknownHostException e){
				this.network_error = true;
				Log.e("ERROR", e.toString());
			}
			catch(IOException e){
				Log.e("ERROR", e.toString());
			}
			catch(Exception e){
				Log.e("ERROR", e.toString());
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			ProgressDialog dlg = new ProgressDialog(DesSiteSelectMapA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			dlg.setMessage(DesSiteSelectMapA.this.getResources().getText(R.string.lbl_checkin_change_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Unlike the loading dialog, cancelling here keeps the map open so another site can be
			// tapped.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ChangeDesSiteAsyncHttpRequest.this.cancel(true);
					dialog.dismiss();
				}
			});

			this.prdialog = dlg;
			this.prdialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (this.prdialog != null)
				this.prdialog.dismiss();

			if(!this.network_error){
				if(result == 1){
					// The activity's own launch intent is handed back as the result data.
					Intent intent = DesSiteSelectMapA.this.getIntent();
					DesSiteSelectMapA.this.setResult(Activity.RESULT_OK, intent);

					// The toast is shown after finishing; it still appears because it is built
					// with the activity context before that context is destroyed.
					DesSiteSelectMapA.super.finish();
					Toast.makeText(DesSiteSelectMapA.this, R.string.msg_change_des_site_success, Toast.LENGTH_LONG).show();
				}
				else{
					if(this.message != null){
						Toast.makeText(DesSiteSelectMapA.this, this.message, Toast.LENGTH_LONG).show();
					}
					else{
						Toast.makeText(DesSiteSelectMapA.this, R.string.msg_change_des_site_failure, Toast.LENGTH_LONG).show();
					}
				}
			}
			else{
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(DesSiteSelectMapA.this);
				error_dialog.show();
			}
		}
	}

	/**
	 * Keeps the default info-window frame and fills it with one fixed layout.
	 */
	private class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {
		@Override
		public View getInfoWindow(Marker marker) {
			// nullでデフォルトの枠を使用し、中身はgetInfoContentsで表示
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			// Inflate custom info window
			return DesSiteSelectMapA.this.getLayoutInflater().inflate(R.layout.infowindow, null);
		}
	}
}

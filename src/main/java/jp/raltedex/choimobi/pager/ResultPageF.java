/*
 * Shows one departure/destination pair result: the pickup and drop-off site names with
 * straight-line distances, a map with up to four markers, and a button that either asks to check
 * in or closes the screen. onActivityCreated binds the views and icons and then requests the map;
 * onMapReady places the markers, which stay locked until the toggle button unlocks the map.
 * Confirming check-in starts a background POST. On success the activity finishes with RESULT_OK;
 * otherwise a toast or a network-error dialog is shown. The icons must be created before the map
 * is requested, because onMapReady reads them.
 */
package jp.raltedex.choimobi.pager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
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

import jp.talvito.satto_choimobi.R;
import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.bean.DepDesPairResult;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.common.ResultCode;
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;

import org.json.JSONObject;

public class ResultPageF extends Fragment implements OnMapReadyCallback {

	private Button checkin_btn;
	private GoogleMap googlemap;
	private Button google_enable_btn;
	private TextView dep_station_text;
	private TextView des_station_text;
	private DepDesPairResult result;
	/**
	 * When true, the bottom button asks to check in; when false, it becomes a gray return-to-top
	 * button that only finishes the activity.
	 */
	private boolean checkin_f = true;
	/**
	 * Tracks whether map gestures are unlocked. It starts false, only the toggle button flips it,
	 * and the marker click listener reads it.
	 */
	private boolean googlemap_enabled = false;

	private BitmapDescriptor dep_icon;
	private BitmapDescriptor des_icon;
	private BitmapDescriptor car_icon;
	private BitmapDescriptor parking_icon;

	public ResultPageF(DepDesPairResult _result, boolean _checkin_f) {
		this.result = _result;
		this.checkin_f = _checkin_f;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the pager adds the returned view to its container itself.
        return inflater.inflate(R.layout.fragment_result, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

		this.checkin_btn = (Button)this.getView().findViewById(R.id.checkin_button);
		// One listener class serves both buttons and tells them apart by comparing these exact tag
		// strings.
		this.checkin_btn.setTag("checkin_btn");
		this.checkin_btn.setOnClickListener(new ButtonClickListener());
		if(!this.checkin_f) {
			this.checkin_btn.setText(R.string.lbl_return_top);
			this.checkin_btn.setBackgroundResource(R.drawable.button_gray);
			this.checkin_btn.setTextColor(Color.BLACK);
		}

		/* 地図上に表示されるアイコンを生成 */
		this.dep_icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_s);
		this.des_icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_g);
		this.car_icon = BitmapDescriptorFactory.fromResource(R.drawable.car2);
		this.parking_icon = BitmapDescriptorFactory.fromResource(R.drawable.park2);

		this.dep_station_text = (TextView)this.getView().findViewById(R.id.dep_station_text);
		this.des_station_text = (TextView)this.getView().findViewById(R.id.des_station_text);
		// The distances are cast to int, which truncates them, so 152.9 is shown as 152m.
		this.dep_station_text.setText("乗車：" + this.result.getDep_site().getSite_name() + "(直線：" + (int)this.result.getDistanceToDepSite() + "m)");
		this.des_station_text.setText("降車：" + this.result.getDes_site().getSite_name() + "(直線：" + (int)this.result.getDistanceToDesSite() + "m)");

		this.google_enable_btn = (Button) this.getView().findViewById(R.id.google_enable_btn);
		this.google_enable_btn.setTag("google_enable_btn");
		this.google_enable_btn.setOnClickListener(new ButtonClickListener());

		// The code reuses an existing map fragment, looking first in the activity's manager and
		// then in the child manager. It commits a new one into the container only when neither has
		// one.
		SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.googlemap_result);
		if(mapFragment==null) {
			FragmentManager fm = this.getChildFragmentManager();
			mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.googlemap_result);
			if(mapFragment==null) {
				mapFragment = SupportMapFragment.newInstance();
				fm.beginTransaction().replace(R.id.googlemap_result,mapFragment).commit();
			}
		}
		// The map, its controls, the markers and the camera are set only after the map reports it
		// is ready: a map fragment committed just above has no map until its view is made.
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googlemap = googleMap;

		/* 地図のコントロールを操作不可 */
		UiSettings settings = this.googlemap.getUiSettings();
		// The map starts locked; only the toggle button turns gestures back on.
		settings.setAllGesturesEnabled(false);
		this.googlemap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		this.googlemap.setMyLocationEnabled(false);
		// Returning true consumes the click, so no info window opens. Returning false lets the
		// default behavior show the marker's title and snippet. As a result, markers show nothing
		// while the map is locked.
		this.googlemap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				/* 無効中の場合はinfowindowを表示させない */
				return !googlemap_enabled;
			}
		});

		// Every placed marker position is added here so that the camera can fit all of them.
		LatLngBounds.Builder boundBuilder = LatLngBounds.builder();

		/* 乗車時の座標にピンを設置 */
		if( this.result.getDep_lat()!=0 && this.result.getDep_lon()!=0 ) {
			// A zero latitude or longitude counts as "no position": the marker is skipped and the
			// point stays out of the bounds.
			LatLng location = new LatLng(this.result.getDep_lat(), this.result.getDep_lon());
			MarkerOptions options = new MarkerOptions();
			options.position(location);
			options.icon(this.dep_icon);
			this.googlemap.addMarker(options);

			boundBuilder.include(location);
		}

		/* 降車時の座標にピンを設置 */
		if(this.result.getDes_lat()!=0 && this.result.getDes_lon()!=0) {
			LatLng location = new LatLng(this.result.getDes_lat(), this.result.getDes_lon());
			MarkerOptions options = new MarkerOptions();
			options.position(location);
			options.icon(this.des_icon);
			this.googlemap.addMarker(options);

			boundBuilder.include(location);
		}

		/* 乗車可能な場所のピンを設置 */
		if(this.result.getDep_site()!=null) {
			// Site markers carry a title and a snippet in the form "open-time label:start - end",
			// which are visible only after unlocking. The site state object is read whenever the
			// site is present.
			LatLng location = new LatLng(this.result.getDep_site().getLat(), this.result.getDep_site().getLon());
			MarkerOptions options = new MarkerOptions();
			options.position(location);
			options.icon(this.car_icon);
			options.title(this.result.getDep_site().getSite_name());
			options.snippet(this.getResources().getString(R.string.lbl_open_time) + ":" + this.result.getDep_site_state().getBusiness_start_time() + " - " + this.result.getDep_site_state().getBusiness_end_time());
			this.googlemap.addMarker(options);

			boundBuilder.include(location);
		}

		/* 降車可能な場所のピンを設置 */
		if(this.result.getDes_site()!=null) {
			LatLng location = new LatLng(this.result.getDes_site().getLat(), this.result.getDes_site().getLon());
			MarkerOptions options = new MarkerOptions();
			options.position(location);
			options.icon(this.parking_icon);
			options.title(this.result.getDes_site().getSite_name());
			options.snippet(this.getResources().getString(R.string.lbl_open_time) + ":" + this.result.getDes_site_state().getBusiness_start_time() + " - " + this.result.getDes_site_state().getBusiness_end_time());
			this.googlemap.addMarker(options);

			boundBuilder.include(location);
		}

		// build() needs at least one included point. The 150-pixel padding keeps the markers away
		// from the map edges.
		CameraUpdate cameraUd = CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), 150);
		this.googlemap.moveCamera(cameraUd);
	}

	class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			String tag = (String) v.getTag();

			if(tag.equals("google_enable_btn")) {
				// The toggle flips between locked and unlocked, and the button background changes
				// to show the current state.
				if(ResultPageF.this.googlemap_enabled) {
					/* 地図のコントロールを操作不可 */
					UiSettings settings = ResultPageF.this.googlemap.getUiSettings();
					// Locking turns off every gesture in one call and hides the my-location layer.
					settings.setAllGesturesEnabled(false);
					ResultPageF.this.googlemap.setMyLocationEnabled(false);

					ResultPageF.this.googlemap_enabled = false;
					ResultPageF.this.google_enable_btn.setBackgroundResource(R.drawable.googlemap_icon2);
				} else {
					/* 地図のコントロールを操作可能に */
					UiSettings settings = ResultPageF.this.googlemap.getUiSettings();
					// Unlocking enables each gesture separately, along with the compass and the
					// my-location layer.
					settings.setCompassEnabled(true);
					settings.setRotateGesturesEnabled(true);
					settings.setTiltGesturesEnabled(true);
					settings.setZoomGesturesEnabled(true);
					settings.setScrollGesturesEnabled(true);
					ResultPageF.this.googlemap.setMyLocationEnabled(true);

					ResultPageF.this.googlemap_enabled = true;
					ResultPageF.this.google_enable_btn.setBackgroundResource(R.drawable.googlemap_icon1);
				}
			} else if(tag.equals("checkin_btn")) {
				if(ResultPageF.this.checkin_f) {
					//チェックインボタンが押下された場合の処理
					AlertDialog.Builder dialog = new AlertDialog.Builder (new ContextThemeWrapper(ResultPageF.this.getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog));

					dialog.setTitle(R.string.msg_checkin_confirm);
					dialog.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A new task is made on each confirmation, because an AsyncTask
							// instance can be executed only once.
							CheckinAsyncHttpRequest async_task = new CheckinAsyncHttpRequest();
							async_task.execute();	//非同期処理の開始
						}
					});
					// A null listener means "No" just closes the dialog.
					dialog.setNegativeButton(R.string.confirm_no,null);
					dialog.setCancelable(true);
					dialog.create();
					dialog.show();
				} else {
					//トップへボタンが押下された場合の処理
					ResultPageF.this.getActivity().finish();
				}
			}
		}
	}

	/**
	 * Runs the check-in request off the UI thread. onPreExecute shows a progress dialog,
	 * doInBackground posts the pair and parses the JSON reply, and onPostExecute reports the
	 * outcome. The three fields below are written in the background and read afterwards in
	 * onPostExecute.
	 */
	class CheckinAsyncHttpRequest extends AsyncTask<String, Void, Integer> {

		/**
		 * Only an unknown-host failure sets this flag. Any other failure leaves it false, so it
		 * ends in the failure toast instead of the dialog.
		 */
		private boolean network_error = false;
		private ProgressDialog prdialog = null;
		private String error_message = null;

		@Override
		protected Integer doInBackground(String... params) {

			// 0 stands for any failure; only a reply whose "result" is "1" replaces it with
			// ResultCode.SUCCESS.
			int ret = 0;

			try {
				URL url = new URL(AppBean.API_SERVER_URL + "CheckinServlet");
				StringBuilder jsonsb = new StringBuilder();

				HttpURLConnection ucon = (HttpURLConnection) url.openConnection();

				try {
					ucon.setRequestMethod("POST");
					ucon.setUseCaches(false);
					ucon.setDoOutput(true);
					// The connect timeout is 5 seconds and the read timeout is 10 seconds.
					// Exceeding either throws an IOException subclass, which is caught below and
					// leaves the result at 0.
					ucon.setConnectTimeout(5000);
					ucon.setReadTimeout(10000);

					// The user id comes from the login preferences saved on the application
					// object, so the application must be an AppSetting.
					AppSetting appSetting = (AppSetting) ResultPageF.this.getActivity().getApplication();
					SharedPreferences prefs = appSetting.getLoginPreferences();
					Login login = appSetting.loadLoginPreference(prefs);

					String userIdParam = "user_id=" + login.getUserid();
					String depLatParam = "dep_lat=" + ResultPageF.this.result.getDep_lat();
					String depLonParam = "dep_lon=" + ResultPageF.this.result.getDep_lon();
					String desLatParam = "des_lat=" + ResultPageF.this.result.getDes_lat();
					String desLonParam = "des_lon=" + ResultPageF.this.result.getDes_lon();
					// Only the two names are URL-encoded as UTF-8. Coordinates and site codes are
					// written as Java prints them, for example 35.68.
					String depNameParam = "dep_name=" + URLEncoder.encode(String.valueOf(ResultPageF.this.result.getDep_name()), "UTF-8");
					String desNameParam = "des_name=" + URLEncoder.encode(String.valueOf(ResultPageF.this.result.getDes_name()), "UTF-8");
					// Both sites must be present here; if either is absent, the resulting
					// exception is caught by the last catch and the check-in counts as failed.
					String depSiteCdParam = "dep_site_cd=" + ResultPageF.this.result.getDep_site().getSite_cd();
					String desSiteCdParam = "des_site_cd=" + ResultPageF.this.result.getDes_site().getSite_cd();

					PrintWriter printWriter = new PrintWriter(ucon.getOutputStream());
					// The body is form-encoded as "type=1&user_id=...&dep_lat=...", with the
					// fields joined by "&" in this fixed order.
					printWriter.print("type=1" + "&"
									+ userIdParam + "&"
									+ depLatParam + "&"
									+ depLonParam  + "&"
									+ desLatParam + "&"
									+ desLonParam + "&"
									+ depNameParam + "&"
									+ desNameParam + "&"
									+ depSiteCdParam + "&"
									+ desSiteCdParam);
					// Closing the writer flushes the body, and that must happen before the
					// response is read.
					printWriter.close();

					BufferedReader bufferReader = new BufferedReader(new InputStreamReader(ucon.getInputStream(), "UTF-8"));
					String line;

					// The lines are joined without separators, which leaves the JSON text intact.
					while( (line = bufferReader.readLine()) != null ) {
						jsonsb.append(line);
					}

					bufferReader.close();
				} finally {
					// The connection is released whether the exchange succeeded or threw.
					ucon.disconnect();
				}

				JSONObject json = new JSONObject(jsonsb.toString());

				// A "result" of "1" means success. A "0" with an error_message passes the server's
				// text to the toast. Any other value falls back to the generic message.
				if(json.getString("result").equals("1")) {
					ret = ResultCode.SUCCESS;
				} else if(json.getString("result").equals("0") && json.has("error_message")) {
					this.error_message = json.getString("error_message");
				}

			} catch(UnknownHostException e) {
				// An unknown host marks the failure as a network error so that onPostExecute shows
				// the dialog instead of a toast.
				this.network_error = true;
				Log.e("ERROR", e.toString());
			} catch(IOException e) {
				Log.e("ERROR", e.toString());
			} catch(Exception e) {
				// This catch also covers a reply that is not valid JSON or that lacks a "result"
				// key; both leave the result at 0.
				Log.e("ERROR", e.toString());
			}

			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The progress dialog is shown on the UI thread before the background work starts.
			ProgressDialog dlg = new ProgressDialog(ResultPageF.this.getActivity());
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			dlg.setMessage(ResultPageF.this.getResources().getText(R.string.lbl_checkin_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// cancel(true) interrupts the background thread. After cancellation, AsyncTask
					// skips onPostExecute, so no toast appears and the activity does not finish.
					CheckinAsyncHttpRequest.this.cancel(true);
					dialog.dismiss();
				}
			});

			this.prdialog = dlg;
			this.prdialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if(this.prdialog!=null)
				this.prdialog.dismiss();

			if(!this.network_error) {
				if(result == ResultCode.SUCCESS) {
					// The activity's own starting intent is returned as result data with
					// RESULT_OK, so the caller can tell that the check-in succeeded.
					Intent intent = ResultPageF.this.getActivity().getIntent();
					ResultPageF.this.getActivity().setResult(Activity.RESULT_OK, intent);
					ResultPageF.this.getActivity().finish();
				} else {
					if(this.error_message!=null) {
						// The server's message takes priority over the generic check-in error
						// string.
						Toast.makeText(ResultPageF.this.getActivity(), this.error_message, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ResultPageF.this.getActivity(), R.string.error_checkin_message, Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				// This dialog appears only for the unknown-host case.
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(ResultPageF.this.getActivity());
				error_dialog.show();
			}
		}
	};
}

/*
 * Lets the user edit a saved facility's name, attribute and location, then sends the change to the
 * API server. onCreate fills the form from the Intent extras and centres the map on the stored
 * point with a green marker. If either coordinate is missing or zero, the screen closes instead. A
 * confirmed save runs FacilityUpdateAsyncHttpRequest with the text, the checked attribute and the
 * current map camera centre. The screen closes when the server replies with result "1" and shows a
 * network error dialog when any exception occurs. Radio changes, map taps, camera moves and screen
 * touches all hide the soft keyboard.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

import org.json.JSONObject;

public class MyFacilityEditA extends FragmentActivity {
	private final String PAGE_TAG = "MyFacilityEdit";
	
	private RadioGroup attr_group;
	private EditText facility_text;
	private GoogleMap googlemap;
	private ImageButton clear_button;
	private Button update_button;
	/**
	 * Comes from the "id" extra (0 when absent) and is sent as facility_id in the update request.
	 */
	private int facilityId;
	private String user_id;
	/**
	 * The single green marker for the stored location; removeConfirmedMarker clears it so that no
	 * more than one marker exists.
	 */
	private Marker confirmed_marker;
	private LinearLayout mainLayout;
    private InputMethodManager inputMethodManager;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_facility_edit);

		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Action Barのホームボタンを有効にする
		getActionBar().setHomeButtonEnabled(true);
		// アクションバーのタイトルを設定する
		this.setTitle(R.string.lbl_facility_edit);
		
		attr_group = (RadioGroup)findViewById(R.id.edit_attr_group);
		attr_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group,int checkedId) {
				hideSoftInputFromWindow();
			}
		});
		
		// 施設名
		facility_text = (EditText)findViewById(R.id.facility_name);
		clear_button = (ImageButton)findViewById(R.id.img_btn1);

		// The clear button is visible only while the field holds at least one character, so
		// pasting text shows it and clearing hides it.
		facility_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String input_text = s.toString();
				if (input_text.length() > 0) {
					clear_button.setVisibility(View.VISIBLE);
				} else {
					clear_button.setVisibility(View.GONE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		clear_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				facility_text.setText("");
				clear_button.setVisibility(View.GONE);
			}
		});
		
		// 保存ボタン
		update_button = (Button)findViewById(R.id.facility_edit_btn);
		// Stays hidden until valid coordinates arrive from the extras, so a screen without a
		// location never offers a save.
		update_button.setVisibility(View.GONE);

		// マップ表示
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.googlemap);
		googlemap = mapFragment.getMap();
		// mapの設定
		UiSettings settings = googlemap.getUiSettings();
		settings.setCompassEnabled(true);
		settings.setZoomControlsEnabled(true);
		settings.setRotateGesturesEnabled(true);
		settings.setScrollGesturesEnabled(true);
		settings.setTiltGesturesEnabled(true);
		settings.setZoomGesturesEnabled(true);

		
        //マップタイプ設定
		googlemap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googlemap.setMyLocationEnabled(true);
		
		//Map クリックリスナーの登録
		googlemap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
        	public void onMapClick(LatLng point) {
				hideSoftInputFromWindow();
            }
        });

		// Any pan or zoom also hides the keyboard, so dragging the map to pick a new location
		// never leaves it open.
		googlemap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				hideSoftInputFromWindow();
			}
		});

		Intent data = getIntent();
		Bundle extras = data.getExtras();
		// A missing lat or lon defaults to 0, which the check below treats as "no location" and
		// uses to close the screen.
		double lat = extras.getDouble("lat", 0);
		double lon = extras.getDouble("lon", 0);
		String name = extras.getString("name", "");
		// Only "0", "1" and "2" select a button; any other value leaves the group as the layout
		// defines it.
		String attr = extras.getString("attr", "0");
		facilityId = extras.getInt("id", 0);
		user_id = extras.getString("user_id");

		facility_text.setText(name);
		if (attr.equals("0")) {
			attr_group.check(R.id.edit_attr_0);
		} else if (attr.equals("1")) {
			attr_group.check(R.id.edit_attr_1);
		} else if (attr.equals("2")) {
			attr_group.check(R.id.edit_attr_2);
		}
		
		// An exact zero in either coordinate counts as missing; for example, lat 35.6 with lon 0
		// still finishes. finish() does not return, so the save button listener below is still
		// attached.
		if (lat == 0 || lon == 0) {
			finish();
		} else {
			// 編集
			LatLng latlng = new LatLng(lat, lon);
			// Zoom level 16 shows the stored point at street scale with the marker at the centre.
			googlemap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16f));
			setConfirmedMarker(latlng);
			update_button.setVisibility(View.VISIBLE);
		}

		update_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("facility_nm", facility_text.getText().toString());
				// Only an empty field is rejected; a name of spaces passes and is sent as is.
				if (facility_text.getText() == null || facility_text.getText().toString().equals("")) {
					Toast.makeText(MyFacilityEditA.this, R.string.lbl_myfacility_required, Toast.LENGTH_SHORT).show();
				} else {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MyFacilityEditA.this);
					
					// アラートダイアログのタイトルを設定します
					alertDialogBuilder.setTitle(R.string.confirm_edit);
					
					// アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
					alertDialogBuilder.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 更新
							FacilityUpdateAsyncHttpRequest mAsyncHttpRequest = new FacilityUpdateAsyncHttpRequest();
							// The argument order must match the order doInBackground reads params:
							// user id, facility id, name, latitude, longitude, attribute. The
							// coordinates are the camera centre at confirm time, not the marker,
							// so panning the map changes the saved location.
							mAsyncHttpRequest.execute(user_id, String.valueOf(facilityId), facility_text.getText().toString(), String.valueOf(googlemap.getCameraPosition().target.latitude), String.valueOf(googlemap.getCameraPosition().target.longitude), getFacilityAttr());
						}
					});
					
					// アラートダイアログの否定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
					alertDialogBuilder.setNegativeButton(R.string.confirm_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
					
					// アラートダイアログのキャンセルが可能かどうかを設定します
					alertDialogBuilder.setCancelable(true);
					AlertDialog alertDialog = alertDialogBuilder.create();
					
					// アラートダイアログを表示します
					alertDialog.show();
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// for background
		if (AppBean.backgroundOverTime()) {
			Intent intent = getIntent();
			setResult(AppBean.GOTO_TOP_RESULT_CD, intent);
			finish();
			return;
		}
		// 画面遷移ログ
		AppSetting appSetting = (AppSetting)this.getApplication();
		SharedPreferences prefs_login = appSetting.getLoginPreferences();
		Login login = appSetting.loadLoginPreference(prefs_login);
		// The page transition log is sent only for a stored login that has a user id.
		if (login != null && login.getUserid() != null) {
        	PageTransitionLogAsyncTask mAsyncTask = new PageTransitionLogAsyncTask();
    	    mAsyncTask.execute(new String[] {login.getUserid(), PAGE_TAG});
		}		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		hideSoftInputFromWindow();
		// Returning false leaves the touch unconsumed, so only the keyboard hiding happens here.
		return false;
	}
	
	private void hideSoftInputFromWindow() {
		// Moving focus to the main layout takes it off the name field, so the keyboard does not
		// reopen for that field.
		inputMethodManager.hideSoftInputFromWindow(mainLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
		mainLayout.requestFocus();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// home button
		if (android.R.id.home == item.getItemId()) {
			// The home button returns the same result code as the background timeout, and the
			// caller can treat both as "go to top".
			Intent intent = getIntent();
			setResult(AppBean.GOTO_TOP_RESULT_CD, intent);
			finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Maps the checked button to "0", "1" or "2" and returns null when none is checked. String
	 * concatenation then puts the text "null" into the request.
	 */
	private String getFacilityAttr() {
		int radioId = attr_group.getCheckedRadioButtonId();
		String attrcd = null;
		switch (radioId) {
			case R.id.edit_attr_0:
				attrcd = "0";
				break;
			case R.id.edit_attr_1:
				attrcd = "1";
				break;
			case R.id.edit_attr_2:
				attrcd = "2";
				break;
			default:
				break;
		}
		return attrcd;
	}
	private void setConfirmedMarker(LatLng point) {
		// The old marker is removed first so that repeated calls keep just one marker on the map.
		removeConfirmedMarker();
		MarkerOptions options = new MarkerOptions()
										.position(point)
										.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
		confirmed_marker = googlemap.addMarker(options);
	}
	
	private void removeConfirmedMarker() {
		if (confirmed_marker != null) {
			confirmed_marker.remove();
			confirmed_marker = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 継承元の処理
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Runs the update request off the UI thread and shows a spinner while it runs. doInBackground
	 * must finish before onPostExecute decides whether to close the screen.
	 */
	class FacilityUpdateAsyncHttpRequest extends AsyncTask<String, Void, Boolean> {
		/**
		 * Set by any exception in doInBackground, including a reply that is not JSON or has no
		 * "result" key, so such replies also show the network error dialog.
		 */
		private boolean network_error = false;
		
		private ProgressDialog prdialog = null;
		
    	@Override
    	protected Boolean doInBackground(String... params) {
    		boolean ret = false;
    		
			try {
				// Each c++ moves to the next argument, so the reads follow the exact order passed
				// to execute().
				int c = 0;

				String user_id = params[c++];
				String facility_id = params[c++];
				String facility_nm = params[c++];
				String lat = params[c++];
				String lon = params[c++];
				String attr = params[c++];
				
				final String REG_URL_STR = AppBean.API_SERVER_URL + "FacilityServlet";
				// Only the facility name is URL-encoded, so "A&B" becomes "A%26B"; the ids,
				// coordinates and attribute go in unchanged.
				final String url_str = REG_URL_STR     	+ "?type=3"
														+ "&user_id="	+ user_id
														+ "&facility_id="	+ facility_id
														+ "&facility_nm="	+ URLEncoder.encode(facility_nm, "UTF-8")
														+ "&lat="			+ lat
														+ "&lon="			+ lon
														+ "&facility_attr="	+ attr
														+ "&enabled=1";
				HttpURLConnection ucon = null;
				URL url = new URL(url_str);
				StringBuilder jsonsb = new StringBuilder();
				try {
					ucon = (HttpURLConnection) url.openConnection();
					ucon.setReadTimeout(10000); // milliseconds
					ucon.setConnectTimeout(15000); // milliseconds
					ucon.setRequestMethod("GET");
					ucon.setDoOutput(true);
					ucon.setDoInput(true);
					// Lines are joined without their line breaks; JSON parsing does not need them.
					BufferedReader br = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
					String line;
					while ((line = br.readLine()) != null) {
						jsonsb.append(line);
					}
				} finally {
					if (ucon != null) {
						// The finally block disconnects even when reading the response throws.
						ucon.disconnect();
					}
				}
				
				JSONObject json = new JSONObject(jsonsb.toString());
				String result = json.getString("result");
				// Only a result of "1" counts as success; any other value returns false without
				// setting network_error, so the screen stays open with no message.
				if (result != null && result.equals("1")) {
					ret = true;
				}
			} catch (UnknownHostException e) {
				network_error = true;
				Log.e("ERROR", e.toString());
			} catch (IOException e) {
				network_error = true;
				Log.e("ERROR", e.toString());
			} catch (Exception e) {
				network_error = true;
				Log.e("ERROR", e.toString());
			}
			
			return ret;
    	}

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// ダイアログの生成
    		ProgressDialog dlg = new ProgressDialog(MyFacilityEditA.this);
    		dlg.setIndeterminate(false);
    		// The dialog cannot be dismissed by the user, so the request runs to the end while the
    		// spinner shows.
    		dlg.setCancelable(false);
    		dlg.setMessage("処理中...");
    		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				cancel(true);
    				dialog.dismiss();
    			}
    		});
    		prdialog = dlg;
    		prdialog.show();
    	}

    	@Override
    	protected void onPostExecute(Boolean result) {
    		super.onPostExecute(result);
    		if (prdialog != null) {
    			prdialog.dismiss();
    		}
    		
    		// There are three outcomes: success closes the screen, a server refusal does nothing,
    		// and an exception shows NetworkErrorDialog.
    		if (!network_error) {
	    		if (result) {
					MyFacilityEditA.this.finish();
		    	}
    		} else {
				// ネットワークエラー表示ダイアログ表示
    			NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(MyFacilityEditA.this);
				error_dialog.show();
    		}
    	}
	}
}

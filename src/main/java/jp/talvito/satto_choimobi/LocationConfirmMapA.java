/*
 * Shows one named place on a Google map and offers walking directions to it, taking the name and
 * coordinates from the launching intent's extras. onCreate wires the buttons and configures the
 * map. It then reads the extras into lat and lon and centres the camera on them with a green
 * marker, or on the AppBean default point with no marker. The click listener reads those same
 * fields when building the directions request. Each onResume sends a page-view log tagged with
 * PAGE_TAG for the stored login user, if any.
 */
package jp.talvito.satto_choimobi;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

public class LocationConfirmMapA extends FragmentActivity 
{
	/**
	 * Page name sent with the transition log in onResume.
	 */
	private final String PAGE_TAG = "LocationConfirmMap";
	
	private TextView name_text = null;
	private Button return_btn;
	private Button navi_btn;

	private GoogleMap googlemap;
	/**
	 * Set once in onCreate from the extras, where 0.0 means the value was not supplied.
	 */
	private double lat;
	private double lon;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_confirm_map);
		
		ActionBar actionBar = getActionBar(); 
		actionBar.hide(); 
		
		try
		{
			setTitle(R.string.lbl_map_location_specify);
			
			name_text = (TextView)findViewById(R.id.name_text);
			
			return_btn = (Button)findViewById(R.id.return_button);
			// The shared listener tells the buttons apart by these tags, so onClick must compare
			// against these exact strings.
			return_btn.setTag("return_btn");
			return_btn.setOnClickListener(new ButtonClickListener());
	
			navi_btn = (Button)findViewById(R.id.navi_button);
			navi_btn.setTag("navi_btn");
			navi_btn.setOnClickListener(new ButtonClickListener());
			
		    MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.googlemap);
		    googlemap = mapFragment.getMap();
		    
		    //マップの設定変更
		    UiSettings UiSetting = googlemap.getUiSettings(); 			//マップの設定を取得
		    UiSetting.setCompassEnabled(true);							//コンパスの有効化
		    UiSetting.setZoomControlsEnabled(true);						//ズームコントローラーの有効化
		    UiSetting.setRotateGesturesEnabled(true);					//回転操作の有効化
		    UiSetting.setScrollGesturesEnabled(true);					//スクロール操作の有効化
		    UiSetting.setTiltGesturesEnabled(true);						//傾斜操作の有効化
		    UiSetting.setZoomGesturesEnabled(true);						//ズーム操作の有効化
	        
			googlemap.setMapType(GoogleMap.MAP_TYPE_NORMAL);			//通常表示
        
			googlemap.setMyLocationEnabled(true);						//現在地の表示

			//転送データ取得			
			Intent mapintent = getIntent();
			// With no extras, getExtras returns null and the next call throws, and the catch below
			// then closes the screen.
			Bundle mapbundle = mapintent.getExtras();
			String name = mapbundle.getString("name", "");
			lat = mapbundle.getDouble("lat", 0.0d);
			lon = mapbundle.getDouble("lon", 0.0d);
			
			name_text.setText(name);				//名称設定
			
			// Either coordinate being exactly 0.0 counts as missing: for example, lat 35.0 with
			// lon 0.0 falls to the default view with no marker.
			if (lat != 0.0d && lon != 0.0d)
			{
				LatLng latlng = new LatLng(lat, lon);
				// Zoom 16 for a known place is one step closer than the default view's 15.
				googlemap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16f));		//地図表示
				MarkerOptions options = new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
				googlemap.addMarker(options);												//マーカー表示
			}
			else
			{
				LatLng latlng = new LatLng(AppBean.def_lat, AppBean.def_lon);
				googlemap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15f));		//地図表示
			}
		}
		catch (Exception e)
		{
			// Any failure during setup ends the activity instead of leaving a half-built map.
			e.printStackTrace();
			finish();
		}
	}
	
	//リスナークラス
	class ButtonClickListener implements View.OnClickListener
	{
		public void onClick(View v) 
		{
			String btn = (String)v.getTag();

			if (btn.equals("return_btn"))
			{
				finish();
			}
			else if (btn.equals("navi_btn"))
			{
	            Intent naviintent = new Intent();  
	            naviintent.setAction(Intent.ACTION_VIEW);
	            // Limits the intent to the Google Maps app, so the URL is not handled by a
	            // browser.
	            naviintent.setPackage("com.google.android.apps.maps");

	            // daddr gives the destination as "lat,lon" and dirflg=w asks for walking
	            // directions; for example, lat 35.68 and lon 139.76 give daddr=35.68,139.76.
	            Uri uri = Uri.parse("http://maps.google.com/maps?daddr=" + lat + "," + lon + "&dirflg=w");
	            naviintent.setData(uri);
	            startActivity(naviintent);
			}
		}
	}

	@Override
	protected void onResume() 
	{
		//ログインユーザ情報の読み込み
		AppSetting setting = (AppSetting)this.getApplication();
		SharedPreferences sha = setting.getLoginPreferences();
		Login login = setting.loadLoginPreference(sha);
		
		//遷移ログの送信
		if (login != null)
		{
			if (login.getUserid() != null)
			{
				// The log is sent only when a saved login with a non-null user id exists.
				PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
				task.execute(login.getUserid(), PAGE_TAG);
			}
		}
		
		super.onResume();
	}
}

/*
 * Lets the user choose a location on a map and returns the current map centre to the caller.
 * onCreate sets up the map and centres it on the lat/lon from the launching intent, with a green
 * marker, or on the AppBean default position. It also wires the set button, whose listener later
 * reads the same googlemap field. onResume closes the screen with AppBean.GOTO_TOP_RESULT_CD when
 * AppBean.backgroundOverTime() is true, and otherwise sends a page transition log for the
 * logged-in user.
 */
package jp.talvito.satto_choimobi;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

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
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

/**
 * 地図上で位置を指定するActivityｸﾗｽ
 */
public class LocationMapA extends FragmentActivity  {
	/**	画面を識別するTAG		*/
	private final String PAGE_TAG = "LocationMap";
	
	/** 「設定」ボタン				*/
	private Button button_set = null;
	/**	googl　map */
	private GoogleMap googlemap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_map);
        
        // アクションバー非表示
        ActionBar actionbar = getActionBar();
        actionbar.hide();
		
        try{
        	setTitle(R.string.lbl_map_location_specify);
	        button_set = (Button)findViewById(R.id.location_set_btn);
			// onClick dispatches on this tag, so the string set here must match the "set" checked
			// there.
			button_set.setTag("set");
				
			button_set.setOnClickListener(new ButtonClickListener());
            
			// googlemap読み込み
			MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.googlemap);     
			// Any exception during setup, such as a missing fragment or a null map, is caught
			// below and closes the screen without setting a result.
			googlemap = mapFragment.getMap();
			UiSettings ui_setting = googlemap.getUiSettings();
		
			// googlemap
			// ズーム、コンパス、回転、スクロール
			ui_setting.setCompassEnabled(true);                //コンパスON
			ui_setting.setZoomControlsEnabled(true);           //ズームON
			ui_setting.setRotateGesturesEnabled(true);         //回転ON
			ui_setting.setScrollGesturesEnabled(true);         //スクロールON
			ui_setting.setTiltGesturesEnabled(true);           //チルトON（視点の傾き）
			ui_setting.setZoomGesturesEnabled(true);
			// 地図の種類:通常
			googlemap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			// 現在地表示
			googlemap.setMyLocationEnabled(true);
		
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			// Missing extras read as 0.0, which the check below treats as no position given.
			final double lat = extras.getDouble("lat", 0.0);
			final double lon = extras.getDouble("lon", 0.0);
			// Both coordinates must be nonzero: for example, lat 35.0 with lon 0.0 falls back to
			// the default point at zoom 15 with no marker.
			if (lat != 0.0 && lon != 0.0) {
				LatLng point = new LatLng(lat, lon);
				googlemap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
				MarkerOptions option = new MarkerOptions().position(point).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)); 
				googlemap.addMarker(option);
			} else {
				LatLng point = new LatLng(AppBean.def_lat, AppBean.def_lon);
				googlemap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
			}
        }catch(Exception ex){
			ex.printStackTrace();
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		// 再開時のチェック                    // レジューム時の処理
		if (AppBean.backgroundOverTime()) {                             // 経過時間の判定
			Intent intent = getIntent();                                // クラス送信用のオブジェクト
			// The caller receives AppBean.GOTO_TOP_RESULT_CD instead of a location.
			setResult(AppBean.GOTO_TOP_RESULT_CD, intent);										// コード送信		
			finish();
		}
		

		// 使用者を特定するための設定（ログインが必要）
		AppSetting setting = (AppSetting)getApplication();          // アプリ変数の取得
		SharedPreferences pref = setting.getLoginPreferences();	// Preference情報の取得 ログイン情報を取得
		Login bean = setting.loadLoginPreference(pref);				// ﾛｸﾞｲﾝﾋﾞｰﾝを使って本体のPreferenceログイン情報を取得する
		// The log is sent only when a stored login with a user id exists, and PAGE_TAG names this
		// screen in it.
		if(null != bean && null != bean.getUserid()){
			// ページ遷移ログの送信
	        PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
	        task.execute(bean.getUserid(), PAGE_TAG);
		}
		// ここまでチェック

		super.onResume();
	}

	
	/**
	 * 「設定」ボタンリスナークラス
	 */
	class ButtonClickListener implements View.OnClickListener {		
		@Override
		public void onClick(View v) {
			String tag = (String)v.getTag();
			
			if(tag.equals("set")){
				ConnectivityManager conmng = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);  // ｼｽﾃﾑｻｰﾋﾞｽへの接続
				NetworkInfo netinfo = conmng.getActiveNetworkInfo();                                        // ﾈｯﾄﾜｰｸが利用可能か？
	            // The centre is returned only while a network is active; otherwise an error dialog
	            // appears and the screen stays open.
	            if(netinfo != null){   
	            	// 地図中心の位置を結果として返す
	            	double lat = googlemap.getCameraPosition().target.latitude;
	            	double lon = googlemap.getCameraPosition().target.longitude;
					
	        		// The coordinates are added to the launching intent, so its other extras go
	        		// back to the caller too, with lat and lon replaced.
	        		Intent intent = getIntent();

	        		intent.putExtra("lat", lat);
	        		intent.putExtra("lon", lon);
	        		// Result code 1 tells the caller that a location was chosen.
	        		setResult(1, intent);
	            	LocationMapA.this.finish();
	        		return;
	            }
	            else{
	            	// ﾈｯﾄﾜｰｸ接続エラーのアラート表示
	            	NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(LocationMapA.this);      // エラーダイアログの生成
	            	error_dialog.show(); 								// エラーダイアログの表示                                                 
	            }
			}				
		}
	}
}

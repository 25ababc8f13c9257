/*
 * Shows candidate locations as markers on a map and returns the one the user picks. onCreate
 * configures the map, then posts a Runnable that reads the parallel lats, lons and addresses
 * arrays and the input_str text from the launching intent. That Runnable adds one marker per
 * candidate, fits the camera around them and installs the click listeners. Tapping a marker shows
 * its address as a toast and opens its info window. Tapping the info window returns that
 * candidate's coordinates and the shown text with result code 1. onResume applies the same
 * background timeout check and page transition logging as LocationMapA.
 */
package jp.talvito.satto_choimobi;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

/**
 * 候補地点をgoogleマップに表示し、
 * 選択させるactivityクラス。
 */
public class LocationSelectMapA extends FragmentActivity {
	/**	画面を識別するTAG		*/
	private final String PAGE_TAG = "LocationSelectMap";
	/**	googl　map */
	private GoogleMap googlemap;
	/**
	 * Shows the input_str text from the intent, and its current content is returned as name when a
	 * candidate is chosen.
	 */
	private TextView address_text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_select_map);
        
        // アクションバー非表示
        ActionBar actionbar = getActionBar();
        actionbar.hide();

        address_text = (TextView) findViewById(R.id.address_text);
        
        // googlemap読み込み
 		MapFragment mapFragment = 		
 				(MapFragment)getFragmentManager().findFragmentById(R.id.googlemap);     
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
        
 		// 吹き出しを表示させる
 		googlemap.setInfoWindowAdapter(new CustomInfoAdapter());
 		
 		// 地図のレイアウト完了後にマーカーを配置する
 		mapFragment.getView().post(new Runnable() {
 			@Override
 			public void run() {
				// This runs after the map view has been laid out, because newLatLngBounds with
				// padding needs the map's size. Any failure here, such as missing arrays, is
				// logged and closes the screen.
				try {
					Intent intent = getIntent();
					Bundle extras = intent.getExtras();
					// lats and lons are read as parallel arrays with the same index, so lons must
					// be at least as long as lats.
					final double []lats = extras.getDoubleArray("lats");
					final double []lons = extras.getDoubleArray("lons");
					final String []addresses = extras.getStringArray("addresses");
					String input_str = extras.getString("input_str", "");
					
					address_text.setText(input_str);
					// zoomされた表示範囲を格納するオブジェクト
					LatLngBounds.Builder bound_builder = LatLngBounds.builder();
					// マーカーIDから候補の位置を引く（IDは0から始まるとは限らない）
					final HashMap<String, Integer> marker_index_map = new HashMap<String, Integer>();
					// Each marker's ID maps to its array index. For example, three candidates give
					// three IDs mapped to 0, 1 and 2, which both listeners use to find the
					// candidate. With an empty lats array no point is included, building the
					// bounds throws, and the catch closes the screen.
					for (int i=0; i<lats.length; i++) {
						LatLng location = new LatLng(lats[i], lons[i]);
						bound_builder.include(location);
						MarkerOptions option = new MarkerOptions();
						option.position(location);				
						marker_index_map.put(googlemap.addMarker(option).getId(), i);
					}
					// 表示範囲をセット
					CameraUpdate cameraUd = CameraUpdateFactory.newLatLngBounds(bound_builder.build(),100);
					// cameraUdでgooglemapを移動
					googlemap.moveCamera(cameraUd);
					
					// マーカークリックイベント
					// target event リスナー googlemap 		
					googlemap.setOnMarkerClickListener(
							new GoogleMap.OnMarkerClickListener(){
								// クリックしたマーカーのデータ取得
								public boolean onMarkerClick(Marker marker){
									// Each marker added above has an entry in the map, so the
									// lookup yields an index. The toast is skipped when addresses
									// is shorter than the coordinate arrays.
									int i = marker_index_map.get(marker.getId());
									if (i<addresses.length) {
										Toast.makeText(LocationSelectMapA.this, addresses[i], Toast.LENGTH_SHORT).show();
									}
									// 吹き出しを表示させる
									marker.showInfoWindow();
									// Returning false lets the map also run its default marker
									// handling, which moves the camera to the marker.
									return false;
								}	
							}
					);
					
			        // infoクリックイベント
			        // target event リスナー googlemap 
					googlemap.setOnInfoWindowClickListener(
							new GoogleMap.OnInfoWindowClickListener(){
								// クリックしたマーカーの位置を結果として返す
								public void onInfoWindowClick(Marker marker){
									marker.hideInfoWindow();
									// The chosen candidate goes back through the launching intent
									// under result code 1, together with the address text
									// currently shown.
									int i = marker_index_map.get(marker.getId());
	        								Intent intent = getIntent();
	        								intent.putExtra("name", address_text.getText().toString());
	        								intent.putExtra("lat", lats[i]);
	        								intent.putExtra("lon", lons[i]);
	        								setResult(1, intent);
	        								LocationSelectMapA.this.finish();
								}	
							}
			        );
		    	} catch (Exception ex) {
					Log.e("ERROR-MAP", ex.toString());
					finish();
		    	}
 			}
 		});
    }

	@Override
	protected void onResume() {
		// 再開時のチェック                    // レジューム時の処理
		if (AppBean.backgroundOverTime()) {                             // 経過時間の判定
			// When AppBean.backgroundOverTime() is true, the caller receives
			// AppBean.GOTO_TOP_RESULT_CD instead of a location.
			Intent intent = getIntent();                                // クラス送信用のオブジェクト
			setResult(AppBean.GOTO_TOP_RESULT_CD, intent);										// コード送信
			finish();
		}
		

		// 使用者を特定するための設定（ログインが必要）
		AppSetting setting = (AppSetting)getApplication();          // アプリ変数の取得
		SharedPreferences pref = setting.getLoginPreferences();	// Preference情報の取得 ログイン情報を取得
		Login bean = setting.loadLoginPreference(pref);				// ﾛｸﾞｲﾝﾋﾞｰﾝを使って本体のPreferenceログイン情報を取得する
		// Only a stored login with a user id triggers the page transition log for PAGE_TAG.
		if(null != bean && null != bean.getUserid()){
			// ページ遷移ログの送信
	        PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
	        task.execute(bean.getUserid(), PAGE_TAG);
		}
		// ここまでチェック
		
		super.onResume();
	}
    
	/**
	 * インフォウィンドウアダプタ
	 */
	private class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {
	 
		/**
		 * Returning null makes the map use its default window frame and fill it with the view from
		 * getInfoContents.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			return null;
	    }
	 
		/**
		 * 吹き出し (インフォウィンドウ)を設定する。
		 */
		@Override
		public View getInfoContents(Marker marker) {
			// 吹き出ビューをinflate ⇒ <infowindow.xml>
			return getLayoutInflater().inflate(R.layout.infowindow, null);
	    }
	}
}

/*
 * Lets the user choose a departure point, a destination, a day and a half-hour time slot, then
 * start a search for the check-in. Departure and destination come back from a selection screen
 * through onActivityResult, which stores coordinates and name and calls drawMarker to place the
 * marker, move the camera and relabel the matching list row. Once both markers exist drawMarker
 * shows the search button; clearing either row hides it again. The result screen's outcome is
 * passed on to this activity's caller, either with a check-in id or with the go-to-top code.
 */
package jp.talvito.satto_choimobi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.arrayadapter.ReserveDtDepDesArrayAdapter;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.dialog.TimeDialogFragment;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

/**
 * プレチェックイン登録画面アクティビティ
 *
 */
public class AutoCheckinAddA extends FragmentActivity implements OnMapReadyCallback{

	/**
	 * Screen name sent with the page transition log in onResume.
	 */
	private final String PAGE_TAG = "AutoCheckinAdd";

	private Button date_btn;
	private Button time_btn;
	/**
	 * Day labels in "MM/dd" form built in onCreate; select_date indexes into this array.
	 */
	private String[] days;
	/**
	 * Half-hour slots from 08:00 to 19:00, 23 entries; select_time indexes into this array.
	 */
	private String[] times;
	private int select_date;
	private int select_time;

	/**
	 * Map obtained synchronously in onCreate; onMapReady and drawMarker use this field, not the
	 * callback argument.
	 */
	private GoogleMap googlemap;
	/**
	 * Non-null only while a departure has been chosen; drawMarker tests it to decide whether both
	 * points can be framed together.
	 */
	private Marker dep_marker;
	private Marker des_marker;
	private BitmapDescriptor dep_icon;
	private BitmapDescriptor des_icon;
	private ListView listView;
	private Button search_btn;

	/**
	 * Built from the chosen day and slot when search is pressed, then sent to the result screen.
	 */
	private Date reserve_dt;
	/**
	 * Request codes tell onActivityResult which screen answered; 1010 and 1011 are also handled as
	 * destination results.
	 */
	private final int REQ_CODE_DEPARTURE_SELECT = 101;
	private final int REQ_CODE_DESTINATION_SELECT = 102;
	private final int REQ_CODE_SITE_SEARCH = 105;
	private final int REQ_CODE_DESTINATION_AUTOCOMPLETE = 1010;
	private final int REQ_CODE_MY_FACILITY = 1011;
	/**
	 * A value of 0.0 here means no point has been chosen; clearing a row resets these to 0.0.
	 */
	private double dep_lat = 0.0;         //出発地緯度
	private double dep_lon = 0.0;         //出発地経度
	private double des_lat = 0.0;         //到着地緯度
	private double des_lon = 0.0;         //到着地経度
	private String dep_name;
	private String des_name;

	/**
	 * Padding in pixels around the two markers when the camera is fitted to both.
	 */
	private final int LATLNG_BOUNDS_PADDING = 100;          // マップに最低表示されるマージン

	/**
	 * Only cleared by a map tap in this class.
	 */
	private Marker indicate_marker;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_checkin_add);
		setTitle("\u30d7\u30ec\u30c1\u30a7\u30c3\u30af\u30a4\u30f3\u8ffd\u52a0");
	    // Makes the action bar home icon clickable; onMenuItemSelected handles it by returning to
	    // the top.
	    getActionBar().setHomeButtonEnabled(true);

	    date_btn = (Button)findViewById(R.id.date_btn);
	    // The tag string is how ButtonClickListener tells the three buttons apart, so it must
	    // match the string compared there.
	    date_btn.setTag("date_btn");
	    date_btn.setOnClickListener(new ButtonClickListener());

	    time_btn = (Button)findViewById(R.id.time_btn);
	    time_btn.setTag("time_btn");
	    time_btn.setOnClickListener(new ButtonClickListener());

	    MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById( R.id.googlemap );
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
	    // A tap on empty map removes the indicator marker, if any.
	    googlemap.setOnMapClickListener(new GoogleMap.OnMapClickListener(){
			@Override
			public void onMapClick(LatLng point) {
				if( indicate_marker != null ){
					indicate_marker.remove();
					indicate_marker = null;
				}
			}
	    });
		// Returning false keeps the map's default marker tap behaviour.
		googlemap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
			@Override
			public boolean onMarkerClick(Marker marker) {
				return false;
			}
		});
		mapFragment.getMapAsync(this);

	    search_btn = (Button)findViewById(R.id.search_btn);
	    search_btn.setTag("search_btn");
	    search_btn.setOnClickListener(new ButtonClickListener());
	    // Hidden until both departure and destination are set.
	    search_btn.setVisibility(View.GONE);

	    dep_icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_start);
	    des_icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_goal);

	    listView = (ListView) findViewById(R.id.dep_des_list);
	    String[] members = new String[]{
	    		getResources().getString(R.string.lbl_departure),
	    		getResources().getString(R.string.lbl_destination)
	    	};
	    ReserveDtDepDesArrayAdapter adapter = new ReserveDtDepDesArrayAdapter(this, R.layout.custom_list_depdes, members);
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		// Item id equal to the clear button's id means the clear button was pressed, not
	    		// the row itself.
	    		if (id == R.id.img_btn1) {
	    			View targetView = listView.getChildAt(position);
	    			TextView text = (TextView)listView.getAdapter().getView(position, targetView, listView).findViewById(R.id.text1);

	    			boolean isSrchBtnGone = false;
	    			switch (position){
	    			case 0:
	    				//出発地
	    				text.setText(getResources().getString(R.string.lbl_departure));
	    				dep_lat = 0.0;
	    				dep_lon = 0.0;
	    				dep_name = null;
	    				// The row's data is reset to the unset state, so the search button is
	    				// hidden and the map's bottom margin returned to 0.
	    				dep_marker.remove();
	    				dep_marker = null;
	    				isSrchBtnGone = true;
	    				break;
	    			case 1:
	    				//目的地
	    				text.setText(getResources().getString(R.string.lbl_destination));
	    				des_lat = 0.0;
	    				des_lon = 0.0;
	    				des_name = null;
	    				des_marker.remove();
	    				des_marker = null;
	    				isSrchBtnGone = true;
	    				break;
					default:
					}
	    			drawMarker(-1);

	    			ImageButton imgbtn = (ImageButton)listView.getAdapter().getView(position, targetView, listView).findViewById(R.id.img_btn1);
	    			// The clear button stays hidden until drawMarker shows it again for a newly
	    			// chosen point.
	    			imgbtn.setVisibility(View.GONE);

	    			if (isSrchBtnGone) {
	    				MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById( R.id.googlemap );
	    				ViewGroup.LayoutParams lp = mapFragment.getView().getLayoutParams();
	    				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
	    				// Undoes the extra bottom margin drawMarker added to make room for the
	    				// search button.
	    				mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, 0);
	    				mapFragment.getView().setLayoutParams(mlp);
	    				search_btn.setVisibility(View.GONE);
	    			}
	    		} else {
	    			switch (position){
	    			case 0:
	    				//出発地
	    				Intent DepIntent = new Intent(AutoCheckinAddA.this, AutoCheckinAddMenueA.class);
	    				// dep_des tells the selection screen which point is being chosen: 1 for
	    				// departure, 2 for destination; the current coordinates are passed along
	    				// with it.
	    				DepIntent.putExtra("dep_des", 1);
	    				DepIntent.putExtra("lat", dep_lat);
	    				DepIntent.putExtra("lon", dep_lon);
	    				startActivityForResult(DepIntent, REQ_CODE_DEPARTURE_SELECT);
	    				break;
	    			case 1:
	    				//目的地
	    				Intent DesMenuIntent = new Intent(AutoCheckinAddA.this, AutoCheckinAddMenueA.class);
	    				DesMenuIntent.putExtra("dep_des", 2);
	    				DesMenuIntent.putExtra("lat", des_lat);
	    				DesMenuIntent.putExtra("lon", des_lon);
	    				startActivityForResult(DesMenuIntent, REQ_CODE_DESTINATION_SELECT);
	    				break;
	    			default:
					}
	    		}
	    	}
	    });

	    // Index k stands for 08:00 plus 30k minutes, so index 22 is 19:00.
	    times = new String[] {"08:00", "08:30", "09:00", "09:30","10:00", "10:30", "11:00", "11:30","12:00", "12:30", "13:00", "13:30","14:00", "14:30", "15:00", "15:30","16:00", "16:30", "17:00", "17:30","18:00", "18:30", "19:00"};
	    Calendar cal = Calendar.getInstance();
	    int hour = cal.get(Calendar.HOUR_OF_DAY);
	    int minute = cal.get(Calendar.MINUTE);
	    //現在時刻から直近の選択可能な時刻枠を初期選択（受付時間外は翌日または当日の先頭枠）
	    if( hour > 6 && !(hour == 7 && minute < 55) ){
	    	if( hour < 19 && !(hour == 18 && minute >= 55) ){
	    		if( minute < 25 ){
	    			select_time = (hour - 8) * 2 + 1;
	    		} else if( minute < 55 ){
	    			select_time = (hour - 7) * 2;
	    		} else {
	    			select_time = (hour - 7) * 2 + 1;
	    		}
	    	} else {
	    		// Moving cal forward here also makes the day list below start from tomorrow.
	    		cal.add(Calendar.DAY_OF_MONTH, 1);
	    		select_time = 0;
	    	}
	    } else {
	    	select_time = 0;
	    }
	    time_btn.setText(times[select_time]);

	    days = new String[30];
	    ArrayList<String> dayList = new ArrayList<String>();
	    DecimalFormat df = new DecimalFormat("00");
		// Adds at most 30 consecutive day labels. When a day is not before the experiment end, cal
		// is not advanced, so no later iteration adds one either.
		for(int i=0; i<30; i++){
			//実験終了日時より前の日付のみ追加
		    if (cal.getTimeInMillis() < AppBean.getExperimentLastDt().getTime()) {
		    	// Calendar.MONTH is zero-based, hence the +1; DecimalFormat("00") pads both parts
		    	// to two digits.
		    	dayList.add(df.format(cal.get(Calendar.MONTH)+1)+"/"+df.format(cal.get(Calendar.DAY_OF_MONTH)));
		    	cal.add(Calendar.DAY_OF_MONTH, 1);
		    }
		}
		days = dayList.toArray(new String[0]);
		// The first entry is today, or tomorrow when the time was past 18:55.
		select_date = 0;
	    date_btn.setText(days[select_date]);
	}

	@Override
	protected void onResume() {
		//バックグラウンド経過時間超過
		if (AppBean.backgroundOverTime()) {
            Intent intent = getIntent();
            // Result code 999 tells the caller to close as well. The same code is passed up from
            // the search screen in onActivityResult.
            setResult(AppBean.GOTO_TOP_RESULT_CD, intent);
            finish();
            // super.onResume must run on this early-return path too, because Android throws if an
            // activity's onResume skips it.
            super.onResume();
            return;
		}
		//ページ遷移ログの登録
		AppSetting appSetting = (AppSetting)this.getApplication();
		SharedPreferences prefs = appSetting.getLoginPreferences();
		Login login = appSetting.loadLoginPreference(prefs);
		// The log is sent only when a stored login with a user id exists.
		if(login != null && login.getUserid() != null){
			PageTransitionLogAsyncTask pageTransition = new PageTransitionLogAsyncTask();
			pageTransition.execute(login.getUserid(), PAGE_TAG);
		}
		super.onResume();
	}

	/**
	 * オプションメニューが選択されたときにコールされるメソッド
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			  Intent intent = getIntent();
			  // Going home sends the same go-to-top code as the timeout path, so the caller closes
			  // as well.
			  setResult(AppBean.GOTO_TOP_RESULT_CD, intent);
			  finish();
			  break;
		default:
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
	    // Starts at the app's default position at zoom 13.
	    googlemap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppBean.def_lat, AppBean.def_lon), 13));
		drawMarker( -1 );
	}

	/**
	 * 呼び出し先から処理結果を受け取る
	 *
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if( requestCode == REQ_CODE_DEPARTURE_SELECT ){
        	//出発地
            if( resultCode == 1 ){
        		Bundle extras = data.getExtras();
        		dep_lat = extras.getDouble("lat");
        		dep_lon = extras.getDouble("lon");
        		dep_name = extras.getString("name");
        		drawMarker(1);		//マーカーを描画
            }
        } else if( requestCode == REQ_CODE_DESTINATION_SELECT ){
        	//目的地
            if( resultCode == 1 ){
        		Bundle extras = data.getExtras();
        		des_lat = extras.getDouble("lat");
        		des_lon = extras.getDouble("lon");
        		des_name = extras.getString("name");
        		drawMarker(2);		//マーカーを描画
            }
        } else if( requestCode == REQ_CODE_DESTINATION_AUTOCOMPLETE ){
        	//目的地・AutoCompleteによる場所選択
            if( resultCode == 1 ){
        		Bundle extras = data.getExtras();
        		des_lat = extras.getDouble("lat");
        		des_lon = extras.getDouble("lon");
        		des_name = extras.getString("name");
        		drawMarker(2);		//マーカーを描画
            }
        } else if( requestCode == REQ_CODE_MY_FACILITY ){
        	//目的地・MyFacilityによる場所選択
            if( resultCode == 1 ){
        		Bundle extras = data.getExtras();
        		des_lat = extras.getDouble("lat");
        		des_lon = extras.getDouble("lon");
        		des_name = extras.getString("name");
        		drawMarker(2);		//マーカーを描画
            }
        } else if( requestCode == REQ_CODE_SITE_SEARCH ){
        	//サイト検索
            if( resultCode == RESULT_OK ){
        		// A successful search passes the check-in id on to this activity's caller and
        		// closes this screen.
        		Bundle extras = data.getExtras();
        		String autocheckin_id = extras.getString("autocheckin_id");

        		Intent intent = getIntent();
        		intent.putExtra("autocheckin_id", autocheckin_id);
              	setResult(RESULT_OK, intent);
           		finish();
            } else if (resultCode == AppBean.GOTO_TOP_RESULT_CD) {
				Intent intent = getIntent();
				setResult(AppBean.GOTO_TOP_RESULT_CD, intent);
	  			finish();
            }
        }
	}

	/**
	 * 出発地または目的地のマーカーを地図上に設定し、リストの表示を更新する
	 * @param drawtype 1:出発地 2:目的地
	 */
	private void drawMarker( int drawtype ){
		ImageButton imgbtn;
	    // Only 1 and 2 are handled; any other value draws nothing.
	    if( drawtype == 1 ){
			//出発地マーカー
			if( dep_marker != null ){
				dep_marker.remove();
				dep_marker = null;
			}

			LatLng point = new LatLng(dep_lat, dep_lon);
			MarkerOptions options = new MarkerOptions();
			options.position(point);
			options.icon(dep_icon);
			dep_marker = googlemap.addMarker(options);

			// With both points set, the camera is fitted to include both with
			// LATLNG_BOUNDS_PADDING pixels of padding; with only one, it is just centred on the
			// new point.
			if( des_marker != null ){
				LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
				boundBuilder.include(new LatLng(dep_lat, dep_lon));
				boundBuilder.include(new LatLng(des_lat, des_lon));
				CameraUpdate cameraUd = CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), LATLNG_BOUNDS_PADDING);
				googlemap.moveCamera(cameraUd);
				//地図の下部にさらにマージンをとる（目的地検索ボタンを表示する）
			    if (!(search_btn.getVisibility() == View.VISIBLE)) {
					MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById( R.id.googlemap );
					ViewGroup.LayoutParams lp = mapFragment.getView().getLayoutParams();
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
					mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, (int)(50 * getResources().getDisplayMetrics().density));
					mapFragment.getView().setLayoutParams(mlp);
			    }
			    search_btn.setVisibility(View.VISIBLE);
			} else {
				googlemap.moveCamera(CameraUpdateFactory.newLatLng(point));
			}

			// Row 0 is the departure row; the adapter's view is fetched to show its clear button
			// and replace its label.
			View targetView = listView.getChildAt(0);
			imgbtn = (ImageButton)listView.getAdapter().getView(0, targetView, listView).findViewById(R.id.img_btn1);
			imgbtn.setVisibility(View.VISIBLE);

			TextView text = (TextView)listView.getAdapter().getView(0, targetView, listView).findViewById(R.id.text1);
			// Without a name the row shows raw coordinates, e.g. "35.68, 139.76".
			if (dep_name == null || dep_name.equals("")) {
				text.setText(dep_lat + ", " + dep_lon);
			} else {
	    		text.setText(dep_name);
			}
		} else if( drawtype == 2 ){
			//目的地マーカー
			if( des_marker != null ){
				des_marker.remove();
				des_marker = null;
			}

			LatLng point = new LatLng(des_lat, des_lon);
			MarkerOptions options = new MarkerOptions();
			options.position(point);
			options.icon(des_icon);
			des_marker = googlemap.addMarker(options);

			if( dep_marker != null ){
				LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
				boundBuilder.include(new LatLng(dep_lat, dep_lon));
				boundBuilder.include(new LatLng(des_lat, des_lon));
				CameraUpdate cameraUd = CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), LATLNG_BOUNDS_PADDING);
				googlemap.moveCamera(cameraUd);
				//地図の下部にさらにマージンをとる（目的地検索ボタンを表示する）
			    if (!(search_btn.getVisibility() == View.VISIBLE)) {
					MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById( R.id.googlemap );
					ViewGroup.LayoutParams lp = mapFragment.getView().getLayoutParams();
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
					mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, (int)(50 * getResources().getDisplayMetrics().density));
					mapFragment.getView().setLayoutParams(mlp);
			    }
			    search_btn.setVisibility(View.VISIBLE);
			} else {
				googlemap.moveCamera(CameraUpdateFactory.newLatLng(point));
			}

			// Row 1 is the destination row, handled the same way as row 0 above.
			View targetView = listView.getChildAt(1);
			imgbtn = (ImageButton)listView.getAdapter().getView(1, targetView, listView).findViewById(R.id.img_btn1);
			imgbtn.setVisibility(View.VISIBLE);

			TextView text = (TextView)listView.getAdapter().getView(1, targetView, listView).findViewById(R.id.text1);
			if (des_name == null || des_name.equals("")) {
				text.setText(des_lat + ", " + des_lon);
			} else {
	    		text.setText(des_name);
			}
		}
	}

	/**
	 * 選択された日付を反映する
	 * @param select 日付の選択位置
	 */
	public void changeDay(int select) {
		// select must be a valid index into days, or the array access throws.
		select_date = select;
		date_btn.setText(days[select_date]);
	}

	/**
	 * 選択された時刻を反映する
	 * @param select 時刻の選択位置
	 */
	public void changeTime(int select) {
		// select must be a valid index into times.
		select_time = select;
	    time_btn.setText(times[select_time]);
	}

	/**
	 * ボタン押下時の処理
	 *
	 */
	private class ButtonClickListener implements View.OnClickListener {
	    @Override
	    public void onClick(View v) {
	    	String tag = (String)v.getTag();
	    	if( tag.equals("search_btn")){
	    		//サイト検索
	    		Calendar cal = Calendar.getInstance();
	    		// The day label is handed to AutoCheckinResultA.setDayOfLabel, then hour and
	    		// minute come from the "HH:mm" slot string; seconds and milliseconds stay at the
	    		// current time.
	    		AutoCheckinResultA.setDayOfLabel( cal, days[select_date] );
	    		String[] time_list = times[select_time].split(":");
	    		cal.set( Calendar.HOUR_OF_DAY, Integer.parseInt(time_list[0]) );
	    		cal.set( Calendar.MINUTE, Integer.parseInt(time_list[1]) );
	    		reserve_dt = cal.getTime();

	    		//希望時間が過去、もしくは予約時間まで5分以内であった場合はメッセージを表示
	    		if( reserve_dt.getTime() >= System.currentTimeMillis() + 5*60*1000 ){
		    		Intent intent = new Intent(AutoCheckinAddA.this, AutoCheckinResultA.class);
		    		intent.putExtra("reserve_dt", reserve_dt);
		    		intent.putExtra("dep_lat", dep_lat);
		    		intent.putExtra("dep_lon", dep_lon);
		    		intent.putExtra("des_lat", des_lat);
		    		intent.putExtra("des_lon", des_lon);
		    		//名称未設定の場合は地図指定の表記
		    		intent.putExtra("dep_name", dep_name == null || dep_name.equals("")?getString(R.string.lbl_autocheckin_mapset):dep_name);
		    		intent.putExtra("des_name", des_name == null || des_name.equals("")?getString(R.string.lbl_autocheckin_mapset):des_name);
		    		startActivityForResult(intent, REQ_CODE_SITE_SEARCH);
	    		} else {
		    		Calendar _cal = Calendar.getInstance();
		    		int hour = _cal.get(Calendar.HOUR_OF_DAY);
		    		int minute = _cal.get(Calendar.MINUTE);
		    		int select_time_next = 0;
		    		int select_date_next = 0;
		    		//現在時刻から直近の選択可能な日時を求める
		    		if( hour > 6 && !(hour == 7 && minute < 55) ){
		    			if( hour < 19 && !(hour == 18 && minute >= 55) ){
			    			if( minute < 25 ){
			    				select_time_next = (hour - 8) * 2 + 1;
			    			} else if( minute < 55 ){
			    				select_time_next = (hour - 7) * 2;
			    			} else {
			    				select_time_next = (hour - 7) * 2 + 1;
			    			}
		    			} else {
		    	    		cal.add(Calendar.DAY_OF_MONTH, 1);
		    				select_time_next = 0;
		    				select_date_next = 1;
		    			}
		    		} else {
		    			select_time_next = 0;
		    		}
		    		Toast.makeText(AutoCheckinAddA.this, String.format(getString(R.string.msg_autocheckin_aftertime), days[select_date_next] + " " + times[select_time_next]), Toast.LENGTH_SHORT).show();
	    		}
	    	} else if( tag.equals("date_btn")){
	    		//日付設定ボタン
		   		TimeDialogFragment newFragment = TimeDialogFragment.newInstatnce(days, select_date, "day", "add");
		   		newFragment.show(getSupportFragmentManager(), "day");
			} else if( tag.equals("time_btn")){
				//時間設定ボタン
	   			TimeDialogFragment newFragment = TimeDialogFragment.newInstatnce(times, select_time, "time", "add");
	   			newFragment.show(getSupportFragmentManager(), "time");
	    	}
	    }
	}
}

/*
 * Shows on a Google map how bookable each site is, one hour at a time, for the day held in one
 * Site_percent_info, and lets the user step or animate through the hours. The shared Calendar cal
 * is the cursor. It starts at 8:00 of the info's date, and the prev/next buttons and the timer
 * move it by interval minutes. Every move ends in drawCircle, which redraws one circle per site
 * with a positive percent and passes the rounded average to the activity title. The first draw
 * happens in onMapReady, because drawCircle needs the map.
 */
package jp.raltedex.choimobi.pager;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.talvito.satto_choimobi.R;
import jp.talvito.satto_choimobi.SitePercentA;
import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.bean.Site;
import jp.raltedex.choimobi.bean.Site_percent_info;

public class SitePercentPageF extends Fragment implements OnMapReadyCallback{
	/**
	 * While false, the map ignores gestures and marker taps are consumed; google_enable_btn
	 * toggles it.
	 */
	private boolean googlemap_enabled = false;
	private Button google_enable_btn;
	private ImageButton play_btn;
	private ImageButton pause_btn;
	private ImageButton prev_btn;
	private ImageButton next_btn;
	
	private Calendar cal;
	/**
	 * Bound to the Looper of the thread that constructs the fragment; MyThread posts each timed
	 * step to it.
	 */
	private Handler handler = new Handler();
	/**
	 * Non-null only while playback runs; every stop path cancels it and sets it back to null, so
	 * play can start a new one.
	 */
	private Timer display_timer = null;
	private GoogleMap googlemap;
	private Site_percent_info site_percent_info;
    private List<Site> siteList = Site.getSiteList();
    /**
     * Holds the circles added by drawCircle; each call removes the ones listed here before adding
     * the new hour's circles.
     */
    private List<Circle> circlelist = new ArrayList<Circle>();
    /**
     * Step size in minutes for prev, next and each timer tick; 60 makes every step one hour,
     * matching the hour-only time_text label.
     */
    private int interval = 60;
    /**
     * Last rounded average, kept for drawTotalPercent.
     */
    private int avg_percent = 0;
    private TextView time_text;
	

	/**
	 * Starts the cursor at 8:00:00.000 on the info's date, the first hour the page shows.
	 */
	public SitePercentPageF(Site_percent_info _site_percent_info){
		site_percent_info = _site_percent_info;
		cal = Calendar.getInstance();
		cal.setTime(site_percent_info.getDate());
		cal.set(Calendar.HOUR_OF_DAY, 8);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}
	 @Override
	 public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
	     // Inflate the layout for this fragment
	     return inflater.inflate(R.layout.fragment_site_percent, container, false);
	 }
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState){
		 super.onActivityCreated(savedInstanceState);
		 time_text = (TextView) getView().findViewById(R.id.time_text);
		 //Google Mapイネーブルボタン設定
		 google_enable_btn = (Button) getView().findViewById(R.id.google_enable_btn);
		 // All five buttons share one listener type that dispatches on the String tag set here, so
		 // each tag must match a branch in ButtonClickListener.
		 google_enable_btn.setTag("google_enable_btn");
		 google_enable_btn.setOnClickListener(new ButtonClickListener());
		 //再生ボタン設定
		 play_btn = (ImageButton) getView().findViewById(R.id.play_btn);
		 play_btn.setTag("play_btn");
		 play_btn.setOnClickListener(new ButtonClickListener());
		 //一時停止ボタン設定
		 pause_btn = (ImageButton) getView().findViewById(R.id.pause_btn);
		 pause_btn.setTag("pause_btn");
		 pause_btn.setOnClickListener(new ButtonClickListener());
		 //前時間ボタン設定
		 prev_btn = (ImageButton) getView().findViewById(R.id.prev_btn);
		 prev_btn.setTag("prev_btn");
		 prev_btn.setOnClickListener(new ButtonClickListener());
		 //次時間ボタン設定
		 next_btn = (ImageButton) getView().findViewById(R.id.next_btn);
		 next_btn.setTag("next_btn");
		 next_btn.setOnClickListener(new ButtonClickListener());
		 
		 //Google Map設定 
		 SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.googlemap);
	     // The map fragment is looked up first in the activity's manager, then in this fragment's
	     // child manager. It is created and committed into R.id.googlemap only when neither has
	     // it.
	     if (mapFragment == null) {
	         //再確認しても見つからない場合はnewInstanceから生成
	         FragmentManager fm = getChildFragmentManager();
	         mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.googlemap);
	         if (mapFragment == null) {
	        	 mapFragment = SupportMapFragment.newInstance();
	             fm.beginTransaction().replace(R.id.googlemap, mapFragment).commit();
	         }
	     }
	     // A map fragment committed just above has no map until its view is made, so the map is
	     // set up and drawn once it reports it is ready.
	     mapFragment.getMapAsync(this);
	 }
	 
	 @Override
	 public void onMapReady(GoogleMap googleMap){
	     googlemap = googleMap;
	     UiSettings settings = googlemap.getUiSettings();
	     // The map starts locked; google_enable_btn unlocks it.
	     settings.setAllGesturesEnabled(false);
	     googlemap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	     googlemap.setMyLocationEnabled(false);
	     googlemap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Returning true consumes the tap, so the map does no default marker handling
				// while it is locked.
				return !googlemap_enabled;
			}});
	     
	     LatLng latlng = new LatLng(AppBean.def_lat, AppBean.def_lon);
	     // Centres on the app's default position at a fixed zoom before the first draw.
	     googlemap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14.2F));
	     
	     drawCircle();
	 }
	/**
	 * Stops playback from outside the fragment and logs whether a timer was running, tagged with
	 * the page's MM/dd date.
	 */
	public void TimerCancel(){
		//表示タイマーを終了する
		if(null != display_timer){
			display_timer.cancel();
			display_timer = null;
			Log.i("TIMER", "NOT NULL " + DateFormat.format("MM/dd", site_percent_info.getDate().getTime()).toString());
		} else {
			Log.i("TIMER", "NULL " + DateFormat.format("MM/dd", site_percent_info.getDate().getTime()).toString());
		}
	}
	 /*****************************************************************************
     * ボタンクリックイベントリスナー
     *****************************************************************************/
	 class ButtonClickListener implements View.OnClickListener {
		 public void onClick(View v) {
			 String tag = (String)v.getTag();
			 if(tag.equals("google_enable_btn")){
				 if(googlemap_enabled){
					 //地図機能を無効化
					 UiSettings settings = googlemap.getUiSettings();
					 settings.setAllGesturesEnabled(false);
					 googlemap.setMyLocationEnabled(false);
					 googlemap_enabled = false;
					 google_enable_btn.setBackgroundResource(R.drawable.googlemap_icon2);
				 } else {
					 //地図機能を有効化
					 UiSettings settings = googlemap.getUiSettings();
						settings.setCompassEnabled(true);
						settings.setRotateGesturesEnabled(true);
						settings.setTiltGesturesEnabled(true);
						settings.setZoomGesturesEnabled(true);
						settings.setScrollGesturesEnabled(true);
					 googlemap.setMyLocationEnabled(true);
					 googlemap_enabled = true;
					 google_enable_btn.setBackgroundResource(R.drawable.googlemap_icon1);
				 }
			 } else if(tag.equals("play_btn")){
				 //再生ボタン押下時タイマーが空の場合動作
				 if(null == display_timer){
					 //アニメーションにて抽出可能時間を描画する
					 if(cal.get(Calendar.HOUR_OF_DAY) >= 19 || cal.get(Calendar.HOUR_OF_DAY) <= 8){
						 //表示時間帯の外にある場合は8時から再生する
						 cal.set(Calendar.HOUR_OF_DAY, 8);
						 cal.set(Calendar.MINUTE, 0);
						 cal.set(Calendar.SECOND, 0);
						 cal.set(Calendar.MILLISECOND, 0);
					 }
					 // A cursor outside the 9:00 to 18:xx range is reset to 8:00 first. For
					 // example, a cursor left at 19:00 by a finished run replays from 8:00. The
					 // current hour is drawn at once, and the timer then advances it every second.
					 drawCircle();
					 display_timer = new Timer();
					 display_timer.schedule(new DisplayTimer(), 1000L, (1000L)); //1s後に処理を実行し、1s間隔 
				 }
			} else if(tag.equals("pause_btn")){
				if(null != display_timer){
					 //アニメーションを中断する
					display_timer.cancel();
					display_timer = null;
				 }
			} else if(tag.equals("prev_btn")){
				if(null != display_timer){
					 //アニメーションを中断する
					display_timer.cancel();
					display_timer = null;
				 }
				// Steps back only from 9:00 or later, so with interval 60 the cursor never goes
				// below 8:00: 9:00 becomes 8:00, and at 8:00 nothing happens.
				if(cal.get(Calendar.HOUR_OF_DAY) > 8){
					cal.add(Calendar.MINUTE, interval * -1);
					drawCircle();
				}
			} else if(tag.equals("next_btn")){
				if(null != display_timer){
					 //アニメーションを中断する
					display_timer.cancel();
					display_timer = null;
				 }
				// Steps forward only before 19:00, so 18:00 moves to 19:00 and 19:00 is the last
				// reachable hour.
				if(cal.get(Calendar.HOUR_OF_DAY) < 19){
					cal.add(Calendar.MINUTE, interval);
					drawCircle();
				}
			}
		}
	 }
	 
	/**
	 * Redraws the map for the hour in cal. It removes the previous circles, then looks up each
	 * site's value under cal formatted as kkmm (9:00 gives "0900"). It adds a circle for each
	 * positive value.
	 */
	private void drawCircle(){
		if(circlelist.size() > 0){
			for(Circle _circle : circlelist){
				_circle.remove();;
			}
		}
		time_text.setText(DateFormat.format("kk時台", cal.getTime()).toString());
		double total_percent = 0;
		int site_count = 0;
		for(Site _site : siteList){
			// Sites absent from the info, or with no entry for this time, are skipped and do not
			// count toward the average.
			if(site_percent_info.getSite_park_map().containsKey(_site.getSite_cd())){
		     	String _hhmm = DateFormat.format("kkmm", cal.getTime()).toString();
		     	if(site_percent_info.getSite_park_map().get(_site.getSite_cd()).getHour_bookable_map().containsKey(_hhmm)){
		     		double percent = site_percent_info.getSite_park_map().get(_site.getSite_cd()).getHour_bookable_map().get(_hhmm);
		     		//負の値は集計対象外
		     		if(!(percent < 0)){
		     			// Zero counts toward the average but draws no circle. For example, values
		     			// 80, 0 and -1 give site_count 2, a total of 80 and an average of 40.
		     			site_count = site_count + 1;
		     			total_percent = total_percent + percent;
		     			if(percent > 0){
		     				LatLng latlng = new LatLng(_site.getLat(), _site.getLon());
		     				// Radius in metres grows linearly with the percent: 10 m plus 150 m
		     				// scaled by percent/99, so 33 gives 60 m and 99 gives 160 m.
		     				CircleOptions circleOptions = new CircleOptions().center(latlng).radius(10 + 150 * percent / (double)99);
		     				int fillColor = Color.argb(190, 0, 0, 255); // 塗りつぶし
		     				// Colour bands: 70 and above is light blue, 40 up to 70 is orange, and
		     				// anything lower is red. The initial value is always replaced.
		     				if(percent >= 70){
		     					//Blue
		     					fillColor = Color.argb(190, 0, 191, 255); // 塗りつぶし
		     				} else if(percent >= 40){
		     					//Orange
		     					fillColor = Color.argb(190, 255, 153, 0); // 塗りつぶし
		     				} else {
		     					//Red
		     					fillColor = Color.argb(190, 255, 0, 0); // 塗りつぶし
		     				}
		     				Circle circle = googlemap.addCircle(circleOptions);
		     				circle.setStrokeColor(fillColor);
		     				circle.setStrokeWidth(1);
		     				circle.setFillColor(fillColor);
		     				circlelist.add(circle);
		     			}
		     		}
		     	}
		    }
     	}
		// With no counted site the title is left as it was rather than set to zero.
		if(site_count != 0){
			// Rounds to the nearest whole percent; 112 over 3 sites is 37.33, which gives 37.
			avg_percent = (int)Math.round(total_percent / (double)site_count);
			drawTotalPercent();
		}
     	
     	// Ends playback after the 19:00 hour has been drawn, so a run from 8:00 shows twelve
     	// hours.
     	if(cal.get(Calendar.HOUR_OF_DAY) >= 19 && display_timer != null){
			display_timer.cancel();
			display_timer = null;
		}
	}
	public void drawTotalPercent(){
		// Only the page whose info the activity reports as its target writes the title, so other
		// pages do not overwrite it. A fragment with no activity does nothing.
		SitePercentA act = (SitePercentA) getActivity();
		if(act != null){
			if(act.getTargetSitePercentInfo().equals(site_percent_info)){
				// The #percent# placeholder in the string resource becomes the integer average.
				String lbl_ride_percent = getResources().getString(R.string.lbl_ride_percent).replace("#percent#", String.valueOf(avg_percent));
				act.setTitleLabel(lbl_ride_percent);
			}
		}

	}
     //表示ループ用
	 private class DisplayTimer extends TimerTask {
		 @Override
        public void run() {
	       	 // Each tick starts a new thread, which only posts the step to handler.
	       	 MyThread mythread = new MyThread();
	       	 mythread.start();
		   }
		 }
	 //タイマーから呼び出すスレッドクラス
	 private class MyThread extends Thread {
		 /**
		  * The increment and the redraw are posted together, so playback never changes cal or the
		  * map from the timer's thread.
		  */
		 public void run(){
	     	//描画はHandler経由でUIスレッドにて行う
	     	handler.post(new Runnable(){
	     		@Override
	     		public void run(){
	     			//時間をinterval分進める
	     			cal.add(Calendar.MINUTE, interval);
	     			drawCircle();
	     		}
	     	});
		 }
	}
}

/*
 * Shows the signed-in user's current check-in, fetched from the server's CheckinServlet, and keeps
 * it fresh by polling every 30 seconds while the screen is resumed. The first fetch starts in
 * onCreate with a progress dialog. Timer ticks hop to the main thread through the handler and
 * start silent fetches. Each fetch builds its Checkin off the main thread and hands it to the
 * activity in onPostExecute, which also fills the views and picks an error dialog. Taps are
 * dispatched by view tag: they cancel the check-in, change the destination site, open a map, start
 * Google Maps navigation for a leg of the trip, or open the auto check-in detail. The flags, timer
 * and dialog fields below are shared by these callbacks and all run on the main thread, except
 * autocheckin_id, which is written in the background.
 */
package jp.talvito.satto_choimobi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.bean.Checkin;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.bean.Site;
import jp.raltedex.choimobi.common.ResultCode;
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

import org.json.JSONObject;

public class CurrentInfoA extends Activity {
	
	/**
	 * Sent as the page name to the transition log on every resume.
	 */
	private final String PAGE_TAG = "CurrentInfo";
	/**
	 * Both request codes are matched in onActivityResult, and an OK result from either one
	 * triggers a silent refetch.
	 */
	private final int REQ_CODE_CHANGE_SITE = 100;
	private final int REQ_CODE_AUTOCHECKIN_DETAIL = 110;
	
	private Button return_btn;
	private Button cancel_btn;
	private Button des_site_change_btn;
	private TextView current_info_text;
	private TextView current_info_text_limit;
	private TextView current_info_text_note;
	private TextView msg_current_info_supplement;
	private TextView dep_site_text;
	private TextView des_site_text;
	private TextView dep_text;
	private TextView des_text;
	private TextView use_car_text;
	private TextView start_dt_text;
	private TableRow table_row_1;
	private TableRow table_row_2;
	private TableRow table_row_8;
	private TableRow table_row_9;
	
	private ImageButton start_to_sstation;
	private ImageButton sstation_to_gstation;
	private ImageButton gstation_to_goal;
	
	/**
	 * Null until the first successful fetch hands one over in onPostExecute; each later success
	 * replaces it with a new object.
	 */
	private Checkin checkin;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread where AsyncTasks must be started.
	 */
	private Handler handler=new Handler();
	/**
	 * Non-null only while polling is scheduled; onPause, finish and the stop branches of
	 * onPostExecute cancel it and set it back to null.
	 */
	private Timer display_timer = null;
	/** Set when a fetch result stops the polling on purpose, so that a resume does not restart it. */
	private boolean polling_stopped = false;
	/**
	 * True only for the fetch started in onCreate; every later fetch sets it false first, so polls
	 * and result-triggered refetches show no progress dialog.
	 */
	private boolean loaddialog_f = true;
	/**
	 * While true, a connection error shows its dialog at once. It is cleared at the end of every
	 * fetch result and set again before refetches that follow a returning screen, so only the
	 * first result after those points gets the immediate dialog.
	 */
	private boolean connction_f = true;
	/**
	 * -1 means no run of connection errors is going on; otherwise it holds the time of the first
	 * connection error in the current run, and it is reset by any result that is not a network or
	 * connection error.
	 */
	private long before_ioxcention_msec=-1;
	/**
	 * At most one connection error dialog is open at a time; a later result without a network or
	 * connection error dismisses it.
	 */
	private AlertDialog connection_dialog = null;
	/**
	 * Parses a date part and a time part joined into one 17-character string: 8 digits for
	 * yyyyMMdd plus 9 for HHmmssSSS.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	
	/**
	 * Written straight from the fetch's background thread, unlike checkin. It is read on the main
	 * thread to show the auto check-in button and to pass to the detail screen, and it is null
	 * when the latest successful response had no such key.
	 */
	private String autocheckin_id;
	private Button autocheckin_cancel_btn;

	/**
	 * Binds the views and gives each clickable one a string tag. ButtonClickListener switches on
	 * that tag, so a tag and its onClick branch must stay spelled the same. The auto check-in
	 * button starts hidden until a fetch reports an id.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_current_info);
		getActionBar().setHomeButtonEnabled(true);
		setTitle(R.string.title_current_info);
		
		current_info_text = (TextView)findViewById(R.id.current_info_text);
		current_info_text_limit = (TextView)findViewById(R.id.current_info_text_limit);
		current_info_text_note = (TextView)findViewById(R.id.current_info_text_note);
		msg_current_info_supplement = (TextView)findViewById(R.id.msg_current_info_supplement);
		des_site_change_btn = (Button)findViewById(R.id.change_des_site_button);
		des_site_change_btn.setTag("des_site_change_btn");
		des_site_change_btn.setOnClickListener(new ButtonClickListener());
		cancel_btn = (Button)findViewById(R.id.cancel_button);
		cancel_btn.setTag("cancel_btn");
		cancel_btn.setOnClickListener(new ButtonClickListener());
		autocheckin_cancel_btn = (Button)findViewById(R.id.autocheckin_cancel_button);
		autocheckin_cancel_btn.setVisibility(View.GONE);
		autocheckin_cancel_btn.setTag("autocheckin_cancel_btn");
		autocheckin_cancel_btn.setOnClickListener(new ButtonClickListener());
		
		start_to_sstation = (ImageButton)findViewById(R.id.start_to_sstation);
		start_to_sstation.setTag("start_to_sstation");
		start_to_sstation.setOnClickListener(new ButtonClickListener());
		sstation_to_gstation = (ImageButton)findViewById(R.id.sstation_to_gstation);
		sstation_to_gstation.setTag("sstation_to_gstation");
		sstation_to_gstation.setOnClickListener(new ButtonClickListener());
		gstation_to_goal = (ImageButton)findViewById(R.id.gstation_to_goal);
		gstation_to_goal.setTag("gstation_to_goal");
		gstation_to_goal.setOnClickListener(new ButtonClickListener());
		
		dep_site_text = (TextView)findViewById(R.id.dep_site_text);
		// These tags are "site_dep_text" and "site_des_text", not the field names; onClick matches
		// these exact strings.
		dep_site_text.setTag("site_dep_text");
		dep_site_text.setOnClickListener(new ButtonClickListener());
		des_site_text = (TextView)findViewById(R.id.des_site_text);
		des_site_text.setTag("site_des_text");
		des_site_text.setOnClickListener(new ButtonClickListener());
		dep_text = (TextView)findViewById(R.id.dep_text);
		dep_text.setTag("dep_text");
		dep_text.setOnClickListener(new ButtonClickListener());
		des_text = (TextView)findViewById(R.id.des_text);
		des_text.setTag("des_text");
		des_text.setOnClickListener(new ButtonClickListener());
		use_car_text = (TextView)findViewById(R.id.use_car_text);
		
		// These rows are hidden when the departure or destination name comes back empty.
		table_row_1 = (TableRow)findViewById(R.id.tableRow1);
		table_row_2 = (TableRow)findViewById(R.id.tableRow2);
		table_row_8 = (TableRow)findViewById(R.id.tableRow8);
		table_row_9 = (TableRow)findViewById(R.id.tableRow9);
		
		// loaddialog_f and connction_f still hold their initial true here, so this fetch shows a
		// progress dialog, and a connection failure raises its dialog without the 60 s wait.
		GetCheckinAsyncHttpRequest async_task = new GetCheckinAsyncHttpRequest();
		async_task.execute();
	}

	/**
	 * Logs the page view only when a stored login with a user id exists, then starts polling;
	 * super.onResume is called after both.
	 */
	protected void onResume() {
		
		AppSetting appSetting = (AppSetting)getApplication();
		SharedPreferences login_pref = appSetting.getLoginPreferences();
		Login login = appSetting.loadLoginPreference(login_pref);
		if(login != null && login.getUserid() != null){
			PageTransitionLogAsyncTask pt_task = new PageTransitionLogAsyncTask();
			pt_task.execute(login.getUserid(),PAGE_TAG);
		}
		
		// Only scheduled when absent. onPause and finish cancel the timer and null it out, because
		// a cancelled Timer cannot accept new tasks. The next resume then builds a fresh one, unless
		// a fetch result stopped the polling on purpose.
		if(display_timer == null && !polling_stopped){
			// The Timer runs its tasks on its own background thread, so DisplayTimer only hands
			// the work on and never touches views.
			display_timer = new Timer();
			display_timer.schedule(new DisplayTimer(),30000,30000); // 30秒後に初回処理開始＆30秒のスパンで処理
		}
		
		super.onResume();
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		int id = item.getItemId();
		if (android.R.id.home == id) {
			finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Stops polling while hidden; a fetch already in flight still finishes and its onPostExecute
	 * still updates views and dialogs.
	 */
	protected void onPause(){
		
		if(display_timer != null){
			display_timer.cancel();
			display_timer = null;
		}
		super.onPause();
	}
	
	/**
	 * Also stops polling when finish is called from dialogs, the cancel task or the home button,
	 * not only from the lifecycle.
	 */
	public void finish(){
		
		if(display_timer != null){
			display_timer.cancel();
			display_timer = null;
		}
		super.finish();
	}
	
	/**
	 * Both requests refetch only on RESULT_OK, with connction_f set so a connection error is
	 * reported at once instead of after 60 s of failures.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQ_CODE_CHANGE_SITE){
			if(resultCode == RESULT_OK ){
				GetCheckinAsyncHttpRequest async_task = new GetCheckinAsyncHttpRequest();
				connction_f = true;
				loaddialog_f = false;
				async_task.execute();
			}
		}else if(requestCode == REQ_CODE_AUTOCHECKIN_DETAIL){
			if(resultCode == RESULT_OK){
				boolean cancel_result = data.getBooleanExtra("cancel_result", false);
				// Hides the button right away; the refetch below then sets its visibility again
				// from the autocheckin_id in the new response.
				if(cancel_result){
					autocheckin_cancel_btn.setVisibility(View.GONE);
				}
				GetCheckinAsyncHttpRequest async_task = new GetCheckinAsyncHttpRequest();
				connction_f = true;
				loaddialog_f = false;
				async_task.execute();
			}
		}
		 
	}
	
	/**
	 * One listener type serves every tagged view; each branch except cancel_btn reads checkin
	 * without a null check of its own.
	 */
	class ButtonClickListener implements View.OnClickListener {

		public void onClick(View v) {

			String tag = (String) v.getTag();
			// The cancel dialog opens only once a check-in has loaded. The booking number is read
			// when Yes is pressed, so a poll that finishes while the dialog is open supplies the
			// newer one.
			if (tag.equals("cancel_btn") && checkin != null) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						new ContextThemeWrapper(CurrentInfoA.this,android.R.style.Theme_DeviceDefault_Light_Dialog));
				dialog.setTitle(R.string.msg_checkin_cancel_confirm);
				dialog.setPositiveButton(R.string.confirm_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								CancelCheckinAsyncHttpRequest async_task = new CancelCheckinAsyncHttpRequest();
								async_task.execute(checkin.getBooking_request_no());
							}
						});
				dialog.setNegativeButton(R.string.confirm_no, null);
				dialog.setCancelable(true);
				dialog.create();
				dialog.show();
			} else if (tag.equals("dep_text")){
				// Opens the map screen at the departure point with the name and coordinates taken
				// from the response.
				Intent intent1 = new Intent(CurrentInfoA.this,LocationConfirmMapA.class);
				intent1.putExtra("name",checkin.getDep_name());
				intent1.putExtra("lat",checkin.getDep_lat());
				intent1.putExtra("lon",checkin.getDep_lon());
				startActivity(intent1);
			} else if (tag.equals("des_text")){
				Intent intent1 = new Intent(CurrentInfoA.this,LocationConfirmMapA.class);
				intent1.putExtra("name",checkin.getDes_name());
				intent1.putExtra("lat",checkin.getDes_lat());
				intent1.putExtra("lon",checkin.getDes_lon());
				startActivity(intent1);
			} else if(tag.equals("site_dep_text")){
				
				// A site is shown only when its code is in the site map; for an unknown code the
				// tap does nothing.
				HashMap<String,Site> site_map = Site.getSiteCodeMap();
				if(site_map.containsKey(checkin.getDep_site_cd())){
	
					Intent intent1 = new Intent(CurrentInfoA.this,LocationConfirmMapA.class);
					intent1.putExtra("name",site_map.get(checkin.getDep_site_cd()).getSite_name());
					intent1.putExtra("lat",site_map.get(checkin.getDep_site_cd()).getLat());
					intent1.putExtra("lon",site_map.get(checkin.getDep_site_cd()).getLon());
					startActivity(intent1);
				}
			} else if(tag.equals("site_des_text")){
				
				HashMap<String,Site> site_map = Site.getSiteCodeMap();
				if(site_map.containsKey(checkin.getDes_site_cd())){
	
					Intent intent1 = new Intent(CurrentInfoA.this,LocationConfirmMapA.class);
					intent1.putExtra("name",site_map.get(checkin.getDes_site_cd()).getSite_name());
					intent1.putExtra("lat",site_map.get(checkin.getDes_site_cd()).getLat());
					intent1.putExtra("lon",site_map.get(checkin.getDes_site_cd()).getLon());
					startActivity(intent1);
				}
			} else if(tag.equals("des_site_change_btn")){
				// The current destination site and booking number go to the picker; its OK result
				// leads to a silent refetch in onActivityResult.
				Intent intent = new Intent(CurrentInfoA.this,DesSiteSelectMapA.class);
				intent.putExtra("site_cd", checkin.getDes_site_cd());
				intent.putExtra("booking_request_no",checkin.getBooking_request_no());
				startActivityForResult(intent,REQ_CODE_CHANGE_SITE);
			} else if(tag.equals("dep_location_btn")){
				Intent intent = new Intent(CurrentInfoA.this,MyFacilityAddA.class);
				intent.putExtra("lat",checkin.getDep_lat());
				intent.putExtra("lon",checkin.getDep_lon());
				intent.putExtra("name",checkin.getDep_name());
				intent.putExtra("edit_flg","2");
				startActivity(intent);
			} else if(tag.equals("des_location_btn")){
				Intent intent = new Intent(CurrentInfoA.this,MyFacilityAddA.class);
				intent.putExtra("lat",checkin.getDes_lat());
				intent.putExtra("lon",checkin.getDes_lon());
				intent.putExtra("name",checkin.getDes_name());
				intent.putExtra("edit_flg","2");
				startActivity(intent);
			} else if(tag.equals("start_to_sstation")){
				
				// This leg runs from the departure point to the departure site on foot (dirflg=w),
				// and the tap is logged as "navi-2" when a user id is stored.
				HashMap<String,Site> site_map = Site.getSiteCodeMap();
				if(site_map.containsKey(checkin.getDep_site_cd())){
					
					AppSetting appSetting = (AppSetting)getApplication();
					SharedPreferences pref = appSetting.getLoginPreferences();
					Login login = appSetting.loadLoginPreference(pref);
					if(login != null && login.getUserid() != null){
						PageTransitionLogAsyncTask pt_task = new PageTransitionLogAsyncTask();
						pt_task.execute(login.getUserid(),"navi-2");
					}
					
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setPackage("com.google.android.apps.maps");
					// Coordinates are joined as decimal strings, for example
					// saddr=35.1,139.2&daddr=35.3,139.4. setPackage limits the VIEW intent to the
					// Google Maps app.
					String navi_str = "http://maps.google.com/maps?"
							+ "saddr="+checkin.getDep_lat() + "," + checkin.getDep_lon()
							+ "&daddr="+site_map.get(checkin.getDep_site_cd()).getLat()+","+site_map.get(checkin.getDep_site_cd()).getLon() + "&dirflg=w";
					Uri uri = Uri.parse(navi_str);
					intent.setData(uri);
					startActivity(intent);
				}
			} else if(tag.equals("sstation_to_gstation")){
				
				HashMap<String,Site> site_map = Site.getSiteCodeMap();
				// The driving leg (dirflg=d) between the two sites needs both site codes in the
				// map and is logged as "navi-3".
				if(site_map.containsKey(checkin.getDep_site_cd()) && site_map.containsKey(checkin.getDes_site_cd())){
					
					AppSetting appSetting = (AppSetting)getApplication();
					SharedPreferences pref = appSetting.getLoginPreferences();
					Login login = appSetting.loadLoginPreference(pref);
					if(login != null && login.getUserid() != null){
						PageTransitionLogAsyncTask pt_task = new PageTransitionLogAsyncTask();
						pt_task.execute(login.getUserid(),"navi-3");
					}
					
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setPackage("com.google.android.apps.maps");
					String navi_str = "http://maps.google.com/maps?"
							+ "saddr="+site_map.get(checkin.getDep_site_cd()).getLat()+","+site_map.get(checkin.getDep_site_cd()).getLon()
							+ "&daddr="+site_map.get(checkin.getDes_site_cd()).getLat()+","+site_map.get(checkin.getDes_site_cd()).getLon() + "&dirflg=d";
					Uri uri = Uri.parse(navi_str);
					intent.setData(uri);
					startActivity(intent);
				}
			} else if(tag.equals("gstation_to_goal")){

				HashMap<String,Site> site_map = Site.getSiteCodeMap();
				// The last leg runs from the destination site to the destination point on foot and
				// is logged as "navi-4".
				if(site_map.containsKey(checkin.getDes_site_cd())){
					
					AppSetting appSetting = (AppSetting)getApplication();
					SharedPreferences pref = appSetting.getLoginPreferences();
					Login login = appSetting.loadLoginPreference(pref);
					if(login != null && login.getUserid() != null){
						PageTransitionLogAsyncTask pt_task = new PageTransitionLogAsyncTask();
						pt_task.execute(login.getUserid(),"navi-4");
					}
					
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setPackage("com.google.android.apps.maps");
					String navi_str = "http://maps.google.com/maps?"
							+ "saddr="+site_map.get(checkin.getDes_site_cd()).getLat()+","+site_map.get(checkin.getDes_site_cd()).getLon()
							+ "&daddr="+checkin.getDes_lat()+","+checkin.getDes_lon() + "&dirflg=w";
					Uri uri = Uri.parse(navi_str);
					intent.setData(uri);
					startActivity(intent);
				}
			} else if (tag.equals("return_btn")) {
				CurrentInfoA.this.finish();
			} else if(tag.equals("autocheckin_cancel_btn")){
				// Opens the detail screen for the id from the latest fetch; its result may carry
				// cancel_result, which is handled in onActivityResult.
				Intent intent = new Intent(CurrentInfoA.this,AutoCheckinDetailA.class);
				intent.putExtra("autocheckin_id",autocheckin_id);
				startActivityForResult(intent, REQ_CODE_AUTOCHECKIN_DETAIL);
			}
		}
	}
	
	/**
	 * Runs on the Timer thread and starts a short-lived thread for each tick.
	 */
	private class DisplayTimer extends TimerTask{

		public void run(){
			
			MyThread mythread = new MyThread();
			mythread.start();
		}
	}
	
	/**
	 * This thread does nothing but post a runnable, so each fetch is created and executed on the
	 * main thread through the handler.
	 */
	private class MyThread extends Thread{

		public void run(){
			
			// 再取得はUIスレッドで実行する
			handler.post(new Runnable(){

				public void run() {
					
					GetCheckinAsyncHttpRequest async_task = new GetCheckinAsyncHttpRequest();
					// Set before execute so that onPreExecute, which reads it, skips the progress
					// dialog for polls.
					loaddialog_f = false;
					async_task.execute();
				}
			});
		}
	}
	
	/**
	 * Cancels the check-in with a form POST of type=3, the user id and the booking number. The
	 * result is 1 only when the server's result equals ResultCode.SUCCESS; any error_message in
	 * the response is kept for the failure toast.
	 */
	class CancelCheckinAsyncHttpRequest extends AsyncTask<String, Void, Integer> {

		private boolean network_error = false;
		private ProgressDialog prdialog = null;
		private String message = null;

		@Override
		protected Integer doInBackground(String... params) {

			// Stays 0 on every failure path, including JSON errors and a null login, because each
			// of these is caught below.
			int ret = 0;
			try {
				String booking_request_no = params[0];
				URL url = new URL(AppBean.API_SERVER_URL + "CheckinServlet");
				StringBuilder jsonsb = new StringBuilder();
				HttpURLConnection ucon = (HttpURLConnection) url
						.openConnection();
				try {
					ucon.setRequestMethod("POST");
					ucon.setUseCaches(false);
					ucon.setDoOutput(true);
					ucon.setConnectTimeout(5000);
					ucon.setReadTimeout(10000);

					AppSetting appSetting = (AppSetting) getApplication();
					SharedPreferences prefs = appSetting
							.getLoginPreferences();
					Login login = appSetting
							.loadLoginPreference(prefs);

					// If no login is stored, this throws; the generic catch logs it and the task
					// returns 0, which ends in the failure toast.
					String userIdPart = "user_id=" + login.getUserid();
					String bookingRequestNoPart = "booking_request_no="+booking_request_no;
					PrintWriter printWriter = new PrintWriter(
							ucon.getOutputStream());
					printWriter.print("type=3&" + userIdPart+"&"+bookingRequestNoPart);
					printWriter.close();

					BufferedReader bufferReader = new BufferedReader(
							new InputStreamReader(ucon.getInputStream(),
									"UTF-8"));
					String line;
					while ((line = bufferReader.readLine()) != null) {
						jsonsb.append(line);
					}
					bufferReader.close();
				} finally {
					ucon.disconnect();
				}

				JSONObject json = new JSONObject(jsonsb.toString());
				if ((json.getInt("result")==ResultCode.SUCCESS)) {
					ret = 1;
				}
				// Read whether or not the result is a success, but onPostExecute shows it only
				// when the result is not 1.
				if(json.has("error_message")){
					message = json.getString("error_message");
				}
			} catch (UnknownHostException e) {
				// Only an unknown host counts as a network error here; it shows the network toast
				// and closes the screen. Other I/O failures just return 0 and leave the screen
				// open with the failure toast.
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
		protected void onPreExecute() {

			super.onPreExecute();
			ProgressDialog dlg = new ProgressDialog(CurrentInfoA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			dlg.setMessage(CurrentInfoA.this.getResources().getText(
					R.string.lbl_checkin_cancel_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cancelling the dialog cancels the task with an interrupt; AsyncTask then skips
			// onPostExecute, so no toast is shown and the screen stays open.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					CancelCheckinAsyncHttpRequest.this.cancel(true);
					dialog.dismiss();
				}
			});
			prdialog = dlg;
			prdialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {

			super.onPostExecute(result);
			if (prdialog != null) {
				prdialog.dismiss();
			}
			if (!network_error) {
				if (result == 1) {
					Toast.makeText(CurrentInfoA.this, R.string.success_checkin_cancel_message, Toast.LENGTH_SHORT).show();
					AppSetting appSetting = (AppSetting) getApplication();
			        // The stored check-in status is set to false before leaving, so it no longer
			        // reports an active check-in.
			        SharedPreferences prefs = appSetting.getCheckinStatusPreferences();
				    SharedPreferences.Editor editor = prefs.edit();
				    appSetting.saveCheckinStatusPreference(editor,false);
				    editor.commit();
					CurrentInfoA.this.finish();
				} else {
					if(message != null){
						Toast.makeText(CurrentInfoA.this, message, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(CurrentInfoA.this, R.string.error_checkin_cancel_message, Toast.LENGTH_LONG).show();
					}
			    }
			}else {
				Toast.makeText(CurrentInfoA.this, R.string.error_network_message, Toast.LENGTH_SHORT).show();
				CurrentInfoA.this.finish();
			}
		}
	}
	
	/**
	 * Fetches the current check-in for the stored user, fills its own checkin and autocheckin_id in
	 * the background, and hands the checkin over and updates the views and error dialogs on the
	 * main thread.
	 */
	class GetCheckinAsyncHttpRequest extends AsyncTask<String, Void, Integer> {

		/**
		 * network_error and connection_error choose among the three branches of onPostExecute; a
		 * result with neither set goes to the result check.
		 */
		private boolean network_error = false;
		private boolean connection_error = false;
		private ProgressDialog prdialog = null;
		/**
		 * Filled in the background and handed to the screen's checkin in onPostExecute, so that taps
		 * never read a half-filled one.
		 */
		private Checkin checkin = null;

		@Override
		protected Integer doInBackground(String... params) {

			int ret = 0;
			try {
				URL url = new URL(AppBean.API_SERVER_URL + "CheckinServlet");
				StringBuilder jsonsb = new StringBuilder();
				HttpURLConnection ucon = (HttpURLConnection) url
						.openConnection();
				try {
					ucon.setRequestMethod("POST");
					ucon.setUseCaches(false);
					ucon.setDoOutput(true);
					ucon.setConnectTimeout(5000);
					ucon.setReadTimeout(10000);

					AppSetting appSetting = (AppSetting) getApplication();
					SharedPreferences prefs = appSetting.getLoginPreferences();
					Login login = appSetting.loadLoginPreference(prefs);

					// A missing login throws here, and the generic catch below returns 0, which
					// leads to the error dialog that closes the screen.
					String userIdPart = "user_id=" + login.getUserid();
					PrintWriter printWriter = new PrintWriter(
							ucon.getOutputStream());
					printWriter.print("type=2&" + userIdPart);
					printWriter.close();

					BufferedReader bufferReader = new BufferedReader(
							new InputStreamReader(ucon.getInputStream(),
									"UTF-8"));
					String line;
					while ((line = bufferReader.readLine()) != null) {
						jsonsb.append(line);
					}
					bufferReader.close();
				} finally {
					ucon.disconnect();
				}
				Log.i("JSON", jsonsb.toString());

				JSONObject json = new JSONObject(jsonsb.toString());
				// Only a result of "1" fills a Checkin. Any other value returns 0 with no error
				// flag set, which onPostExecute treats as having no current check-in.
				if (json.getString("result").equals("1")) {
					// ret is set to 1 before the rest of the response is read. An exception after
					// this point sets it back to 0.
					ret = 1;
					HashMap<String,Site> siteMap = Site.getSiteCodeMap();
					checkin = new Checkin();
					checkin.setBooking_request_no(json.getString("booking_request_no"));
					checkin.setEquipmentBookingRequestStateClassification(json.getString("equipmentBookingRequestStateClassification"));
					// A site code missing from the site map gives null here and throws on the next
					// line. The codes stored in the Checkin are therefore always keys of that map,
					// which onPostExecute and the navigation taps rely on.
					Site site_dep = siteMap.get(json.getString("thePointOfDepartureSiteCd"));
					checkin.setDep_site_cd(site_dep.getSite_cd());
					Site site_des = siteMap.get(json.getString("thePointOfGoalSiteCd"));
					checkin.setDes_site_cd(site_des.getSite_cd());
					checkin.setVehicle_number(json.getString("vehicleNumber"));
					
					// Only state "3" carries elapsed time, elapsed money and the ride start.
					// Elapsed values stay at the Checkin defaults when absent, and the ride start
					// is parsed only when both parts are non-empty.
					if(checkin.getEquipmentBookingRequestStateClassification().equals("3")){
						
						if(json.has("elapsedTime")){
							checkin.setElapsedTime(json.getInt("elapsedTime"));
						}
						if(json.has("elapsedAmountOfMoney")){
							checkin.setElapsedAmountOfMoney(json.getInt("elapsedAmountOfMoney"));
						}
						
						///乗車時刻の取得と設定
						String usageStartResultDate = json.getString("usageStartResultDate");
						String usageStartResultTime = json.getString("usageStartResultTime");
						if(usageStartResultDate != null && !usageStartResultDate.equals("") && usageStartResultTime != null && !usageStartResultTime.equals("")){
							Date driveStart_dt = sdf.parse(usageStartResultDate + usageStartResultTime);
							checkin.setDriveStart_dt(driveStart_dt);
						}
					}
					
					// Each optional field keeps the Checkin default when absent; empty names later
					// hide their table rows.
					if(json.has("dep_name")){
						checkin.setDep_name(json.getString("dep_name"));
					}
					if(json.has("dep_lat")){
						checkin.setDep_lat(json.getDouble("dep_lat"));
					}
					if(json.has("dep_lon")){
						checkin.setDep_lon(json.getDouble("dep_lon"));
					}
					if(json.has("des_name")){
						checkin.setDes_name(json.getString("des_name"));
					}
					if(json.has("des_lat")){
						checkin.setDes_lat(json.getDouble("des_lat"));
					}
					if(json.has("des_lon")){
						checkin.setDes_lon(json.getDouble("des_lon"));
					}
					
					///開始予約情報の取得（乗車期限は予約開始の30分後）
					String usageStartDueDate = json.getString("usageStartDueDate");
					String usageStartDueTime = json.getString("usageStartDueTime");
					// These keys are required, so a missing one throws and returns 0. For example,
					// a due time of 10:00:00.000 gives a start_dt of 10:30:00.000 after the 30
					// minutes are added.
					Date start_dt = sdf.parse(usageStartDueDate+usageStartDueTime);
					Calendar start_cal = Calendar.getInstance();
					start_cal.setTime(start_dt);
					start_cal.add(Calendar.MINUTE,30);
					checkin.setStart_dt(start_cal.getTime());
					
					///自動チェックインのID
					if(json.has("autocheckin_id")){
						autocheckin_id = json.getString("autocheckin_id");
					}else{
						autocheckin_id = null;
					}
				}
			} catch (UnknownHostException e) {
				// Only an unknown host counts as a network error. Timeouts from the 5 s connect
				// and 10 s read limits, and other I/O failures, are IOExceptions and are handled
				// as connection errors. JSON or parse failures end with ret 0.
				network_error = true;
				Log.e("ERROR", e.toString());
			} catch (IOException e) {
				connection_error = true;
				Log.e("ERROR", e.toString());
			} catch (Exception e) {
				ret = 0;
				Log.e("ERROR", e.toString());
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// When the dialog is shown and the user cancels it, the task is cancelled and the
			// whole screen closes, since no data has been loaded yet.
			if(loaddialog_f){
				ProgressDialog dlg = new ProgressDialog(CurrentInfoA.this);
				dlg.setIndeterminate(false);
				dlg.setCancelable(true);
				dlg.setMessage(CurrentInfoA.this.getResources().getText(R.string.lbl_info_loading));
				dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						GetCheckinAsyncHttpRequest.this.cancel(true);
						dialog.dismiss();
						CurrentInfoA.this.finish();
					}
				});
				try{
					prdialog = dlg;
					prdialog.show();
				}catch(Exception e){
					
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {

			super.onPostExecute(result);
			if (prdialog != null) {
				prdialog.dismiss();
			}
			// Any result that is not a network or connection error ends the current run of
			// failures and closes an open connection dialog, even when the result is 0.
			if (!network_error && !connection_error) {
				
				if(before_ioxcention_msec >= 0){
					before_ioxcention_msec = -1;
				}
				
				if(connection_dialog !=null){
					connection_dialog.dismiss();
					connection_dialog = null;
				}

				if (result == 1) {
					// The background-built Checkin replaces the screen's one only here on the main
					// thread, after it has been fully filled.
					CurrentInfoA.this.checkin = checkin;
					AppSetting appSetting = (AppSetting)getApplication();
					SharedPreferences pref = appSetting.getCheckinStatusPreferences();
					SharedPreferences.Editor editor = pref.edit();
					// Records that a check-in is active; the failure paths below store false
					// before closing.
					appSetting.saveCheckinStatusPreference(editor,true);
					editor.commit();
					
					HashMap<String,Site> siteMap = Site.getSiteCodeMap();
					// These lookups find the codes that doInBackground already checked against the
					// same map.
					dep_site_text.setText(siteMap.get(checkin.getDep_site_cd()).getSite_name());
					des_site_text.setText(siteMap.get(checkin.getDes_site_cd()).getSite_name());
					use_car_text.setText(checkin.getVehicle_number());

					if(checkin.getEquipmentBookingRequestStateClassification().equals("1")){
						///利用予約状態のチェックイン処理の場合
						current_info_text.setText(R.string.msg_current_info);
						current_info_text_note.setVisibility(View.VISIBLE);
						msg_current_info_supplement.setVisibility(View.VISIBLE);
						Date nowTime = new Date();
						// The millisecond gap is divided by 60000 and truncated. For example, a
						// start_dt of 10:30 and a current time of 10:12:30 give 1050000 ms, shown
						// as 17; after the deadline the number is negative.
						long limit_time_min = (int)((checkin.getStart_dt().getTime() - nowTime.getTime()) / 60000);
						current_info_text_limit.setText(Html.fromHtml(String.format("<FONT color=#ee0000><BIG>%d</BIG></FONT>分以内（ <BIG>%s</BIG>まで）に乗車してください。",limit_time_min,
								DateFormat.format(CurrentInfoA.this.getResources().getText(R.string.date_format2), checkin.getStart_dt()))));
						cancel_btn.setVisibility(View.VISIBLE);
						des_site_change_btn.setVisibility(View.GONE);
					}else if(checkin.getEquipmentBookingRequestStateClassification().equals("3")){
						///利用状態のチェックイン処理の場合
						current_info_text.setText(R.string.msg_current_info_drive);
						current_info_text_note.setVisibility(View.GONE);
						msg_current_info_supplement.setVisibility(View.GONE);
						cancel_btn.setVisibility(View.GONE);
						des_site_change_btn.setVisibility(View.VISIBLE);
						// Shows the elapsed minutes and money from the response, or the Checkin
						// defaults when the server omitted them. A state that is neither "1" nor
						// "3" changes neither text nor buttons.
						current_info_text_limit.setText(Html.fromHtml(String.format(
								"利用時間:<FONT color=#ee0000><BIG>%d</BIG></FONT>分　利用料金:<FONT color=#ff0000><BIG>%d</BIG></FONT>円",
								checkin.getElapsedTime(),checkin.getElapsedAmountOfMoney())));
					}
					
					if(checkin.getDep_name() != null && !checkin.getDep_name().equals("")){
						dep_text.setText(checkin.getDep_name());
					}
					
					if(checkin.getDes_name() != null && !checkin.getDes_name().equals("")){
						des_text.setText(checkin.getDes_name());
					}
					
					// Rows are hidden when a name is null or empty; the branches above only set
					// the texts when a name is present.
					if(checkin.getDep_name() == null || checkin.getDep_name().equals("")){
						table_row_1.setVisibility(View.GONE);
						table_row_2.setVisibility(View.GONE);
					}
					
					if(checkin.getDes_name() == null || checkin.getDes_name().equals("")){
						table_row_8.setVisibility(View.GONE);
						table_row_9.setVisibility(View.GONE);
					}
					
					// Visibility follows the id from the latest successful response, so the button
					// can appear or disappear between polls.
					if(autocheckin_id != null){
						autocheckin_cancel_btn.setVisibility(View.VISIBLE);
					}else{
						autocheckin_cancel_btn.setVisibility(View.GONE);
					}
				} else {
					// A result of 0 with no network or connection error covers both a non-"1"
					// server result and a parse failure. The dialog cannot be dismissed without
					// Close, which stores a false check-in status and finishes.
					try{
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								new ContextThemeWrapper(CurrentInfoA.this, android.R.style.Theme_DeviceDefault_Light_Dialog));
						dialog.setMessage(R.string.error_info_message);
						dialog.setPositiveButton(R.string.lbl_close, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										AppSetting appSetting = (AppSetting) getApplication();
								        SharedPreferences prefs = appSetting.getCheckinStatusPreferences();
									    SharedPreferences.Editor editor = prefs.edit();
									    appSetting.saveCheckinStatusPreference(editor,false);
									    editor.commit();
										CurrentInfoA.this.finish();
									}
								});
						dialog.setCancelable(false);
						dialog.create();
						dialog.show();
					}catch(Exception e){
						e.printStackTrace();
						Log.e("ERROR", e.toString());
					}
					// Polling stops, also across a resume, so later results do not stack more dialogs.
					polling_stopped = true;
					if(display_timer != null){
						display_timer.cancel();
						display_timer = null;
					}
				}
			} else if(connection_error){
				// This marks the start of a run of connection errors; later errors in the same run
				// keep the first time.
				if(before_ioxcention_msec < 0){
					before_ioxcention_msec = System.currentTimeMillis();
				}
				// Polls keep running during connection errors. Without connction_f, the dialog
				// appears only once the run lasts more than 60000 ms: failures at 0, 30 and 60 s
				// do not show it, and the one near 90 s does.
				if(connection_dialog == null && (
						connction_f || System.currentTimeMillis()-before_ioxcention_msec > 60000)){
					try{
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								new ContextThemeWrapper(CurrentInfoA.this, android.R.style.Theme_DeviceDefault_Light_Dialog));
						dialog.setMessage(R.string.error_connection_current_message);
						dialog.setPositiveButton(R.string.lbl_close, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										AppSetting appSetting = (AppSetting) getApplication();
								        SharedPreferences prefs = appSetting.getCheckinStatusPreferences();
									    SharedPreferences.Editor editor = prefs.edit();
									    appSetting.saveCheckinStatusPreference(editor,false);
									    editor.commit();
										CurrentInfoA.this.finish();
									}
								});
						dialog.setCancelable(false);
						dialog.create();
						connection_dialog = dialog.show();
					}catch(Exception e){
						e.printStackTrace();
						Log.e("ERROR", e.toString());
					}
					
				}
			} else {
				// The unknown-host case shows the shared network error dialog and stops polling
				// for good, like the no-check-in case.
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(CurrentInfoA.this);
				error_dialog.show();
				polling_stopped = true;
		    	if(display_timer != null){
					display_timer.cancel();
					display_timer = null;
				}
			}
			// Cleared after every result, whatever the branch, so only the first result after
			// onCreate or a returning screen reports a connection error at once.
			connction_f = false;
		}
	}
}

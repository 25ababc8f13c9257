/*
 * Shows one auto check-in reservation and lets the user cancel it or remove one of its candidate
 * sites. On every resume with a stored login, a background POST to AutoCheckinServlet fetches the
 * reservation (type=2), and the UI thread then fills the text views, two site lists and the map
 * markers. Cancelling sends type=3 and, on success, finishes with CANCEL_RESULT set. Removing a
 * site sends type=4 and, on success, fetches again so the lists and markers are rebuilt. The
 * fields autocheckin_id, user_id, autoCheckin and point are shared: the fetch task writes them and
 * the UI methods read them.
 */
package jp.talvito.satto_choimobi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.arrayadapter.SiteArrayAdapter;
import jp.raltedex.choimobi.bean.AutoCheckin;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.bean.Site;
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects the string extra "autocheckin_id" in its launching intent. It hands that same intent
 * back as the result, either with AppBean.GOTO_TOP_RESULT_CD or, after a confirmed cancel, with
 * RESULT_OK.
 */
public class AutoCheckinDetailA extends Activity{
	
	
	// 画面標識
	private final String PAGE_TAG = "AutoCheckinDetail";

	/**
	 * Intent extra key. It is set to true on the result intent only when the server answers result
	 * "1" to the cancel request.
	 */
	public static final String CANCEL_RESULT = "cancel_result";
	
	// マジックナンバー
	private final int LATLNG_BOUNDS_PADDING = 100;
	
	// 自動チェックイン情報
	private AutoCheckin autoCheckin;
	/**
	 * Read once in onCreate and sent as the autocheckin_id form value in all three request types.
	 * getStringExtra gives null when the extra is absent.
	 */
	private String autocheckin_id;
	
	// 地図表示用
	private GoogleMap googlemap;
    
	// マーカー
	private BitmapDescriptor dep_icon;
	private BitmapDescriptor des_icon;
	/**
	 * The site icons are chosen by Site type when markers are drawn: "1" uses dep_site_icon, "2"
	 * uses des_site_icon and "3" uses both_site_icon.
	 */
	private BitmapDescriptor dep_site_icon;
	private BitmapDescriptor des_site_icon;
	private BitmapDescriptor both_site_icon;
	
	// 画面部品
	private TextView regist_dt_txt;
	private TextView reserve_dt_txt;
	private TextView dep_text;
	private TextView des_text;
	private Button autoreserve_delete_btn;
	
	/**
	 * Points consumed. The fetch task writes it on its background thread, and onPostExecute reads
	 * it afterwards for the registration text.
	 */
	private int point;
	
	/**
	 * Set in onResume from the stored login. The state-delete task reuses it to fetch again, so it
	 * stays null until a resume has found a logged-in user.
	 */
	private String user_id;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_auto_checkin_detail);
		
		setTitle(R.string.lbl_autocheckin_detail);
		
	    // ActionBarにアップのボタンをつける。
	    getActionBar().setHomeButtonEnabled(true);

		// マーカー
		dep_icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_start_64);
		des_icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_goal_64);
		dep_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01);
		des_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_flag03);
		both_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05);
		
		// intentからautocheckin_idを取得
		Intent intent = getIntent();
		autocheckin_id = intent.getStringExtra("autocheckin_id");
		
		regist_dt_txt = (TextView)findViewById(R.id.regist_dt_txt);
		reserve_dt_txt = (TextView)findViewById(R.id.reserve_dt_txt);
		dep_text = (TextView)findViewById(R.id.dep_text);
		des_text = (TextView)findViewById(R.id.des_text);
		
		autoreserve_delete_btn = (Button)findViewById(R.id.autoreserve_delete_btn);
		
		// Only the positive button starts the cancel request. The negative button has a null
		// listener, so it just closes the dialog, and setCancelable(true) lets the back key close
		// it too.
		autoreserve_delete_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						new ContextThemeWrapper(
								AutoCheckinDetailA.this,
								android.R.style.Theme_DeviceDefault_Light_Dialog));
		    	dialog.setTitle(R.string.lbl_autocheckin_cancel_question);
		    	dialog.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
				    	AutoCheckinCancelAsyncHttpRequest request = new AutoCheckinCancelAsyncHttpRequest();
				    	request.execute();
					}
		    	});
		    	dialog.setNegativeButton(R.string.confirm_no, null);
		    	dialog.setCancelable(true);
		    	dialog.create();
		    	dialog.show();
			}
		});
		
		// 地図表示
	    MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.googlemap);
	    // The map is configured once here; onPostExecute of the fetch task later clears it and
	    // refills it on every fetch.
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
	}	
	
	@Override
	protected void onResume() {
		// When AppBean.backgroundOverTime() is true, the activity returns GOTO_TOP_RESULT_CD and
		// finishes without fetching. super.onResume() is still called before returning, because
		// Activity requires every lifecycle override to call through.
		if(AppBean.backgroundOverTime()){
			Intent intent = this.getIntent();
			this.setResult(AppBean.GOTO_TOP_RESULT_CD, intent);
			this.finish();
			super.onResume();
			return;
		}
		
		// ログイン情報を取得
		AppSetting appSetting = (AppSetting)this.getApplication();
		SharedPreferences prefs_login = appSetting.getLoginPreferences();
		// The login is reloaded from shared preferences on each resume. Both the page log and the
		// fetch run only when a user id is present, so a logged-out user sees empty views.
		Login login = appSetting.loadLoginPreference(prefs_login);
		
		// ログイン時のみ
		if(login!=null && login.getUserid()!=null){
		    
		    // ページ遷移ログ
		    PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
		    // Logs the page transition with the user id and PAGE_TAG, in that argument order.
		    task.execute(login.getUserid(), PAGE_TAG);

		    // 自動チェックイン取得処理を実行
		    user_id = login.getUserid();
		    // Because the fetch runs in onResume rather than onCreate, coming back to this screen
		    // always shows fresh server data.
		    AutoCheckinAsyncHttpRequest request = new AutoCheckinAsyncHttpRequest();
		    request.execute(user_id);
		}

		super.onResume();
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    // The Up button returns GOTO_TOP_RESULT_CD and finishes, and the call still falls through
	    // to super.
	    if (android.R.id.home == item.getItemId()) {
	    	Intent intent = this.getIntent();
	    	this.setResult(AppBean.GOTO_TOP_RESULT_CD, intent);
	    	this.finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Takes the user id as params[0]. doInBackground does the network call and the parsing, and
	 * fills autoCheckin and point. onPostExecute runs on the UI thread and renders the result. It
	 * returns 1 only on a fully parsed success; network_error separately marks an unknown host.
	 */
	class AutoCheckinAsyncHttpRequest extends AsyncTask<String, Void, Integer> {
		
		/**
		 * Only UnknownHostException sets this flag. Timeouts and other I/O errors leave it false,
		 * so the user gets the failure toast instead of the network dialog.
		 */
		private boolean network_error = false;
		private ProgressDialog prdialog = null;
		/**
		 * Holds the server's text, but only when the result is "0" and the key is present.
		 * Otherwise the toast falls back to a string resource.
		 */
		private String error_message = null;
		
	    @Override
		protected Integer doInBackground(String... params) {
	    	
	    	// Stays 0 for any result other than "1", including an unexpected value that matches
	    	// neither branch.
	    	int ret = 0;
	    	
			try {
				
				String user_id = params[0];
	    	
	    		StringBuilder param_sb;
	        
	    		//　APIサーバーのURLを定義
	    		URL url = new URL(AppBean.API_SERVER_URL + "AutoCheckinServlet");
				
	    		StringBuilder jsonsb = new StringBuilder();
	        
	    		HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
				try {
					ucon.setRequestMethod("POST");
					ucon.setUseCaches(false);
					ucon.setDoOutput(true);
					// Connecting may take up to 5 seconds, and each read may then wait up to 10
					// seconds.
					ucon.setConnectTimeout(5000);
					ucon.setReadTimeout(10000);
			
					param_sb = new StringBuilder();
					// For example, with user U and reservation A the body is
					// "type=2&user_id=U&autocheckin_id=A". In this class type 2 fetches, 3 cancels
					// and 4 removes a site.
					param_sb.append("type=2");
					param_sb.append("&");
					param_sb.append("user_id="+ user_id);
					param_sb.append("&");
					param_sb.append("autocheckin_id=" + autocheckin_id);
				
					// Closing the writer flushes the form body. getInputStream then sends the
					// request and throws IOException for an HTTP error status.
					PrintWriter printWriter = new PrintWriter(ucon.getOutputStream()); 
					printWriter.print(param_sb.toString());
					printWriter.close();
			
					// 結果を文字列型に変換
					BufferedReader bufferReader = new BufferedReader(
											new InputStreamReader(ucon.getInputStream(), "UTF-8"));
		            
					String line;
					// Lines are joined without separators, which is harmless for JSON because
					// newlines carry no meaning there.
					while ((line = bufferReader.readLine()) != null) {
						jsonsb.append(line);
					}
					bufferReader.close();
					
				} finally {
					// Runs even when a read throws, so the connection is released before the
					// exception reaches the catch blocks.
					ucon.disconnect();
				}
				
	    		// JSON変換
			    JSONObject json = new JSONObject(jsonsb.toString());
			    
			    
			    // 取得成功
			    if (json.getString("result").equals("1")) {
			    	
			    	ret = 1;

					// This local shadows the field with the same name. It only goes into the bean;
					// the field keeps the value from the intent.
					String autocheckin_id = json.getString("autocheckin_id");
					String reserve_dt = json.getString("reserve_dt");
					String dep_name = json.getString("dep_name");
					String des_name = json.getString("des_name");
					double dep_lat = json.getDouble("dep_lat");
					double dep_lon = json.getDouble("dep_lon");
					double des_lat = json.getDouble("des_lat");
					double des_lon = json.getDouble("des_lon");
					String crt_dt = json.getString("crt_dt");
					point = json.getInt("point");
					
					// Parses fourteen-digit server timestamps. A string that does not fit throws
					// ParseException, which the generic catch turns into result 0.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					autoCheckin = new AutoCheckin();
					autoCheckin.setAutocheckin_id(autocheckin_id);
					autoCheckin.setReserve_dt(sdf.parse(reserve_dt));
					autoCheckin.setCrt_dt(sdf.parse(crt_dt));
					autoCheckin.setDep_name(dep_name);
					autoCheckin.setDes_name(des_name);
					autoCheckin.setDep_lat(dep_lat);
					autoCheckin.setDep_lon(dep_lon);
					autoCheckin.setDes_lat(des_lat);
					autoCheckin.setDes_lon(des_lon);
					
					// データを退避
					Map<String, Site> depPutMap = new HashMap<String, Site>();
					
					// org.json's getJSONArray throws when the key is missing, so a response
					// without "site_deps" also ends in the generic catch.
					JSONArray json_ary = json.getJSONArray("site_deps");
					if(json_ary != null && json_ary.length() > 0){
						
						for(int i=0; i<json_ary.length(); i++) {
							
							JSONObject obj = json_ary.getJSONObject(i);
							String site_cd = obj.getString("site_cd");
							String site_name = obj.getString("site_name");
							double site_lat = obj.getDouble("site_lat");
							double site_lon = obj.getDouble("site_lon");
							
							Site site = new Site();
							site.setSite_cd(site_cd);
							site.setSite_name(site_name);
							site.setLat(site_lat);
							site.setLon(site_lon);
							// Every departure site starts as type "1"; the destination loop may
							// later change it to "3".
							site.setType("1");
							autoCheckin.getDep_sites().add(site);
							depPutMap.put(site_cd, site);
			            }
					}
					
					JSONArray json_ary2 = json.getJSONArray("site_dess");
					if(json_ary2 != null && json_ary2.length() > 0){
						
						for(int i=0; i<json_ary2.length(); i++) {
							
							JSONObject obj = json_ary2.getJSONObject(i);
							String site_cd = obj.getString("site_cd");
							String site_name = obj.getString("site_name");
							double site_lat = obj.getDouble("site_lat");
							double site_lon = obj.getDouble("site_lon");
							
							// 出発地と目的地が共通
							if(depPutMap.containsKey(site_cd)){
								Site site = depPutMap.get(site_cd);
								site.setType("3");
							}
							// 目的地の駐車場のみ
							else{
							
								Site site = new Site();
								site.setSite_cd(site_cd);
								site.setSite_name(site_name);
								site.setLat(site_lat);
								site.setLon(site_lon);
								site.setType("2");
								autoCheckin.getDes_sites().add(site);
							}
			            }
					}
			
			    }
			    // 取得失敗
			    else if(json.getString("result").equals("0")){
				    // Only a "0" result can supply a server message; any other non-"1" result
				    // leaves error_message null.
				    if(json.has("error_message")){
				    	error_message = json.getString("error_message");
				    }
			    }
			} catch(UnknownHostException e) {
				// Host lookup failure is the one case that leads to the network error dialog.
				network_error = true;
				Log.e("ERROR", e.toString());
			} catch(IOException e) {
				// Covers timeouts, refused connections and HTTP error statuses. ret stays 0, so a
				// generic toast follows.
				Log.e("ERROR", e.toString());
			} catch(Exception e) {
				// A malformed date or a missing field after result "1" is a failure.
				ret = 0;
				Log.e("ERROR", e.toString());
			}
			
	    	return ret;
	    }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//　ProgressDialogを作成し最初に表示
			ProgressDialog dlg = new ProgressDialog(AutoCheckinDetailA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			dlg.setMessage(getResources().getText(R.string.lbl_info_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// cancel(true) interrupts the background thread. AsyncTask then calls onCancelled
			// instead of onPostExecute, so no toast appears and the views keep whatever they
			// showed before.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// キャンセル時の処理
					AutoCheckinAsyncHttpRequest.this.cancel(true);
					dialog.dismiss();
				}
			});
			this.prdialog = dlg;
			this.prdialog.show();
		}
	
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// 通信画面非表示
			if(prdialog!=null) prdialog.dismiss();
			
			// The network flag is checked before the result, so an unknown host always shows the
			// dialog, even though ret is also 0 then.
			if(!network_error){
				// 取得成功
				if(result == 1){
					
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
			
					// With point 300, the second line reads "（消費ポイント：300ポイント）". Html.fromHtml
					// turns the <br /> into a line break inside the TextView.
					CharSequence source = Html.fromHtml(
							String.format("登録日時：%1$s<br />（消費ポイント：%2$dポイント）", sdf.format(autoCheckin.getCrt_dt()), point));
			    	regist_dt_txt.setText(source);
			    	reserve_dt_txt.setText(sdf.format(autoCheckin.getReserve_dt()));
			    	dep_text.setText(autoCheckin.getDep_name());
			    	des_text.setText(autoCheckin.getDes_name());

					// 出発地側・目的地側の候補ステーション一覧
					ListView dep_site_list = (ListView)findViewById(R.id.dep_site_list);
					// A new adapter is set on every fetch, so reloading after a site removal
					// replaces the rows rather than appending to them. The last argument passes
					// side flag "1" for departure or "2" for destination.
					dep_site_list.setAdapter(new SiteArrayAdapter(AutoCheckinDetailA.this, R.layout.custom_list_station, autoCheckin.getDep_sites(), "1"));
					// Sets the list height to fit all rows, so each site is visible without the
					// list scrolling itself.
					setListViewHeightBasedOnChildren(dep_site_list);
					ListView des_site_list = (ListView)findViewById(R.id.des_site_list);
					des_site_list.setAdapter(new SiteArrayAdapter(AutoCheckinDetailA.this, R.layout.custom_list_station, autoCheckin.getDes_sites(), "2"));
					setListViewHeightBasedOnChildren(des_site_list);

					// 取得し直した場合は前回のマーカーを消す
					googlemap.clear();

					// 出発地マーカー
					LatLng location_dep = new LatLng(autoCheckin.getDep_lat(), autoCheckin.getDep_lon());
					MarkerOptions options_dep = new MarkerOptions();
					options_dep.position(location_dep);
					options_dep.icon(dep_icon);
					googlemap.addMarker(options_dep);
					
					// 目的地マーカー
					LatLng location_des = new LatLng(autoCheckin.getDes_lat(), autoCheckin.getDes_lon());
					MarkerOptions options_des = new MarkerOptions();
					options_des.position(location_des);
					options_des.icon(des_icon);
					googlemap.addMarker(options_des);
					
			        // The bounds start with both endpoints, and each site is added below, so the
			        // final camera frames every marker drawn.
			        LatLngBounds.Builder boundBuilder = LatLngBounds.builder();
			        boundBuilder.include(new LatLng(autoCheckin.getDep_lat(), autoCheckin.getDep_lon()));
			        boundBuilder.include(new LatLng(autoCheckin.getDes_lat(), autoCheckin.getDes_lon()));
					

					// 出発地周辺駐車場マーカー
			        for (Site site : autoCheckin.getDep_sites()) {
				    	
			        	LatLng location = new LatLng(site.getLat(), site.getLon());
						MarkerOptions siteOptions = new MarkerOptions();
			        	
			        	// In this list, types "1" and "3" are the ones the parse produces.
			        	if(site.getType().equals("1")){
			        		siteOptions.icon(dep_site_icon);
			        	}
			        	else if(site.getType().equals("2")){
			        		siteOptions.icon(des_site_icon);
			        	}
			        	else if(site.getType().equals("3")){
			        		siteOptions.icon(both_site_icon);
			        	}

			        	siteOptions.position(location);
			        	
			        	siteOptions.title(site.getSite_name());
			        	// Anchors the info window at the horizontal centre of the icon, 20 percent
			        	// down from its top.
			        	siteOptions.infoWindowAnchor((float)0.5, (float)0.2);

			        	googlemap.addMarker(siteOptions);
				    	boundBuilder.include(new LatLng(site.getLat(), site.getLon()));
			        }
				    
					// 目的地周辺駐車場マーカー
			        for (Site site : autoCheckin.getDes_sites()) {
			        	LatLng location = new LatLng(site.getLat(), site.getLon());
						MarkerOptions siteOptions = new MarkerOptions();
			        	
			        	if(site.getType().equals("1")){
			        		siteOptions.icon(dep_site_icon);
			        	}
			        	else if(site.getType().equals("2")){
			        		siteOptions.icon(des_site_icon);
			        	}
			        	else if(site.getType().equals("3")){
			        		siteOptions.icon(both_site_icon);
			        	}

			        	siteOptions.position(location);
			        	
			        	siteOptions.title(site.getSite_name());
			        	siteOptions.infoWindowAnchor((float)0.5, (float)0.2);

			        	googlemap.addMarker(siteOptions);
				    	boundBuilder.include(new LatLng(site.getLat(), site.getLon()));
			        }
	
					// moveCamera jumps straight to the result without animating.
					// LATLNG_BOUNDS_PADDING keeps a 100-pixel margin around all the markers.
					CameraUpdate cameraUd = CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), LATLNG_BOUNDS_PADDING);
					googlemap.moveCamera(cameraUd);
				}
				// 取得失敗
				else{
					// Any non-success result shows a toast, including parse failures where ret was
					// reset to 0.
					if(error_message != null){
						Toast.makeText(AutoCheckinDetailA.this, error_message, Toast.LENGTH_SHORT).show();
					}
					else{
						Toast.makeText(AutoCheckinDetailA.this, R.string.error_autocheckin_message, Toast.LENGTH_SHORT).show();
					}
				}
			}
			// ネットワークエラー
			else{
				// Shown only for an unknown host.
				NetworkErrorDialog.newInstatnce(AutoCheckinDetailA.this).show();
			}
		}
	}
	
	/**
	 * Takes no parameters. It reads the user id from stored preferences on the background thread
	 * instead of using the user_id field.
	 */
	class AutoCheckinCancelAsyncHttpRequest extends AsyncTask<String, Void, Integer> {
		
		private boolean network_error = false;
		private ProgressDialog prdialog = null;
		private String error_message = null;
		
	    @Override
		protected Integer doInBackground(String... params) {
	    	
	    	int ret = 0;
	    	
			try {
				
	    		//　APIサーバーのURLを定義
	    		URL url  = new URL(AppBean.API_SERVER_URL + "AutoCheckinServlet");
				
	    		StringBuilder jsonsb = new StringBuilder();
	        
	    		HttpURLConnection ucon  = (HttpURLConnection)url.openConnection();
				try {
					ucon.setRequestMethod("POST");
					ucon.setUseCaches(false);
					ucon.setDoOutput(true);
					ucon.setConnectTimeout(5000);
					ucon.setReadTimeout(10000);
					
					AppSetting appSetting = (AppSetting)getApplication();
					SharedPreferences prefs = appSetting.getLoginPreferences();
					Login login = appSetting.loadLoginPreference(prefs);
					
					StringBuilder param_sb = new StringBuilder();
					// Body example: "type=3&user_id=U&autocheckin_id=A".
					param_sb.append("type=3");
					param_sb.append("&");
					param_sb.append("user_id=" + login.getUserid());
					param_sb.append("&");
					param_sb.append("autocheckin_id=" + autocheckin_id);
					
					PrintWriter printWriter = new PrintWriter(ucon.getOutputStream()); 
					printWriter.print(param_sb.toString());
					printWriter.close();
			
					// 結果を文字列型に変換
					BufferedReader bufferReader = new BufferedReader(
											new InputStreamReader(ucon.getInputStream(), "UTF-8"));
		            
					String line;
					while ((line = bufferReader.readLine()) != null) {
						jsonsb.append(line);
					}
					bufferReader.close();
					
				} finally {
					ucon.disconnect();
				}
				
	    		// JSON変換
			    JSONObject json = new JSONObject(jsonsb.toString());
			    
			    // 取得成功
			    if (json.getString("result").equals("1")) {
			    	// Only "1" counts as cancelled. A "0" result, any other value, or an exception
			    	// leaves ret at 0 and keeps the user on this screen.
			    	ret = 1;
			    }
			    // 取得失敗
			    else if(json.getString("result").equals("0")){
				    if(json.has("error_message")){
				    	error_message = json.getString("error_message");
				    }
			    }
				
			} catch(UnknownHostException e) {
				network_error = true;
				Log.e("ERROR", e.toString());
			} catch(IOException e) {
				Log.e("ERROR", e.toString());
			} catch(Exception e) {
				Log.e("ERROR", e.toString());
			}
			
	    	return ret;
	    }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//　ProgressDialogを作成し最初に表示
			ProgressDialog dlg = new ProgressDialog(AutoCheckinDetailA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			dlg.setMessage(getResources().getText(R.string.lbl_autocheckin_cancel_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// キャンセル時の処理
					AutoCheckinCancelAsyncHttpRequest.this.cancel(true);
					dialog.dismiss();
				}
			});
			this.prdialog = dlg;
			this.prdialog.show();
		}
	
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// 通信画面非表示
			if(prdialog!=null) prdialog.dismiss();
			
			if(!network_error){
				// 取得成功
				if(result == 1){
					// Reuses the launching intent as the result and adds CANCEL_RESULT=true before
					// finishing with RESULT_OK.
					Intent intent = getIntent();
					intent.putExtra(CANCEL_RESULT, true);
		            setResult(RESULT_OK, intent);
		            finish();
				}
				// 取得失敗
				else{
					if(error_message != null){
						Toast.makeText(AutoCheckinDetailA.this, error_message, Toast.LENGTH_SHORT).show();
					}
					else{
						Toast.makeText(AutoCheckinDetailA.this, R.string.error_autocheckin_cancel_message, Toast.LENGTH_SHORT).show();
					}
				}
			}
			// ネットワークエラー
			else{
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(AutoCheckinDetailA.this);
				error_dialog.show();
			}
		}
	}
		
	/**
	 * Takes the side flag as params[0] and the site code as params[1]. On success it does not
	 * change local state itself; it fetches the whole reservation again.
	 */
	class AutoCheckinStateDeleteAsyncHttpRequest extends AsyncTask<String, Void, Integer>{
		
		private boolean network_error = false;
		private ProgressDialog prdialog = null;
		private String error_message = null;
		
	    @Override
		protected Integer doInBackground(String... params) {
	    	
	    	int ret = 0;
	    	
			try {
				
				String dep_des_flg = params[0];
				String delete_site_cd = params[1];
	    	
	    		//　APIサーバーのURLを定義
	    		URL url  = new URL(AppBean.API_SERVER_URL + "AutoCheckinServlet");
				
	    		StringBuilder jsonsb = new StringBuilder();
	        
	    		HttpURLConnection ucon  = (HttpURLConnection)url.openConnection();
				try {
					ucon.setRequestMethod("POST");
					ucon.setUseCaches(false);
					ucon.setDoOutput(true);
					ucon.setConnectTimeout(5000);
					ucon.setReadTimeout(10000);
					
					AppSetting appSetting = (AppSetting)getApplication();
					SharedPreferences prefs = appSetting.getLoginPreferences();
					Login login = appSetting.loadLoginPreference(prefs);

					StringBuilder param_sb = new StringBuilder();
					// Body example:
					// "type=4&user_id=U&autocheckin_id=A&dep_des_flg=F&delete_site_cd=S", with the
					// values in the order deleteState passes them.
					param_sb.append("type=4");
					param_sb.append("&");
					param_sb.append("user_id=" + login.getUserid());
					param_sb.append("&");
					param_sb.append("autocheckin_id=" + autocheckin_id);
					param_sb.append("&");
					param_sb.append("dep_des_flg=" + dep_des_flg);
					param_sb.append("&");
					param_sb.append("delete_site_cd=" + delete_site_cd);

					PrintWriter printWriter = new PrintWriter(ucon.getOutputStream()); 
					printWriter.print(param_sb.toString());
					printWriter.close();
					
					// 結果を文字列型に変換
					BufferedReader bufferReader = new BufferedReader(
											new InputStreamReader(ucon.getInputStream(), "UTF-8"));
		            
					String line;
					while ((line = bufferReader.readLine()) != null) {
						jsonsb.append(line);
					}
					bufferReader.close();
					
				} finally {
					ucon.disconnect();
				}
				
	    		// JSON変換
			    JSONObject json = new JSONObject(jsonsb.toString());
			    
			    // 取得成功
			    if (json.getString("result").equals("1")) {
			    	ret = 1;
			    }
			    // 取得失敗
			    else if(json.getString("result").equals("0")){
				    if(json.has("error_message")){
				    	error_message = json.getString("error_message");
				    }
			    }
			} catch(UnknownHostException e) {
				network_error = true;
				Log.e("ERROR", e.toString());
			} catch(IOException e) {
				Log.e("ERROR", e.toString());
			} catch(Exception e) {
				Log.e("ERROR", e.toString());
			}
			
	    	return ret;
	    }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//　ProgressDialogを作成し最初に表示
			ProgressDialog dlg = new ProgressDialog(AutoCheckinDetailA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			// The loading text here is the check-in string resource, not one of the auto check-in
			// strings.
			dlg.setMessage(getResources().getText(R.string.lbl_checkin_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// キャンセル時の処理
					AutoCheckinStateDeleteAsyncHttpRequest.this.cancel(true);
					dialog.dismiss();
				}
			});
			this.prdialog = dlg;
			this.prdialog.show();
		}
	
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// 通信画面非表示
			if(prdialog!=null) prdialog.dismiss();
			
			if(!network_error){
				// 登録成功
				if(result == 1){
			    	// The reload uses the user_id field, so it depends on an earlier onResume
			    	// having set it. The reload's onPostExecute clears the map and replaces both
			    	// list adapters.
			    	AutoCheckinAsyncHttpRequest request = new AutoCheckinAsyncHttpRequest();
			    	request.execute(user_id);
				}
				// 登録失敗
				else{
					if(error_message != null){
						Toast.makeText(AutoCheckinDetailA.this, error_message, Toast.LENGTH_SHORT).show();
					}
					else{
						// The failure toast here falls back to the generic check-in error
						// resource.
						Toast.makeText(AutoCheckinDetailA.this, R.string.error_checkin_message, Toast.LENGTH_SHORT).show();
					}
				}
			}
			// ネットワークエラー
			else{
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(AutoCheckinDetailA.this);
				error_dialog.show();
			}
		}
	}
		
	public void deleteState(String dep_des_flg, String delete_site_cd){
    	// Starts the site-removal request. The argument order must match params[0] and params[1]
    	// in AutoCheckinStateDeleteAsyncHttpRequest.
    	AutoCheckinStateDeleteAsyncHttpRequest request = new AutoCheckinStateDeleteAsyncHttpRequest();
    	request.execute(dep_des_flg, delete_site_cd);
	}
	
	
	/**
	 * リストビュー高さ更新
	 * @param listView
	 */
	private void setListViewHeightBasedOnChildren(ListView listView) {
		final ListAdapter listAdapter = listView.getAdapter();

		// A list without an adapter keeps its current height.
		if (listAdapter == null) {
			return;
		} else {
			int totalHeight = 0; // 高さ累算用
			// Rows are measured up to the list's current width. The height spec of 0 is
			// MeasureSpec.UNSPECIFIED, so each row reports its natural height.
			final int wSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
			totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
			for (int i = 0; i < listAdapter.getCount(); i++) {
				View listItem = listAdapter.getView(i, null, listView);
				if (listItem instanceof ViewGroup) {
					// ViewGroup rows get WRAP_CONTENT layout params before measuring, because rows
					// built with a null parent may have none. WindowManager.LayoutParams is a
					// ViewGroup.LayoutParams subclass.
					listItem.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
				}
				listItem.measure(wSpec, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			final ViewGroup.LayoutParams params = listView.getLayoutParams();
			// Example: three rows of 120 px, padding of 10 px top and bottom, and a 2 px divider
			// give 20 + 360 + 2 × 2 = 384 px.
			params.height = (totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)));
			listView.setLayoutParams(params);
		}
	}

}

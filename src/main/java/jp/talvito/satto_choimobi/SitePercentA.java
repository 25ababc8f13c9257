/*
 * Shows parking availability percentages for a seven-day window starting today, one pager page per
 * day. onCreate wires the views and starts GetSiteStatusAsyncHttpRequest. That task first builds
 * an empty record for each day and each site, then fetches JSON from the API server and writes
 * hour-to-value pairs into the matching records. onPostExecute builds the ViewPager from those
 * records, or shows a toast and finishes on failure. The day list and the date-keyed map hold the
 * same objects, so filling through the map also fills the pages.
 */
package jp.talvito.satto_choimobi;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.bean.Site;
import jp.raltedex.choimobi.bean.Site_park_info;
import jp.raltedex.choimobi.bean.Site_percent_info;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;
import jp.raltedex.choimobi.pager.SitePercentPageF;
import jp.raltedex.choimobi.pager.SitePercentPagerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class SitePercentA extends FragmentActivity{
	private ImageButton return_btn;
	private TextView search_result_text;
	
	private ViewPager viewPager;
	/**
	 * Every day record gets one entry for each site in this list, whether or not the server
	 * returns data for it.
	 */
	private List<Site> siteList = Site.getSiteList();
	
	/**
	 * Day records in date order, index 0 being today; the pager adapter reads pages from this
	 * list.
	 */
	private List<Site_percent_info> site_percent_info_list;
	/**
	 * The same day records keyed by their yyyyMMdd string, so JSON entries can find their day by
	 * date text.
	 */
	private HashMap<String, Site_percent_info> site_percent_info_map;

	/**
	 * Index of the page now shown; it starts at 0 because the pager opens on the first page, and
	 * onPageSelected updates it.
	 */
	private int target_page = 0;

	/**
	 * Page-transition logs send this tag with a 1-based page number appended, e.g. "SitePercent-3"
	 * for index 2.
	 */
	private final String PAGE_TAG = "SitePercent";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_site_percents);

		ActionBar actionBar = getActionBar();
		actionBar.hide();

		search_result_text = (TextView) findViewById(R.id.search_result_text);

		return_btn = (ImageButton) findViewById(R.id.return_btn);

		return_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SitePercentA.this.finish();
			}
		});

		search_result_text.setText(R.string.lbl_site_percent);

		site_percent_info_list = new ArrayList<Site_percent_info>();
		site_percent_info_map = new HashMap<String, Site_percent_info>();
		
		// Both collections are filled on the background thread and first read when onPostExecute
		// hands the list to the adapter.
		GetSiteStatusAsyncHttpRequest request = new GetSiteStatusAsyncHttpRequest();
		request.execute();
	}
	
	public void setTitleLabel(String message){
		search_result_text.setText(message);
	}

	/**
	 * Needs the list to be filled; before the task has added the days, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public Site_percent_info getTargetSitePercentInfo(){
		return site_percent_info_list.get(target_page);
	}
	
	/**
	 * Returns 0 or 1 (see ret), and separately records an unknown host in network_error so
	 * onPostExecute can pick the message.
	 */
	class GetSiteStatusAsyncHttpRequest extends AsyncTask<String, Void, Integer>{
		private boolean network_error = false;
		private ProgressDialog prdialog = null;

		@Override
		protected Integer doInBackground(String... params) {
			int ret = 0; // 0: no status data, 1: success
			try {
				Calendar cal = Calendar.getInstance();
				// Seven passes, moving the calendar on one day each time: slot 0 is today and slot
				// 6 is six days later. Calendar.add rolls over month and year ends, so every key
				// is a real date.
				for(int i = 0; i < 7; i++){
					String yyyymmdd = DateFormat.format("yyyyMMdd", cal.getTime()).toString();
					Site_percent_info _info = new Site_percent_info();
					_info.setDate(cal.getTime());
					// Pre-creating an entry per site means a site the server leaves out still has
					// an empty entry on every page.
					HashMap<String, Site_park_info> site_park_map = new HashMap<String, Site_park_info>();
					for(Site _site: siteList){
						Site_park_info info = new Site_park_info(_site.getSite_cd());
						site_park_map.put(_site.getSite_cd(), info);
					}
					_info.setSite_park_map(site_park_map);
					
					site_percent_info_list.add(_info);
					site_percent_info_map.put(yyyymmdd, _info);
					
					cal.add(Calendar.DATE, 1);
				}
				
				
				// Plain GET with no query, so the response covers all sites and days in one reply.
				URL url = new URL(AppBean.API_SERVER_URL + "SitePercentAllServlet");
				
				StringBuilder jsonsb = new StringBuilder();
				HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
				try {
					ucon.setRequestMethod("GET");
					ucon.setUseCaches(false);
					ucon.setDoOutput(true);
					// 10 s to connect and 20 s per read; a timeout raises an IOException, caught
					// below with ret still 0.
					ucon.setConnectTimeout(10000);
					ucon.setReadTimeout(20000);

	                BufferedReader bufferReader = new BufferedReader(new InputStreamReader(ucon.getInputStream(), "UTF-8"));
	                String line;

	                // Lines are joined without separators, which does not affect the JSON parse.
	                while ((line = bufferReader.readLine()) != null) {
	                    jsonsb.append(line);
	                }
	                bufferReader.close();
				} finally {
					// In finally, so the connection is released even when reading throws.
					ucon.disconnect();
				}

				// A malformed body throws JSONException, which the generic catch logs, returning
				// 0.
				JSONObject json = new JSONObject(jsonsb.toString());

				// JSONの解析
				if(json.has("weeks")){
					// Set as soon as "weeks" exists, even if empty; an exception later in parsing
					// still returns 1, with whatever days were filled so far.
					ret = 1;
					
					JSONArray week_jsons = json.getJSONArray("weeks");
					if(week_jsons.length()!=0){		//正しく取れたか
						for(int w=0; w<week_jsons.length(); w++){
							JSONObject week_json = week_jsons.getJSONObject(w);
							
							String yyyymmdd = week_json.getString("yyyymmdd");
							
							JSONArray site_jsons = week_json.getJSONArray("datas");
							
							if(site_jsons.length()!=0){		//ちゃんとデータがあるか
								for(int i=0; i< site_jsons.length(); i++){
									JSONObject site_json = site_jsons.getJSONObject(i);
									String _site_cd = site_json.getString("site_cd");
									
									// Days outside the seven pre-built keys and site codes not in
									// siteList are skipped.
									if(site_percent_info_map.containsKey(yyyymmdd) && site_percent_info_map.get(yyyymmdd).getSite_park_map().containsKey(_site_cd)){
										Site_park_info _site_park_info = site_percent_info_map.get(yyyymmdd).getSite_park_map().get(_site_cd);

										JSONArray _percents = site_json.getJSONArray("percents");
										for(int j=0; j<_percents.length(); j++){
											JSONObject _hhmm_percents = _percents.getJSONObject(j);
											// Each element is a one-key object; only its first key
											// is read. For example an element with key k and value
											// 0.4 stores 0.4 under k in that site's hour map.
											String key = _hhmm_percents.keys().next();
											_site_park_info.getHour_bookable_map().put(key, _hhmm_percents.getDouble(key));
										}
									}
								}
							}
						}
					}
				}
			} catch (UnknownHostException e) {
				// Only this exception sets network_error; other failures just log and fall through
				// to return ret.
				network_error = true;
				Log.e("ERROR", e.toString());
			}catch (IOException e){
				Log.e("ERROR", e.toString());
			}catch (Exception e) {
				Log.e("ERROR", e.toString());
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// プログレスダイアログ生成
			ProgressDialog dlg = new ProgressDialog(SitePercentA.this);
			dlg.setIndeterminate(false);
			// Cancelable, so Back during loading reaches the cancel listener below.
			dlg.setCancelable(true);
			dlg.setMessage(getResources().getText(R.string.lbl_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					// キャンセルされたとき
					cancel(true);
					dialog.dismiss();
					SitePercentA.this.finish();
				}
			});
			prdialog = dlg;
			prdialog.show();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// プログレスダイアログクローズ
			if(prdialog != null) {
				prdialog.dismiss();
			}

			// Three outcomes: unknown host gives the network message, result 0 gives the not-found
			// message (both finish the activity), and result 1 builds the pager.
			if(!network_error){
				if(result==1){
						/* viewPagerインスタンスの取得 */
					    viewPager = (ViewPager) findViewById(R.id.pager);
					    //アダプタをViewPagerにセットする
					    final SitePercentPagerAdapter adapter = new SitePercentPagerAdapter(getSupportFragmentManager(), site_percent_info_list);
					    viewPager.setAdapter(adapter);
					    // 作成済みのページを使い回すため、全ページを保持して外さない
					    viewPager.setOffscreenPageLimit(adapter.getCount());
					    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
							public void onPageScrollStateChanged(int state) {}
							public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
							public void onPageSelected(int position) {
						        AppSetting appSetting = (AppSetting) getApplication();
								SharedPreferences prefs = appSetting.getLoginPreferences();
								Login user = appSetting.loadLoginPreference(prefs);
								if(user != null && user.getUserid() != null){
									PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
									// position + 1 keeps the numbering in step with the "-1"
									// logged for the first page below.
									task.execute(user.getUserid(), PAGE_TAG +"-"+ (position+1));
								}
								
								// Stops the timer of the page being left before target_page moves,
								// then draws the totals on the newly selected page; target_page
								// must still hold the old index here.
								SitePercentPageF fragment = (SitePercentPageF) adapter.getItem(target_page);
								fragment.TimerCancel();
								
								target_page = position;
								fragment = (SitePercentPageF) adapter.getItem(target_page);
								fragment.drawTotalPercent();
							}
					    });
					    PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
					    pagerTabStrip.setDrawFullUnderline(true);
					    pagerTabStrip.setTabIndicatorColor(Color.LTGRAY);
					    pagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					    
					    // The listener is not called for the page shown first, so that page's
					    // visit is logged here.
					    AppSetting appSetting = (AppSetting) getApplication();
						SharedPreferences prefs = appSetting.getLoginPreferences();
						Login user = appSetting.loadLoginPreference(prefs);
						if(user != null && user.getUserid() != null){
							PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
							task.execute(user.getUserid(), PAGE_TAG +"-"+ 1);
						}
				}else{
					Toast.makeText(SitePercentA.this, R.string.error_notfound, Toast.LENGTH_LONG).show();
					SitePercentA.this.finish();
				}
			}else{
				Toast.makeText(SitePercentA.this, R.string.error_network_message, Toast.LENGTH_LONG).show();
				SitePercentA.this.finish();
			}
		}
	}
	
	
}

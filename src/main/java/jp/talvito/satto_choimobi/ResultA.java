/*
 * Activity that reads departure and destination coordinates and names from its launching Intent,
 * posts the coordinates with the logged-in user id to the site pair search endpoint, and shows
 * each returned departure/destination site pair as a page in a ViewPager. onCreate reads the
 * extras and then starts the background task. doInBackground fills pair_list, checkin_f and
 * network_error, which onPostExecute reads on the UI thread after dismissing the progress dialog.
 * An authentication failure goes back to the caller through setResult, and other failures show a
 * toast and close the activity. The first page shown and each later page selection are logged with
 * PageTransitionLogAsyncTask.
 */
package jp.talvito.satto_choimobi;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.bean.DepDesPairResult;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.bean.Site;
import jp.raltedex.choimobi.bean.SiteState;
import jp.raltedex.choimobi.common.ResultCode;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;
import jp.raltedex.choimobi.pager.DepDesPairResultPagerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultA extends FragmentActivity{
	/**
	 * Prefix for page transition logs, joined with a 1-based page number, so page index 0 is
	 * logged as "Result-1".
	 */
	private final String PAGE_TAG="Result";
	/**
	 * All four coordinates stay 0 unless the launching Intent supplies them; they are both sent as
	 * request parameters and copied into every result.
	 */
	private double dep_lat = 0;
	private double dep_lon = 0;
	private double des_lat = 0;
	private double des_lon = 0;
	
	/**
	 * Names are never sent to the server; they are only copied into each DepDesPairResult for
	 * display.
	 */
	private String dep_name;
	private String des_name;
	private TextView search_result_text;
	private ViewPager viewPager;
	private ImageButton return_btn;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.activity_result);
		final ActionBar actionBar = getActionBar();
        actionBar.hide();
        
        //set up
        search_result_text=(TextView)findViewById(R.id.search_result_text);
        return_btn = (ImageButton)findViewById(R.id.return_btn);
        return_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}       	
        });
		// Bundle.getDouble and getString return the given default (0.0 or "") when a key is
		// missing.
		Intent data = getIntent();
		Bundle extras = data.getExtras();
	   
        if(extras!=null){
        	dep_lat = extras.getDouble("dep_lat",0.0);
			dep_lon = extras.getDouble("dep_lon",0.0);
			des_lat = extras.getDouble("des_lat",0.0);
			des_lon = extras.getDouble("des_lon",0.0);
			dep_name = extras.getString("dep_name","");
			des_name = extras.getString("des_name","");
		}else{
			// finish() only marks the activity to close, so onCreate goes on and still starts the
			// task with zero coordinates and null names.
			finish();
		}
		
		// The task is started last so that doInBackground reads coordinates and names already
		// filled from the extras.
		GetCheckinAsyncHttpRequest async_task = new GetCheckinAsyncHttpRequest();
		async_task.execute();
	}
	/*--------------------------------
	 * Get departure/destination site pairs
	 */
	class GetCheckinAsyncHttpRequest extends AsyncTask<String, Void, Integer> {
		/**
		 * Set only for UnknownHostException; other I/O errors leave it false and end in the
		 * not-found toast.
		 */
		private boolean network_error = false;
		private ProgressDialog prdialog = null;	
	
		/**
		 * Stays null unless the result is success and the pairs array is non-empty; onPostExecute
		 * treats null as nothing found.
		 */
		private List<DepDesPairResult> pair_list = null;
		/**
		 * True when the server reports booking as false; passed to the pager adapter.
		 */
		private boolean checkin_f=false;
    @Override
    protected Integer doInBackground(String... params) {
    	// Status codes: 0 for failure or an unknown result code, 1 for success, 2 for an
    	// authentication error.
    	int ret=0;
    	try {
    		URL url = new URL(AppBean.API_SERVER_URL + "SitePairServlet");
   	    	StringBuilder jsonsb = new StringBuilder();

    		HttpURLConnection ucon = (HttpURLConnection)url.openConnection();

    		try {
    			ucon.setRequestMethod("POST");	// POST method
    			ucon.setUseCaches(false);		// Don't use Cache
    			ucon.setDoOutput(true);			// Allow send data to outside

    			ucon.setConnectTimeout(10000);	// Set connection timeout (ms)
    			ucon.setReadTimeout(20000);	    // set read timeout(ms)

    			AppSetting appSetting = (AppSetting)getApplication();
    			SharedPreferences prefs = appSetting.getLoginPreferences(); 
    			Login login = appSetting.loadLoginPreference(prefs);

    			// Body is key=value pairs joined by "&", with doubles in their default string
    			// form, for example "user_id=…&dep_lat=35.68&dep_lon=139.76&des_lat=…".
    			StringBuilder param_sb = new StringBuilder();
    			param_sb.append("user_id="+login.getUserid());
    			param_sb.append("&");
    			param_sb.append("dep_lat="+dep_lat);
    			param_sb.append("&");
    			param_sb.append("dep_lon="+dep_lon);
    			param_sb.append("&");
    			param_sb.append("des_lat="+des_lat);
    			param_sb.append("&");
    			param_sb.append("des_lon="+des_lon);

    			// Write to output stream
    			PrintWriter printWriter = new PrintWriter(ucon.getOutputStream());
    			printWriter.print(param_sb.toString());
    			// Closing the writer flushes the body, which must be sent before the response
    			// stream is read.
    			printWriter.close();

    			// Get input stream
    			String str;

    			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(ucon.getInputStream(), "UTF-8"));
    			// Lines are concatenated without separators, so the JSON text is rebuilt as one
    			// string.
    			while (null != ((str = bufferReader.readLine()))) {
    				jsonsb.append(str);
    			}
    			bufferReader.close();
    		} finally {
    			// Disconnecting in finally releases the connection even when writing or reading
    			// throws.
    			ucon.disconnect();
    		}

    		// Input stream translate to json.
    		JSONObject json = new JSONObject(jsonsb.toString());

    		if (json.getInt("result") == ResultCode.SUCCESS) {
				ret=1;
				
				// A missing booking key throws a JSONException, which the generic catch turns into
				// status 0.
				if(json.getBoolean("booking")==false){
					checkin_f=true;
				}
    			JSONArray pair_jsons=json.getJSONArray("pairs");
    			
    			// With an empty pairs array, ret is still 1 but pair_list stays null, so the user
    			// sees the not-found toast.
    			if (pair_jsons.length() != 0) {
    				pair_list=new ArrayList<DepDesPairResult>();
    				HashMap<String,Site> stationMap=Site.getSiteCodeMap();
    				for(int i=0;i<pair_jsons.length();i++){
    					JSONObject pair_json=pair_jsons.getJSONObject(i);
    					String dep_site_cd=pair_json.getString("dep_site_cd");
    					String des_site_cd=pair_json.getString("des_site_cd");
    					
    					// Site codes are looked up in the local site map; if a code is absent the
    					// getters below throw, and the whole response falls to status 0.
    					Site dep_site=stationMap.get(dep_site_cd);
    					Site des_site=stationMap.get(des_site_cd);
    					
    					// Each SiteState merges fixed site data (code, name, position) with the
    					// hours and car counts this reply gives for that side of the pair.
    					SiteState dep_site_state=new SiteState();
    					dep_site_state.setSite_cd(dep_site.getSite_cd());
    					dep_site_state.setSite_name(dep_site.getSite_name());
    					dep_site_state.setSite_lat(dep_site.getLat());
    					dep_site_state.setSite_lon(dep_site.getLon());
    					dep_site_state.setBusiness_start_time(pair_json.getString("dep_business_start_time"));
    					dep_site_state.setBusiness_end_time(pair_json.getString("dep_business_end_time"));
    					dep_site_state.setBookable_cars(pair_json.getInt("dep_bookable_cars"));
    					dep_site_state.setReturnable_cars(pair_json.getInt("dep_returnable_cars"));

    					SiteState des_site_state=new SiteState();
    					des_site_state.setSite_cd(des_site.getSite_cd());
    					des_site_state.setSite_name(des_site.getSite_name());
    					des_site_state.setSite_lat(des_site.getLat());
    					des_site_state.setSite_lon(des_site.getLon());
    					des_site_state.setBusiness_start_time(pair_json.getString("des_business_start_time"));
    					des_site_state.setBusiness_end_time(pair_json.getString("des_business_end_time"));
    					des_site_state.setBookable_cars(pair_json.getInt("des_bookable_cars"));
    					des_site_state.setReturnable_cars(pair_json.getInt("des_returnable_cars"));

    					DepDesPairResult res=new DepDesPairResult();
    					res.setDep_lat(dep_lat);
    					res.setDep_lon(dep_lon);
    					res.setDes_lat(des_lat);
    					res.setDes_lon(des_lon);
    					res.setDep_name(dep_name);
    					res.setDes_name(des_name);
    					
    					res.setDep_site(dep_site);
        				res.setDes_site(des_site);
        				res.setDep_site_state(dep_site_state);
        				res.setDes_site_state(des_site_state);
        				
        				pair_list.add(res);
    				}
    			}
    		}else if(json.getInt("result") == ResultCode.AUTENTICATE_ERROR){
    			ret=2;
    		}
    	} catch (UnknownHostException e) {
    		network_error=true;			
    		Log.e("ERROR", e.toString());
    	} catch (IOException e) {
    		// Timeouts and other I/O errors leave ret at 0, because ret is only set after the
    		// reply has been fully read.
    		Log.e("ERROR", e.toString());
    	} catch (Exception e) {
    		Log.e("ERROR", e.toString());
    		ret=0;
    	}

    	return ret;
    }

    @Override
    protected void onPreExecute() {
    	super.onPreExecute();

    	// Create progressbar.
    	ProgressDialog dlg = new ProgressDialog(ResultA.this);
    	dlg.setIndeterminate(false);
    	// Cancelling the dialog closes the activity and cancels the task; after cancel,
    	// onPostExecute is not called, so the dialog is dismissed here.
    	dlg.setCancelable(true);
    	dlg.setMessage(getResources().getText(R.string.lbl_search_loading));
    	dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		@Override
    		public void onCancel(DialogInterface dialog) {
    			finish();
    			GetCheckinAsyncHttpRequest.this.cancel(true);
    			dialog.dismiss();
    		}						
    	});

    	prdialog = dlg;
    	prdialog.show();
    }

    @Override
    protected void onPostExecute(Integer result) {
    	super.onPostExecute(result);

    	// Hide progressbar
    	if (prdialog != null) {
    		prdialog.dismiss();
    	}

    	// Checks run in a fixed order: network error first, then success with pairs, then
    	// authentication error, and anything else counts as not found.
    	if (network_error == false) {
    		if (result==1 && pair_list != null) {
    			// With 3 pairs the label reads the search result text followed by "（3件）".
    			search_result_text.setText(getResources().getString(R.string.lbl_search_result)+"（"+pair_list.size()+"件）");
    			viewPager=(ViewPager)findViewById(R.id.pager);
    			//set up adapter
    			viewPager.setAdapter(new DepDesPairResultPagerAdapter(getSupportFragmentManager(),pair_list,checkin_f,
    					getResources().getString(R.string.lbl_recommend)));
    			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
    				
    				@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    				}
    							
    				@Override
					public void onPageSelected(int index) {
    					// Login is reloaded from preferences on each selection, and nothing is
    					// logged when there is no user id.
    					AppSetting appSetting=(AppSetting)getApplication();
    					SharedPreferences prefs = appSetting.getLoginPreferences(); 
    					Login login = appSetting.loadLoginPreference(prefs);
		    			if(login!=null && login.getUserid() != null){
		    	    		PageTransitionLogAsyncTask task=new PageTransitionLogAsyncTask();
		    	    		// The index is 0-based, so selecting the second page logs "Result-2".
		    	    		task.execute(login.getUserid(),PAGE_TAG+"-"+(index+1));
		    	    	}
    				}							
						
    				@Override
    				public void onPageScrollStateChanged(int state) {
    				}	
    			});
    			PagerTabStrip pagerTabStrip=(PagerTabStrip)findViewById(R.id.pager_tab_strip);
    			pagerTabStrip.setDrawFullUnderline(true);//tab strip underline 
    			// Opaque light grey, with ARGB alpha ff.
    			pagerTabStrip.setTabIndicatorColor(0xffcccccc);//tab strip on the color 

    			AppSetting appSetting=(AppSetting)getApplication();
    			SharedPreferences prefs = appSetting.getLoginPreferences(); 
    			Login login = appSetting.loadLoginPreference(prefs);
    			if(login!=null && login.getUserid() != null){
    				PageTransitionLogAsyncTask task=new PageTransitionLogAsyncTask();
    				// The page shown when the pager opens is logged here as "Result-1", once the
    				// adapter is set.
    				task.execute(login.getUserid(),PAGE_TAG+"-1");
    			}
    		} else if (result == 2) {			
    			Intent intent = getIntent();
    			// Returns the authentication error code to the caller with the original Intent
    			// before closing.
    			setResult(ResultCode.AUTENTICATE_ERROR, intent);	
    			finish();
    		} else {	
    			// not-found message
    			Toast.makeText(ResultA.this, R.string.error_notfound, Toast.LENGTH_SHORT).show();
    			finish();//return activity
    		}			
    	} else {		
    		Toast.makeText(ResultA.this, R.string.error_network_message, Toast.LENGTH_SHORT).show();
    		finish();//activity finished
    	}
    }
   }	
}

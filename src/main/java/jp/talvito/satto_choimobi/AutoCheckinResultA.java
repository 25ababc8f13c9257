/*
 * Lets the user pick pickup and return sites for a booking at a chosen date and time, shown on a
 * map around a start point and a goal point. The start and goal coordinates, their names and the
 * reservation Date arrive as intent extras in onCreate, and each onResume, time change or
 * prev/next press calls chengeState, which starts GetSiteAsyncHttpRequest. Its onPostExecute turns
 * the returned site states into proposals and map markers, sums the point cost of the selected
 * sites, and installs a marker click listener that changes a site's role and recomputes the cost.
 * The check-in button then runs AutoCheckinAddAsyncHttpRequest, which posts the selected site
 * codes and returns the new autocheckin_id to the caller. Selections survive each refresh through
 * site_search_map, keyed by site code, and fiestSeverFlg makes only the first response start with
 * every proposal selected.
 */
package jp.talvito.satto_choimobi;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.bean.Site;
import jp.raltedex.choimobi.bean.SiteStateExt;
import jp.raltedex.choimobi.bean.Site_search;
import jp.raltedex.choimobi.common.ResultCode;
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;
import jp.raltedex.choimobi.dialog.TimeDialogFragment;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;
import jp.raltedex.pp.util.GCMUtility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity that owns the map, the time controls and three AsyncTask inner classes; the tasks
 * read and write its fields directly instead of passing results back through parameters.
 */
public class AutoCheckinResultA extends FragmentActivity {

	/**
	 * Sent with the user id to PageTransitionLogAsyncTask on every onResume that finds a login.
	 */
	private final String PAGE_TAG = "AutoCheckinResult";
	private GoogleMap googlemap;
	/**
	 * Padding in pixels given to CameraUpdateFactory.newLatLngBounds the one time the camera is
	 * fitted to the start, goal and site markers.
	 */
	private final int LATLNG_BOUNDS_PADDING = 100;
	private Button checkin_btn;
	/**
	 * Index into days of the shown date. AutoCheckinAddAsyncHttpRequest rebuilds reserve_dt from
	 * this index and select_time, so both must move with every change of the shown date and time.
	 */
	private int select_date;
	/**
	 * Index into times of the shown slot; chengeState hides prev at 0 and next at the last index.
	 */
	private int select_time;
	private Button reserve_date_btn;
	private Button reserve_time_btn;
	
	/**
	 * Half-hour slots from 08:00 to 19:00, 23 entries; index i is 8:00 plus 30*i minutes, so index
	 * 5 is "10:30" and index 22 is "19:00".
	 */
	private String [] times;
	/**
	 * Up to 30 "MM/dd" labels starting today, filled in onCreate; setDayOfLabel turns a label back
	 * into a date.
	 */
	private String [] days;

	/**
	 * Start marker icon, added once in onCreate and never removed by a refresh.
	 */
	private BitmapDescriptor dep_icon;
	/**
	 * Goal marker icon, added right after the start marker.
	 */
	private BitmapDescriptor des_icon;
	
	/**
	 * Icons for a selected departure site, one per probability bucket; the refresh and the click
	 * listener choose between the plain and _s forms by whether the site's departure deduction is
	 * below 15.
	 */
	private BitmapDescriptor dep_site_icon_10;
	private BitmapDescriptor dep_site_icon_20;
	private BitmapDescriptor dep_site_icon_30;
	private BitmapDescriptor dep_site_icon_40;
	private BitmapDescriptor dep_site_icon_50;
	private BitmapDescriptor dep_site_icon_60;
	private BitmapDescriptor dep_site_icon_70;
	private BitmapDescriptor dep_site_icon_80;
	private BitmapDescriptor dep_site_icon_90;
	private BitmapDescriptor dep_site_icon_na;
	
	/**
	 * The _s forms of the departure icons, used when the departure deduction is below 15.
	 */
	private BitmapDescriptor dep_site_icon_10_s;
	private BitmapDescriptor dep_site_icon_20_s;
	private BitmapDescriptor dep_site_icon_30_s;
	private BitmapDescriptor dep_site_icon_40_s;
	private BitmapDescriptor dep_site_icon_50_s;
	private BitmapDescriptor dep_site_icon_60_s;
	private BitmapDescriptor dep_site_icon_70_s;
	private BitmapDescriptor dep_site_icon_80_s;
	private BitmapDescriptor dep_site_icon_90_s;
	private BitmapDescriptor dep_site_icon_na_s;

	/**
	 * Flag icons for destination sites: the first for a selected site, the _prop_ one for a shown
	 * but unselected site.
	 */
	private BitmapDescriptor des_site_icon;
	private BitmapDescriptor des_prop_site_icon;

	/**
	 * The _s flag forms, used when the destination deduction is below 15.
	 */
	private BitmapDescriptor des_site_icon_s;
	private BitmapDescriptor des_prop_site_icon_s;

	/**
	 * Icons for a selected site that serves both departure and destination; the _s form is chosen
	 * when the state's getSubstraction_point() is below 30.
	 */
	private BitmapDescriptor both_site_icon_10;
	private BitmapDescriptor both_site_icon_20;
	private BitmapDescriptor both_site_icon_30;
	private BitmapDescriptor both_site_icon_40;
	private BitmapDescriptor both_site_icon_50;
	private BitmapDescriptor both_site_icon_60;
	private BitmapDescriptor both_site_icon_70;
	private BitmapDescriptor both_site_icon_80;
	private BitmapDescriptor both_site_icon_90;
	private BitmapDescriptor both_site_icon_na;
	
	/**
	 * The _s forms of the both-role icons, for a combined deduction below 30.
	 */
	private BitmapDescriptor both_site_icon_10_s;
	private BitmapDescriptor both_site_icon_20_s;
	private BitmapDescriptor both_site_icon_30_s;
	private BitmapDescriptor both_site_icon_40_s;
	private BitmapDescriptor both_site_icon_50_s;
	private BitmapDescriptor both_site_icon_60_s;
	private BitmapDescriptor both_site_icon_70_s;
	private BitmapDescriptor both_site_icon_80_s;
	private BitmapDescriptor both_site_icon_90_s;
	private BitmapDescriptor both_site_icon_na_s;
	
	/**
	 * Icons for a departure site that is shown on the map but not selected, one per probability
	 * bucket.
	 */
	private BitmapDescriptor dep_prop_site_icon_10;
	private BitmapDescriptor dep_prop_site_icon_20;
	private BitmapDescriptor dep_prop_site_icon_30;
	private BitmapDescriptor dep_prop_site_icon_40;
	private BitmapDescriptor dep_prop_site_icon_50;
	private BitmapDescriptor dep_prop_site_icon_60;
	private BitmapDescriptor dep_prop_site_icon_70;
	private BitmapDescriptor dep_prop_site_icon_80;
	private BitmapDescriptor dep_prop_site_icon_90;
	private BitmapDescriptor dep_prop_site_icon_na;
	
	/**
	 * The _s forms of the unselected departure icons, used when the departure deduction is below
	 * 15.
	 */
	private BitmapDescriptor dep_prop_site_icon_10_s;
	private BitmapDescriptor dep_prop_site_icon_20_s;
	private BitmapDescriptor dep_prop_site_icon_30_s;
	private BitmapDescriptor dep_prop_site_icon_40_s;
	private BitmapDescriptor dep_prop_site_icon_50_s;
	private BitmapDescriptor dep_prop_site_icon_60_s;
	private BitmapDescriptor dep_prop_site_icon_70_s;
	private BitmapDescriptor dep_prop_site_icon_80_s;
	private BitmapDescriptor dep_prop_site_icon_90_s;
	private BitmapDescriptor dep_prop_site_icon_na_s;
	
	/**
	 * Icons for a both-role site that is shown but not selected.
	 */
	private BitmapDescriptor both_prop_site_icon_10;
	private BitmapDescriptor both_prop_site_icon_20;
	private BitmapDescriptor both_prop_site_icon_30;
	private BitmapDescriptor both_prop_site_icon_40;
	private BitmapDescriptor both_prop_site_icon_50;
	private BitmapDescriptor both_prop_site_icon_60;
	private BitmapDescriptor both_prop_site_icon_70;
	private BitmapDescriptor both_prop_site_icon_80;
	private BitmapDescriptor both_prop_site_icon_90;
	private BitmapDescriptor both_prop_site_icon_na;
	
	/**
	 * The _s forms of the unselected both-role icons, used when the combined deduction is below
	 * 30.
	 */
	private BitmapDescriptor both_prop_site_icon_10_s;
	private BitmapDescriptor both_prop_site_icon_20_s;
	private BitmapDescriptor both_prop_site_icon_30_s;
	private BitmapDescriptor both_prop_site_icon_40_s;
	private BitmapDescriptor both_prop_site_icon_50_s;
	private BitmapDescriptor both_prop_site_icon_60_s;
	private BitmapDescriptor both_prop_site_icon_70_s;
	private BitmapDescriptor both_prop_site_icon_80_s;
	private BitmapDescriptor both_prop_site_icon_90_s;
	private BitmapDescriptor both_prop_site_icon_na_s;
	
	/**
	 * Application context used for the push registration lookups in GCMUtility and for
	 * GoogleCloudMessaging when gcm is null.
	 */
	private Context context;
	/**
	 * Push messaging client made in onCreate; registerInBackground creates it again only if it is
	 * null.
	 */
	private GoogleCloudMessaging gcm;
	
	/**
	 * Defaults used until a search response carries "select_size"; each response that has the key
	 * overwrites it.
	 */
	private int SELECT_SIZE = 3;
	/**
	 * Largest number of sites kept per end in each refresh: the departure pass and the destination
	 * pass each stop once they have kept this many. A response with "proposal_size" overwrites the
	 * default of 3.
	 */
	private int PROPOSAL_SIZE = 3;
	
	/**
	 * Set in onResume from the stored login; without a login no site search is started.
	 */
	private String user_id;
	
	/**
	 * Start and goal coordinates from the intent extras, 0 when an extra is absent; they seed the
	 * map bounds and are sent with every request.
	 */
	private double dep_lat = 0;
	private double dep_lon = 0;
	private double des_lat = 0;
	private double des_lon = 0;
	/**
	 * Start and goal names from the extras, "" when absent; both requests URL-encode them as
	 * UTF-8.
	 */
	private String dep_name;
	private String des_name;
	/**
	 * Time the sites are searched for and booked at. The prev and next buttons shift it by 30
	 * minutes, changeDay and changeTime rebuild it, and the add task sets it again from
	 * select_date and select_time.
	 */
	private Date reserve_dt;
	
	/**
	 * Local site master keyed by site code. A code from the server that is not in this map is
	 * never proposed, and proposals take their name and coordinates from here.
	 */
	private HashMap<String, Site> stationMap = Site.getSiteCodeMap();		
	
	private TextView dep_point_txt;
	private TextView des_point_txt;
	private TextView total_point_txt;

	/**
	 * Site markers of the last refresh; the next successful refresh removes them before adding new
	 * ones.
	 */
	private List<Marker> site_marker_list;
	/**
	 * Marker id to the Site_search shown by that marker; the click listener finds the tapped site
	 * here, and the point sums iterate its values.
	 */
	private HashMap<String, Site_search> marker_site_search_map;
	/**
	 * Site code to the latest Site_search built for it. Each refresh reads the previous entry to
	 * restore a site's selection and role, then overwrites it with the new object. Created only in
	 * onCreate when extras are present.
	 */
	private Map<String, Site_search> site_search_map;
	/**
	 * Site code to the state parsed from the last response; rebuilt on each successful refresh and
	 * read for deductions.
	 */
	private HashMap<String, SiteStateExt> site_state_map;
	/**
	 * Every proposal of the last refresh, in departure, destination and kept-selection order; the
	 * add task reads the selected entries from it.
	 */
	private List<Site_search> site_search_list;
	
	/**
	 * First site kept by the departure pass. The markers are drawn only when this and
	 * des_site_search are both non-null.
	 */
	private Site_search dep_site_search;
	private Site_search des_site_search;

	/**
	 * Id returned by a successful add request and put into the result intent as "autocheckin_id".
	 */
	private String autocheckin_id;
	
	private Button prev_btn;
	private Button next_btn;
	
	/**
	 * Points the user has, from the search response; a selection whose dep_point plus des_point
	 * exceeds it hides the check-in button.
	 */
	private int point;
	
	/**
	 * Lowest departure and destination deductions among the selected sites, Integer.MAX_VALUE when
	 * no site is selected for that end. They are sent as dep_point and des_point in the add
	 * request.
	 */
	private int dep_point;
	private int des_point;
	
	/**
	 * True until the camera has been fitted once, so later refreshes leave the user's pan and zoom
	 * alone.
	 */
	private boolean latLngBounds = true;
	/**
	 * True until the first successful search has been turned into proposals; proposals made while
	 * it is true start selected, later ones start unselected.
	 */
	private boolean fiestSeverFlg = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_checkin_result);
			
		//タイトルの表示
		this.setTitle("\u30b9\u30c6\u30fc\u30b7\u30e7\u30f3\u9078\u629e");
			
		// The home button is handled in onMenuItemSelected, which sends the user back to the top
		// screen.
		ActionBar actionbar = getActionBar();
		actionbar.setHomeButtonEnabled(true);
		
		// Starts at the current moment and is advanced one day per label while the days array is
		// filled.
		Calendar cal = Calendar.getInstance();
		
		// Every button gets a string tag and its own ButtonClickListener, which dispatches on that
		// tag, so a tag here must match a string tested in onClick.
		reserve_date_btn = (Button)findViewById(R.id.reserve_date_btn);
		reserve_date_btn.setTag("date_btn");
		reserve_date_btn.setOnClickListener( new ButtonClickListener());
		
		reserve_time_btn = (Button)findViewById(R.id.reserve_time_btn);
		reserve_time_btn.setTag("time_btn");
		reserve_time_btn.setOnClickListener( new ButtonClickListener());
		
		dep_point_txt = (TextView)findViewById(R.id.dep_point_txt);
		des_point_txt = (TextView)findViewById(R.id.des_point_txt);
		total_point_txt = (TextView)findViewById(R.id.total_point_txt);

		prev_btn = (Button)findViewById(R.id.prev_button);
		prev_btn.setTag("prev_btn");
		prev_btn.setOnClickListener( new ButtonClickListener());
		
		next_btn = (Button)findViewById(R.id.next_button);
		next_btn.setTag("next_btn");
		next_btn.setOnClickListener( new ButtonClickListener());

		// All marker icons are made once here and reused by every refresh and every click in the
		// marker listener.
		dep_icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_start_64);
		des_icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_goal_64);
		des_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_flag03);
		des_prop_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_flag01);
		des_site_icon_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_flag03_s);
		des_prop_site_icon_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_flag01_s);

		dep_site_icon_10 = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_10);
		dep_site_icon_20 = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_20);
		dep_site_icon_30 = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_30);
		dep_site_icon_40 = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_40);
		dep_site_icon_50 = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_50);
		dep_site_icon_60 = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_60);
		dep_site_icon_70 = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_70);
		dep_site_icon_80 = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_80);
		dep_site_icon_90 = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_90);
		dep_site_icon_na = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_na);

		dep_site_icon_10_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_10_s);
		dep_site_icon_20_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_20_s);
		dep_site_icon_30_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_30_s);
		dep_site_icon_40_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_40_s);
		dep_site_icon_50_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_50_s);
		dep_site_icon_60_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_60_s);
		dep_site_icon_70_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_70_s);
		dep_site_icon_80_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_80_s);
		dep_site_icon_90_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_90_s);
		dep_site_icon_na_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01_na_s);

		both_site_icon_10 = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_10);
		both_site_icon_20 = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_20);
		both_site_icon_30 = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_30);
		both_site_icon_40 = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_40);
		both_site_icon_50 = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_50);
		both_site_icon_60 = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_60);
		both_site_icon_70 = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_70);
		both_site_icon_80 = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_80);
		both_site_icon_90 = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_90);
		both_site_icon_na = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_na);
		
		both_site_icon_10_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_10_s);
		both_site_icon_20_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_20_s);
		both_site_icon_30_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_30_s);
		both_site_icon_40_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_40_s);
		both_site_icon_50_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_50_s);
		both_site_icon_60_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_60_s);
		both_site_icon_70_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_70_s);
		both_site_icon_80_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_80_s);
		both_site_icon_90_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_90_s);
		both_site_icon_na_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05_na_s);

		dep_prop_site_icon_10 = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_10);
		dep_prop_site_icon_20 = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_20);
		dep_prop_site_icon_30 = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_30);
		dep_prop_site_icon_40 = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_40);
		dep_prop_site_icon_50 = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_50);
		dep_prop_site_icon_60 = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_60);
		dep_prop_site_icon_70 = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_70);
		dep_prop_site_icon_80 = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_80);
		dep_prop_site_icon_90 = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_90);
		dep_prop_site_icon_na = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_na);
		
		dep_prop_site_icon_10_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_10_s);
		dep_prop_site_icon_20_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_20_s);
		dep_prop_site_icon_30_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_30_s);
		dep_prop_site_icon_40_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_40_s);
		dep_prop_site_icon_50_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_50_s);
		dep_prop_site_icon_60_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_60_s);
		dep_prop_site_icon_70_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_70_s);
		dep_prop_site_icon_80_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_80_s);
		dep_prop_site_icon_90_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_90_s);
		dep_prop_site_icon_na_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02_na_s);

		both_prop_site_icon_10 = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_10);
		both_prop_site_icon_20 = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_20);
		both_prop_site_icon_30 = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_30);
		both_prop_site_icon_40 = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_40);
		both_prop_site_icon_50 = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_50);
		both_prop_site_icon_60 = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_60);
		both_prop_site_icon_70 = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_70);
		both_prop_site_icon_80 = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_80);
		both_prop_site_icon_90 = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_90);
		both_prop_site_icon_na = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_na);
		
		both_prop_site_icon_10_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_10_s);
		both_prop_site_icon_20_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_20_s);
		both_prop_site_icon_30_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_30_s);
		both_prop_site_icon_40_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_40_s);
		both_prop_site_icon_50_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_50_s);
		both_prop_site_icon_60_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_60_s);
		both_prop_site_icon_70_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_70_s);
		both_prop_site_icon_80_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_80_s);
		both_prop_site_icon_90_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_90_s);
		both_prop_site_icon_na_s = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01_na_s);

		// The map comes from the layout's MapFragment; all markers, the camera and the marker
		// click listener go through this instance.
		googlemap = ((MapFragment)getFragmentManager().findFragmentById(R.id.googlemap)).getMap();
		
		// Compass, zoom buttons and every gesture are turned on, and the user's own location is
		// shown on the normal map type.
		UiSettings settings = googlemap.getUiSettings();
	    settings.setCompassEnabled(true);
	    settings.setZoomControlsEnabled(true);
	    settings.setRotateGesturesEnabled(true);
	    settings.setScrollGesturesEnabled(true);
	    settings.setTiltGesturesEnabled(true);
	    settings.setZoomGesturesEnabled(true);
	    googlemap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	    googlemap.setMyLocationEnabled(true);
	    
		// The check-in button stays hidden until a refresh or a tap finds both ends selected and
		// the total covered by point.
		checkin_btn = (Button)findViewById(R.id.checkin_button);
		checkin_btn.setTag("checkin_btn");
		checkin_btn.setVisibility(View.INVISIBLE);
		checkin_btn.setOnClickListener( new ButtonClickListener());
		
		times = new String[] {"08:00","08:30","09:00","09:30",
							 "10:00","10:30","11:00","11:30",
							 "12:00","12:30","13:00","13:30",
							 "14:00","14:30","15:00","15:30",
							 "16:00","16:30","17:00","17:30",
							 "18:00","18:30","19:00"};
		
		
		// Each label is the month and date padded to two digits, so March 5 becomes "03/05". A
		// label is written, and the cursor moved a day, only while the cursor is before
		// AppBean.getExperimentLastDt().
		days = new String[30];
		DecimalFormat df = new DecimalFormat("00");

		//配列にデータ格納
		for( int i = 0; i < days.length; i++ ) {
			// Compared in milliseconds against the experiment's last date, so labels stop at that
			// date.
			if( cal.getTimeInMillis() < AppBean.getExperimentLastDt().getTime()) {
				days[i] = (df.format((cal.get(Calendar.MONTH)+1))) + "/" + (df.format(cal.get(Calendar.DATE)));
				cal.add(Calendar.DATE, 1);
			}
		}
		
		// The extras carry the route and the time; without them the activity finishes straight
		// away.
		Bundle extras = getIntent().getExtras();
			
		if( extras != null )
		{
			// Starts empty, so the first refresh finds no earlier choice and uses fiestSeverFlg
			// for every proposal.
			site_search_map = new HashMap<String, Site_search>();
			
			fiestSeverFlg = true;
			
			dep_lat = extras.getDouble("dep_lat", 0);
			dep_lon = extras.getDouble("dep_lon", 0);
			des_lat = extras.getDouble("des_lat", 0);
			des_lon = extras.getDouble("des_lon", 0);
			dep_name = extras.getString("dep_name", "");
			des_name = extras.getString("des_name", "");
			// The reservation time travels as a serialized Date under "reserve_dt".
			reserve_dt = (Date)extras.get("reserve_dt");
			
			// The buttons first show reserve_dt in "MM/dd" and "HH:mm"; the loops below then point
			// select_date and select_time at the matching label.
			SimpleDateFormat sdformat = new SimpleDateFormat("MM/dd");
			reserve_date_btn.setText(sdformat.format(reserve_dt));
			
			SimpleDateFormat sdformat2 = new SimpleDateFormat("HH:mm");
			reserve_time_btn.setText(sdformat2.format(reserve_dt));

			// Finds the day label equal to the reservation date. With no match select_date stays 0
			// while the button keeps the formatted date.
			for (int i = 0; i < days.length; i++) {
				if (days[i].equals(sdformat.format(reserve_dt))) {
					select_date = i;
					reserve_date_btn.setText(days[select_date]);
					break;
				}
			}
			
			// Finds the slot equal to the reservation time. A time off the half-hour grid, such as
			// 10:15, matches nothing, so select_time stays 0 while the button shows "10:15".
			for (int i = 0; i < times.length; i++) {
				if (times[i].equals(sdformat2.format(reserve_dt))) {
					select_time = i;
					reserve_time_btn.setText(times[select_time]);
					break;
				}
			}
			
			// The start marker is added before any site marker; the click listener ignores markers
			// whose id number is 0 or 1, so these two must be the first markers on the map.
			LatLng location_dep = new LatLng(dep_lat, dep_lon);
			MarkerOptions options_dep = new MarkerOptions();
			options_dep.position(location_dep);
			options_dep.icon(dep_icon);
			googlemap.addMarker(options_dep);
			
			// The goal marker is added second, right after the start marker.
			LatLng location_des = new LatLng(des_lat, des_lon);
			MarkerOptions options_des = new MarkerOptions();
			options_des.position(location_des);
			options_des.icon(des_icon);

			googlemap.addMarker(options_des);
			
		} else {
			finish();
		}

		// The push client and the application context are kept for registerInBackground and for
		// the push registration check after a successful add.
		gcm = GoogleCloudMessaging.getInstance(this);
		context = getApplicationContext();
	}
	
	@Override
	protected void onResume() {

		// After too long in the background the activity hands GOTO_TOP_RESULT_CD to its caller and
		// closes; super.onResume is still called first, as Android requires.
		if( AppBean.backgroundOverTime() ) {
			Intent intent = getIntent();
			setResult(AppBean.GOTO_TOP_RESULT_CD, intent);
			finish();
			super.onResume();
			return;
		}

		//ログイン情報の読み込み
		AppSetting appSetting = (AppSetting)this.getApplication();
		// The stored login gives the user id for both requests; with no login nothing is searched
		// and the map keeps only the start and goal markers.
		SharedPreferences prefs = appSetting.getLoginPreferences();
		Login login = appSetting.loadLoginPreference(prefs);
		if ((login == null) || (login.getUserid() == null)) {
		}
		else{
			user_id = login.getUserid();
			
			// ログ
			PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
			// Logs the page view with the user id and PAGE_TAG.
			task.execute(new String[] { login.getUserid(), PAGE_TAG });
			
			// Every resume searches again, so the markers and points reflect the server at the
			// current reserve_dt.
			chengeState();
			
		}

		super.onResume();
	}
	 
	//ボタン押下
	private class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// The tags are set in onCreate; a view without a tag would make this cast yield null.
			String tag = (String)v.getTag();

			if( tag.equals("date_btn") ) {
				
				// Opens a picker over the day labels with the current index preselected.
				TimeDialogFragment fragment = TimeDialogFragment.newInstatnce(days, select_date, "day", "result");
				fragment.show(getSupportFragmentManager(), "day");
				
			} else if( tag.equals("time_btn") ) {
				
				// Opens a picker over the half-hour slots with the current slot preselected.
				TimeDialogFragment fragment = TimeDialogFragment.newInstatnce(times, select_time, "time", "result");
				fragment.show(getSupportFragmentManager(), "time");
			
			} else if( tag.equals("prev_btn" ) ) {
				
				if( reserve_dt != null ) { 
					
					// 60*1000*30 is 1,800,000 ms, one 30-minute slot earlier.
					Date prev_dt = new Date(reserve_dt.getTime()-(60*1000*30)); 
					
					// The earlier slot is taken only if it is still at least 5 minutes (300,000
					// ms) after now; reserve_dt and select_time then move back together and the
					// sites are searched again.
					if( prev_dt.getTime() >= (System.currentTimeMillis()+(60*1000*5)) ) {
					
						reserve_dt = prev_dt;
						select_time--;
	
						reserve_time_btn.setText(times[select_time]);
						
						chengeState();
					} else {
						
						// Otherwise the earliest slot that can still be booked is worked out and
						// only shown in a Toast. Before 07:55 it is 08:00 today; from 18:55 it is
						// 08:00 on the next label. In between, at 10:10 the formula gives
						// ((10-8)*2)+1 = 5, "10:30"; at 10:40 it gives (10-7)*2 = 6, "11:00"; at
						// 10:57 it gives 7, "11:30".
						Calendar _cal = Calendar.getInstance();
						int hour = _cal.get(Calendar.HOUR_OF_DAY);
						int minute = _cal.get(Calendar.MINUTE);
						// These locals hide the fields of the same name, so the shown date, the
						// slot and reserve_dt stay as they were.
						int select_time = 0;
						int select_day = 0;
						
						if (hour <= 6 || (hour == 7 && minute < 55)) {
							select_time = 0;
						} else if (hour >= 19 || (hour == 18 && minute >= 55)) {
							_cal.add(Calendar.DATE, 1);
							select_time = 0;
							select_day = 1;
						} else {
							if (minute < 25) {
								select_time = ((hour - 8) * 2) + 1;
							} else if (minute < 55) {
								select_time = (hour - 7) * 2;
							} else {
								select_time = ((hour - 7) * 2) + 1;
							}
						}
	
						// The message fills in the day label and slot worked out above, for
						// example "03/05 10:30".
						Toast.makeText(AutoCheckinResultA.this,
								String.format(getString(R.string.msg_autocheckin_aftertime), days[select_day] + " " + times[select_time]), Toast.LENGTH_SHORT).show();	
					}
				}
				
			} else if( tag.equals("next_btn" ) ) {
				
				if( reserve_dt != null ) { 
					
					// Moves reserve_dt and select_time forward one slot with no check against now,
					// since a later time stays in the future; chengeState hides this button at the
					// last slot.
					Date next_dt = new Date(reserve_dt.getTime()+(60*1000*30)); 
					
					reserve_dt = next_dt;
					select_time++;

					reserve_time_btn.setText(times[select_time]);
					
					chengeState();
				}
				
			} else if( tag.equals("return_btn" ) ) {
				finish();
			} else if( tag.equals("checkin_btn" ) ) {
				
				// Asks for confirmation in a dialog themed through a ContextThemeWrapper; No only
				// closes it.
				AlertDialog.Builder dialog = null;
				
		        dialog = new AlertDialog.Builder(new ContextThemeWrapper(AutoCheckinResultA.this, android.R.style.Theme_DeviceDefault_Light_Dialog));
		    	
		        dialog.setTitle(R.string.lbl_autocheckin_regist_dialog);
		        dialog.setPositiveButton(R.string.confirm_yes,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    	
		    					// The add task takes no parameters; it reads the route, the
		    					// selection and the shown date and time from the activity's
		    					// fields.
		    					AutoCheckinAddAsyncHttpRequest async_task = new AutoCheckinAddAsyncHttpRequest();
		    					async_task.execute(new String[] { });
		                    }
		                });
		        dialog.setNegativeButton(R.string.confirm_no, null);
		    	dialog.setCancelable(true);
		    	dialog.create();
		    	
		    	dialog.show();
			}
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		 
		// Home in the action bar returns GOTO_TOP_RESULT_CD to the caller, like the background
		// timeout in onResume.
		if(android.R.id.home == item.getItemId()) {
			Intent intent = getIntent();
			setResult(AppBean.GOTO_TOP_RESULT_CD, intent);
			finish();
		}
		 
		 return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Sets cal to the day of a "M/d" day label. The labels carry no year and span at most 30 days
	 * from today, so a month before the current one lies in the next year.
	 */
	static void setDayOfLabel(Calendar cal, String label) {
		String[] date = label.split("/");
		// The label's month is compared with the calendar's. With cal in December (MONTH 11) and
		// the label "01/05", 0 < 11, so the year moves on by one before month 0 and date 5 are
		// set.
		if (Integer.parseInt(date[0]) - 1 < cal.get(Calendar.MONTH)) {
			cal.add(Calendar.YEAR, 1);
		}
		cal.set(Calendar.MONTH, Integer.parseInt(date[0]) - 1);
		cal.set(Calendar.DATE, Integer.parseInt(date[1]));
	}

	/**
	 * Combines the picked day with the current time slot. If the result is less than 5 minutes
	 * from now, the time falls back to the earliest bookable slot by the same formula as the prev
	 * button.
	 */
	public void changeDay(int select) {
		// The calendar starts at now, so seconds and milliseconds keep their current values; only
		// the day, hour and minute are replaced.
		Calendar cal = Calendar.getInstance();
		
		setDayOfLabel(cal, days[select]);

		// The hour and minute come from the current slot, for example "14:30" gives 14 and 30.
		String[] time = times[select_time].split(":");
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
		cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));

		// The picked day with the current slot is accepted only if it is at least 5 minutes after
		// now.
		if( cal.getTimeInMillis() >= (System.currentTimeMillis() + (60 * 1000 * 5)) ) {

			select_date = select;
			reserve_date_btn.setText(days[select_date]);
		} else {
			// In this branch the fallback slot is written to select_time, the time button and
			// reserve_dt.
			cal = Calendar.getInstance();
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			// The same slot formula as the prev button: 07:55 or earlier gives slot 0, from 18:55
			// slot 0 on the next day, and at 12:20 the formula gives ((12-8)*2)+1 = 9, "12:30".
			select_time = 0;

			if (hour <= 6 || (hour == 7 && minute < 55)) {
				select_time = 0;
			} else if (hour >= 19 || (hour == 18 && minute >= 55)) {
				cal.add(Calendar.DATE, 1);
				select_time = 0;
			} else {
				if (minute < 25) {
					select_time = ((hour - 8) * 2) + 1;
				} else if (minute < 55) {
					select_time = (hour - 7) * 2;
				} else {
					select_time = ((hour - 7) * 2) + 1;
				}
			}
			
			// The picked day is kept in both branches; only the slot is replaced here.
			select_date = select;
			reserve_date_btn.setText(days[select_date]);
			reserve_time_btn.setText(times[select_time]);

			// The date comes from the picked label again, and the hour and minute from the
			// fallback slot.
			setDayOfLabel(cal, days[select_date]);

			time = times[select_time].split(":");
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
			cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));
		}
		
		// Both branches end with reserve_dt matching the buttons and a new site search.
		reserve_dt = cal.getTime();
		chengeState();
	}

	/**
	 * Combines the shown day with the picked slot. A slot at least 5 minutes ahead becomes
	 * reserve_dt and triggers a new search; otherwise only a Toast names the earliest bookable
	 * slot and the shown slot is not changed.
	 */
	public void changeTime(int select) {
		Calendar cal = Calendar.getInstance();

		// The date comes from the current day label, the hour and minute from the picked slot.
		setDayOfLabel(cal, days[select_date]);

		String[] time = times[select].split(":");
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
		cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));

		if( cal.getTimeInMillis() >= (System.currentTimeMillis() + (60 * 1000 * 5)) ) {

			// Accepted: reserve_dt, select_time and the time button change together before the
			// refresh.
			reserve_dt = cal.getTime();

			select_time = select;
			reserve_time_btn.setText(times[select_time]);
			
			chengeState();
		} else {

			// Same fallback formula as the prev button, for the Toast only; the locals hide the
			// fields, so nothing is changed.
			Calendar _cal = Calendar.getInstance();
			int hour = _cal.get(Calendar.HOUR_OF_DAY);
			int minute = _cal.get(Calendar.MINUTE);
			int select_time = 0;
			int select_day = 0;
			
			if (hour <= 6 || (hour == 7 && minute < 55)) {
				select_time = 0;
			} else if (hour >= 19 || (hour == 18 && minute >= 55)) {
				cal.add(Calendar.DATE, 1);
				select_time = 0;
				select_day = 1;
			} else {
				if (minute < 25) {
					select_time = ((hour - 8) * 2) + 1;
				} else if (minute < 55) {
					select_time = (hour - 7) * 2;
				} else {
					select_time = ((hour - 7) * 2) + 1;
				}
			}

			// For example, at 13:40 the formula gives (13-7)*2 = 12 and the Toast names "14:00" on
			// the first day label.
			Toast.makeText(this,
					String.format(getString(R.string.msg_autocheckin_aftertime), days[select_day] + " " + times[select_time]), Toast.LENGTH_SHORT).show();	
		}	
	}

	/**
	 * Sets the prev and next buttons for the current slot and starts a new site search. The
	 * search's progress dialog cannot be cancelled, so the screen waits for each result.
	 */
	private void chengeState() {
		
		if( this.select_time == 0 ) {
			prev_btn.setVisibility(View.INVISIBLE);
		} else {
			prev_btn.setVisibility(View.VISIBLE);
		}
		
		// times.length-1 is 22, the "19:00" slot, after which there is no later slot.
		if( this.select_time == (times.length-1) ) {
			next_btn.setVisibility(View.INVISIBLE);
		} else {
			next_btn.setVisibility(View.VISIBLE);
		}
		
		// The search reads reserve_dt, the route and the names from the activity fields; only the
		// user id is passed in.
		GetSiteAsyncHttpRequest site_search_async_task = new GetSiteAsyncHttpRequest();
		site_search_async_task.execute(new String[] { user_id });
	}
	
	/**
	 * グーグルプッシュ通知を利用するデバイス登録を行う。<br>
	 * 
	 */
	private void registerInBackground() {
		// Gets a push registration id off the main thread and then posts it to the server. On
		// IOException nothing is posted.
		new AsyncTask<Void, Void, String>() {
			// Runs the registration off the main thread; a failure leaves msg empty.
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// Blocks until the push service returns a registration id for
					// AppBean.SENDER_ID.
					String regid = gcm.register(AppBean.SENDER_ID);
					msg = regid;
					Log.d("tag", "Device registered");
				} catch (IOException ex) {
					Log.e("ERROR", ex.toString());
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				// Only a non-empty id is sent to the server, where RegistIDAsyncHttpRequest stores
				// it on success.
				if (!msg.isEmpty()) {
					RegistIDAsyncHttpRequest request = new RegistIDAsyncHttpRequest();
					request.execute(new String[] { msg });
				}
			}
		}.execute(null, null, null);
	}
	
	
	/**
	 * Posts the selected departure and destination site codes, the route, the time and the point
	 * cost as a type 2 request, and on success returns the new id to the caller.
	 */
	class AutoCheckinAddAsyncHttpRequest extends AsyncTask<String, Void, Integer> {
		
		/**
		 * Set only for UnknownHostException, so onPostExecute can show the network dialog instead
		 * of a failure Toast.
		 */
		private boolean network_error = false;
		private ProgressDialog prdialog = null;
		private String error_message = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			//プログレスダイアログの表示
			ProgressDialog dlg = new ProgressDialog(
					AutoCheckinResultA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			dlg.setMessage(getResources().getText(
					R.string.lbl_autocheckin_regist_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cancelling the dialog cancels the task; a cancelled AsyncTask does not run
			// onPostExecute, so the activity stays open.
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
	    protected Integer doInBackground(String... params) {
	        
	    	int ret = 0;

	    	try {
	    		
	    		// Uses the same servlet as the site search; the type field in the body tells the
	    		// two requests apart.
	    		URL url = new URL(AppBean.API_SERVER_URL + "AutoCheckinSearchSiteServlet");	    		
	            StringBuilder jsonsb = new StringBuilder();
	            
	            HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
	    		
	            try {

	            	ucon.setRequestMethod("POST");
	            	ucon.setUseCaches(false);
	            	ucon.setDoOutput(true);  	         
	            	// Waits 5 seconds to connect and 10 to read, half of what the search allows.
	            	ucon.setConnectTimeout(5000);
	            	ucon.setReadTimeout(10000);

	            	// Builds two space-separated lists of site codes from the selected entries:
	            	// setType "1" goes to departure, "2" to destination and "3" to both.
	            	StringBuilder dep_sb = new StringBuilder();
	            	StringBuilder des_sb = new StringBuilder();
	            	
	            	// The post-increment puts a space before every code but the first. For A with
	            	// "1", B with "3" and C with "2", dep_site_cds is "A B" and des_site_cds is "B
	            	// C".
	            	int dep_cnt = 0;
	            	int des_cnt = 0;
	            	
	            	// Unselected entries are skipped whatever their setType.
	            	for( Site_search _site : site_search_list ) {
	            		if( _site.isSetFlg() ) {
	            			if( _site.getSetType().equals("1") ) {
	            				if( dep_cnt++ > 0 ) {
	            					dep_sb.append(" ");
	            				}
	            				dep_sb.append(_site.getSite_cd());
	            			} else if( _site.getSetType().equals("2") ) {
	            				if( des_cnt++ > 0 ) {
	            					des_sb.append(" ");
	            				}
	            				des_sb.append(_site.getSite_cd());
	            			} else if( _site.getSetType().equals("3") ) {
	            				if( dep_cnt++ > 0 ) {
	            					dep_sb.append(" ");
	            				}
	            				if( des_cnt++ > 0 ) {
	            					des_sb.append(" ");
	            				}
	            				dep_sb.append(_site.getSite_cd());
	            				des_sb.append(_site.getSite_cd());
	            			}
	            		}
	            	}
	            	
	        		// reserve_dt is rebuilt from select_date and select_time, which follow each
	        		// change of the shown day and time; a month before the current one lies in the
	        		// next year. This runs on the background thread and writes the activity field.
	        		Calendar cal = Calendar.getInstance();
	        		
	        		setDayOfLabel(cal, days[select_date]);

	        		String[] time = times[select_time].split(":");
	        		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
	        		cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));

	        		reserve_dt = cal.getTime();
	            					
	            	// Formats year, month, day, hour and minute with no separators, as the search
	            	// request does.
	            	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
	            	
	    	    	// A form-encoded body in which only the two names are URL-encoded. dep_point
	    	    	// and des_point are Integer.MAX_VALUE when an end has no selection, but the
	    	    	// check-in button is shown only when both are below that value.
	    	    	String parameterString =
	    	    			"type=" + "2" + 
	    	    			"&" + "user_id=" + user_id +
	    	    			"&" + "dep_lat=" + dep_lat +
	    	    			"&" + "dep_lon=" + dep_lon +
	    	    			"&" + "des_lat=" + des_lat +
	    	    			"&" + "des_lon=" + des_lon +
	    	    			"&" + "dep_name=" + URLEncoder.encode(dep_name, "UTF-8") +
	    	    			"&" + "des_name=" + URLEncoder.encode(des_name, "UTF-8") +
	    	    			"&" + "dep_site_cds=" + dep_sb.toString() +
	    	    			"&" + "des_site_cds=" + des_sb.toString() + 
	    	    			"&" + "reserve_dt=" + sdf.format(reserve_dt) +
	    	    			"&" + "dep_point=" + dep_point +
	    	    			"&" + "des_point=" + des_point;

	    	    	// リクエストボディの設定
	    	    	PrintWriter printWriter = new PrintWriter(ucon.getOutputStream());
	    	    	// Closing the writer flushes the body before the response is read.
	    	    	printWriter.print(parameterString);
	    	    	printWriter.close();

	            	//データの取得
	            	BufferedReader bufferReader = new BufferedReader(new InputStreamReader(ucon.getInputStream(), "UTF-8"));
	            	     
	            	// 1行ずつテキストを読み込む
	            	for (;;) {
	            		// The response lines are joined with no separator before they are parsed
	            		// as one JSON object.
	            		String str = bufferReader.readLine();
	            		if (str == null) {
	            			break;
	            		}
	            		jsonsb.append(str);
	            	}
	            	bufferReader.close();

		    	} finally {    	
		    		// The connection is released even when writing or reading throws.
		    		ucon.disconnect();
		    	}

	            // A result of "1" gives success and autocheckin_id. A result of "0" may carry
	            // error_message. Any other value leaves ret at 0 with no message.
	            JSONObject json = new JSONObject(jsonsb.toString());
	            
	            if(json.getString("result").equals("1")){  
		            ret = 1;
		        	autocheckin_id = json.getString("autocheckin_id");
	            } else if(json.getString("result").equals("0")) {
	            	if( json.has("error_message") )
						error_message = json.getString("error_message");
	            }

	        } catch (UnknownHostException e) {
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
	    protected void onPostExecute(Integer result) {
	        super.onPostExecute(result);

	        // The dialog is dismissed before any result is shown.
	        if( prdialog != null )
	        	prdialog.dismiss();
	        
	        if (!network_error) {
	        	if( result.intValue() == 1 ) {
	        		
					// 端末の登録IDを確認
					String regid = GCMUtility.getRegistrationId(context);
					if (regid.isEmpty()) {
						// 未登録の場合は端末登録
						registerInBackground();
					}
					
	        		Intent intent = getIntent();
	        		// The caller receives RESULT_OK and the new "autocheckin_id" in the same
	        		// intent that started this activity.
	        		intent.putExtra("autocheckin_id", autocheckin_id);
	        		setResult(RESULT_OK, intent);
	        		finish();
	        	} else {
	            	// A server message is shown in preference to the generic failure text; the
	            	// activity stays open so the user can try again.
	            	if( error_message != null ) {
	            		Toast.makeText(AutoCheckinResultA.this, error_message, Toast.LENGTH_SHORT).show();
	            	}else{
	            		Toast.makeText(AutoCheckinResultA.this, R.string.error_autocheckin_regist_message, Toast.LENGTH_SHORT).show();
	            	}
	        	}
	        } else {
	        	// An unknown host opens the shared network error dialog.
	        	NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(AutoCheckinResultA.this);
	        	
	        	error_dialog.show();
	        }
	        
	    }
	}
	
	
	/**
	 * Fetches the site states for the route at reserve_dt, then on the main thread rebuilds the
	 * proposals, markers and point totals and installs the marker click listener.
	 */
	class GetSiteAsyncHttpRequest extends AsyncTask<String, Void, Integer> {
		
		private boolean network_error = false;
		private ProgressDialog prdialog = null;
		
		/**
		 * Stays null unless the response holds at least one site_states entry; onPostExecute
		 * treats null as "nothing found" and closes the activity.
		 */
		private List<SiteStateExt> site_state_list = null;
		/**
		 * The type sent with this search; the add task sends "2" to the same servlet.
		 */
		private String type = "1";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			//プログレスダイアログの表示
			ProgressDialog dlg = new ProgressDialog(
					AutoCheckinResultA.this);
			dlg.setIndeterminate(false);
			// The dialog cannot be cancelled, so the user waits for every search.
			dlg.setCancelable(false);
			dlg.setMessage(getResources().getText(
					R.string.lbl_search_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			prdialog = dlg;
			prdialog.show();
			
		}
		
	    @Override
	    protected Integer doInBackground(String... params) {
	        
	    	int ret = 0;

	    	try {
	    		
	    		// This local user_id comes from execute's argument and hides the field of the same
	    		// name.
	    		String user_id = params[0];
	    		
	    		URL url = new URL(AppBean.API_SERVER_URL + "AutoCheckinSearchSiteServlet");	    		
	            StringBuilder jsonsb = new StringBuilder();
	            
	            HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
	    		
	            try {

	            	ucon.setRequestMethod("POST");
	            	ucon.setUseCaches(false);
	            	ucon.setDoOutput(true);
	            	// Allows 10 seconds to connect and 20 to read.
	            	ucon.setConnectTimeout(10000);
	            	ucon.setReadTimeout(20000);

	            	String user_id_pair = "user_id=" + user_id;
	            	String type_pair = "&type=" + type;
	            	
	            	SimpleDateFormat sdformat = new SimpleDateFormat("yyyyMMddHHmm");
	            	
	            	// reserve_dt in yyyyMMddHHmm, so 10:30 on the 5th of March gives the year
	            	// followed by "03051030".
	            	String reserve_dt_pair = "&reserve_dt=" + sdformat.format(reserve_dt);	            	
	            	String dep_name_pair = "&dep_name=" + URLEncoder.encode(dep_name, "UTF-8");
	            	String dep_lat_pair = "&dep_lat=" + dep_lat;
	            	String dep_lon_pair = "&dep_lon=" + dep_lon;
	            	String des_name_pair = "&des_name=" + URLEncoder.encode(des_name, "UTF-8");
	            	String des_lat_pair = "&des_lat=" + des_lat;
	            	String des_lon_pair = "&des_lon=" + des_lon;
	            	
	            	// All pairs are joined into one form body; only the names are URL-encoded.
	            	PrintWriter printWriter = new PrintWriter(ucon.getOutputStream());
	            	printWriter.print(user_id_pair + 
	    	    			type_pair + reserve_dt_pair + dep_name_pair + dep_lat_pair + dep_lon_pair + des_name_pair + des_lat_pair + des_lon_pair);
	            	printWriter.close();
	            	
	            	//データの取得
	            	BufferedReader bufferReader = new BufferedReader(new InputStreamReader(ucon.getInputStream(), "UTF-8"));
	            	     
	            	// 1行ずつテキストを読み込む
	            	for (;;) {
	            		String str = bufferReader.readLine();
	            		if (str == null) {
	            			break;
	            		}
	            		jsonsb.append(str);
	            	}
	            	bufferReader.close();

		    	} finally {    	
		    		ucon.disconnect();
		    	}

	            // The joined response lines are parsed as a single JSON object.
	            JSONObject json = new JSONObject(jsonsb.toString());
	            
	            // ResultCode.SUCCESS gives 1 and AUTENTICATE_ERROR gives 2; any other code returns
	            // 0, which ends in the not-found Toast.
	            if(json.getInt("result") == ResultCode.SUCCESS){  
		            ret = 1;
		            
		            // The server may override both size limits and must send the user's point
		            // balance for the totals below.
		            if( json.has("proposal_size") )
		            	PROPOSAL_SIZE = json.getInt("proposal_size");
		            
		            if( json.has("select_size") )
		            	SELECT_SIZE = json.getInt("select_size");

		            if( json.has("point") )
		            	point = json.getInt("point");
		            
		        	// 停車場情報の取得
		            JSONArray site_jsons = json.getJSONArray("site_states");
		            
		            // An empty array leaves site_state_list null.
		            if( site_jsons.length() != 0 ) {
			            JSONObject site_json;
		            
			            site_state_list = new ArrayList<SiteStateExt>();
		
		            	
		            	for( int i = 0; i < site_jsons.length(); i++ ) {
				            site_json = site_jsons.getJSONObject(i);
				            
				    		// The state takes its code, name and coordinates from the local
				    		// master, and its hours, probability and deductions from the JSON.
				    		String site_cd = site_json.getString("site_cd");
				    		Site site = stationMap.get(site_cd);
				    		// A code the local map does not know is skipped, as the proposal loops skip it.
				    		if( site == null ) {
				    			continue;
				    		}
	
							SiteStateExt site_state = new SiteStateExt();
							site_state.setSite_cd(site.getSite_cd());
							site_state.setSite_name(site.getSite_name());
							site_state.setSite_lat(site.getLat());
							site_state.setSite_lon(site.getLon());
							site_state.setBusiness_start_time(site_json.getString("business_start_time"));
							site_state.setBusiness_end_time(site_json.getString("business_end_time"));
							// An empty probability becomes -1, which falls through every bucket to
							// the "na" icons; otherwise the field is read again as an int.
							String probability = site_json.getString("probability");
							
							if( probability == null || probability.equals("") ) {
								site_state.setProbability(-1);
							} else {
								site_state.setProbability(site_json.getInt("probability"));
							}

							// The JSON keys are spelled "subtracion"; these deductions feed the
							// point totals and the icon thresholds of 15.
							site_state.setSubstraction_point_dep(site_json.getInt("subtracion_point_dep"));
							site_state.setSubstraction_point_des(site_json.getInt("subtracion_point_des"));
	
							site_state_list.add(site_state);
		            	}
		            }
		         
	            } else if(json.getInt("result") == ResultCode.AUTENTICATE_ERROR) {
	            	ret = 2;
	            }

	        } catch (UnknownHostException e) {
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
	    protected void onPostExecute(Integer result) {
	        super.onPostExecute(result);

	        if( prdialog != null )
	        	prdialog.dismiss();
	        
	        if( !network_error ) {	            
	        	// Markers are rebuilt only for a success with at least one known site state.
	        	if( result.intValue() == 1 && site_state_list != null ) {
	        		
	        		// Only the site markers of the previous refresh are removed; the start and
	        		// goal markers stay.
	        		if( site_marker_list != null && site_marker_list.size() > 0 ) {
	        			for( Marker marker : site_marker_list ) {
	        				marker.remove();
	        			}
	        		}
	        	
			        // The camera bounds start with the start and goal and gain every site marker
			        // added below.
			        LatLngBounds.Builder boundBuilder = LatLngBounds.builder();
			        
			        boundBuilder.include(new LatLng(dep_lat, dep_lon));
			        boundBuilder.include(new LatLng(des_lat, des_lon));

			        // Lookup of the new states by code for the three passes below and for the
			        // click listener.
			        site_state_map = new HashMap<String, SiteStateExt>();
			        for (SiteStateExt val : site_state_list) {
			        	site_state_map.put(val.getSite_cd(), val);		        	
					}

			        // Records this round's departure proposals so the destination pass can spot a
			        // site that is near both ends.
			        HashMap<String, Site_search> site_search_dep_map = new HashMap<String, Site_search>();
	        		
			        site_search_list = new ArrayList<Site_search>();

					// Codes proposed in this round; the third pass re-adds an earlier selection
					// only when its code is absent here.
					HashMap<String, String> inputStationMap = new HashMap<String, String>();
					
					Site_search site_search;
					SiteStateExt site_state;
					int size;
		        	
					size = 0;
					// Departure pass: walks Site.getSiteList(dep_lat, dep_lon) in the order
					// returned and keeps sites that have a state and a master entry, up to
					// PROPOSAL_SIZE. With a limit of 3 and the list [A without a state, B, C, D,
					// E], B, C and D are kept and B becomes dep_site_search.
					List<Site> near_dep_site_list = Site.getSiteList(dep_lat, dep_lon);
					for( Site site : near_dep_site_list ) {
						if( !site_state_map.containsKey(site.getSite_cd()) ) {
							continue;
						}
						
						site_state = site_state_map.get(site.getSite_cd());
						
						Site _site = stationMap.get(site_state.getSite_cd()); 
						
						if( _site == null ) {
							continue;
						}

						site_search = new Site_search();
						
						site_search.setSite_cd(_site.getSite_cd());
						site_search.setSite_name(_site.getSite_name());
						site_search.setLat(_site.getLat());
						site_search.setLon(_site.getLon());
						site_search.setBusiness_start_time(site_state.getBusiness_start_time());
						site_search.setBusiness_end_time(site_state.getBusiness_end_time());
						site_search.setBookable_cars(site_state.getBookable_cars());
						site_search.setReturnable_cars(site_state.getReturnable_cars());
						// Departure proposals get type and setType "1"; setType is the current
						// role, type the role the site was proposed for.
						site_search.setType("1");
						site_search.setSetType("1");
						site_search.setRemark_text(site_state.getRemark_text());
						site_search.setProbability(site_state.getProbability());
						// Selected only while fiestSeverFlg is true; later refreshes restore the
						// flag from site_search_map when the markers are drawn.
						site_search.setSetFlg(fiestSeverFlg);

						if( size == 0 ) {
							dep_site_search = site_search;
						}
						
						site_search_dep_map.put(site_search.getSite_cd(), site_search);		        	
						site_search_list.add(site_search);
						inputStationMap.put(site_search.getSite_cd(), site_search.getSite_cd());
					
						// The count only rises for kept sites, so skipped codes do not use up the
						// limit.
						if( ++size == PROPOSAL_SIZE )
							break;
					}
					
					size = 0;
					// Destination pass: a site already proposed for departure becomes both-role
					// "3" instead of a second entry; any other known site is added as "2". With
					// departures B, C, D and the destination list [C, F, G], C becomes "3", F and
					// G are added, and C becomes des_site_search.
					for( Site site : Site.getSiteList(des_lat, des_lon) ) {
						if( !site_state_map.containsKey(site.getSite_cd()) ) {
							continue;
						}
						
						site_state = site_state_map.get(site.getSite_cd());
						
						if( site_search_dep_map.containsKey(site_state.getSite_cd()) ) {
							site_search = site_search_dep_map.get(site_state.getSite_cd()); 
							site_search.setType("3");
							site_search.setSetType("3");
							site_search.setSetFlg(fiestSeverFlg);
							
							if( size == 0 ) {
								des_site_search = site_search;
							}
							
							size++;
						} else {
							Site _site = stationMap.get(site_state.getSite_cd()); 
							
							if( _site != null ) {

								site_search = new Site_search();
								
								site_search.setSite_cd(_site.getSite_cd());
								site_search.setSite_name(_site.getSite_name());
								site_search.setLat(_site.getLat());
								site_search.setLon(_site.getLon());
								site_search.setBusiness_start_time(site_state.getBusiness_start_time());
								site_search.setBusiness_end_time(site_state.getBusiness_end_time());
								site_search.setBookable_cars(site_state.getBookable_cars());
								site_search.setReturnable_cars(site_state.getReturnable_cars());
								site_search.setType("2");
								site_search.setSetType("2");
								site_search.setRemark_text(site_state.getRemark_text());
								site_search.setProbability(site_state.getProbability());
								site_search.setSetFlg(fiestSeverFlg);

								site_search_list.add(site_search);
								inputStationMap.put(site_search.getSite_cd(), site_search.getSite_cd());
								
								if( size == 0 ) {
									des_site_search = site_search;
								}
								size++;
							}
						}					
						// Checked after both branches, so a both-role site and a new destination
						// site each count toward the limit.
						if( size == PROPOSAL_SIZE )
							break;
					}
							        		
					// Third pass: a departure-list site not proposed this round but selected in
					// the previous round, and still present in the new states, is added again with
					// its earlier type and setType, so a choice survives a time change that drops
					// it from the proposals. Only the departure list is scanned.
					for( Site site : near_dep_site_list ) {
						if( !inputStationMap.containsKey(site.getSite_cd()) ) {
							site_search = site_search_map.get(site.getSite_cd());
							if( site_search != null && site_search.isSetFlg() && site_state_map.containsKey(site.getSite_cd()) ) {
								
								site_state = site_state_map.get(site.getSite_cd());
								
								Site _site = stationMap.get(site_state.getSite_cd()); 
								
								if( _site != null ) {									
				        			Site_search _site_search = new Site_search();
				        			
				        			_site_search.setSite_cd(_site.getSite_cd());
				        			_site_search.setSite_name(_site.getSite_name());
				        			_site_search.setLat(_site.getLat());
				        			_site_search.setLon(_site.getLon());
				        			_site_search.setBusiness_start_time(site_state.getBusiness_start_time());
				        			_site_search.setBusiness_end_time(site_state.getBusiness_end_time());
				        			_site_search.setBookable_cars(site_state.getBookable_cars());
				        			_site_search.setReturnable_cars(site_state.getReturnable_cars());
				        			_site_search.setRemark_text(site_state.getRemark_text());
				        			_site_search.setProbability(site_state.getProbability());
				        			_site_search.setSetFlg(fiestSeverFlg);
				        			_site_search.setType(site_search.getType());
				        			_site_search.setSetType(site_search.getSetType());
	
				        			site_search_list.add(_site_search);
								}
							}
						}
					}
			        
			        // From now on proposals start unselected; earlier choices come back through
			        // site_search_map.
			        fiestSeverFlg = false;
					
					// Without a proposal at both ends there is nothing to book, so the not-found
					// Toast is shown and the activity closes.
					if( dep_site_search != null && des_site_search != null ) {
						
				        // New collections per refresh; the old markers were removed above.
				        site_marker_list = new ArrayList<Marker>(); 
				        marker_site_search_map = new HashMap<String, Site_search>();
				        
				        LatLng location;
				        MarkerOptions options;
				        Marker marker;
				        
				        // Locals that hide the fields; Integer.MAX_VALUE stands for "no site
				        // selected for this end" until a smaller deduction is found.
				        int dep_point = Integer.MAX_VALUE;
				        int des_point = Integer.MAX_VALUE;
				        
				        for( Site_search _site : site_search_list ) {
			        		location = new LatLng(_site.getLat(), _site.getLon());
							options = new MarkerOptions();
							options.position(location);
							
							// Every listed site came from a site_state_map key, so this state is
							// present.
							SiteStateExt site_state_ext = site_state_map.get(_site.getSite_cd());
							
							// An earlier entry for the same code overrides the new selection flag
							// and, if that entry was selected, its setType. Each selected site
							// lowers the minimum for its role, so selected departure sites with
							// deductions 20 and 12 give a dep_point of 12; a both-role site counts
							// for both ends.
							if( site_search_map != null && site_search_map.containsKey(_site.getSite_cd()) ) {
								Site_search before_site = site_search_map.get(_site.getSite_cd());
								if( before_site.getSite_cd().equals(_site.getSite_cd())) {
									_site.setSetFlg(before_site.isSetFlg());
									
									if( _site.isSetFlg() ) {
										
										if( before_site.getSetType().equals("1") ) {
											_site.setSetType("1");
											if( site_state_ext.getSubstraction_point_dep() < dep_point ) {
												dep_point = site_state_ext.getSubstraction_point_dep();
											}
										} else if( before_site.getSetType().equals("2") ) {
											_site.setSetType("2");
											if( site_state_ext.getSubstraction_point_des() < des_point ) {
												des_point = site_state_ext.getSubstraction_point_des();
											}
										} else if( before_site.getSetType().equals("3") ) {
											_site.setSetType("3");
											if( site_state_ext.getSubstraction_point_dep() < dep_point ) {
												dep_point = site_state_ext.getSubstraction_point_dep();
											}
											if( site_state_ext.getSubstraction_point_des() < des_point ) {
												des_point = site_state_ext.getSubstraction_point_des();
											}
										}												
									}
								}
							} else if( _site.isSetFlg() ) {
								
								if( _site.getSetType().equals("1") ) {
									if( site_state_ext.getSubstraction_point_dep() < dep_point ) {
										dep_point = site_state_ext.getSubstraction_point_dep();
									}
								} else if( _site.getSetType().equals("2") ) {
									if( site_state_ext.getSubstraction_point_des() < des_point ) {
										des_point = site_state_ext.getSubstraction_point_des();
									}
								} else if( _site.getSetType().equals("3") ) {
									if( site_state_ext.getSubstraction_point_dep() < dep_point ) {
										dep_point = site_state_ext.getSubstraction_point_dep();
									}
									if( site_state_ext.getSubstraction_point_des() < des_point ) {
										des_point = site_state_ext.getSubstraction_point_des();
									}									
								}
							}
							
							// The icon follows setType, then the selection flag: selected sites
							// use the plain sets, unselected ones the _prop_ sets. Probability
							// buckets are >90, >80 and so on down to >20, then >=0 and finally
							// negative, so 85 gets the 80 icon, 20 gets the 10 icon and -1 gets
							// "na".
							if( _site.getSetType().equals("1") ) {
								if( _site.isSetFlg() ) {
									if( _site.getProbability() > 90 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_90_s);
										} else {
											options.icon(dep_site_icon_90);
										}
									} else if( _site.getProbability() > 80 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_80_s);
										} else {
											options.icon(dep_site_icon_80);
										}
									} else if( _site.getProbability() > 70 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_70_s);
										} else {
											options.icon(dep_site_icon_70);
										}
									} else if( _site.getProbability() > 60 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_60_s);
										} else {
											options.icon(dep_site_icon_60);
										}
									} else if( _site.getProbability() > 50 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_50_s);
										} else {
											options.icon(dep_site_icon_50);
										}
									} else if( _site.getProbability() > 40 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_40_s);
										} else {
											options.icon(dep_site_icon_40);
										}
									} else if( _site.getProbability() > 30 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_30_s);
										} else {
											options.icon(dep_site_icon_30);
										}
									} else if( _site.getProbability() > 20 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_20_s);
										} else {
											options.icon(dep_site_icon_20);
										}
									} else if( _site.getProbability() >= 0 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_10_s);
										} else {
											options.icon(dep_site_icon_10);
										}
									} else {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_na_s);
										} else {
											options.icon(dep_site_icon_na);
										}
									}
								} else {
									if( _site.getProbability() > 90 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_prop_site_icon_90_s);
										} else {
											options.icon(dep_prop_site_icon_90);
										}
									} else if( _site.getProbability() > 80 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_prop_site_icon_80_s);
										} else {
											options.icon(dep_prop_site_icon_80);
										}
									} else if( _site.getProbability() > 70 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_prop_site_icon_70_s);
										} else {
											options.icon(dep_prop_site_icon_70);
										}
									} else if( _site.getProbability() > 60 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_prop_site_icon_60_s);
										} else {
											options.icon(dep_prop_site_icon_60);
										}
									} else if( _site.getProbability() > 50 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_prop_site_icon_50_s);
										} else {
											options.icon(dep_prop_site_icon_50);
										}
									} else if( _site.getProbability() > 40 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_prop_site_icon_40_s);
										} else {
											options.icon(dep_prop_site_icon_40);
										}
									} else if( _site.getProbability() > 30 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_prop_site_icon_30_s);
										} else {
											options.icon(dep_prop_site_icon_30);
										}
									} else if( _site.getProbability() > 20 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_prop_site_icon_20_s);
										} else {
											options.icon(dep_prop_site_icon_20);
										}
									} else if( _site.getProbability() >= 0 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_prop_site_icon_10_s);
										} else {
											options.icon(dep_prop_site_icon_10);
										}
									}else {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_prop_site_icon_na_s);
										} else {
											options.icon(dep_prop_site_icon_na);
										}
									}
								}
							} else if( _site.getSetType().equals("2") ) {
								if( _site.isSetFlg() ) {
									if( site_state_ext.getSubstraction_point_des() < 15 ) {
										options.icon(des_site_icon_s);
									} else { 
										options.icon(des_site_icon);
									}
								} else {
									if( site_state_ext.getSubstraction_point_des() < 15 ) {
										options.icon(des_prop_site_icon_s);
									} else {
										options.icon(des_prop_site_icon);
									}
								}
							} else if( _site.getSetType().equals("3") ) {
								if( _site.isSetFlg() ) {
									if( _site.getProbability() > 90 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_site_icon_90_s);
										} else {
											options.icon(both_site_icon_90);
										}
									} else if( _site.getProbability() > 80 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_site_icon_80_s);
										} else {
											options.icon(both_site_icon_80);
										}
									} else if( _site.getProbability() > 70 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_site_icon_70_s);
										} else {
											options.icon(both_site_icon_70);
										}
									} else if( _site.getProbability() > 60 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_site_icon_60_s);
										} else {
											options.icon(both_site_icon_60);
										}
									} else if( _site.getProbability() > 50 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_site_icon_50_s);
										} else {
											options.icon(both_site_icon_50);
										}
									} else if( _site.getProbability() > 40 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_site_icon_40_s);
										} else {
											options.icon(both_site_icon_40);
										}
									} else if( _site.getProbability() > 30 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_site_icon_30_s);
										} else {
											options.icon(both_site_icon_30);
										}
									} else if( _site.getProbability() > 20 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_site_icon_20_s);
										} else {
											options.icon(both_site_icon_20);
										}
									} else if( _site.getProbability() >= 0 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_site_icon_10_s);
										} else {
											options.icon(both_site_icon_10);
										}
									} else {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_site_icon_na_s);
										} else {
											options.icon(both_site_icon_na);
										}
									}
								} else {
									if( _site.getProbability() > 90 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_90_s);
										} else {
											options.icon(both_prop_site_icon_90);
										}
									} else if( _site.getProbability() > 80 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_80_s);
										} else {
											options.icon(both_prop_site_icon_80);
										}
									} else if( _site.getProbability() > 70 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_70_s);
										} else {
											options.icon(both_prop_site_icon_70);
										}
									} else if( _site.getProbability() > 60 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_60_s);
										} else {
											options.icon(both_prop_site_icon_60);
										}
									} else if( _site.getProbability() > 50 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_50_s);
										} else {
											options.icon(both_prop_site_icon_50);
										}
									} else if( _site.getProbability() > 40 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_40_s);
										} else {
											options.icon(both_prop_site_icon_40);
										}
									} else if( _site.getProbability() > 30 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_30_s);
										} else {
											options.icon(both_prop_site_icon_30);
										}
									} else if( _site.getProbability() > 20 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_20_s);
										} else {
											options.icon(both_prop_site_icon_20);
										}
									} else if( _site.getProbability() >= 0 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_10_s);
										} else {
											options.icon(both_prop_site_icon_10);
										}
									}else {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_na_s);
										} else {
											options.icon(both_prop_site_icon_na);
										}
									}
								}
							} else if( _site.getSetType().equals("1") ) {
								if( _site.isSetFlg() ) {
									if( _site.getProbability() > 90 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_90_s);
										} else {
											options.icon(dep_site_icon_90);
										}
									} else if( _site.getProbability() > 80 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_80_s);
										} else {
											options.icon(dep_site_icon_80);
										}
									} else if( _site.getProbability() > 70 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_70_s);
										} else {
											options.icon(dep_site_icon_70);
										}
									} else if( _site.getProbability() > 60 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_60_s);
										} else {
											options.icon(dep_site_icon_60);
										}
									} else if( _site.getProbability() > 50 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_50_s);
										} else {
											options.icon(dep_site_icon_50);
										}
									} else if( _site.getProbability() > 40 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_40_s);
										} else {
											options.icon(dep_site_icon_40);
										}
									} else if( _site.getProbability() > 30 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_30_s);
										} else {
											options.icon(dep_site_icon_30);
										}
									} else if( _site.getProbability() > 20 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_20_s);
										} else {
											options.icon(dep_site_icon_20);
										}
									} else if( _site.getProbability() >= 0 ) {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_10_s);
										} else {
											options.icon(dep_site_icon_10);
										}
									} else {
										if( site_state_ext.getSubstraction_point_dep() < 15 ) {
											options.icon(dep_site_icon_na_s);
										} else {
											options.icon(dep_site_icon_na);
										}
									}
								} else {
									if( _site.getProbability() > 90 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_90_s);
										} else {
											options.icon(both_prop_site_icon_90);
										}
									} else if( _site.getProbability() > 80 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_80_s);
										} else {
											options.icon(both_prop_site_icon_80);
										}
									} else if( _site.getProbability() > 70 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_70_s);
										} else {
											options.icon(both_prop_site_icon_70);
										}
									} else if( _site.getProbability() > 60 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_60_s);
										} else {
											options.icon(both_prop_site_icon_60);
										}
									} else if( _site.getProbability() > 50 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_50_s);
										} else {
											options.icon(both_prop_site_icon_50);
										}
									} else if( _site.getProbability() > 40 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_40_s);
										} else {
											options.icon(both_prop_site_icon_40);
										}
									} else if( _site.getProbability() > 30 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_30_s);
										} else {
											options.icon(both_prop_site_icon_30);
										}
									} else if( _site.getProbability() > 20 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_20_s);
										} else {
											options.icon(both_prop_site_icon_20);
										}
									} else if( _site.getProbability() >= 0 ) {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_10_s);
										} else {
											options.icon(both_prop_site_icon_10);
										}
									}else {
										if( site_state_ext.getSubstraction_point() < 30 ) {
											options.icon(both_prop_site_icon_na_s);
										} else {
											options.icon(both_prop_site_icon_na);
										}
									}
								}
							} else if( _site.getSetType().equals("2") ) {
								if( _site.isSetFlg() ) {
									if( site_state_ext.getSubstraction_point_des() < 15 ) {
										options.icon(des_site_icon_s);
									} else { 
										options.icon(des_site_icon);
									}
								} else {
									if( site_state_ext.getSubstraction_point() < 30 ) {
										options.icon(both_prop_site_icon_na_s);
									} else { 
										options.icon(both_prop_site_icon_na);
									}
								}
							}
							// Each marker is recorded three ways: in the list for removal, by id
							// for the click listener and by code in site_search_map so the next
							// refresh can restore this site's flag and role.
							marker = googlemap.addMarker(options);
							site_marker_list.add(marker);
							_site.setMarker_id(marker.getId());
							marker_site_search_map.put(marker.getId(), _site);
							site_search_map.put(_site.getSite_cd(), _site);
							boundBuilder.include(location);
				        }
					
						// The totals are copied to the fields that the add request sends.
						AutoCheckinResultA.this.dep_point = dep_point;
						AutoCheckinResultA.this.des_point = des_point;
						
						// Each end shows its lowest deduction, or a "no point" text when no site
						// is selected for it.
						if( dep_point < Integer.MAX_VALUE ) {
							dep_point_txt.setText(String.format(getString(R.string.lbl_autocheckin_dep_point_message), dep_point));
						} else {
							dep_point_txt.setText(getString(R.string.lbl_autocheckin_dep_no_point_message));
						}
						if( des_point < Integer.MAX_VALUE ) {
							des_point_txt.setText(String.format(getString(R.string.lbl_autocheckin_des_point_message), des_point));
						} else {
							des_point_txt.setText(getString(R.string.lbl_autocheckin_des_no_point_message));
						}
						// A total needs both ends. With point 25, dep_point 12 and des_point 18,
						// the total 30 exceeds the balance, so a red shortfall of 5 is appended
						// and check-in is hidden; with point 40 the button shows.
						if( dep_point < Integer.MAX_VALUE && des_point < Integer.MAX_VALUE ) {
							String total_point = String.format(getString(R.string.lbl_autocheckin_total_point_message), dep_point+des_point);
							if( point < (dep_point+des_point) ) {
								total_point = total_point + "<font color=#ff0000>" +  String.format(getString(R.string.lbl_autocheckin_total_shartage_point_message), ((dep_point+des_point)-point)) + "</font>";
								checkin_btn.setVisibility(View.INVISIBLE);
							} else {
								checkin_btn.setVisibility(View.VISIBLE);
							}
							// Html.fromHtml renders the font tag of the shortfall text in red.
							total_point_txt.setText(Html.fromHtml(total_point));
						} else {
							total_point_txt.setText(getString(R.string.lbl_autocheckin_total_no_point_message));
							checkin_btn.setVisibility(View.INVISIBLE);
						}
						
				        // A new listener replaces the old one on each refresh and works on this
				        // round's maps.
				        googlemap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
					 
							@Override
							public boolean onMarkerClick(final Marker marker) {
								
								// The id number is the id with "m" removed, so "m7" gives 7.
								// Numbers 0 and 1 are the start and goal markers; returning true
								// for them stops the map's default marker handling.
								int index = Integer.valueOf(marker.getId().replace("m",""));
								if( index == 0 || index == 1 )
									return true;
								
								// Every other marker was added by a refresh and has an entry here.
								final Site_search site_search = marker_site_search_map.get(marker.getId());
								
							    	List<String> items = new ArrayList<String>();
							    	
									// The menu entries depend on whether the site is selected, the
									// role it was proposed for (type) and its current role
									// (setType); the onClick below must list the same cases in the
									// same order.
									if( site_search.isSetFlg() ) {
										if( site_search.getType().equals("1") ) {
											if( site_search.getSetType().equals("1") ) {
												items.add(getResources().getString(R.string.msg_set_both_site));
												items.add(getResources().getString(R.string.msg_release_dep_site));
											} else if( site_search.getSetType().equals("3") ) {
												items.add(getResources().getString(R.string.msg_set_dep_site));
												items.add(getResources().getString(R.string.msg_release_both_site));
											}						
										}  else if( site_search.getType().equals("2") ) {
											if( site_search.getSetType().equals("3") ) {
												items.add(getResources().getString(R.string.msg_release_dep_site));
												items.add(getResources().getString(R.string.msg_release_both_site));
											} else if( site_search.getSetType().equals("1") ) {
											} else if( site_search.getSetType().equals("2") ) {
												items.add(getResources().getString(R.string.msg_release_des_site));
											}
										}  else if( site_search.getType().equals("3") ) {
											if( site_search.getSetType().equals("3") ) {
												items.add(getResources().getString(R.string.msg_set_dep_site));
												items.add(getResources().getString(R.string.msg_set_des_site));
												items.add(getResources().getString(R.string.msg_release_both_site));	
											} else if( site_search.getSetType().equals("1") ) {
												items.add(getResources().getString(R.string.msg_set_both_site));
												items.add(getResources().getString(R.string.msg_release_dep_site));
											} else if( site_search.getSetType().equals("2") ) {
												items.add(getResources().getString(R.string.msg_set_both_site));
												items.add(getResources().getString(R.string.msg_release_des_site));
											}						
										}						
									} else {
										if( site_search.getType().equals("1") ) {
											items.add(getResources().getString(R.string.msg_set_dep_site));	
											items.add(getResources().getString(R.string.msg_set_both_site));
										}  else if( site_search.getType().equals("2") ) {
											items.add(getResources().getString(R.string.msg_set_des_site));
										}  else if( site_search.getType().equals("3") ) {
											items.add(getResources().getString(R.string.msg_set_dep_site));	
											items.add(getResources().getString(R.string.msg_set_des_site));
											items.add(getResources().getString(R.string.msg_set_both_site));
										}											
									}
									
							    	// The list dialog is titled with the site name and offers only
							    	// the entries built above.
							    	AlertDialog.Builder listDlg = new AlertDialog.Builder(AutoCheckinResultA.this);
							    	listDlg.setTitle(site_search.getSite_name());
							    	listDlg.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
				
							    	        public void onClick(DialogInterface dialog, int which) {
				
							    	        	// Maps the tapped position back to an action: 1
							    	        	// departure, 2 destination, 3 both, 4 release. For a
							    	        	// selected site with type "3" and setType "3" the
							    	        	// entries are set departure, set destination and
							    	        	// release both, so position 1 gives 2.
							    	        	int set_type = 0;
							    	        	
												if( site_search.isSetFlg() ) {
													if( site_search.getType().equals("1") ) {
														if( site_search.getSetType().equals("1") ) {
															switch (which) {
															case 0:
									    		            	set_type = 3;
									    		            	break;
															case 1:
									    		            	set_type = 4;
									    		            	break;
															}														
														} else if( site_search.getSetType().equals("3") ) {
															switch (which) {
															case 0:
									    		            	set_type = 1;
									    		            	break;
															case 1:
									    		            	set_type = 4;
									    		            	break;
															}														
														}
													}  else if( site_search.getType().equals("2") ) {
														if( site_search.getSetType().equals("3") ) {
															switch (which) {
															case 0:
									    		            	set_type = 2;
									    		            	break;
															case 1:
									    		            	set_type = 4;
									    		            	break;
															}														
														} else if( site_search.getSetType().equals("1") ) {
														} else if( site_search.getSetType().equals("2") ) {
															set_type = 4;
														}
													}  else if( site_search.getType().equals("3") ) {
														if( site_search.getSetType().equals("1") ) {
															switch (which) {
															case 0:
									    		            	set_type = 3;
									    		            	break;
															case 1:
									    		            	set_type = 4;
									    		            	break;
															}														
														} else if( site_search.getSetType().equals("2") ) {
															switch (which) {
															case 0:
									    		            	set_type = 3;
									    		            	break;
															case 1:
									    		            	set_type = 4;
									    		            	break;
															}														
														} else if( site_search.getSetType().equals("3") ) {
															switch (which) {
															case 0:
									    		            	set_type = 1;
									    		            	break;
															case 1:
									    		            	set_type = 2;
									    		            	break;
															case 2:
									    		            	set_type = 4;
									    		            	break;
															}
														}
													}						
												} else {
													// For an unselected site every entry selects: type
													// "1" offers departure or both, type "2" only
													// destination, type "3" all three.
													if( site_search.getType().equals("1") ) {
														switch (which) {
														case 0:
								    		            	set_type = 1;
								    		            	break;
														case 1:
								    		            	set_type = 3;
								    		            	break;
														}
													}  else if( site_search.getType().equals("2") ) {
														set_type = 2;
													}  else if( site_search.getType().equals("3") ) {
														switch (which) {
														case 0:
								    		            	set_type = 1;
								    		            	break;
														case 1:
								    		            	set_type = 2;
								    		            	break;
														case 2:
								    		            	set_type = 3;
								    		            	break;
														}
													}											
												}
												
												// The state supplies the deductions for the icon
												// thresholds and the totals.
												SiteStateExt site_state_ext = site_state_map.get(site_search.getSite_cd());
												// A selected site changes its role with actions 1 to
												// 3; action 4 sets setType back to its type, clears
												// the flag and uses the unselected icons.
												if( site_search.isSetFlg() ) {
													switch (set_type) {
							    		            case 1:
							    		            	site_search.setSetType("1");
							    		            	if( site_search.getProbability() > 90 ) {
								    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
								    		            		marker.setIcon(dep_site_icon_90_s);
								    		            	} else {
								    		            		marker.setIcon(dep_site_icon_90);
								    		            	}
							    		            	} else if( site_search.getProbability() > 80 ) {
								    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
								    		            		marker.setIcon(dep_site_icon_80_s);
								    		            	} else {
								    		            		marker.setIcon(dep_site_icon_80);
								    		            	}
							    		            	} else if( site_search.getProbability() > 70 ) {
								    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
								    		            		marker.setIcon(dep_site_icon_70_s);
								    		            	} else {
								    		            		marker.setIcon(dep_site_icon_70);
								    		            	}
							    		            	} else if( site_search.getProbability() > 60 ) {
								    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
								    		            		marker.setIcon(dep_site_icon_60_s);
								    		            	} else {
								    		            		marker.setIcon(dep_site_icon_60);
								    		            	}
							    		            	} else if( site_search.getProbability() > 50 ) {
								    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
								    		            		marker.setIcon(dep_site_icon_50_s);
								    		            	} else {
								    		            		marker.setIcon(dep_site_icon_50);
								    		            	}
							    		            	} else if( site_search.getProbability() > 40 ) {
								    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
								    		            		marker.setIcon(dep_site_icon_40_s);
								    		            	} else {
								    		            		marker.setIcon(dep_site_icon_40);
								    		            	}							    		            		
							    		            	} else if( site_search.getProbability() > 30 ) {
								    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
								    		            		marker.setIcon(dep_site_icon_30_s);
								    		            	} else {
								    		            		marker.setIcon(dep_site_icon_30);
								    		            	}
							    		            	} else if( site_search.getProbability() > 20 ) {
								    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
								    		            		marker.setIcon(dep_site_icon_20_s);
								    		            	} else {
								    		            		marker.setIcon(dep_site_icon_20);
								    		            	}	
							    		            	} else if( site_search.getProbability() >= 0 ) {
								    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
								    		            		marker.setIcon(dep_site_icon_10_s);
								    		            	} else {
								    		            		marker.setIcon(dep_site_icon_10);
								    		            	}
							    		            	} else {
							    		            		if( site_state_ext.getSubstraction_point_dep() < 15 ) {
							    		            			marker.setIcon(dep_site_icon_na_s);
							    		            		} else {
							    		            			marker.setIcon(dep_site_icon_na);
							    		            		}
							    		            	}
							    		            	site_search.setSetFlg(true);
							    		            	break;
							    		            case 2: 
							    		            	site_search.setSetType("2");
							    		            	if( site_state_ext.getSubstraction_point_des() < 15 ) {
							    		            		marker.setIcon(des_site_icon_s);
							    		            	} else {
							    		            		marker.setIcon(des_site_icon);
							    		            	}
							    		            	site_search.setSetFlg(true);
							    		            	break;
							    		            case 3:
							    		            	site_search.setSetType("3");
							    		            	if( site_search.getProbability() > 90 ) {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_90_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_90);
								    		            	}
							    		            	} else if( site_search.getProbability() > 80 ) {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_80_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_80);
								    		            	}
							    		            	} else if( site_search.getProbability() > 70 ) {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_70_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_70);
								    		            	}
							    		            	} else if( site_search.getProbability() > 60 ) {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_60_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_60);
								    		            	}
							    		            	} else if( site_search.getProbability() > 50 ) {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_50_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_50);
								    		            	}
							    		            	} else if( site_search.getProbability() > 40 ) {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_40_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_40);
								    		            	}							    		            		
							    		            	} else if( site_search.getProbability() > 30 ) {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_30_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_30);
								    		            	}
							    		            	} else if( site_search.getProbability() > 20 ) {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_20_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_20);
								    		            	}	
							    		            	} else if( site_search.getProbability() >= 0 ) {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_10_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_10);
								    		            	}
							    		            	} else {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_na_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_na);
								    		            	}
							    		            	}
							    		            	site_search.setSetFlg(true);
							    		            	break;
							    		            // Release restores the role the site was proposed
							    		            // for, so a type "3" site released from "1" shows as
							    		            // an unselected both-role site again.
							    		            case 4:
							    		            	if( site_search.getType().equals("1") ) {
							    		            		site_search.setSetType("1");
							    		            		if( site_search.getProbability() > 90 ) {
									    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
									    		            		marker.setIcon(dep_prop_site_icon_90_s);
									    		            	} else {
									    		            		marker.setIcon(dep_prop_site_icon_90);
									    		            	}
							    		            		} else if( site_search.getProbability() > 80 ) {
									    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
									    		            		marker.setIcon(dep_prop_site_icon_80_s);
									    		            	} else {
									    		            		marker.setIcon(dep_prop_site_icon_80);
									    		            	}
							    		            		} else if( site_search.getProbability() > 70 ) {
									    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
									    		            		marker.setIcon(dep_prop_site_icon_70_s);
									    		            	} else {
									    		            		marker.setIcon(dep_prop_site_icon_70);
									    		            	}
							    		            		} else if( site_search.getProbability() > 60 ) {
									    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
									    		            		marker.setIcon(dep_prop_site_icon_60_s);
									    		            	} else {
									    		            		marker.setIcon(dep_prop_site_icon_60);
									    		            	}
							    		            		} else if( site_search.getProbability() > 50 ) {
									    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
									    		            		marker.setIcon(dep_prop_site_icon_50_s);
									    		            	} else {
									    		            		marker.setIcon(dep_prop_site_icon_50);
									    		            	}
							    		            		} else if( site_search.getProbability() > 40 ) {
									    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
									    		            		marker.setIcon(dep_prop_site_icon_40_s);
									    		            	} else {
									    		            		marker.setIcon(dep_prop_site_icon_40);
									    		            	}							    		            		
							    		            		} else if( site_search.getProbability() > 30 ) {
									    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
									    		            		marker.setIcon(dep_prop_site_icon_30_s);
									    		            	} else {
									    		            		marker.setIcon(dep_prop_site_icon_30);
									    		            	}
							    		            		} else if( site_search.getProbability() > 20 ) {
									    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
									    		            		marker.setIcon(dep_prop_site_icon_20_s);
									    		            	} else {
									    		            		marker.setIcon(dep_prop_site_icon_20);
									    		            	}	
							    		            		} else if( site_search.getProbability() >= 0 ) {
									    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
									    		            		marker.setIcon(dep_prop_site_icon_10_s);
									    		            	} else {
									    		            		marker.setIcon(dep_prop_site_icon_10);
									    		            	}
							    		            		}else {
							    		            			if( site_state_ext.getSubstraction_point_dep() < 15 ) {
							    		            				marker.setIcon(dep_prop_site_icon_na_s);
							    		            			} else {
							    		            				marker.setIcon(dep_prop_site_icon_na);
							    		            			}
							    		            		}
							    		            	} else if( site_search.getType().equals("2") ) {
							    		            		site_search.setSetType("2");
							    		            		if( site_state_ext.getSubstraction_point_des() < 15 ) {
							    		            			marker.setIcon(des_prop_site_icon_s);
							    		            		} else {
							    		            			marker.setIcon(des_prop_site_icon);
							    		            		}
							    		            	} else if( site_search.getType().equals("3") ) {
							    		            		site_search.setSetType("3");
							    		            		if( site_search.getProbability() > 90 ) {
									    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
									    		            		marker.setIcon(both_prop_site_icon_90_s);
									    		            	} else {
									    		            		marker.setIcon(both_prop_site_icon_90);
									    		            	}
							    		            		} else if( site_search.getProbability() > 80 ) {
									    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
									    		            		marker.setIcon(both_prop_site_icon_80_s);
									    		            	} else {
									    		            		marker.setIcon(both_prop_site_icon_80);
									    		            	}
							    		            		} else if( site_search.getProbability() > 70 ) {
									    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
									    		            		marker.setIcon(both_prop_site_icon_70_s);
									    		            	} else {
									    		            		marker.setIcon(both_prop_site_icon_70);
									    		            	}
							    		            		} else if( site_search.getProbability() > 60 ) {
									    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
									    		            		marker.setIcon(both_prop_site_icon_60_s);
									    		            	} else {
									    		            		marker.setIcon(both_prop_site_icon_60);
									    		            	}
							    		            		} else if( site_search.getProbability() > 50 ) {
									    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
									    		            		marker.setIcon(both_prop_site_icon_50_s);
									    		            	} else {
									    		            		marker.setIcon(both_prop_site_icon_50);
									    		            	}
							    		            		} else if( site_search.getProbability() > 40 ) {
									    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
									    		            		marker.setIcon(both_prop_site_icon_40_s);
									    		            	} else {
									    		            		marker.setIcon(both_prop_site_icon_40);
									    		            	}							    		            		
							    		            		} else if( site_search.getProbability() > 30 ) {
									    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
									    		            		marker.setIcon(both_prop_site_icon_30_s);
									    		            	} else {
									    		            		marker.setIcon(both_prop_site_icon_30);
									    		            	}
							    		            		} else if( site_search.getProbability() > 20 ) {
									    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
									    		            		marker.setIcon(both_prop_site_icon_20_s);
									    		            	} else {
									    		            		marker.setIcon(both_prop_site_icon_20);
									    		            	}	
							    		            		} else if( site_search.getProbability() >= 0 ) {
									    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
									    		            		marker.setIcon(both_prop_site_icon_10_s);
									    		            	} else {
									    		            		marker.setIcon(both_prop_site_icon_10);
									    		            	}
							    		            		}else {
							    		            			if( site_state_ext.getSubstraction_point() < 30 ) {
							    		            				marker.setIcon(both_prop_site_icon_na_s);
							    		            			} else {
							    		            				marker.setIcon(both_prop_site_icon_na);
							    		            			}
							    		            		}
							    		            	}
							    		            	site_search.setSetFlg(false);
							    		            	break;
							    					} 
												} else {
													// An unselected site can only be selected here; each
													// case sets its role, its icon and the flag.
													switch (set_type) {
							    		            case 1:
							    		            	site_search.setSetType("1");
							    		            	if( site_search.getProbability() > 90 ) {
								    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
								    		            		marker.setIcon(dep_site_icon_90_s);
								    		            	} else {
								    		            		marker.setIcon(dep_site_icon_90);
								    		            	}
							    		            	} else if( site_search.getProbability() > 80 ) {
								    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
								    		            		marker.setIcon(dep_site_icon_80_s);
								    		            	} else {
								    		            		marker.setIcon(dep_site_icon_80);
								    		            	}
							    		            	} else if( site_search.getProbability() > 70 ) {
								    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
								    		            		marker.setIcon(dep_site_icon_70_s);
								    		            	} else {
								    		            		marker.setIcon(dep_site_icon_70);
								    		            	}
							    		            	} else if( site_search.getProbability() > 60 ) {
								    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
								    		            		marker.setIcon(dep_site_icon_60_s);
								    		            	} else {
								    		            		marker.setIcon(dep_site_icon_60);
								    		            	}
							    		            	} else if( site_search.getProbability() > 50 ) {
								    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
								    		            		marker.setIcon(dep_site_icon_50_s);
								    		            	} else {
								    		            		marker.setIcon(dep_site_icon_50);
								    		            	}
							    		            	} else if( site_search.getProbability() > 40 ) {
								    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
								    		            		marker.setIcon(dep_site_icon_40_s);
								    		            	} else {
								    		            		marker.setIcon(dep_site_icon_40);
								    		            	}							    		            		
							    		            	} else if( site_search.getProbability() > 30 ) {
								    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
								    		            		marker.setIcon(dep_site_icon_30_s);
								    		            	} else {
								    		            		marker.setIcon(dep_site_icon_30);
								    		            	}
							    		            	} else if( site_search.getProbability() > 20 ) {
								    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
								    		            		marker.setIcon(dep_site_icon_20_s);
								    		            	} else {
								    		            		marker.setIcon(dep_site_icon_20);
								    		            	}	
							    		            	} else if( site_search.getProbability() >= 0 ) {
								    		            	if( site_state_ext.getSubstraction_point_dep() < 15 ) {
								    		            		marker.setIcon(dep_site_icon_10_s);
								    		            	} else {
								    		            		marker.setIcon(dep_site_icon_10);
								    		            	}
							    		            	} else {
							    		            		if( site_state_ext.getSubstraction_point_dep() < 15 ) {
							    		            			marker.setIcon(dep_site_icon_na_s);
							    		            		} else {
							    		            			marker.setIcon(dep_site_icon_na);
							    		            		}
							    		            	}
							    		            	site_search.setSetFlg(true);
							    		            	break;
							    		            case 2: 
							    		            	site_search.setSetType("2");
							    		            	if( site_state_ext.getSubstraction_point_des() < 15 ) {
							    		            		marker.setIcon(des_site_icon_s);
							    		            	} else {
							    		            		marker.setIcon(des_site_icon);
							    		            	}
							    		            	site_search.setSetFlg(true);
							    		            	break;
							    		            case 3:
							    		            	site_search.setSetType("3");
							    		            	if( site_search.getProbability() > 90 ) {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_90_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_90);
								    		            	}
							    		            	} else if( site_search.getProbability() > 80 ) {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_80_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_80);
								    		            	}
							    		            	} else if( site_search.getProbability() > 70 ) {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_70_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_70);
								    		            	}
							    		            	} else if( site_search.getProbability() > 60 ) {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_60_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_60);
								    		            	}
							    		            	} else if( site_search.getProbability() > 50 ) {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_50_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_50);
								    		            	}
							    		            	} else if( site_search.getProbability() > 40 ) {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_40_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_40);
								    		            	}							    		            		
							    		            	} else if( site_search.getProbability() > 30 ) {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_30_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_30);
								    		            	}
							    		            	} else if( site_search.getProbability() > 20 ) {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_20_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_20);
								    		            	}	
							    		            	} else if( site_search.getProbability() >= 0 ) {
								    		            	if( site_state_ext.getSubstraction_point() < 30 ) {
								    		            		marker.setIcon(both_site_icon_10_s);
								    		            	} else {
								    		            		marker.setIcon(both_site_icon_10);
								    		            	}
							    		            	} else {
							    		            		if( site_state_ext.getSubstraction_point() < 30 ) {
							    		            			marker.setIcon(both_site_icon_na_s);
							    		            		} else {
							    		            			marker.setIcon(both_site_icon_na);
							    		            		}
							    		            	}
							    		            	site_search.setSetFlg(true);
							    		            	break;
							    					}												
												}							    			

												// Recomputes both totals over every site marker with
												// the refresh's rule: any selected role other than
												// "1" or "2" counts for both ends.
												if( marker_site_search_map != null ) {
													
													int dep_point = Integer.MAX_VALUE;
											        int des_point = Integer.MAX_VALUE;
											        
													for( Site_search _site_search : marker_site_search_map.values() ) {
														
														site_state_ext = site_state_map.get(_site_search.getSite_cd());
														
														if( _site_search.isSetFlg() ) {											
															if( _site_search.getSetType().equals("1") ) {
																if( site_state_ext.getSubstraction_point_dep() < dep_point ) {
																	dep_point = site_state_ext.getSubstraction_point_dep();
																}
															} else if( _site_search.getSetType().equals("2") ) {
																if( site_state_ext.getSubstraction_point_des() < des_point ) {
																	des_point = site_state_ext.getSubstraction_point_des();
																}
															} else {
																if( site_state_ext.getSubstraction_point_dep() < dep_point ) {
																	dep_point = site_state_ext.getSubstraction_point_dep();
																}
																if( site_state_ext.getSubstraction_point_des() < des_point ) {
																	des_point = site_state_ext.getSubstraction_point_des();
																}	
															}
														}
													
													}
													
													AutoCheckinResultA.this.dep_point = dep_point;
													AutoCheckinResultA.this.des_point = des_point;
													
													if( dep_point < Integer.MAX_VALUE ) {
														dep_point_txt.setText(String.format(getString(R.string.lbl_autocheckin_dep_point_message), dep_point));
													} else {
														dep_point_txt.setText(getString(R.string.lbl_autocheckin_dep_no_point_message));
													}
													if( des_point < Integer.MAX_VALUE ) {
														des_point_txt.setText(String.format(getString(R.string.lbl_autocheckin_des_point_message), des_point));
													} else {
														des_point_txt.setText(getString(R.string.lbl_autocheckin_des_no_point_message));
													}
													
													// Same total and shortfall rule as the refresh, so
													// the check-in button follows each tap at once.
													if( dep_point < Integer.MAX_VALUE && des_point < Integer.MAX_VALUE ) {
														String total_point = String.format(getString(R.string.lbl_autocheckin_total_point_message), dep_point+des_point);
														if( point < (dep_point+des_point) ) {
															total_point = total_point + "<font color=#ff0000>" +  String.format(getString(R.string.lbl_autocheckin_total_shartage_point_message), ((dep_point+des_point)-point)) + "</font>";
															checkin_btn.setVisibility(View.INVISIBLE);
														} else {
															checkin_btn.setVisibility(View.VISIBLE);
														}
														
														total_point_txt.setText(Html.fromHtml(total_point));
													} else {
														total_point_txt.setText(getString(R.string.lbl_autocheckin_total_no_point_message));
														checkin_btn.setVisibility(View.INVISIBLE);
													}
												}
							    	        }
							    	    });
							    	// The dialog's own handler does all the changes; this method
							    	// returns right after showing it.
							    	listDlg.create().show();
								
								// True stops the map's default handling of the tap.
								return true;
							}
				        	
				        });
				        
				        // The camera is fitted only after the first successful refresh; later
				        // refreshes keep the user's view.
				        if( latLngBounds ) {
					        CameraUpdate cameraUd = CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), LATLNG_BOUNDS_PADDING);
					        googlemap.moveCamera(cameraUd);
					        latLngBounds = false;
				        }
					} else {
						//サーチ結果がないためエラーメッセージの出力
						Toast.makeText(AutoCheckinResultA.this, R.string.error_notfound, Toast.LENGTH_SHORT).show();		
						finish();
					}	
	        	} else if( result.intValue() == 2 ) {
	        		Intent intent = getIntent();
	        		setResult(ResultCode.AUTENTICATE_ERROR, intent);
	        		finish();
	            } else {
	            	//サーチ結果がないためエラーメッセージの出力
	            	Toast.makeText(AutoCheckinResultA.this, R.string.error_notfound, Toast.LENGTH_SHORT).show();		
	            	// A failed or empty search closes the screen after the not-found Toast.
	            	finish();
	            } 
	        } else {
	        	// Unlike the add task, a network error here shows a Toast and closes the activity.
	        	Toast.makeText(AutoCheckinResultA.this, R.string.error_network_message, Toast.LENGTH_SHORT).show();		
	        	finish();
	        }
	        
	    }
	}
	
    /**
     * Sends the push registration id with the user id to the server and, on success, stores the id
     * through GCMUtility, so later successful adds find it and skip registering.
     */
    class RegistIDAsyncHttpRequest extends AsyncTask<String, Void, Integer> {
		
		private boolean network_error = false;
		private ProgressDialog prdialog = null;
		private String message = null;
		private String register_id = null;

		@Override
		protected Integer doInBackground(String... params) {
			
			int ret = 0;

			try {

				// Reads the activity's user_id set in onResume; the id to register comes from
				// execute's argument.
				String userid = user_id;
	    		register_id = params[0];
	                        
	            URL url = new URL(AppBean.API_SERVER_URL + "RegistrationServlet");            
	            StringBuilder jsonsb = new StringBuilder();
	            
	            HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
	            
	            try {
	            	ucon.setRequestMethod("POST");
	            	ucon.setUseCaches(false);
	            	ucon.setDoOutput(true);  	         
	            	// Waits 5 seconds to connect and 10 to read, like the add request.
	            	ucon.setConnectTimeout(5000);
	            	ucon.setReadTimeout(10000);

	    	    	// A plain form body with both values unencoded.
	    	    	String parameterString = "user_id=" + userid + "&regist_id=" + register_id;

	    	    	// リクエストボディの設定
	    	    	PrintWriter printWriter = new PrintWriter(ucon.getOutputStream());
	    	    	printWriter.print(parameterString);
	    	    	printWriter.close();
	    	    	
	            	//データの取得
	            	BufferedReader bufferReader = new BufferedReader(new InputStreamReader(ucon.getInputStream(), "UTF-8"));
	            	     
	            	// 1行ずつテキストを読み込む
	            	for (;;) {
	            		String str = bufferReader.readLine();
	            		if (str == null) {
	            			break;
	            		}
	            		jsonsb.append(str);
	            	}
	            	bufferReader.close();
	    	    	
	            } finally {    	
	            	ucon.disconnect();
	            }
	
				// The joined response lines are parsed as one JSON object.
				JSONObject json = new JSONObject(jsonsb.toString());
	            
	            // Only "1" is a success; a "message" is read in any case and shown only on
	            // failure.
	            if(json.getString("result").equals("1")){  

		            ret = 1;
	            	
	        	}
	            if(json.has("message")) {
	            	message = json.getString("message");
	            }
				
	        } catch (UnknownHostException e) {
	        	// An unknown host marks a network error; other failures return 0 and end in a
	        	// failure Toast.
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
	    protected void onPostExecute(Integer result) {
	        super.onPostExecute(result);
	        
	        if( prdialog != null )
	        	prdialog.dismiss();
	        
			if (!network_error) {
				if(result.intValue() == 1){
					// Stores the id locally, so the check after the next successful add finds it.
					GCMUtility.storeRegistrationId(context, register_id);
				} else {
					// The server's message is preferred over the generic registration failure
					// text.
					if( message != null ) {
						Toast.makeText(AutoCheckinResultA.this, message, Toast.LENGTH_SHORT).show();		
					} else {
						Toast.makeText(AutoCheckinResultA.this, R.string.error_regist_id_message, Toast.LENGTH_SHORT).show();		
					}
				}
			} else {
		    	// An unknown host opens the shared network error dialog.
		    	NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(AutoCheckinResultA.this);
		    	
		    	error_dialog.show();

			}
	    }
	    
	}
}

/*
 * Loads one automatic check-in record from the server and shows it as text and on a map. On each
 * resume the activity checks a background timeout, reads the stored login, logs a page transition
 * and starts a request with the user id and the check-in id taken from the launching intent. The
 * inner AsyncTask posts that request, parses the JSON reply into an AutoCheckin with departure and
 * destination candidate site lists, and merges a site found in both lists into one entry of type
 * "3". Its completion step runs on the UI thread: it fills the text views, redraws start, goal and
 * site markers with icons chosen by site type and check-in state, and fits the camera around every
 * point. onCreate must run first, because it prepares the icons, views and map that the task
 * reads; autocheckin_id and autoCheckin are shared between the activity and the task.
 */
package jp.talvito.satto_choimobi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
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
import jp.raltedex.choimobi.bean.AutoCheckin;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.bean.Site;
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for one check-in record; it reports GOTO_TOP_RESULT_CD to its caller when it closes
 * itself through the timeout check or the home button.
 */
public class AutoCheckinHistoryDetailA extends Activity {
    
    /**
     * Page name sent with the page transition log on every resume that finds a logged-in user.
     */
    private final String PAGE_TAG = "AutoCheckinDetail";
    
    /**
     * Padding in pixels passed to newLatLngBounds, so markers on the edge of the bounds are drawn
     * inside the visible map rather than on its border.
     */
    private final int LATLNG_BOUNDS_PADDING = 100;
    
    /** ID */
    private String user_id;
    
    /**
     * Set once from the intent extra in onCreate and sent as a request parameter; if the extra is
     * absent it is null, and string concatenation then sends the text "null".
     */
    private String autocheckin_id;
    
    /** 自動チェックイン情報 */
    private AutoCheckin autoCheckin;
    
    /**
     * Shows whether the check-in was established, not a date.
     */
    private TextView regist_dt_txt;
    
    /**
     * Shows the reserved time in "MM/dd HH:mm" form.
     */
    private TextView reserve_dt_txt;
    
    /** 出発地の名称 */
    private TextView dep_text;
    
    /** 目的地の名称 */
    private TextView des_text;
    
    /** 出発地マーカー */
        private BitmapDescriptor dep_icon;
        
        /** 目的地マーカー */
        private BitmapDescriptor des_icon;
        
        /**
         * Icon for the departure-only site that was actually used; the non-"prop" icons are only
         * picked when the check-in state is "2" and the site code matches a used site code.
         */
        private BitmapDescriptor dep_site_icon;
        
        private BitmapDescriptor des_site_icon;
        
        private BitmapDescriptor both_site_icon;
        
        /**
         * The "prop" icons mark candidate sites that were not used, and every site when the
         * check-in was not established.
         */
        private BitmapDescriptor dep_prop_site_icon;
        
        private BitmapDescriptor des_prop_site_icon;
        
        private BitmapDescriptor both_prop_site_icon;

        /** googleMap オブジェクト */
        private GoogleMap googlemap;
        

    /**
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById and findFragmentById calls below, or they
        // find nothing.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_auto_checkin_history_detail);
        
        setTitle(R.string.lbl_autocheckin_history_detail);
        
        // Enables the action bar home item, which onMenuItemSelected handles by closing the
        // screen.
        getActionBar().setHomeButtonEnabled(true);
        
        /** 出発地アイコン */
        dep_icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_start_64);
        /** 目的地アイコン */
        des_icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_goal_64);
        // Descriptors are built once here and reused by every redraw in onPostExecute, which can
        // run again on each resume.
        dep_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_car01);
        des_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_flag03);
        both_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix05);
        dep_prop_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_car02);
        des_prop_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_flag01);
        both_prop_site_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_mix01);
        
        /** 自動チェックインIDの取得 */
        Intent intent = getIntent();
        // Read only at creation, so every later resume requests the same record again.
        autocheckin_id  = intent.getStringExtra("autocheckin_id");
        
        /** レイアウト */
        regist_dt_txt = (TextView) findViewById(R.id.regist_dt_txt);
        reserve_dt_txt = (TextView) findViewById(R.id.reserve_dt_txt);
        dep_text = (TextView)findViewById(R.id.dep_text);
        des_text = (TextView)findViewById(R.id.des_text);
        
        MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.googlemap);
        // The map is configured once here; each successful load clears and redraws its markers.
        googlemap = mapFragment.getMap();
        UiSettings settings = googlemap.getUiSettings();
        //コンパスONにする
        settings.setCompassEnabled(true);
        //ズームするボタンの表示をONにする
        settings.setZoomControlsEnabled(true);
        //回転について
        settings.setRotateGesturesEnabled(true);
        //スクロールONにする
        settings.setScrollGesturesEnabled(true);
        //傾きON
        settings.setTiltGesturesEnabled(true);
        //ズームON
        settings.setZoomGesturesEnabled(true);
        //地図の表示タイプを通常に（普通　NORMAL　衛星　SATELLITE　地形　TERRAIN　ハイブリッド　HYBRID）
        googlemap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        //現在位置取得の有効化
        googlemap.setMyLocationEnabled(true);
    }
    
    /**
     * Reloads the record on every return to the screen, so the map and texts reflect the server
     * state each time.
     */
    @Override
    protected void onResume() {
        
        // After too long in the background the screen closes itself and returns GOTO_TOP_RESULT_CD
        // before any request is made; super.onResume is still called because Android requires it
        // on every path through this method.
        if(AppBean.backgroundOverTime()) {
            Intent intent = getIntent();
            setResult(AppBean.GOTO_TOP_RESULT_CD, intent);
            finish();
            super.onResume();
            return;
        }
        AppSetting app = (AppSetting)AutoCheckinHistoryDetailA.this.getApplication();
        SharedPreferences prefs = app.getLoginPreferences();
        Login login = app.loadLoginPreference(prefs);
        // Without a stored login or user id nothing is requested and the views keep whatever they
        // showed before, which is empty on first display.
        if (login != null && login.getUserid() != null) {
            PageTransitionLogAsyncTask pageTransitionLogAsyncTask = new PageTransitionLogAsyncTask();
            pageTransitionLogAsyncTask.execute(login.getUserid(), PAGE_TAG);
            // Stored for the activity, though the task reads the id from its own parameter
            // instead.
            user_id = login.getUserid();
            
            // A new task is made on each resume because an AsyncTask instance can only be executed
            // once.
            AutoCheckinAsyncHttpRequest autoCheckinAsyncHttpRequest = new AutoCheckinAsyncHttpRequest();
            autoCheckinAsyncHttpRequest.execute(user_id);
        }
        super.onResume();
    }
    
    /**
     * Only the home item is handled here; every item, home included, still reaches the superclass
     * after the break.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home: {
            Intent intent = getIntent();
            setResult(AppBean.GOTO_TOP_RESULT_CD, intent);
            finish();
        }
        break;

        }
        return super.onMenuItemSelected(featureId, item);
    }
    
    /**
     * Fetches and parses the record in the background, then updates the UI; doInBackground returns
     * 1 on a fully parsed success and 0 otherwise, and network_error and error_message choose
     * which failure message is shown.
     */
    class AutoCheckinAsyncHttpRequest extends AsyncTask<String, Void, Integer> {
        
        /** ネットワークエラー表示フラグ */
        private boolean network_error = false;
        
        /** ダイアログ */
        private ProgressDialog prdialog = null;
        
        /** エラーメッセージ */
        private String error_message = null;

        /**
         * Runs off the UI thread, so it fills the shared autoCheckin field but touches no views;
         * the view work waits for onPostExecute.
         */
        @Override
        protected Integer doInBackground(String... params) {
            // Starts as failure and becomes 1 only when the server answers result "1".
            int ret = 0;
            try {
                // This local shadows the activity's user_id field.
                String user_id = params[0];

                // URLオブジェクトを生成.
                URL url = new URL(AppBean.API_SERVER_URL + "AutoCheckinServlet");

                // 接続結果を保持する.
                StringBuilder jsonsb = new StringBuilder();

                // HttpURLConnectionオブジェクトを取得.
                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();

                try {
                    // Parameters go in the POST body as form text, which requires output to be
                    // enabled on the connection.
                    ucon.setRequestMethod("POST");
                    ucon.setUseCaches(false);
                    ucon.setDoOutput(true);
                    // A connect or read timeout raises an IOException, so it ends with result 0
                    // and the generic error toast, not the network dialog.
                    ucon.setConnectTimeout(5000); // 5秒
                    ucon.setReadTimeout(10000); // 10秒

                    // 送信パラメータ設定
                    StringBuilder param_sb = new StringBuilder();
                    /** request type WebAPIの種類の判定に使用する */
                    param_sb.append("type=2");
                    /** 区切り文字 */
                    param_sb.append("&");
                    /** ログインユーザ */
                    param_sb.append("user_id=" + user_id);
                    /** 区切り文字 */
                    param_sb.append("&");
                    /** 自動チェックインID */
                    param_sb.append("autocheckin_id=" + autocheckin_id);

                    // パラメータを送信する.
                    PrintWriter printWriter = new PrintWriter(ucon.getOutputStream());
                    // Closing the writer flushes the body before the response stream is opened.
                    printWriter.print(param_sb.toString());
                    printWriter.close();

                    // すべての読み取り.
                    BufferedReader bufferReader = new BufferedReader(new InputStreamReader(ucon.getInputStream(),"UTF-8"));

                    // readLine drops line breaks, so the lines are joined into one string; this is
                    // harmless for JSON, whose structure does not depend on newlines.
                    while (true) {
                        String str = bufferReader.readLine();
                        if (str == null) {
                            break;
                        } else {
                            jsonsb.append(str);
                        }
                    }
                    bufferReader.close();
                } finally {
                    // Runs on success and on any exception, so the connection is released either
                    // way.
                    ucon.disconnect();
                }
                
                // A body that is not a JSON object throws here and is caught by the last handler,
                // giving result 0.
                JSONObject json = new JSONObject(jsonsb.toString());
                
                // Only "1" is success and only "0" can carry a server message; any other result
                // value leaves ret at 0 with no message, so the generic toast appears.
                if(json.getString("result").equals("1")){
                    // Set before the fields are parsed; if any later step throws, the final catch
                    // puts it back to 0.
                    ret = 1;
                    String autocheckin_id = json.getString("autocheckin_id");
                    String reserve_dt = json.getString("reserve_dt");
                    String dep_name = json.getString("dep_name");
                    String des_name = json.getString("des_name");
                    double dep_lat = json.getDouble("dep_lat");
                    double dep_lon = json.getDouble("dep_lon");
                    double des_lat = json.getDouble("des_lat");
                    double des_lon = json.getDouble("des_lon");
                    String crt_dt = json.getString("crt_dt");
                    String checkin_state = json.getString("checkin_state");
                    // The used site codes are optional; they stay null when absent, and then no
                    // site can match them in onPostExecute.
                    String dep_site_cd = null;
                    if(json.has("dep_site_cd")) {
                        dep_site_cd = json.getString("dep_site_cd");
                    }
                    String des_site_cd = null;
                    if(json.has("des_site_cd")) {
                        des_site_cd = json.getString("des_site_cd");
                    }
                    
                    // Server dates arrive as fourteen digits from year to second; a value in
                    // another form throws ParseException and the load counts as failed.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    // The whole record is replaced on each success, so a reload never mixes old
                    // and new sites.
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
                    autoCheckin.setCheckin_state(checkin_state);
                    autoCheckin.setDep_site_cd(dep_site_cd);
                    autoCheckin.setDes_site_cd(des_site_cd);
                    
                    // Indexes departure sites by site code so that the destination loop can find a
                    // site present in both lists.
                    Map<String, Site> depPutMap = new HashMap<String, Site>();
                    
                    // getJSONArray throws when the key is missing, so a reply without this array
                    // is treated as a failed load.
                    JSONArray json_ary = json.getJSONArray("site_deps");
                    if (json_ary != null && json_ary.length() > 0){
                        for(int i=0; i < json_ary.length(); i++){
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
                            // Site types: "1" departure candidate only, "2" destination candidate
                            // only, "3" candidate for both.
                            site.setType("1");
                            autoCheckin.getDep_sites().add(site);
                            // If site_deps repeats a code, both copies go into the list but the
                            // map keeps only the later one, so only that copy can be upgraded to
                            // type "3".
                            depPutMap.put(site_cd, site);
                        }
                    }
                    
                    JSONArray json_ary2 = json.getJSONArray("site_dess");
                    if (json_ary2 != null && json_ary2.length() > 0){
                        for(int i=0; i < json_ary2.length(); i++){
                            JSONObject obj = json_ary2.getJSONObject(i);
                            String site_cd = obj.getString("site_cd");
                            String site_name = obj.getString("site_name");
                            double site_lat = obj.getDouble("site_lat");
                            double site_lon = obj.getDouble("site_lon");
                            // Example: site_deps holds A and site_dess holds A and B; A's
                            // departure entry becomes type "3" and stays only in dep_sites, while
                            // B is added to des_sites as type "2". The destination name and
                            // coordinates for A are dropped in favour of the departure ones.
                            if(depPutMap.containsKey(site_cd)) {
                                Site site = depPutMap.get(site_cd);
                                site.setType("3");
                            }else {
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
                    
                }else if(json.getString("result").equals("0")){
                    /** エラーメッセージ */
                    if(json.has("error_message")){
                        // When "0" comes without a message, error_message stays null and the
                        // generic toast is shown instead.
                        error_message = json.getString("error_message");   
                    }
                }
            } catch (UnknownHostException e) {
                /** ネットワークエラー */
                network_error = true;
                // Only an unknown host sets network_error, which makes onPostExecute show the
                // network dialog; this catch comes before IOException because it is a subclass of
                // it.
                Log.e("ERROR", e.toString());
            }catch(IOException e){
                // Other I/O failures, timeouts included, leave ret at 0 and lead to the generic
                // toast.
                Log.e("ERROR", e.toString());
            }catch (Exception e) {
                // A malformed date or a missing field after result "1" is a failure, not a success.
                ret = 0;
                // JSON and date errors land here.
                Log.e("ERROR", e.toString());
            }
            return ret;
        }

        /**
         * Runs on the UI thread before the request starts, so the spinner shows while the
         * background work runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialog dlg = new ProgressDialog(AutoCheckinHistoryDetailA.this);
            dlg.setIndeterminate(false);
            dlg.setCancelable(true);
            dlg.setMessage(getResources().getText(R.string.lbl_info_loading));
            dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the task means onPostExecute is not called, so a cancelled load
                    // leaves the screen as it was.
                    AutoCheckinAsyncHttpRequest.this.cancel(true);
                    dialog.dismiss();
                }
            });
            prdialog = dlg;
            prdialog.show();
        }

        /**
         * Runs on the UI thread after doInBackground; it is the only place that writes views and
         * the map.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The dialog is dismissed first so that a toast or the network dialog appears without
            // it.
            if(prdialog != null){
                prdialog.dismiss();
            }
            // A network error wins over the result code, because ret is 0 on that path anyway.
            if(!network_error){
                if(result == 1) {
                    // Example: a reservation on the fifth of March at 09:30 shows as "03/05
                    // 09:30".
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
                    String resultTxt = "チェックイン不成立";
                    // Only state "2" counts as established; any other value shows the
                    // not-established text.
                    if(autoCheckin.getCheckin_state().equals("2")) {
                        resultTxt = "チェックイン成立";
                    }
                    CharSequence source = Html.fromHtml(resultTxt);
                    regist_dt_txt.setText(source);
                    reserve_dt_txt.setText(sdf.format(autoCheckin.getReserve_dt()));
                    dep_text.setText(autoCheckin.getDep_name());
                    des_text.setText(autoCheckin.getDes_name());
                    
                    // 再取得時は前回のマーカーを消す
                    googlemap.clear();
                    
                    /** 出発地マーカーの表示 */
                    LatLng location_dep = new LatLng(autoCheckin.getDep_lat(), autoCheckin.getDep_lon());
                    // The start and goal markers have no title, so tapping them opens no info
                    // window.
                    MarkerOptions options_dep = new MarkerOptions();
                    options_dep.position(location_dep);
                    options_dep.icon(dep_icon);
                    googlemap.addMarker(options_dep);

                    /** 目的地マーカーの表示 */
                    LatLng location_des = new LatLng(autoCheckin.getDes_lat(), autoCheckin.getDes_lon());
                    MarkerOptions options_des = new MarkerOptions();
                    options_des.position(location_des);
                    options_des.icon(des_icon);
                    googlemap.addMarker(options_des);
                    
                    // The bounds always hold at least the start and goal, so build never runs on
                    // an empty builder; each site added below widens it.
                    LatLngBounds.Builder boundBuilder = LatLngBounds.builder();
                    boundBuilder.include(new LatLng(autoCheckin.getDep_lat(), autoCheckin.getDep_lon()));
                    boundBuilder.include(new LatLng(autoCheckin.getDes_lat(), autoCheckin.getDes_lon()));
                    
                    LatLng location;
                    MarkerOptions siteOptions;
                    
                    // When the check-in was established, the used sites get the solid icons and
                    // the other candidates get the "prop" icons.
                    if(autoCheckin.getCheckin_state().equals("2")) {
                        /** 出発地候補施設マーカーの表示 */
                        for (Site site : autoCheckin.getDep_sites()) {
                            location = new LatLng(site.getLat(), site.getLon());
                            siteOptions = new MarkerOptions();
                            // A type "3" site stays in dep_sites, so it is also the used site when
                            // its code equals des_site_cd.
                            if(site.getSite_cd().equals(autoCheckin.getDep_site_cd())
                                    || (site.getType().equals("3") && site.getSite_cd().equals(autoCheckin.getDes_site_cd()))) {
                                // Example: a type "1" site whose code equals dep_site_cd gets
                                // dep_site_icon; a type "3" site whose code equals des_site_cd
                                // gets both_site_icon.
                                if(site.getType().equals("1")) {
                                    siteOptions.icon(dep_site_icon);
                                }else if(site.getType().equals("2")) {
                                    siteOptions.icon(des_site_icon);
                                }else if(site.getType().equals("3")) {
                                    siteOptions.icon(both_site_icon);
                                }
                            }else {
                                if(site.getType().equals("1")) {
                                    siteOptions.icon(dep_prop_site_icon);
                                }else if(site.getType().equals("2")) {
                                    siteOptions.icon(des_prop_site_icon);
                                }else if(site.getType().equals("3")) {
                                    siteOptions.icon(both_prop_site_icon);
                                }
                            }
                            // The title is the site name, which the map shows in an info window
                            // when the marker is tapped.
                            siteOptions.position(location);
                            siteOptions.title(site.getSite_name());
                            // Moves the info window anchor to the horizontal centre, one fifth of
                            // the way down the icon, instead of the default top edge.
                            siteOptions.infoWindowAnchor( 0.5f, 0.2f );
                            googlemap.addMarker(siteOptions);
                            boundBuilder.include(new LatLng(site.getLat(), site.getLon()));
                        }
                        
                        /** 目的地候補施設マーカーの表示 */
                        for (Site site : autoCheckin.getDes_sites()) {
                            // These are destination-only sites, so here only des_site_cd can mark
                            // one as used.
                            location = new LatLng(site.getLat(), site.getLon());
                            siteOptions = new MarkerOptions();
                            if(site.getSite_cd().equals(autoCheckin.getDes_site_cd())) {
                                // Sites in des_sites only ever carry type "2", because shared
                                // sites stay in dep_sites and are compared with des_site_cd there.
                                if(site.getType().equals("1")) {
                                    siteOptions.icon(dep_site_icon);
                                }else if(site.getType().equals("2")) {
                                    siteOptions.icon(des_site_icon);
                                }else if(site.getType().equals("3")) {
                                    siteOptions.icon(both_site_icon);
                                }
                            }else {
                                if(site.getType().equals("1")) {
                                    siteOptions.icon(dep_prop_site_icon);
                                }else if(site.getType().equals("2")) {
                                    siteOptions.icon(des_prop_site_icon);
                                }else if(site.getType().equals("3")) {
                                    siteOptions.icon(both_prop_site_icon);
                                }
                            }
                            siteOptions.position(location);
                            siteOptions.title(site.getSite_name());
                            siteOptions.infoWindowAnchor( 0.5f, 0.2f );
                            googlemap.addMarker(siteOptions);
                            boundBuilder.include(new LatLng(site.getLat(), site.getLon()));
                        }
                    }else {
                        /** 出発地候補施設マーカーの表示 */
                        for (Site site : autoCheckin.getDep_sites()) {
                            location = new LatLng(site.getLat(), site.getLon());
                            siteOptions = new MarkerOptions();
                            if(site.getType().equals("1")) {
                                siteOptions.icon(dep_prop_site_icon);
                            }else if(site.getType().equals("2")) {
                                siteOptions.icon(des_prop_site_icon);
                            }else if(site.getType().equals("3")) {
                                siteOptions.icon(both_prop_site_icon);
                            }
                            siteOptions.position(location);
                            siteOptions.title(site.getSite_name());
                            siteOptions.infoWindowAnchor( 0.5f, 0.2f );
                            googlemap.addMarker(siteOptions);
                            boundBuilder.include(new LatLng(site.getLat(), site.getLon()));
                        }
                        
                        /** 目的地候補施設マーカーの表示 */
                        for (Site site : autoCheckin.getDes_sites()) {
                            location = new LatLng(site.getLat(), site.getLon());
                            siteOptions = new MarkerOptions();
                            if(site.getType().equals("1")) {
                                siteOptions.icon(dep_prop_site_icon);
                            }else if(site.getType().equals("2")) {
                                siteOptions.icon(des_prop_site_icon);
                            }else if(site.getType().equals("3")) {
                                siteOptions.icon(both_prop_site_icon);
                            }
                            siteOptions.position(location);
                            siteOptions.title(site.getSite_name());
                            siteOptions.infoWindowAnchor( 0.5f, 0.2f );
                            googlemap.addMarker(siteOptions);
                            boundBuilder.include(new LatLng(site.getLat(), site.getLon()));
                        }
                    }
                    
                    // Moves the camera without animation so that the start, goal and all candidate
                    // sites are visible with the set padding.
                    CameraUpdate cameraUd = CameraUpdateFactory.newLatLngBounds(boundBuilder.build(),LATLNG_BOUNDS_PADDING);
                    googlemap.moveCamera(cameraUd);
                }else if(error_message != null){
                    // Shows the server's own message when result "0" carried one.
                    Toast.makeText(AutoCheckinHistoryDetailA.this, error_message, Toast.LENGTH_SHORT).show();
                }else{
                    // Covers every other failure: parse errors, other I/O errors, timeouts and
                    // unknown result values.
                    Toast.makeText(AutoCheckinHistoryDetailA.this, R.string.error_autocheckin_message, Toast.LENGTH_SHORT).show();
                }
            }else{
                // Shown only when the server host could not be resolved.
                NetworkErrorDialog.newInstatnce(AutoCheckinHistoryDetailA.this).show();
            }
        }
    }
}

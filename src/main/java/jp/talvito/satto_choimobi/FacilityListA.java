/*
 * Shows the signed-in user's registered facilities, fetched from the API server, and returns the
 * one the user taps (name, lat, lon) to the caller with result code 1. onCreate reads the dep_des
 * extra, which decides which facility attribute is left out of the list. Each onResume checks the
 * background timeout, loads the saved login, sends a page-transition log and starts
 * FacilityListAsyncHttpRequest. That task downloads and parses JSON off the UI thread, then on the
 * UI thread either installs a new list and adapter, shows the empty label, or shows a network
 * error dialog. The add button opens MyFacilityAddA, and a facility it returns is passed up to
 * this screen's caller in the same form.
 */
package jp.talvito.satto_choimobi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.bean.Facility;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.custom.FacilitySelectDataAdapter;
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacilityListA extends FragmentActivity {

    /**
     * Taken from the launching intent's extras; 0, including a missing key since getInt defaults
     * to 0, finishes the screen, while 1 and 2 select the attribute filter used when parsing.
     */
    private int dep_des;
    private final String PAGE_TAG = "FacilityList";

    private List<Facility> facilityList;
    private Button add_button;
    private TextView no_facility_list;
    private String user_id;

    /**
     * Used when starting the add screen; onActivityResult branches only on resultCode, not on this
     * request code.
     */
    private final int REQ_CODE_MY_FACILITY = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facility_list);

        setTitle(R.string.lbl_facility_list);

        android.app.ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);

        no_facility_list = (TextView)findViewById(R.id.no_facility_list);

        add_button = (Button)findViewById(R.id.facility_add_btn);
        add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FacilityListA.this,MyFacilityAddA.class);
                // The add screen starts at the app's default coordinates and gets edit_flg "1";
                // its outcome arrives in onActivityResult.
                intent.putExtra("lat", AppBean.def_lat);
                intent.putExtra("lon", AppBean.def_lon);
                intent.putExtra("edit_flg", "1");
                startActivityForResult(intent, REQ_CODE_MY_FACILITY);
            }
        });

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // A launch with no extras at all is handled the same way as dep_des 0: the activity is
        // finished.
        if(bundle!=null){
            dep_des = bundle.getInt("dep_des",0);
        }else{
            finish();
        }
        if(dep_des==0){
            finish();
        }
    }

    @Override
    protected void onResume() {
        // After too long in the background, the GOTO_TOP result is handed back so each caller can
        // unwind to the top screen; super.onResume is still called before returning because
        // Android requires the super call in every lifecycle override.
        if(AppBean.backgroundOverTime())
        {
            Intent intent2 = getIntent();
            setResult(AppBean.GOTO_TOP_RESULT_CD, intent2);
            finish();
            super.onResume();
            return;
        }

        AppSetting appSetting = (AppSetting)getApplication();
        SharedPreferences prefs_login = appSetting.getLoginPreferences();
        Login login = appSetting.loadLoginPreference(prefs_login);

        // With no saved login or no user id, nothing is fetched and the list view keeps whatever
        // it last showed.
        if(login!=null){
            if(login.getUserid()!=null){
                // 画面遷移ログ送信
                PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
                // The log request runs on its own task, independent of the facility fetch started
                // below.
                task.execute(new String[] {login.getUserid(), PAGE_TAG});
                user_id = login.getUserid();

                FacilityListAsyncHttpRequest request = new FacilityListAsyncHttpRequest();
                request.execute(new String[]{user_id});
            }
        }
        super.onResume();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar home button returns GOTO_TOP, like the background timeout, rather
            // than a selected facility.
            case android.R.id.home:
                Intent intent2 = getIntent();
                setResult(AppBean.GOTO_TOP_RESULT_CD,intent2);
                finish();
                break;
            default:
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 from the add screen carries the new facility's name, lat and lon; they are
        // copied onto this activity's intent and returned with code 1, the same shape as a tapped
        // list item, so the caller handles both alike.
        if(resultCode == 1){
            Bundle b = data.getExtras();
            String name = b.getString("name");
            double lat = b.getDouble("lat");
            double lon = b.getDouble("lon");
            Intent intent = getIntent();
            intent.putExtra("name", name);
            intent.putExtra("lat", lat);
            intent.putExtra("lon", lon);
            setResult(1, intent);
            finish();
        }else if(resultCode==AppBean.GOTO_TOP_RESULT_CD)
        {
            Intent intent = getIntent();
            setResult(AppBean.GOTO_TOP_RESULT_CD, intent);
            finish();
        }
    }


    // 施設一覧取得
    class FacilityListAsyncHttpRequest extends AsyncTask<String, Void, Boolean>{

        /**
         * Set by any exception in doInBackground, JSON parsing errors included, so a malformed
         * response also ends in the network error dialog.
         */
        private boolean network_error = false;
        private ProgressDialog prdialog = null;
        // Built in the background and handed to facilityList in onPostExecute, with the adapter.
        private List<Facility> list = null;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean ret = false;
            try {
                String user_id = params[0];

                String url_str = AppBean.API_SERVER_URL+"FacilityServlet"+"?type=1&user_id="+user_id;
                HttpURLConnection ucon = null;
                URL url = new URL(url_str);
                StringBuilder jsonsb = new StringBuilder();
                try {
                    ucon = (HttpURLConnection) url.openConnection();
                    // Read timeout is 10 seconds and connect timeout 15 seconds; a timeout
                    // surfaces as an IOException caught below.
                    ucon.setReadTimeout(10000);
                    ucon.setConnectTimeout(15000);
                    ucon.setRequestMethod("GET");
                    ucon.setDoOutput(true);
                    ucon.setDoInput(true);
                    // Every line of the body is appended without line breaks, so the whole
                    // response must form a single JSON object.
                    BufferedReader br = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        jsonsb.append(line);
                    }
                } finally {
                    // Disconnecting in finally releases the connection even when reading throws.
                    if(ucon!=null){
                        ucon.disconnect();
                    }
                }

                JSONObject json = new JSONObject(jsonsb.toString());

                // Only result "1" counts as success; any other value leaves ret false and list
                // null, which onPostExecute shows as the empty label, while a missing key throws
                // and is treated as a network error.
                String result = json.getString("result");
                if(result!=null && result.equals("1")){
                    // A fresh list is built on every fetch, and onResume fetches again each time.
                    // The click handler reads facilityList, which is only replaced together with
                    // the adapter, so it always indexes the list last given to the adapter.
                    list = new ArrayList<Facility>();
                    JSONArray json_ary = json.getJSONArray("facilities");
                    // An empty facilities array still gives ret true with an empty list, which
                    // onPostExecute shows as the empty label.
                    if(json_ary!=null && json_ary.length()>0){
                        for(int i=0; i<json_ary.length(); i++){
                            JSONObject obj = json_ary.getJSONObject(i);

                            String name = obj.getString("facility_nm");
                            double lat = obj.getDouble("lat");
                            double lon = obj.getDouble("lon");
                            String attr = obj.getString("facility_attr");
                            int id = obj.getInt("facility_id");

                            String enabled = obj.getString("enabled");
                            // Example: with dep_des 1, an enabled facility with attr "1" or "3" is
                            // kept and attr "2" is dropped; with dep_des 2, attr "1" is dropped;
                            // any facility whose enabled is not "1" is always skipped.
                            if(enabled.equals("1")) {
                                // dep_des 1 は属性"2"以外、dep_des 2 は属性"1"以外を一覧に加える
                                if (dep_des == 1 && !attr.equals("2")) {
                                    Facility facility = new Facility();
                                    facility.setFacilityNm(name);
                                    facility.setLat(lat);
                                    facility.setLon(lon);
                                    facility.setFacilityId(id);
                                    facility.setFacilityAttr(attr);
                                    list.add(facility);
                                } else if (dep_des == 2 && !attr.equals("1")) {
                                    Facility facility = new Facility();
                                    facility.setFacilityNm(name);
                                    facility.setLat(lat);
                                    facility.setLon(lon);
                                    facility.setFacilityId(id);
                                    facility.setFacilityAttr(attr);
                                    list.add(facility);
                                }
                            }
                        }
                    }
                    ret = true;
                }
            }catch (UnknownHostException e) {
                network_error = true;
                Log.e("ERROR", e.toString());
            } catch (IOException e) {
                network_error = true;
                Log.e("ERROR", e.toString());
            } catch (Exception e) {
                network_error = true;
                Log.e("ERROR", e.toString());
            }
            return ret;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner is shown on the UI thread before doInBackground starts and stays up
            // until onPostExecute dismisses it.
            ProgressDialog dlg = new ProgressDialog(FacilityListA.this);
            dlg.setIndeterminate(false);
            dlg.setCancelable(false);
            dlg.setMessage("検索中...");
            dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    FacilityListAsyncHttpRequest.this.cancel(true);
                    dialog.dismiss();
                }
            });
            prdialog = dlg;
            prdialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The dialog is dismissed first so it closes on every outcome, success, empty or
            // error.
            if(prdialog!=null){
                prdialog.dismiss();
            }

            // ネットワークエラーでない場合
            if(!network_error) {
                // A list appears only when the request succeeded and at least one facility passed
                // the filters.
                if (result && list != null && list.size() > 0) {
                    facilityList = list;
                    no_facility_list.setVisibility(View.GONE);

                    // The adapter and the click handler share facilityList, so a row position maps
                    // directly to an index in it.
                    FacilitySelectDataAdapter adapter = new FacilitySelectDataAdapter(FacilityListA.this, 0, facilityList);
                    ListView listView = (ListView) findViewById(R.id.select_facility_list);
                    listView.setAdapter(adapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // position comes from the adapter built on this same list, so it stays
                            // within facilityList's bounds.
                            Facility facility = facilityList.get(position);

                            Intent intent = getIntent();
                            intent.putExtra("name", facility.getFacilityNm());
                            intent.putExtra("lat", facility.getLat());
                            intent.putExtra("lon", facility.getLon());
                            // Code 1 plus name, lat and lon is the result contract that
                            // onActivityResult also uses for newly added facilities.
                            setResult(1, intent);
                            finish();
                        }
                    });
                } else {
                    // Detaching the adapter clears rows left over from an earlier successful
                    // fetch, so an empty result does not show stale facilities.
                    no_facility_list.setVisibility(View.VISIBLE);
                    ((ListView) findViewById(R.id.select_facility_list)).setAdapter(null);
                }
            }else{
                // On a network error the list view is left unchanged and only the error dialog is
                // shown.
                NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(FacilityListA.this);
                error_dialog.show();
            }
        }
    }
}

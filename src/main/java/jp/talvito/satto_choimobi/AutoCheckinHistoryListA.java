/*
 * Shows a user's automatic check-in history as a list loaded from the server. Each onResume,
 * unless AppBean.backgroundOverTime() returns true, reads the saved login, sends a page-transition
 * log and starts AutoCheckinAsyncHttpRequest. That task POSTs type=5 with the user id and parses
 * the JSON into AutoCheckin entries on a background thread. Back on the UI thread it fills the
 * ListView, or shows the no-history text, a toast or a network error dialog. Tapping a row opens
 * the detail screen for a result, and a GOTO_TOP result from there, like the home button, finishes
 * this screen with that same code, which AutoCheckinListA answers by finishing too.
 */
package jp.talvito.satto_choimobi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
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
import java.util.ArrayList;
import java.util.List;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.arrayadapter.AutoResultArrayAdapter;
import jp.raltedex.choimobi.bean.AutoCheckin;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自動チェックイン履歴リストActivity
 *
 */
public class AutoCheckinHistoryListA extends Activity{

	/**
	 * Sent as the page name with the user id in the transition log on each resume.
	 */
	private final String PAGE_TAG = "AutoCheckinHistoryListA";

	/** 自動チェックインリスト **/
	private List<AutoCheckin> autoCheckins;
	/** 履歴なしテキスト **/
	private TextView no_history_list_txt;

	/** 予約ユーザID **/
	private String user_id;

	/**
	 * onActivityResult matches this code to react only to results from the detail screen.
	 */
	private static final int REQ_CODE_DETAIL_HISTORY = 40;	//自動チェックイン履歴詳細画面のリクエストコード

	/*
	 * Activity初期処理
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_checkin_history_list);
		setTitle(R.string.lbl_autocheckin_history);
		ActionBar ab = this.getActionBar();
		// Lets the app icon act as home, which onMenuItemSelected handles as android.R.id.home.
		ab.setHomeButtonEnabled(true);

		no_history_list_txt = (TextView)findViewById(R.id.no_history_list);
		// Starts hidden; onPostExecute shows it only after a successful load with zero entries.
		no_history_list_txt.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		// When this returns true the screen hands GOTO_TOP_RESULT_CD back to its caller and closes
		// without loading; super.onResume still runs before returning, as Activity requires.
		if(AppBean.backgroundOverTime()){
			Intent intent = getIntent();
			this.setResult(AppBean.GOTO_TOP_RESULT_CD, intent);
			finish();
			super.onResume();
			return;
		}

		AppSetting appSetting = (AppSetting)this.getApplication();
		SharedPreferences prefs_login = appSetting.getLoginPreferences();
		Login login = appSetting.loadLoginPreference(prefs_login);
		// With no saved login or no user id nothing is requested, and the list keeps whatever an
		// earlier load showed.
		if(login != null && login.getUserid() != null){
			//ページの遷移ログを送信
			PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
			task.execute(new String[]{login.getUserid(), PAGE_TAG});

			user_id = login.getUserid();
			// A new task on every resume, because an AsyncTask instance runs only once; coming
			// back from the detail screen therefore reloads the history.
			AutoCheckinAsyncHttpRequest request = new AutoCheckinAsyncHttpRequest();
			request.execute(new String[]{user_id});
		}
		super.onResume();
	}

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Home sets GOTO_TOP_RESULT_CD before finishing, so the caller closes as well; the item
        // still goes to the superclass afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = getIntent();
        		this.setResult(AppBean.GOTO_TOP_RESULT_CD, intent);
                finish();
        }

        return super.onMenuItemSelected(featureId, item);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result from the detail screen leaves this screen open, and onResume reloads
		// it.
		if(requestCode == REQ_CODE_DETAIL_HISTORY){
			if(resultCode == AppBean.GOTO_TOP_RESULT_CD){
				Intent intent = getIntent();
				this.setResult(AppBean.GOTO_TOP_RESULT_CD, intent);
				finish();
			}
		}
	}

	/**
	 * 自動チェックイン履歴情報取得Async
	 *
	 */
	class AutoCheckinAsyncHttpRequest extends AsyncTask<String, Void, Integer> {
		/**
		 * Only UnknownHostException sets this; timeouts and other I/O failures fall through to the
		 * generic toast instead of the dialog.
		 */
		private boolean network_error = false;	//ネットワークエラー
		private ProgressDialog prdialog = null;	//ロード画面
		private String error_message = null;	//エラー表示メッセージ
		private List<AutoCheckin> list = null;	//取得したリスト（onPostExecuteで渡す）

		@Override
		protected Integer doInBackground(String... params) {
			// Stays 0 unless the server answers result "1" and every entry parses; onPostExecute
			// treats anything else as failure.
			int ret = 0;
			HttpURLConnection ucon = null;
			try{
				String user_id = params[0];
				//データ送信先URL
				URL url = new URL(AppBean.API_SERVER_URL + "AutoCheckinServlet");
				PrintWriter printWriter = null;
				StringBuilder jsonsb = new StringBuilder();
				//接続準備
				ucon = (HttpURLConnection)url.openConnection();
				try{
					ucon.setRequestMethod("POST");
					ucon.setUseCaches(false);
					ucon.setDoOutput(true);
					// Connect times out after 5 s and reading after 10 s; either raises an
					// IOException, so the load fails with the generic toast.
					ucon.setConnectTimeout(5 * 1000);
					ucon.setReadTimeout(10 * 1000);
					String s = "user_id=" + user_id;
					//接続開始
					printWriter = new PrintWriter(ucon.getOutputStream());
					// Same servlet the list screen calls with type=1; closing the writer sends the
					// form body before the response is read.
					printWriter.print("type=5&" + s);
					printWriter.close();

					// Lines are joined without separators, which the JSON parser does not need.
					BufferedReader bufferReader = new BufferedReader(new InputStreamReader(ucon.getInputStream(), "UTF-8"));
					for (;;){
						String str = bufferReader.readLine();
						if (str!= null){
							jsonsb.append(str);
						}else{
							bufferReader.close();
							break;
						}
					}
				}
				finally{
					// Runs on success and failure; by then the response has been read in full.
					ucon.disconnect();
				}

				//JSONデータ
				JSONObject json = new JSONObject(jsonsb.toString());
				// getString throws when "result" is missing, which lands in the general catch with
				// ret 0.
				if(json.getString("result").equals("1")){
					//正常にデータ取得できた場合
					ret = 1;
					// A fresh list on every successful response; onPostExecute hands it over
					// together with the adapter, so the list shown is never refilled here.
					list = new ArrayList<AutoCheckin>();
					if(!json.isNull("autocheckins")){
						JSONArray json_ary = null;
						json_ary = json.getJSONArray("autocheckins");
						// An empty array leaves the list empty, so onPostExecute shows the
						// no-history text.
						if(json_ary != null && json_ary.length() > 0){
							for(int i=0; i<json_ary.length(); i++){
								JSONObject obj = json_ary.getJSONObject(i);
								String autocheckin_id = obj.getString("autocheckin_id");
								String reserve_dt = obj.getString("reserve_dt");
								String dep_name = obj.getString("dep_name");
								String des_name = obj.getString("des_name");
								// Kept as received; only AutoResultArrayAdapter decides how it is
								// shown.
								String checkin_state = obj.getString("checkin_state");

								// reserve_dt must be 14 digits, from year to second. Any other
								// form makes parse throw and fails the load.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

								AutoCheckin auto = new AutoCheckin();
								auto.setAutocheckin_id(autocheckin_id);
								auto.setReserve_dt(sdf.parse(reserve_dt));
								auto.setDep_name(dep_name);
								auto.setDes_name(des_name);

								auto.setCheckin_state(checkin_state);
								list.add(auto);
							}
						}
					}
				}else if(json.getString("result").equals("0") && json.has("error_message")){
					error_message = json.getString("error_message");
				}
			}catch(UnknownHostException e){
				network_error = true;
				Log.e("ERROR", e.toString());
			}catch(IOException e){
				Log.e("ERROR", e.toString());
			}catch(Exception e){
				// A malformed entry after result "1" fails the whole load, not a partial success.
				ret = 0;
				Log.e("ERROR", e.toString());
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialog dlg = new ProgressDialog(AutoCheckinHistoryListA.this);
			dlg.setIndeterminate(false);
			// Back dismisses the dialog and cancels the task; a cancelled AsyncTask skips
			// onPostExecute, so the screen is not updated.
			dlg.setCancelable(true);
			dlg.setMessage(getResources().getText(R.string.lbl_info_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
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
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(prdialog != null){
				prdialog.dismiss();
			}
			
			if(!network_error){
				// result is the value returned by doInBackground: 1 on success, 0 otherwise.
				if(result == 1){
					//正常に値を取得できた場合
					autoCheckins = list;
					if(autoCheckins != null && autoCheckins.size() > 0){
						//自動チェックインリスト
						AutoResultArrayAdapter adapder =
								new AutoResultArrayAdapter(AutoCheckinHistoryListA.this, 0, autoCheckins);
						ListView listView = (ListView)findViewById(R.id.autoresult_list);
						listView.setAdapter(adapder);
						// The listener reads autoCheckins at tap time; position matches the list
						// index because the adapter wraps that same list.
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								Intent intent = new Intent(AutoCheckinHistoryListA.this, AutoCheckinHistoryDetailA.class);
								intent.putExtra("autocheckin_id", autoCheckins.get(position).getAutocheckin_id());
								startActivityForResult(intent, REQ_CODE_DETAIL_HISTORY);
							}
						});

						no_history_list_txt.setVisibility(View.GONE);
					}else{
						//予約リストなし
						((ListView)findViewById(R.id.autoresult_list)).setAdapter(null);
						// The adapter cleared just above drops rows left from an earlier load.
						no_history_list_txt.setVisibility(View.VISIBLE);
					}
				}else if(error_message != null){
					// Shows the server's own message text.
					Toast.makeText(AutoCheckinHistoryListA.this, error_message, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(AutoCheckinHistoryListA.this, R.string.error_autocheckin_message, Toast.LENGTH_SHORT).show();
				}
			}else{
				//ネットワークエラー
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(AutoCheckinHistoryListA.this);
				// Shown only for an unknown host; the list is left as it was.
				error_dialog.show();
			}
		}
	}
}

/*
 * Shows the user's automatic check-in plans with their point total and nearest plan, and leads to
 * the add, detail and history screens. Each onResume, unless AppBean.backgroundOverTime() returns
 * true, reads the saved login, logs the page and runs AutoCheckinAsyncHttpRequest. That task POSTs
 * type=1 with the user id and, on a background thread, fills a list, recentAutoCheckin and
 * sumPoint. onPostExecute then reads those fields to set the point text, the add button, the
 * recent-plan text, the count label and the list. A successful add opens the detail screen for the
 * new id; a GOTO_TOP result from any child screen, or the home button, finishes this one.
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
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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
import jp.raltedex.choimobi.arrayadapter.AutoCheckinArrayAdapter;
import jp.raltedex.choimobi.bean.AutoCheckin;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自動チェックインリストActivity
 *
 */
public class AutoCheckinListA extends Activity{

	/**
	 * Sent as the page name with the user id in the transition log on each resume.
	 */
	private final String PAGE_TAG = "AutoCheckinList";

	/** ポイント表示テキスト **/
	private TextView point_txt;
	/** ポイントなし表示テキスト **/
	private TextView no_point_txt;
	/** 自動チェックイン追加ボタン **/
	private Button add_btn;
	/** 自動チェックイン結果ボタン **/
	private Button auto_result_btn;
	/** 自動チェックインリスト **/
	private List<AutoCheckin> autoCheckins;
	/** 直近の自動チェックインテキスト **/
	private TextView autocheckin_recent_txt;
	/** 直近の自動チェックイン項目名テキスト **/
	private TextView autocheckin_recent_lbl;
	/** 登録されている自動チェックインテキスト **/
	private TextView autocheckin_registered_lbl;

	/** 直近の自動チェックイン **/
	private AutoCheckin recentAutoCheckin;

	/** 自動チェックインポイント数 **/
	private int sumPoint;

	/** 予約ユーザID **/
	private String user_id;

	/**
	 * Three distinct codes let onActivityResult tell the add, detail and history screens apart.
	 */
	private static final int REQ_CODE_ADD = 10;	//自動チェックイン追加画面のリクエストコード
	private static final int REQ_CODE_DETAIL = 20;	//自動チェックイン詳細画面のリクエストコード
	private static final int REQ_CODE_HISTORY = 30;	//自動チェックイン履歴画面のリクエストコード

	/*
	 * Activity初期処理
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_checkin_list);
		setTitle(R.string.lbl_autocheckin);
		ActionBar ab = this.getActionBar();
		ab.setHomeButtonEnabled(true);

		//自動チェックイン追加ボタン
		add_btn = (Button)findViewById(R.id.autoreserve_add_btn);
		// Hidden until a load reports more than 3 points.
		add_btn.setVisibility(View.GONE);
		add_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AutoCheckinListA.this, AutoCheckinAddA.class);
				// Its result comes back to onActivityResult under REQ_CODE_ADD.
				startActivityForResult(intent, REQ_CODE_ADD);
			}
		});

		//自動チェックイン結果ボタン
		auto_result_btn = (Button)findViewById(R.id.auto_result_btn);
		auto_result_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The history screen returns GOTO_TOP when it, or its own detail screen, ends that
				// way, and this screen then finishes too.
				Intent intent = new Intent(AutoCheckinListA.this, AutoCheckinHistoryListA.class);
				startActivityForResult(intent, REQ_CODE_HISTORY);
			}
		});

		//ポイントテキスト
		point_txt = (TextView)findViewById(R.id.point_txt);
		no_point_txt = (TextView)findViewById(R.id.no_point_txt);
		// Shown in place of the add button when points are 3 or fewer.
		no_point_txt.setVisibility(View.GONE);
		//登録されている自動チェックインテキスト
		autocheckin_registered_lbl = (TextView)findViewById(R.id.autocheckin_registered_lbl);
		//直近の自動チェックインテキスト
		autocheckin_recent_lbl = (TextView)findViewById(R.id.autocheckin_recent_lbl);
		// INVISIBLE keeps the label's space while GONE removes the text entirely; onPostExecute
		// switches both the same way.
		autocheckin_recent_lbl.setVisibility(View.INVISIBLE);
		autocheckin_recent_txt = (TextView)findViewById(R.id.autocheckin_recent_txt);
		autocheckin_recent_txt.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		// Unlike the history screen, this one finishes without setting a result code.
		if(AppBean.backgroundOverTime()){
			finish();
			super.onResume();
			return;
		}

		AppSetting appSetting = (AppSetting)this.getApplication();
		SharedPreferences prefs_login = appSetting.getLoginPreferences();
		Login login = appSetting.loadLoginPreference(prefs_login);
		if(login != null && login.getUserid() != null){
			//ページの遷移ログを送信
			PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
			task.execute(new String[]{login.getUserid(), PAGE_TAG});

			user_id = login.getUserid();
			AutoCheckinAsyncHttpRequest request = new AutoCheckinAsyncHttpRequest();
			request.execute(new String[]{user_id});
		}
		super.onResume();
	}

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home only finishes; no result code is set here.
                finish();
        }

        return super.onMenuItemSelected(featureId, item);
    }
	
	@Override
	protected void onActivityResult(int requestCode,  int resultCode,  Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == REQ_CODE_ADD){
			if (resultCode == Activity.RESULT_OK) {
				//自動チェックイン登録成功の場合自動チェックイン詳細画面に遷移する
				String autocheckin_id = data.getExtras().getString("autocheckin_id");
				Intent intent = new Intent(this, AutoCheckinDetailA.class);
				intent.putExtra("autocheckin_id", autocheckin_id);
				// Opened under REQ_CODE_DETAIL so its GOTO_TOP result is handled below; when it
				// closes, onResume reloads the list.
				startActivityForResult(intent, REQ_CODE_DETAIL);
			}else if(resultCode == AppBean.GOTO_TOP_RESULT_CD){
				finish();
			}
		}else if(requestCode == REQ_CODE_DETAIL){
			if(resultCode == AppBean.GOTO_TOP_RESULT_CD){
				finish();
			}
		}else if(requestCode == REQ_CODE_HISTORY){
			if(resultCode == AppBean.GOTO_TOP_RESULT_CD){
				finish();
			}
		}
	}

	/**
	 * 自動チェックイン計画情報取得Async
	 *
	 */
	class AutoCheckinAsyncHttpRequest extends AsyncTask<String, Void, Integer> {
		/**
		 * Only UnknownHostException sets this; timeouts and other I/O failures fall through to the
		 * generic toast.
		 */
		private boolean network_error = false;	//ネットワークエラー
		private ProgressDialog prdialog = null;	//ロード画面
		private String error_message = null;	//エラー表示メッセージ
		private List<AutoCheckin> list = null;	//取得したリスト（onPostExecuteで渡す）

		@Override
		protected Integer doInBackground(String... params) {
			// Stays 0 unless result is "1" and the entries, recent plan and sum_point all parse.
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
					// Connect times out after 5 s and reading after 10 s; either ends as an
					// IOException and a generic toast.
					ucon.setConnectTimeout(5 * 1000);
					ucon.setReadTimeout(10 * 1000);
					String s = "user_id=" + user_id;
					//接続開始
					printWriter = new PrintWriter(ucon.getOutputStream());
					// Same servlet as the history screen, which sends type=5; closing the writer
					// sends the body before reading.
					printWriter.print("type=1&" + s);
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
				if(json.getString("result").equals("1")){
					//正常にデータ取得できた場合
					ret = 1;
					// A fresh list on every successful response, handed over in onPostExecute
					// with the adapter; a null or missing "autocheckins" leaves it empty.
					list = new ArrayList<AutoCheckin>();
					if(!json.isNull("autocheckins")){
						JSONArray json_ary = null;
						json_ary = json.getJSONArray("autocheckins");
						// An empty array leaves the list empty; the count label then reads "0件"
						// and the ListView shows no rows.
						if(json_ary != null && json_ary.length() > 0){
							for(int i=0; i<json_ary.length(); i++){
								JSONObject obj = json_ary.getJSONObject(i);
								String autocheckin_id = obj.getString("autocheckin_id");
								String reserve_dt = obj.getString("reserve_dt");
								String dep_name = obj.getString("dep_name");
								String des_name = obj.getString("des_name");

								SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

								AutoCheckin auto = new AutoCheckin();
								auto.setAutocheckin_id(autocheckin_id);
								auto.setReserve_dt(sdf.parse(reserve_dt));
								auto.setDep_name(dep_name);
								auto.setDes_name(des_name);

								list.add(auto);
							}
						}
					}
					//直近の自動チェックイン計画があれば
					if(json.has("recent_reserve_dt")){
						AutoCheckin recent = new AutoCheckin();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
						recent.setReserve_dt(sdf.parse(json.getString("recent_reserve_dt")));
						recent.setDep_name(json.getString("recent_dep_name"));
						recent.setDes_name(json.getString("recent_des_name"));
						recent.setStatus(json.getString("recent_status"));
						// This and sumPoint are Activity fields written on the background thread;
						// AsyncTask runs onPostExecute after doInBackground returns, so the values
						// are complete when read there.
						recentAutoCheckin = recent;
					}else{
						// Cleared so a recent plan from an earlier load is not shown again.
						recentAutoCheckin = null;
					}
					// A missing or non-numeric sum_point throws, which fails the load.
					sumPoint = json.getInt("sum_point");
				}else if(json.getString("result").equals("0") && json.has("error_message")){
					// Any other result value, or "0" without a message, leaves error_message null
					// and gives the generic toast.
					error_message = json.getString("error_message");
				}
			}catch(UnknownHostException e){
				network_error = true;
				Log.e("ERROR", e.toString());
			}catch(IOException e){
				Log.e("ERROR", e.toString());
			}catch(Exception e){
				// A malformed date or a missing field after result "1" fails the load.
				ret = 0;
				Log.e("ERROR", e.toString());
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialog dlg = new ProgressDialog(AutoCheckinListA.this);
			dlg.setIndeterminate(false);
			// Back dismisses the dialog and cancels the task; a cancelled AsyncTask skips
			// onPostExecute, so nothing on the screen changes.
			dlg.setCancelable(true);
			dlg.setMessage(getResources().getText(R.string.lbl_info_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog){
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
				if(result == 1){
					//正常に値を取得できた場合
					autoCheckins = list;
					//ポイントの表示設定
					point_txt.setText(String.format(getString(R.string.msg_autocheckin_point), sumPoint));
					// The threshold is strict: 4 points show the add button, 3 points show the
					// no-point text.
					if(sumPoint > 3){
						add_btn.setVisibility(View.VISIBLE);
						no_point_txt.setVisibility(View.GONE);
					}else{
						add_btn.setVisibility(View.GONE);
						no_point_txt.setVisibility(View.VISIBLE);
					}
					//直近の自動チェックイン計画テキスト
					if(recentAutoCheckin != null){
						autocheckin_recent_lbl.setVisibility(View.VISIBLE);
						autocheckin_recent_txt.setVisibility(View.VISIBLE);
						// Shows the parsed reserve time as month/day and hour:minute only, without
						// year or seconds.
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
						// HTML collapses plain spaces, so &nbsp; indents: 2 before the status line
						// and 8 before each detail line. Html.fromHtml turns <br /> into line
						// breaks. Status and place names from the server are inserted into the
						// HTML as received.
						String text = "&nbsp;&nbsp;チェックイン" + recentAutoCheckin.getStatus() +
								"<br />&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;日時：" + sdf.format(recentAutoCheckin.getReserve_dt()) +
								"<br />&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;出発地：" + recentAutoCheckin.getDep_name() +
								"<br />&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;目的地：" + recentAutoCheckin.getDes_name() +
								"<br />";
						// Html.fromHtml turns the markup built above into styled text for the
						// TextView.
						autocheckin_recent_txt.setText(Html.fromHtml(text));
					}else{
						autocheckin_recent_lbl.setVisibility(View.INVISIBLE);
						autocheckin_recent_txt.setVisibility(View.GONE);
					}
					//登録されている自動チェックインテキスト
					String regist_text = "0件";
					if(autoCheckins != null && autoCheckins.size() > 0){
						regist_text = autoCheckins.size() + "件";
					}
					// The count text fills the placeholder in the lbl_autocheckin_registered
					// resource string.
					autocheckin_registered_lbl.setText(String.format(getString(R.string.lbl_autocheckin_registered), regist_text));
					//自動チェックインリスト
					AutoCheckinArrayAdapter adapder =
							new AutoCheckinArrayAdapter(AutoCheckinListA.this, 0, autoCheckins);
					// Unlike the history screen, the adapter is set even for an empty list, so
					// there the ListView is just empty.
					ListView listView = (ListView)findViewById(R.id.autoreserve_list);
					listView.setAdapter(adapder);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							Intent intent = new Intent(AutoCheckinListA.this, AutoCheckinDetailA.class);
							// autoCheckins is read at tap time; position matches the index because
							// the adapter wraps that same list.
							intent.putExtra("autocheckin_id", autoCheckins.get(position).getAutocheckin_id());
							startActivityForResult(intent, REQ_CODE_DETAIL);
						}
					});
				}else if(error_message != null){
					// Shows the server's own message text.
					Toast.makeText(AutoCheckinListA.this, error_message, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(AutoCheckinListA.this, R.string.error_autocheckin_message, Toast.LENGTH_SHORT).show();
				}
			}else{
				//ネットワークエラー
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(AutoCheckinListA.this);
				// Shown only for an unknown host; texts, buttons and list keep their earlier
				// state.
				error_dialog.show();
			}
		}
	}
}

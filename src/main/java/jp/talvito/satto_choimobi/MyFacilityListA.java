/*
 * Android screen that lists the signed-in user's saved facilities from the server and lets the
 * user add, edit or delete them. onResume reads the stored login, sends a page-view log and starts
 * FacilityListAsyncHttpRequest, whose onPostExecute replaces facilityList and binds it to the list
 * view through FacilityDataAdapter. buttonClick gets a row position and a button code: "1" opens
 * the edit screen and "2" asks for confirmation and then runs FacilityDeleteAsyncHttpRequest,
 * which starts a new list fetch when it succeeds. The tasks and handlers share the outer fields
 * facilityList, user_id and no_facility_list. When the add or edit screen returns the go-to-top
 * result, this screen closes as well.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.bean.Facility;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.custom.FacilityDataAdapter;
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * マイ施設一覧画面
 */
public class MyFacilityListA extends Activity {

	// リクエストコード 追加
	private static final int REQUEST_CODE_ADD = 1;
	// リクエストコード 修正
	private static final int REQUEST_CODE_EDIT = 2;
	// 施設情報リスト
	private List<Facility> facilityList;
	// 該当施設なしテキスト
	private TextView no_facility_list;
	// ユーザID
	private String user_id;
	// ログ タグ
	private final String PAGE_TAG = "MyFacilityList";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_facility_list);
		
		// タイトル
		setTitle(R.string.lbl_facility_list);
		// ActionBarのホームボタンを有効にする
		this.getActionBar().setHomeButtonEnabled(true);

		// 該当施設なしを表示するテキストビュー取得
		no_facility_list = (TextView)findViewById(R.id.no_facility_list);
	}

	/**
	 * Runs on every return to this screen, including after the add and edit screens close, so the
	 * list is always fetched again from the server, unless the background timeout closes the screen.
	 */
	@Override
	protected void onResume() {
		// バックグランド状態保持フラグチェック
		if (AppBean.backgroundOverTime()) {
			// タイムアウトの場合、処理を終了
			finish();
			// Android requires onResume to call through to super even when the activity is
			// finishing, or it throws SuperNotCalledException, so the early return still makes the
			// call.
			super.onResume();
			return;
		}

		// ログイン情報取得
		AppSetting setting = (AppSetting)this.getApplication();
		SharedPreferences prefs_login = setting.getLoginPreferences();
		// With no stored login or no user id, neither task runs and user_id and the list keep
		// whatever they held before.
		Login login = setting.loadLoginPreference(prefs_login);
		// ユーザ情報ありの場合
		if ( login != null && login.getUserid() != null) {
			// ログ
			PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
			// The page-view log task runs on its own and does not wait for, or affect, the list
			// fetch.
			task.execute(new String[] {login.getUserid(), PAGE_TAG });
			
			// ユーザID
			user_id = login.getUserid();
			// マイ施設情報
			FacilityListAsyncHttpRequest request = new FacilityListAsyncHttpRequest();
			// user_id is stored in the field before the fetch starts because the edit intent and
			// the delete task read it later.
			request.execute(new String[] {user_id});				
		}

		super.onResume();
	}
	
	/**
	 * ボタン押下
	 * @param position 選択された施設インデックス
	 * @param btnNm ボタン名称
	 */
	public void buttonClick(int position, String btnNm) {

		// 修正ボタン
		if (btnNm.equals("1")) {
			// position is taken as an index into the current facilityList, the same list the
			// adapter shows; the size check only covers a null or empty list.
			Intent intent = new Intent(MyFacilityListA.this, MyFacilityEditA.class);
			if (facilityList != null && facilityList.size() > 0) {
				// 施設の座標
				intent.putExtra("lat", facilityList.get(position).getLat());
				intent.putExtra("lon", facilityList.get(position).getLon());
				// 施設名称/属性
				intent.putExtra("name", facilityList.get(position).getFacilityNm());
				intent.putExtra("attr", facilityList.get(position).getFacilityAttr());
				// 施設ID
				intent.putExtra("id", facilityList.get(position).getFacilityId());
				// ユーザID
				intent.putExtra("user_id", user_id);
				// このアクティビティを起動
				startActivityForResult(intent, REQUEST_CODE_EDIT);
			}
		} 
		// 削除ボタン
		else if (btnNm.equals("2")) {
			// アラートダイアログ表示
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MyFacilityListA.this);
			// タイトル設定
			alertDialogBuilder.setTitle(R.string.confirm_delete);
			// ボタン設定
			alertDialogBuilder.setPositiveButton(R.string.confirm_ok, new AlertDialog.OnClickListener () {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// マイ施設削除
					FacilityDeleteAsyncHttpRequest request = new FacilityDeleteAsyncHttpRequest();
					Facility f = facilityList.get(position);
					// The order must match the order doInBackground reads params: user id,
					// facility id, name, lat, lon, attribute. Numbers go through String.valueOf,
					// so a facility id of 12 becomes "12".
					request.execute(new String[] {user_id, String.valueOf(f.getFacilityId()), f.getFacilityNm(), String.valueOf(f.getLat()), String.valueOf(f.getLon()), f.getFacilityAttr()});
				}
			});
			// ボタン設定
			alertDialogBuilder.setNegativeButton(R.string.confirm_cancel, new AlertDialog.OnClickListener () {
				// Cancel only closes the dialog; with setCancelable(true) the back key does the
				// same, and no request is sent.
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 何もしない
				}
			});
			// アラートダイアログのキャンセルが可能かどうかを設定
			alertDialogBuilder.setCancelable(true);
			AlertDialog alertDialog = alertDialogBuilder.create();
			// アラートダイアログを表示
			alertDialog.show();
		}	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my_facility_list, menu);
		// Returning true makes the inflated menu, including the add item, appear in the action
		// bar.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		// マイ施設追加
		if (item.getItemId() == R.id.menu_facility_add) {
			// The add screen gets AppBean's default coordinates and edit_flg "0". Its result is
			// handled in onActivityResult, and onResume fetches the list again when it closes.
			Intent intent = new Intent(MyFacilityListA.this, MyFacilityAddA.class);
			// 緯度
			intent.putExtra("lat", AppBean.def_lat);
			// 経度
			intent.putExtra("lon", AppBean.def_lon);
			// 編集区分
			intent.putExtra("edit_flg", "0");
			// このアクティビティを起動
			startActivityForResult(intent, REQUEST_CODE_ADD);
		}
		else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The action-bar home button closes this screen; super is still called so the event is
		// handled as usual.
		if( android.R.id.home == item.getItemId() ) {
			finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 施設追加画面から戻る
        if (requestCode == REQUEST_CODE_ADD) {
        	// 結果コード999の場合、このアクティビティも終了
        	if (resultCode == AppBean.GOTO_TOP_RESULT_CD) {
                finish();
        	}
        }
        // 施設修正画面から戻る
        else if (requestCode == REQUEST_CODE_EDIT) {
            // 結果コード999の場合、このアクティビティも終了
        	if (resultCode == AppBean.GOTO_TOP_RESULT_CD) {
        		finish();
        	}        	
        }
    }

	/**
	 * マイ施設削除 非同期Http通信クラス
	 */
	class FacilityDeleteAsyncHttpRequest extends AsyncTask<String, Void, Boolean> {

		// ネットワークエラーの有無
		private boolean network_error = false;
		// プログレスダイアログ
		private ProgressDialog prdialog = null;

		/**
		 * params are read by position with the counter c, from 0 to 5, so the caller must pass all
		 * six values in order or an ArrayIndexOutOfBoundsException is thrown.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			boolean ret = false;

			try {
				int c = 0;

				// ユーザID
				String user_id = params[c];
				c++;

				// 施設ID
				String facility_id = params[c];
				c++;
				// 施設名称
				String facility_nm = params[c];
				c++;
				// 緯度
				String lat = params[c];
				c++;
				// 経度
				String lon = params[c];
				c++;
				// 施設属性
				String facility_attr = params[c];
				c++;

				// マイ施設削除API接続用URL作成
				String url_str = AppBean.API_SERVER_URL + "FacilityServlet";
				// Deletion is type=3 with enabled=0, and it sends the whole record. Only the name
				// is URL-encoded; the other values are added to the query as given.
				url_str += "?type=3";
				url_str += "&user_id=" + user_id;
				url_str += "&facility_id=" + facility_id;
				url_str += "&facility_nm=" + URLEncoder.encode(facility_nm, "UTF-8");
				url_str += "&lat=" + lat;
				url_str += "&lon=" + lon;
				url_str += "&facility_attr=" + facility_attr;
				url_str += "&enabled=0"; 
				    			
				HttpURLConnection ucon = null;
				JSONObject json = null;
				URL url = new URL(url_str);
				StringBuilder jsonsb = new StringBuilder();
				try {
					ucon = (HttpURLConnection)url.openConnection();
					// Times are in milliseconds: 10 s to read and 15 s to connect. A timeout is an
					// IOException, so it counts as a network error.
					ucon.setReadTimeout(10000);
					ucon.setConnectTimeout(15000);
					ucon.setRequestMethod("GET");
					ucon.setDoOutput(true);
					ucon.setDoInput(true);
					// Lines are joined without newlines, which is enough for parsing a JSON body.
					BufferedReader br = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
					String line;
					while((line=br.readLine()) != null) {
						jsonsb.append(line);
					}
				} finally {
					if(ucon != null) {
						// The connection is closed in finally even when reading throws, and the
						// exception still reaches the outer catches.
						ucon.disconnect();
					}
				}
				Log.i("delete", jsonsb.toString());
				json = new JSONObject(jsonsb.toString());
				// A missing "result" key throws JSONException, which reaches the generic catch:
				// the task returns false with no network error, so nothing is shown and nothing is
				// fetched again.
				String result = json.getString("result");
				// Only "1" counts as success; any other value leaves ret false.
				if (result != null && result.equals("1")) {
					ret = true;
				}
			} catch (UnknownHostException ex) {
				// ネットワークエラー
				network_error = true;
				// UnknownHostException must be caught before IOException, its superclass, or the
				// code does not compile; both set network_error.
				Log.e("ERROR", ex.toString());
			} catch (IOException ex)  {
				// ネットワークエラー
				network_error = true;
				Log.e("ERROR", ex.toString());
			} catch(Exception ex) {
				// Parse errors and other failures return false without network_error, so
				// onPostExecute only dismisses the progress dialog.
				Log.e("ERROR", ex.toString());
			}

			return ret;
		}

		/* (非 Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// プログレスダイアログを表示する
			ProgressDialog dlg = new ProgressDialog(MyFacilityListA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(false);
			dlg.setMessage("処理中...");
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					FacilityDeleteAsyncHttpRequest.this.cancel(true);
					dialog.dismiss();
				}
			});
			prdialog = dlg;
			prdialog.show();
		}

		/* (非 Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (prdialog != null) {
				// The progress dialog is dismissed before any follow-up, so the list fetch's own
				// dialog does not stack on top of it.
				prdialog.dismiss();
			}

			// ネットワークエラーがない場合
			if (!network_error) {
				// 正常終了の場合
				if (result) {
					// マイ施設情報リスト再取得、表示
					FacilityListAsyncHttpRequest request = new FacilityListAsyncHttpRequest();
					// A new task object is needed because an AsyncTask can run only once; the
					// outer user_id field supplies the user.
					request.execute(new String[] {user_id});
				}
			}
			// ネットワークエラーがある場合
			else {

				// Shown for an unknown host and for other I/O failures such as a timeout.
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(MyFacilityListA.this);

				error_dialog.show();
			}
		}
	}

	/**
	 * マイ施設情報取得 非同期Http通信クラス
	 */
	class FacilityListAsyncHttpRequest extends AsyncTask<String, Void, Boolean> {

		// ネットワークエラーの有無
		private boolean network_error = false;
		// プログレスダイアログ
		private ProgressDialog prdialog = null;
		// Built in the background and handed to facilityList in onPostExecute, with the adapter.
		private List<Facility> list = null;

		@Override
		protected Boolean doInBackground(String... params) {
			boolean ret = false;

			try {
				// ユーザID
				String user_id = params[0];

				// マイ施設情報取得API接続用URL作成
				String url_str = AppBean.API_SERVER_URL + "FacilityServlet?type=1&user_id=" + user_id;
				
				HttpURLConnection ucon = null;
				JSONObject json = null;
				URL url = new URL(url_str);
				StringBuilder jsonsb = new StringBuilder();
				try {
					ucon = (HttpURLConnection)url.openConnection();
					ucon.setReadTimeout(10000);
					ucon.setConnectTimeout(15000);
					ucon.setRequestMethod("GET");
					ucon.setDoOutput(true);
					ucon.setDoInput(true);
					BufferedReader br = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
					String line;
					while((line=br.readLine()) != null) {
						jsonsb.append(line);
					}
				} finally {
					if(ucon != null) {
						ucon.disconnect();
					}
				}
				// The whole body must be one JSON object, or the generic catch returns false.
				json = new JSONObject(jsonsb.toString());
				// 処理結果
				String result = json.getString("result");
				if (result != null && result.equals("1")) {
					// A fresh list is built here. If a later entry throws, the task returns false
					// and the screen keeps its list and adapter.
					list = new ArrayList<Facility>();
					// jsonをjsonarrayに変換
	                JSONArray json_ary = json.getJSONArray("facilities");
					// A missing "facilities" key throws, so the task fails. An empty array gives
					// an empty list with ret true, and onPostExecute then shows the no-facility
					// text.
					if(json_ary != null && json_ary.length() > 0) {
						for (int i = 0; i < json_ary.length(); i++) {
							// jsonobjectを取り出し
	                        JSONObject obj = json_ary.getJSONObject(i);
	                        // name
	                        String name = obj.getString("facility_nm");
	                        // lat
	                        double lat = obj.getDouble("lat");
	                        // lon
	                        double lon = obj.getDouble("lon");
	                        // facility_attr
	                        String attr = obj.getString("facility_attr");
	                        // facility_id
	                        int id = obj.getInt("facility_id");
	                        // enabled
	                        String enabled = obj.getString("enabled");
	                        // Only entries whose enabled is "1" are kept. Every field is read
	                        // first, so an entry with any missing key fails the whole fetch, even
	                        // when that entry would have been skipped.
	                        if (enabled.equals("1")) {
		                        // 施設情報として保持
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
					// ret is set only after every entry is parsed, so a partial list never reaches
					// the screen.
					ret = true;
				}
			} catch (UnknownHostException ex) {
				// ネットワークエラー
				network_error = true;
				// As with delete, an unknown host or another I/O failure sets network_error and
				// shows the error dialog.
				Log.e("ERROR", ex.toString());
			} catch (IOException ex)  {
				// ネットワークエラー
				network_error = true;
				Log.e("ERROR", ex.toString());
			} catch(Exception ex) {
				Log.e("ERROR", ex.toString());
			}

			return ret;
		}

		/* (非 Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// プログレスダイアログを表示する
			ProgressDialog dlg = new ProgressDialog(MyFacilityListA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(false);
			dlg.setMessage("検索中...");
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					FacilityListAsyncHttpRequest.this.cancel(true);
					dialog.dismiss();
				}
			});
			prdialog = dlg;
			prdialog.show();
		}

		/* (非 Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (prdialog != null) {
				prdialog.dismiss();
			}

			// ネットワークエラーがない場合
			if (!network_error) {
				// 正常終了の場合
				if (result) {
					// When result is true, list was already built in doInBackground, so
					// facilityList is never null after this line.
					facilityList = list;
					if (facilityList != null && facilityList.size() > 0) {
						// With at least one facility, the empty text is hidden and a new adapter
						// replaces the old one, so rows match the new list's positions.
						no_facility_list.setVisibility(View.GONE);
						// アダプタ生成
						FacilityDataAdapter adapter = new FacilityDataAdapter(MyFacilityListA.this, 0, facilityList);
						// リスト取得
						ListView listView = (ListView)findViewById(R.id.select_facility_list);
						// 表示
						listView.setVisibility(View.VISIBLE);
						// アダプタ設定
						listView.setAdapter(adapter);						
					} else {
						// 該当なし
						no_facility_list.setVisibility(View.VISIBLE);
						// リスト取得
						ListView listView = (ListView)findViewById(R.id.select_facility_list);
						// With an empty list, the ListView is hidden and only the no-facility text
						// shows.
						listView.setVisibility(View.GONE);
					}
				}
			}
			// ネットワークエラーがある場合
			else {

				// Only network errors show a dialog; a server result other than "1" or a parse
				// error leaves the screen as it was.
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(MyFacilityListA.this);

				error_dialog.show();
			}
		}
	}
	
}

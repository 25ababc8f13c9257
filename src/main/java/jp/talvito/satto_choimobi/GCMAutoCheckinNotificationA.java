/*
 * Handles a push message opened as this activity, in one of two modes chosen from the intent
 * extras: an automatic check-in result or a notice that return stations have vehicles. onCreate
 * checks that the stored login matches the pushed user and that the pushed time is recent, then
 * starts one of the two inner AsyncTasks and records the mode in PAGE_TAG_TYPE. onResume logs a
 * page transition tagged with that mode and stores the logged-in id in the user_id field. Each
 * task posts a form to the API server on a background thread and parses the JSON reply into the
 * autoCheckin or siteStateList field. Back on the UI thread it shows a spinner during the request,
 * then a result dialog, a toast or a network error dialog; closing the result dialog or showing a
 * toast finishes the activity.
 */
package jp.talvito.satto_choimobi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.bean.AutoCheckin;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.bean.Site;
import jp.raltedex.choimobi.bean.SiteState;
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自動チェックインのGCM受信後アクティビティー
 */
public class GCMAutoCheckinNotificationA extends Activity {
	
	/**
	 * Extra key passed to MainActivity after a completed check-in; the same string is also used as
	 * the extra's value.
	 */
	public static final String AUTO_CHECKIN_DEFINITION = "AUTO_CHECKIN";

	// PageTagとPageTagType
	private final String PAGE_TAG = "GCMNotification";
	/**
	 * Set in onCreate to AUTOCHECKIN or RETURN_HOPE by the branch that started a task; onResume
	 * joins it to PAGE_TAG, giving "GCMNotification-1" or "GCMNotification-2" for the transition
	 * log.
	 */
	private String PAGE_TAG_TYPE;
	// ページ遷移ログのページタイプ、自動チェックイン
	private final String AUTOCHECKIN = "1";
	// ページ遷移ログのページタイプ、返却希望駅
	private final String RETURN_HOPE = "2";
	
	// ユーザーID
	private String user_id;
	// 自動チェックインデータ
	private AutoCheckin autoCheckin;
	// 返却希望駅リスト
	private List<SiteState> siteStateList;
	// 振動用
	private Vibrator vibrator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Kept for the vibration played when the server reports a completed check-in.
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		// インテント取得
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		
		// 受信データ取得
		String autocheckin_id = extras.getString("autocheckin_id");
		String autocheckin_dt = extras.getString("autocheckin_dt");
		String site_cds = extras.getString("site_cds");
		String site_cds_dt = extras.getString("site_cds_dt");
		// This local shadows the user_id field and is only compared with the stored login here;
		// the field itself is filled by onResume.
		String user_id = extras.getString("user_id");

		try {
			// アプリケーションインスタンス取得
			AppSetting appSetting = (AppSetting)getApplication();
			// 設定情報取得
			SharedPreferences prefs_login = appSetting.getLoginPreferences();
			// ログイン情報取得
			Login login = appSetting.loadLoginPreference(prefs_login);
			
			// ログイン情報無し、もしくはユーザーとGCMのユーザーが異なった場合は終了
			if (login == null || login.getUserid() == null || !login.getUserid().equals(user_id)) {
				// Nothing runs when no login with a user id is stored on this device or the push
				// was addressed to a different user id.
				finish();
			}else {			
				// 日時フォーマット
				SimpleDateFormat sdformat = new SimpleDateFormat("yyyyMMddHHmm");
				// The check-in pair is tested first, so a message carrying both check-in and
				// station extras is handled as a check-in; a pair with either value null falls
				// through to the next case.
				if (autocheckin_id != null && autocheckin_dt != null) {
					// 日時
					Date autocheckinDt = sdformat.parse(autocheckin_dt);
					// 現在日時取得
					long now = System.currentTimeMillis();
					// 日時差
					long diff_time = (now - 1800000);
					// 実行範囲に無ければ終了
					if (!(diff_time <= autocheckinDt.getTime() && autocheckinDt.getTime() <= (now + 180000)))finish();
					else {
						// 処理実行
						AutoCheckinAsyncHttpRequest request = new AutoCheckinAsyncHttpRequest();
						// Reached only when the pushed time lies from 30 minutes (1800000 ms)
						// before now to 3 minutes (180000 ms) after it; at 12:00, a time of 11:40
						// starts the request while 11:20 or 12:05 finishes the activity instead.
						request.execute(new String[]{autocheckin_id});
						
						PAGE_TAG_TYPE = AUTOCHECKIN;
					}
				} else if (site_cds != null && site_cds_dt != null) {
					// 日時
					Date siteCdDt = sdformat.parse(site_cds_dt);
					// 現在日時取得
					long now = System.currentTimeMillis();
					// 日時差
					long diff_time = (now - 600000);
					// 実行範囲に無ければ終了
					if (!(diff_time <= siteCdDt.getTime() && siteCdDt.getTime() <= (now + 180000)))finish();
					else {
						// 処理実行
						SiteAsyncHttpRequest request = new SiteAsyncHttpRequest();
						// Same window but only 10 minutes (600000 ms) back: at 12:00, times from
						// 11:50 to 12:03 start the station request.
						request.execute(new String[]{site_cds});
						
						PAGE_TAG_TYPE = RETURN_HOPE;
					}
				} else {
					// Neither complete pair of extras is present, so there is nothing to show.
					finish();
				}
			}
		} catch(ParseException ex) {
			// A timestamp that does not match the twelve-digit minute format ends here: it is
			// logged, no request starts and finish is not called.
			Log.e("ERROR", ex.toString());
		}

		super.onCreate(savedInstanceState);
	}

	
	@Override
	protected void onResume() {
		// アプリケーションインスタンス取得
		AppSetting appSetting = (AppSetting) getApplication();
		SharedPreferences prefs = appSetting.getLoginPreferences();
		// ログイン情報取得
		Login login = appSetting.loadLoginPreference(prefs);
		// The transition log is sent only while a login with a user id is stored; that id becomes
		// the user_id field that the check-in task's onPostExecute compares against.
		if (login != null && login.getUserid() != null) {
			// ページ遷移ログ記録
			PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
			task.execute(new String[]{login.getUserid(), (PAGE_TAG + "-" + PAGE_TAG_TYPE)});
			user_id = login.getUserid();
		}
		super.onResume();
	}

	
	/**
	 * 自動チェックイン処理のHTTPアクセスクラス
	 */
	class AutoCheckinAsyncHttpRequest extends AsyncTask<String, Void, Integer>
	{
		// ネットワークエラー
		private boolean network_error = false;
		// プログレスダイアログ
		private ProgressDialog prdialog = null;
		// エラーメッセージ
		private String error_message = null;
		
		//**************************************
		//  doInBackground
		//**************************************
		protected Integer doInBackground( String... params )
		{
			// Result read by onPostExecute: set to 1 only once the server answered result "1",
			// otherwise it stays 0.
			int ret = 0;
						
			try {
				// 自動チェックインID
				String autocheckin_id = params[0];
				
				// 接続オブジェクト生成
				URL url = new URL(AppBean.API_SERVER_URL + "AutoCheckinServlet");
				
				StringBuilder jsonsb = new StringBuilder();
				HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
				
				try {
					
					ucon.setRequestMethod( "POST" );
					ucon.setUseCaches( false );
					ucon.setDoOutput( true );
					ucon.setConnectTimeout( 5000 );
					// Connects within 5 seconds and waits up to 10 seconds per read; a timeout is
					// an IOException, which does not set network_error and so ends as the error
					// toast.
					ucon.setReadTimeout( 10000 );
					// PrintWriterで書き込み
					{
						// アプリケーションインスタンス取得
						AppSetting appSetting = (AppSetting)getApplication();
						// 設定情報取得
						SharedPreferences prefs = appSetting.getLoginPreferences();
						// ログイン情報取得
						Login login = appSetting.loadLoginPreference(prefs);
						
						// The body has the form type=2&user_id=<id>&autocheckin_id=<id>, with the
						// user id taken from the stored login.
						StringBuilder param_sb = new StringBuilder();
						param_sb.append("type=2");
						param_sb.append("&");
						param_sb.append("user_id=" + login.getUserid());
						param_sb.append("&");
						param_sb.append("autocheckin_id=" + autocheckin_id);
		
						PrintWriter printWriter = new PrintWriter(ucon.getOutputStream());
						printWriter.print(param_sb.toString());
						// Closing the writer finishes the request body, which has to happen before
						// getInputStream sends the request and reads the reply.
						printWriter.close();
					}
					BufferedReader bufferReader = new BufferedReader(new InputStreamReader(ucon.getInputStream(), "UTF-8"));
					// readLine drops line breaks, so a multi-line JSON reply is joined into one
					// string before parsing.
					for(;;){
						String str = bufferReader.readLine();
						if(str == null){
							break;
						}
						jsonsb.append(str);
					}
					bufferReader.close();
				} finally {
					// Runs whether or not reading failed, releasing the connection before any
					// exception reaches the outer handlers.
					ucon.disconnect();
				}

				JSONObject json = new JSONObject(jsonsb.toString());
				// "1" means the fields below are present; "0" carries an optional error_message;
				// any other value leaves ret 0 with no message, which shows the generic error
				// string.
				if (json.getString("result").equals("1")) {
					ret = 1;
					// 取得値設定
					String user_id = json.getString("user_id");
					String reserve_dt = json.getString("reserve_dt");
					String dep_name = json.getString("dep_name");
					String des_name = json.getString("des_name");
					double dep_lat = json.getDouble("dep_lat");
					double dep_lon = json.getDouble("dep_lon");
					double des_lat = json.getDouble("des_lat");
					double des_lon = json.getDouble("des_lon");
					String checkin_state = json.getString("checkin_state");
					
					// 日付フォーマット
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					
					// 自動チェックインオブジェクト生成
					autoCheckin = new AutoCheckin();
					autoCheckin.setUser_id(user_id);
					autoCheckin.setAutocheckin_id(autocheckin_id);
					// reserve_dt arrives with seconds (yyyyMMddHHmmss), unlike the
					// minute-precision time in the push extras.
					autoCheckin.setReserve_dt(sdf.parse(reserve_dt));
					autoCheckin.setDep_name(dep_name);
					autoCheckin.setDes_name(des_name);
					autoCheckin.setDep_lat(dep_lat);
					autoCheckin.setDep_lon(dep_lon);
			        autoCheckin.setDes_name(des_name);
			        autoCheckin.setDes_lat(des_lat);
			        autoCheckin.setDes_lon(des_lon);
			        autoCheckin.setCheckin_state(checkin_state);
					
					// 出発地周辺駅設定
					JSONArray json_ary = json.getJSONArray("site_deps");
					// Stations near the departure point are appended, in reply order, to the list
					// held by autoCheckin; each element needs both site_cd and site_name.
					if (json_ary != null && json_ary.length() > 0) {
						String site_cd, site_name;
						for (int i=0; i<json_ary.length(); i++) {
							JSONObject obj = json_ary.getJSONObject(i);
							site_cd = obj.getString("site_cd");
							site_name = obj.getString("site_name");

							Site site = new Site();
							site.setSite_cd(site_cd);
							site.setSite_name(site_name);
							autoCheckin.getDep_sites().add(site);
						}
					}
					
					// 目的地周辺駅設定
					json_ary = json.getJSONArray("site_dess");
					// Destination stations fill the second list the same way.
					if (json_ary != null && json_ary.length() > 0) {
						String site_cd, site_name;
						for (int i=0; i<json_ary.length(); i++) {
							JSONObject obj = json_ary.getJSONObject(i);
							site_cd = obj.getString("site_cd");
							site_name = obj.getString("site_name");

							Site site = new Site();
							site.setSite_cd(site_cd);
							site.setSite_name(site_name);
							autoCheckin.getDes_sites().add(site);
						}
					}
					
				}else if (json.getString("result").equals("0")) {
					if (json.has("error_message")) {
						error_message = json.getString("error_message");
					}
				}
			} catch (UnknownHostException e) {
				// Only an unresolvable host counts as a network error; onPostExecute then shows
				// NetworkErrorDialog instead of a toast and does not finish the activity.
				network_error = true;
				Log.e("ERROR",e.toString());
			} catch (IOException e) {
				// Other I/O failures keep ret 0 and network_error false, so the user sees the
				// error toast.
				Log.e("ERROR",e.toString());
			} catch (Exception e){
				// A malformed date or a missing field after result "1" is a failure too.
				ret = 0;
				Log.e("ERROR",e.toString());
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the request starts; the spinner can be cancelled by
			// back press.
			ProgressDialog dlg = new ProgressDialog(GCMAutoCheckinNotificationA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			dlg.setMessage(getResources().getText(R.string.lbl_checkin_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so
					// this task then shows no result dialog and does not finish the activity.
					AutoCheckinAsyncHttpRequest.this.cancel(true);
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
				if(result.intValue() == 1) {
					
					// user_id is the field set in onResume; while it is null the check passes, and
					// when it differs from the user in the reply nothing is shown and the activity
					// stays open. Next, the server's reservation time is checked against the same
					// 30-minutes-back, 3-minutes-ahead window used in onCreate, finishing the
					// activity when outside it.
					if (user_id == null || autoCheckin.getUser_id().equals(user_id)) {
						// 現在日時取得
						long now = System.currentTimeMillis();
						// 日時差
						long diff_time = (now - 1800000);
						// 実行範囲に無ければ終了
						if (!(diff_time <= autoCheckin.getReserve_dt().getTime() && autoCheckin.getReserve_dt().getTime() <= (now + 180000)))finish();
						else {
							// 日時フォーマット
							SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
							// メッセージ設定
							CharSequence source = null;
							// State "2" is a completed check-in and the only state that vibrates
							// and later opens MainActivity; "3" and "4" show the same red failure
							// text, and any other state leaves source null.
							if (autoCheckin.getCheckin_state().equals("2")) {
								source = Html.fromHtml("<BIG>以下のチェックインを実施しました。<br />" +
										"日時：" + sdf.format(autoCheckin.getReserve_dt()) +
										"<br />" +
										"出発地：" + autoCheckin.getDep_name() +
										"<br />" +
										"目的地：" + autoCheckin.getDes_name() +
										"</BIG>");
								
								// 振動
								long pattern[] = {100, (500), 300, (500), 300, (500), 300, (500), 300, (500)};
								// The pattern starts with a 100 ms pause, then five 500 ms pulses
								// separated by 300 ms gaps; repeat index -1 plays it once.
								vibrator.vibrate(pattern, -1);
							}else if (autoCheckin.getCheckin_state().equals("3")) {
								source = Html.fromHtml("<BIG><FONT color='#ee0000'>チェックインできませんでした。</FONT><br />" +
										"日時：" + sdf.format(autoCheckin.getReserve_dt()) +
										"<br />" +
										"出発地：" + autoCheckin.getDep_name() +
										"<br />" +
										"目的地：" + autoCheckin.getDes_name() +
										"</BIG>");
							}else if (autoCheckin.getCheckin_state().equals("4")) {
								source = Html.fromHtml("<BIG><FONT color='#ee0000'>チェックインできませんでした。</FONT><br />" +
										"日時：" + sdf.format(autoCheckin.getReserve_dt()) +
										"<br />" +
										"出発地：" + autoCheckin.getDep_name() +
										"<br />" +
										"目的地：" + autoCheckin.getDes_name() +
										"</BIG>");
								}
							LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
							// The custom layout is inflated with no parent, and only its cell_text
							// view is styled and filled with the message.
							View dialog_view = factory.inflate(R.layout.custom_autocheckin_dialog, null);
							TextView tV = (TextView) dialog_view.findViewById(R.id.cell_text);
							tV.setTextColor(Color.WHITE);
							tV.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 14.0);
							tV.setPadding(10, 5, 10, 5);
							tV.setText(source);

							// Back press cannot dismiss this dialog, so the close button is the
							// way out, and it finishes the activity after the optional move to
							// MainActivity.
							new android.app.AlertDialog.Builder(GCMAutoCheckinNotificationA.this)
							.setIcon(R.drawable.choimobi_launcher)
							.setView(dialog_view)
								.setNegativeButton(getString(R.string.lbl_close), new DialogInterface.OnClickListener()
								{ public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									// チェックイン成功時はメインアクティビティーへ移動
									if (autoCheckin.getCheckin_state().equals("2")) {
										Intent intent = new Intent(GCMAutoCheckinNotificationA.this, MainActivity.class);
										intent.putExtra(AUTO_CHECKIN_DEFINITION, AUTO_CHECKIN_DEFINITION);
										startActivity(intent);
									}
									// 終了
									finish();
								}})
								.setCancelable(false)
								.create()
	
								.show();
						}
					}
					
				}else {
					// エラーメッセージ表示
					if (error_message != null) {
						// A server message from result "0" takes priority over the generic
						// check-in error string.
						Toast.makeText(GCMAutoCheckinNotificationA.this, error_message, Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(GCMAutoCheckinNotificationA.this, R.string.error_checkin_message, Toast.LENGTH_SHORT).show();
					}
					// 終了
					finish();
				}
			}else {
				// The activity is left open behind this dialog.
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(GCMAutoCheckinNotificationA.this);
				error_dialog.show();
			}
		}
	}
	
	
	/**
	 * 返却希望駅処理のHTTPアクセスクラス
	 */
	class SiteAsyncHttpRequest extends AsyncTask<String, Void, Integer>
	{
		// ネットワークエラー
		private boolean network_error = false;
		// プログレスダイアログ
		private ProgressDialog prdialog = null;
		// エラーメッセージ
		private String error_message = null;
		
		//**************************************
		//  doInBackground
		//**************************************
		protected Integer doInBackground( String... params )
		{
			// Set to 1 as soon as result "1" is seen, before the station list is read.
			int ret = 0;
						
			try {
				// 返却希望駅コード
				String site_cds = params[0];
				
				// 接続オブジェクト生成
				URL url = new URL(AppBean.API_SERVER_URL + "ReturnHopeSiteServlet");
				
				StringBuilder jsonsb = new StringBuilder();
				HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
				
				try {
					
					ucon.setRequestMethod( "POST" );
					ucon.setUseCaches( false );
					ucon.setDoOutput( true );
					ucon.setConnectTimeout( 5000 );
					ucon.setReadTimeout( 10000 );
					// PrintWriterで書き込み
					{
						// The body is just site_cds=<codes>, forwarding the value received in the
						// push; post_str is empty.
						String post_str= "";
						String param_str = "site_cds=" + site_cds;
						StringBuilder sb = new StringBuilder();
						sb.append(post_str);
						sb.append(param_str);
						PrintWriter printWriter = new PrintWriter(ucon.getOutputStream());
						printWriter.print(sb.toString());
						printWriter.close();
					}
					BufferedReader bufferReader = new BufferedReader(new InputStreamReader(ucon.getInputStream(), "UTF-8"));
					for(;;){
						String str = bufferReader.readLine();
						if(str == null){
							break;
						}
						jsonsb.append(str);
					}
					bufferReader.close();
				} finally {
					ucon.disconnect();
				}
				
				// Cleared before parsing so that a reply other than result "1" leaves the list
				// null instead of holding an earlier result.
				siteStateList = null;
				JSONObject json = new JSONObject(jsonsb.toString());
				if (json.getString("result").equals("1")) {
					ret = 1;
					// The list is created right after ret becomes 1, so onPostExecute's loop has a
					// list, possibly empty, whenever ret is 1.
					siteStateList = new ArrayList<SiteState>();
					// 返却希望駅設定
					JSONArray json_ary = json.getJSONArray("hope_sites");
					if (json_ary != null && json_ary.length() > 0) {
						String site_cd, site_name;
						for (int i=0; i<json_ary.length(); i++) {
							JSONObject obj = json_ary.getJSONObject(i);
							site_cd = obj.getString("site_cd");
							site_name = obj.getString("site_name");

							SiteState site = new SiteState();
							site.setSite_cd(site_cd);
							site.setSite_name(site_name);
							siteStateList.add(site);
						}
					}
					
				}else if (json.getString("result").equals("0")) {
					if (json.has("error_message")) {
						error_message = json.getString("error_message");
					}
				}
			} catch (UnknownHostException e) {
				network_error = true;
				Log.e("ERROR",e.toString());
			} catch (IOException e) {
				Log.e("ERROR",e.toString());
			} catch (Exception e){
				Log.e("ERROR",e.toString());
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialog dlg = new ProgressDialog(GCMAutoCheckinNotificationA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			dlg.setMessage(getResources().getText(R.string.lbl_checkin_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// As in the check-in task, cancelling skips onPostExecute, leaving the
					// activity open with no dialog.
					SiteAsyncHttpRequest.this.cancel(true);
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
				if(result.intValue() == 1) {
										
					StringBuilder sb = new StringBuilder();
					sb.append("<BIG>以下のステーションで車両が利用可能になりました。<br />");
					// c counts names already written so a <br /> goes only between names: two
					// stations give the heading, the first name, a break, then the second name.
					int c = 0;
					// An empty list shows only the heading line.
					for (SiteState siteState : siteStateList) {
						if (c>0)sb.append("<br />");
						sb.append(siteState.getSite_name());
						c++;
					}
					sb.append("</BIG>");
					// メッセージ設定
					CharSequence source = Html.fromHtml(sb.toString());
					
					LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					View dialog_view = factory.inflate(R.layout.custom_autocheckin_dialog, null);
					TextView tV = (TextView) dialog_view.findViewById(R.id.cell_text);
					tV.setTextColor(Color.WHITE);
					tV.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 14.0);
					tV.setPadding(10, 5, 10, 5);
					tV.setText(source);
					
					// Unlike the check-in dialog, closing this one only finishes the activity.
					new AlertDialog.Builder(GCMAutoCheckinNotificationA.this)
					.setIcon(R.drawable.choimobi_launcher)
					.setView(dialog_view)
						.setNegativeButton(getString(R.string.lbl_close), new DialogInterface.OnClickListener()
						{ public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							// 終了
							finish();
						}})
						.setCancelable(false)
						.create()
						.show();
					
				}else {
					// エラーメッセージ表示
					if (error_message != null) {
						Toast.makeText(GCMAutoCheckinNotificationA.this, error_message, Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(GCMAutoCheckinNotificationA.this, R.string.error_checkin_message, Toast.LENGTH_SHORT).show();
					}
					// 終了
					finish();
				}
			}else {
				// As with check-in, an unresolvable host shows this dialog and leaves the activity
				// open.
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(GCMAutoCheckinNotificationA.this);
				error_dialog.show();
			}
		}
	}
}

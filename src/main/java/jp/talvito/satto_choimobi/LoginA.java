/*
 * Signs a user in, then checks whether that user has a booking before returning to the caller.
 * Pressing the login button needs an active network. It obtains the device's GCM registration ID,
 * registering in the background when none is stored, and then posts user id, password and that ID
 * through LoginAsyncHttpRequest. On success that task saves the login, stores the registration ID
 * and starts GetBookingCheckAsyncHttpRequest. The booking check marks the check-in status when a
 * booking exists and ends the screen with RESULT_OK. The overridden finish() reports
 * RESULT_CANCELED, so exits through it count as cancels.
 */
package jp.talvito.satto_choimobi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.common.ResultCode;
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;
import jp.raltedex.pp.util.GCMUtility;

import org.json.JSONObject;

/** 
 * USERログインActivityｸﾗｽ
 */
public class LoginA extends Activity {
	/** 「ログイン」ボタン		*/
	private Button button_login;
	/** 共通設定クラス			*/
	private AppSetting appSetting;
	/**
	 * Their text is read on the main thread just before a login request starts, and is sent as
	 * user_id and password.
	 */
	private EditText edit_login, edit_password;
	private TextView choimobi_text;
	/**
	 * gcm and context are assigned in the button handler before registerInBackground or the login
	 * task uses them. After a successful login, context is also where the registration ID is
	 * stored.
	 */
	private GoogleCloudMessaging gcm;
	private Context context;
	/** 入力チェック用			*/
	InputMethodManager inputMethodManager;

	/**
	 * Takes the focus when the user touches outside the input fields, which lets the keyboard
	 * close.
	 */
	private LinearLayout mainLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        try{
        	setTitle(R.string.lbl_login);

			choimobi_text = (TextView)findViewById(R.id.choimobi_text);
			choimobi_text.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Tapping the text opens this fixed address in whatever app handles
					// ACTION_VIEW.
					Uri uri = Uri.parse("http://www.service.example/");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}});;
    		
        	// ログインボタン
        	button_login = (Button)findViewById(R.id.activity_login_login_button);
			button_login.setOnClickListener(new ButtonClickListener());
			button_login.setTag("login");
    		
			edit_login = (EditText)findViewById(R.id.activity_login_loginid_text);
			edit_password = (EditText)findViewById(R.id.activity_login_password_text);
			
			appSetting = (AppSetting) getApplication();
			
			// キーボード	
			inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);         // ＩＭＭ取得
			mainLayout = (LinearLayout) findViewById(R.id.login_view);
		}catch(Exception ex){
			ex.printStackTrace();
			finish();
		}
	}
	
	
	/**
	 * キャンセル結果を設定して終了する
	 */
	@Override
	public void finish() {
		// Calls to finish() here report RESULT_CANCELED, including the onCreate error path and the
		// booking task's cancel and network error paths. The success path calls
		// LoginA.super.finish() instead so that RESULT_OK is kept.
		Intent intent = getIntent();
		setResult(Activity.RESULT_CANCELED, intent);
		super.finish();
		return;
	}
	
	/**
	 * 画面タッチでキーボードを閉じる
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// HIDE_NOT_ALWAYS hides the keyboard unless it was forced open, and moving focus to the
		// layout takes it off the text fields.
		inputMethodManager.hideSoftInputFromWindow(mainLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  // キー非表示
		mainLayout.requestFocus();                                                                                 // フォーカス解除
		return super.onTouchEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// GCMの登録IDを取得してからログインする
    private void registerInBackground() {
        // gcm.register blocks, so it runs off the main thread, and the login continues on the main
        // thread in onPostExecute.
        new AsyncTask<Void, Void, String>() {
        	// regid starts empty and stays empty if registration throws, in which case the login
        	// is sent with an empty regist_id.
        	String regid = "";
            @Override
            protected String doInBackground(Void... params) {
            	String msg = null;
                 try {
                	 if (gcm == null) {
                		 gcm = GoogleCloudMessaging.getInstance(context);
                	 }
                	 regid = gcm.register(AppBean.SENDER_ID);
                	 msg = "Device registered, registration ID=" + regid;
                 } catch (Exception ex) {
                	 Log.d( "DEBUG", "Error :" + ex.getMessage());
                  }
              return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
        		// 送信パラメータ
        		String user_id = edit_login.getText().toString();
        		String password = edit_password.getText().toString();
    			// Both fields must be non-empty. Because this check runs after registration, empty
    			// fields are reported only once the registration call has returned.
    			if (user_id.length() > 0 && password.length() > 0) {
    				LoginAsyncHttpRequest task = new LoginAsyncHttpRequest();
            		task.execute(user_id.toString(), password, regid);
    			}
    			else {
                	Toast.makeText(LoginA.this, R.string.error_login_required_message, Toast.LENGTH_LONG).show();
                }
            }
        }.execute(null, null, null);
    }

    
	/**
	 * 「ログイン」ボタンリスナークラス
	 */
    class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Without an active network nothing is sent and an error dialog is shown.
			ConnectivityManager conmng = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);  // ｼｽﾃﾑｻｰﾋﾞｽへの接続
			NetworkInfo netinfo = conmng.getActiveNetworkInfo();                                        // ﾈｯﾄﾜｰｸが利用可能か？
	        if(netinfo != null){   
	        	String tag = (String)v.getTag();
	        	// ログイン処理
	        	if(tag.equals("login")) {
	        		context = getApplicationContext();
	        		gcm = GoogleCloudMessaging.getInstance(LoginA.this);
	        		// A stored ID skips registration, while an empty one means the device has to
	        		// register before logging in.
	        		String regid = GCMUtility.getRegistrationId(context);
	        		if (regid.isEmpty()) {
	        		     registerInBackground();
	        		} else {
		        		// 送信パラメータ
		        		String user_id = edit_login.getText().toString();
		        		String password = edit_password.getText().toString();
		        		if (user_id.length() > 0 && password.length() > 0) {
		        			LoginAsyncHttpRequest task = new LoginAsyncHttpRequest();
		        			task.execute(user_id.toString(), password, regid);
		        		}
		        		else {
		        			Toast.makeText(LoginA.this, R.string.error_login_required_message, Toast.LENGTH_LONG).show();
		        		}
	        		}
	            }
			}
	        else{
            	// ﾈｯﾄﾜｰｸ接続エラーのアラート表示
            	NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(LoginA.this);
            	error_dialog.show();                                                       
            }
		}   
	}
    
    // (1) ログイン処理
	class LoginAsyncHttpRequest extends AsyncTask<String, Void, Integer> {						
		/**
		 * network_error decides in onPostExecute between the network error dialog and the login
		 * result.
		 */
		private boolean network_error = false;
		private ProgressDialog prdialog = null;
		/**
		 * message holds the server's optional message text, which is shown only when the login
		 * fails.
		 */
		private String message = null;
		/**
		 * register_id keeps the ID that was sent, so onPostExecute can store it once the server
		 * accepts the login.
		 */
		private String register_id = null;
		
        //非同期処理	非同期通信
		@Override
		protected Integer doInBackground(String... params) {						
			// ret stays 0 unless the server answers with result "1", and any exception also leaves
			// it at 0.
			int ret = 0;
			try{				
				String userid = params[0];
				String password = params[1];
            	register_id = params[2];
            	
				URL url = new URL(AppBean.API_SERVER_URL + "LoginServlet");	// URL設定
	            StringBuilder jsonsb = new StringBuilder(); 	
	            HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
	            try{
	            	// 送信設定
	            	ucon.setRequestMethod("POST");                              // ﾘｸｴｽﾄ:POST
	            	ucon.setUseCaches(false);                                   // ｷｬｯｼｭ:なし
	            	ucon.setDoOutput(true);                                     // 出力:あり
	            	// Connecting times out after 5 seconds and reading after 10. A timeout is an
	            	// IOException, so it shows the network error dialog.
	            	ucon.setConnectTimeout(5000);
	            	ucon.setReadTimeout(10000);
	            	
	            	// 値はURLエンコードして送る
	            	String parameter_string = "user_id=" + URLEncoder.encode(userid, "UTF-8")
	            			+ "&password=" + URLEncoder.encode(password, "UTF-8")
	            			+ "&regist_id=" + URLEncoder.encode(register_id, "UTF-8");
	            	
					// 送信ﾊﾟﾗﾒｰﾀ
					PrintWriter out = new PrintWriter(ucon.getOutputStream());  // ﾊﾟﾗﾒｰﾀの送信
					out.print(parameter_string);
					out.close();
					
					// 返答受け取り
					String str;
					BufferedReader br = new BufferedReader(new InputStreamReader(ucon.getInputStream(),"UTF-8")); // JSONﾃﾞｰﾀを受け取る
					// Lines are joined without separators before the whole text is parsed as one
					// JSON object.
					while((str = br.readLine()) != null){                                 // ｽﾄﾘｰﾑを読み込む
						jsonsb.append(str);                                         	// ﾘｰﾀﾞに追加
					}
					br.close();                                                      	// ﾘｰﾀﾞのｽﾄﾘｰﾑを閉じる
	            }finally{
	                ucon.disconnect();                                               	// 接続の切断
	            }
	            
	            JSONObject json = new JSONObject(jsonsb.toString());                  // JSONデータに変換
				if(json.getString("result").equals("1")){                              // 成功:"1"
					ret = 1;
					
					// サーバから返されたユーザID
					String user_id = json.getString("user_id");
					
					// ログインデータ設定
					SharedPreferences pref = appSetting.getLoginPreferences();			// Preference情報の取得
					// The user ID stored is the one returned by the server, not the typed one,
					// together with the typed password. commit writes it before the booking check
					// reads it back.
					SharedPreferences.Editor editor = pref.edit();	// Preferenceの編集
					appSetting.saveLoginPreference(editor, user_id, password);		// login情報設定
					editor.commit();
				}
				// The message is read even on success, but onPostExecute shows it only when the
				// login fails.
				if (json.has("message")) {
            		message = json.getString("message");
            	}
			}catch (UnknownHostException ex) {
            	// Any IOException, including UnknownHostException and timeouts, counts as a
            	// network error. Other exceptions, such as unparseable JSON, leave ret at 0 and
            	// show as a login failure.
            	network_error = true;
            	Log.e("ERROR", ex.toString());
            }catch(IOException ex){
            	network_error = true;
            	Log.e("ERROR", ex.toString());
			}catch(Exception ex){								
				Log.e("ERROR", ex.toString());
			}
			return ret;
		}

        //実行前		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			ProgressDialog dlg = new ProgressDialog(LoginA.this);                       // 進捗ダイアログの作成
			dlg.setIndeterminate(false);
			// Cancelling with the back key cancels this task, so AsyncTask skips onPostExecute and
			// the booking check does not start.
			dlg.setCancelable(true);
			dlg.setMessage(getResources().getText(R.string.lbl_login_loading)); 			// 進捗ダイアログの設定:読み込み中...
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);                         // ｽﾋﾟﾅｰ型
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){								// 戻るキーでキャンセル
				@Override
				public void onCancel(DialogInterface dialog) {
					LoginAsyncHttpRequest.this.cancel(true);		
					dialog.dismiss();
				}								
			});
			prdialog = dlg;                                                             // 進捗ﾀﾞｲｱﾛｸﾞを保存
			prdialog.show();                                                            // 進捗ﾀﾞｲｱﾛｸﾞの表示
		}
		
		//実行後		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		
			if(null != prdialog){                           	// 進捗ﾀﾞｲｱﾛｸﾞがあれば
				prdialog.dismiss();                         	// 進捗ﾀﾞｲｱﾛｸﾞの解除
			}
			if(!network_error){
				if(result == 1) {
            		// The registration ID is stored only after the server has accepted the login,
            		// and then the booking check runs using the saved user ID.
            		GCMUtility.storeRegistrationId(context, register_id);
					GetBookingCheckAsyncHttpRequest task = new GetBookingCheckAsyncHttpRequest();
					task.execute();
				}
				else {
					// The server's message is shown if there is one, otherwise the generic login
					// error.
					if (null != message) {
			            Toast.makeText(LoginA.this, message, Toast.LENGTH_SHORT).show();
					}
					else {
		            	Toast.makeText(LoginA.this, R.string.error_login_message, Toast.LENGTH_SHORT).show();					
					}
				}
			}
		    // ネットワークエラー
			else{
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(LoginA.this);      // エラーダイアログの生成
				error_dialog.show(); 												// エラーダイアログの表示
			}
		}						
	}

	// (2) 予約状況の確認処理
	class GetBookingCheckAsyncHttpRequest extends AsyncTask<String, Void, Integer> {						
		/**
		 * Only UnknownHostException sets network_error here. Other IOExceptions leave ret at 0 and
		 * still end with RESULT_OK.
		 */
		private boolean network_error = false;
		private ProgressDialog prdialog = null;
		/**
		 * checkin_f becomes true only when the server reports success and booking is true.
		 */
		private Boolean checkin_f = false;

		//非同期処理	非同期通信
		@Override
		protected Integer doInBackground(String... params) {						
			int ret = 0;
			try{				
				URL url = new URL(AppBean.API_SERVER_URL + "BookingCheckServlet");	// URL設定
				StringBuilder jsonsb = new StringBuilder(); 	
				HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
				try{
					// 送信設定
					ucon.setRequestMethod("POST");                              // ﾘｸｴｽﾄ:POST
					ucon.setUseCaches(false);                                   // ｷｬｯｼｭ:なし
					ucon.setDoOutput(true);                                     // 出力:あり
					ucon.setConnectTimeout(10000);
					ucon.setReadTimeout(20000);
					
					// ユーザID取得
					AppSetting setting = (AppSetting)getApplication();          // アプリ変数の取得
					SharedPreferences pref = setting.getLoginPreferences();	// Preference情報の取得
					Login login = setting.loadLoginPreference(pref);			// ﾛｸﾞｲﾝﾋﾞｰﾝを使って本体のPreferenceログイン情報を取得する
					
					// The user ID comes from the preferences that the login task has just saved.
					String parameter_string = "user_id=" + login.getUserid();
					
					// 送信ﾊﾟﾗﾒｰﾀ
					PrintWriter out = new PrintWriter(ucon.getOutputStream());  // ﾊﾟﾗﾒｰﾀの送信
					out.print(parameter_string);
					out.close();
					

					// 返答受け取り
					String str;
					BufferedReader br = new BufferedReader(new InputStreamReader(ucon.getInputStream(),"UTF-8")); // JSONﾃﾞｰﾀを受け取る
					while((str = br.readLine()) != null){                                 // ｽﾄﾘｰﾑを読み込む
						jsonsb.append(str);                                         	// ﾘｰﾀﾞに追加
					}
					br.close();                                                      	// ﾘｰﾀﾞのｽﾄﾘｰﾑを閉じる
				}finally{
					ucon.disconnect();                                               	// 接続の切断
				}
				
				JSONObject json = new JSONObject(jsonsb.toString());                  // JSONデータに変換
				// ret is 1 on ResultCode.SUCCESS and 2 on ResultCode.AUTENTICATE_ERROR.
				// onPostExecute treats only 1 specially, so 0 and 2 both close the screen with
				// RESULT_OK without touching the check-in status.
				if(json.getInt("result") == ResultCode.SUCCESS){                              // 成功:"1"
					ret = 1;
					if (json.getBoolean("booking")){
						checkin_f = true;
					}
				}
				else if(json.getInt("result") == ResultCode.AUTENTICATE_ERROR){
					
					ret = 2;
				}
			}catch (UnknownHostException ex) {                                  
				network_error = true;
            	Log.e("ERROR", ex.toString());
            }catch(IOException ex){
            	Log.e("ERROR", ex.toString());
			}catch(Exception ex){
				Log.e("ERROR", ex.toString());
			}
			return ret;
		}

		//実行前		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			ProgressDialog dlg = new ProgressDialog(LoginA.this);                       // 進捗ダイアログの作成
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			dlg.setMessage(getResources().getText(R.string.lbl_search_loading));                         // 進捗ダイアログの設定:読み込み中...
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);                         // ｽﾋﾟﾅｰ型
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){                             // 戻るキーでキャンセル
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling this dialog ends the screen through the overridden finish(), so
					// the caller sees RESULT_CANCELED even though the login has already been
					// saved.
					LoginA.this.finish();
					GetBookingCheckAsyncHttpRequest.this.cancel(true);		
					dialog.dismiss();
				}								
			});
			prdialog = dlg;                                                             // 進捗ﾀﾞｲｱﾛｸﾞを保存
			prdialog.show();                                                            // 進捗ﾀﾞｲｱﾛｸﾞの表示
		}
		
		//実行後		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			if(null != prdialog){                           // 進捗ﾀﾞｲｱﾛｸﾞがあれば
				prdialog.dismiss();                         // 進捗ﾀﾞｲｱﾛｸﾞの解除
			}
			if(!network_error){
				if(result == 1) {
					// The check-in status is only ever set to true here; when there is no booking,
					// the stored status is left as it was.
					if(checkin_f) {
						// チエックイン状態にする
						SharedPreferences pref = appSetting.getCheckinStatusPreferences();	// Preference情報の取得
						SharedPreferences.Editor editor = pref.edit();	// Preferenceの編集
						appSetting.saveCheckinStatusPreference(editor, true);		// チェックイン状態設定
						editor.commit();
					}
				}
				Intent intent = getIntent();
				setResult(Activity.RESULT_OK, intent);
				// LoginA.super.finish() bypasses the override, which would otherwise replace
				// RESULT_OK with RESULT_CANCELED.
				LoginA.super.finish();
			} else{
            	Toast.makeText(LoginA.this, R.string.error_network_message, Toast.LENGTH_SHORT).show();
				// After the toast, the overridden finish() reports RESULT_CANCELED.
				finish();
}
		}						
	}
}

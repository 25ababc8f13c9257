/*
 * Checks a user id and password by POSTing form data to LoginServlet. It reads the JSON reply and
 * returns ResultCode.SUCCESS when its "result" field is "1". Any other result clears the stored
 * login preferences through AppSetting before returning 0. Network or parse failures also return 0
 * but leave the preferences untouched. args[0] is the user id and args[1] the password.
 */
package jp.raltedex.choimobi.http;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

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
import jp.raltedex.choimobi.common.ResultCode;

import org.json.JSONObject;

public class UserIdPasswordCheckAsyncTask extends AsyncTask<String, Void, Integer> {

	private AppSetting appSetting;

	public UserIdPasswordCheckAsyncTask(AppSetting _appStting){
		this.appSetting = _appStting;
	}

	@Override
	protected Integer doInBackground(String... args) {
		// The default 0 stays in place for a rejected login and for every caught exception.
		int ret = 0;

		HttpURLConnection ucon = null;
		try {
			String userid = args[0];
			String password = args[1];
			StringBuilder jsonsb = new StringBuilder();

			URL url = new URL(AppBean.API_SERVER_URL + "LoginServlet");

			ucon = (HttpURLConnection)url.openConnection();
			ucon.setRequestMethod("POST");
			ucon.setUseCaches(false);
			// setDoOutput(true) is needed before getOutputStream, which is what lets the request
			// carry a body.
			ucon.setDoOutput(true);
			ucon.setConnectTimeout(5 * 1000);
			ucon.setReadTimeout(10 * 1000);

			String parameterString = "user_id=" + URLEncoder.encode(userid, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
			final PrintWriter printWriter = new PrintWriter(ucon.getOutputStream());
			printWriter.print(parameterString);
			// Closing the writer flushes the form body before the response is read; without it the
			// server may get an empty body.
			printWriter.close();

			// getInputStream throws IOException on an HTTP error status, which ends in the
			// IOException catch with 0 returned.
			final BufferedReader bufferReader = new BufferedReader(new InputStreamReader(ucon.getInputStream(), "UTF-8"));
			for(;;) {
				final String str = bufferReader.readLine();
				if(str == null) {
					break;
				}
				jsonsb.append(str);
			}
			bufferReader.close();

			JSONObject json = new JSONObject(jsonsb.toString());
			// getString throws JSONException when "result" is missing; the general catch then
			// returns 0 without clearing preferences.
			String json_result = json.getString("result");

			if(json_result.equals("1")){
				ret = ResultCode.SUCCESS;
			}else{
				// A rejection from the server wipes the saved login, and commit writes it
				// synchronously before the task returns.
				SharedPreferences prefs = appSetting.getLoginPreferences();
		        SharedPreferences.Editor editor = prefs.edit();
		        appSetting.clearLoginPreference(editor);
		        editor.commit();
			}
		}catch(UnknownHostException e){
			Log.e("ERROR", e.toString());
		}catch (IOException e) {
			Log.e("ERROR", e.toString());
		}catch (Exception e) {
			Log.e("ERROR", e.toString());
		} finally {
			// 切断
			if (ucon != null) {
				ucon.disconnect();
			}
		}
		return ret;
	}
}

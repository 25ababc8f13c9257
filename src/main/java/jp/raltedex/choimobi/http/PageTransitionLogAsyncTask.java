/*
 * Reports a page view to the API server with a GET request. args[0] is the user id and args[1] is
 * the page name, both URL-encoded into the query. The response code is only logged, and every
 * failure is printed and swallowed.
 */
package jp.raltedex.choimobi.http;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.raltedex.choimobi.app.AppBean;

public class PageTransitionLogAsyncTask extends AsyncTask<String, Void, Void> {

	@Override
	protected Void doInBackground(String... args) {
		HttpURLConnection ucon = null;
		try{
			String userid = args[0];
			String page = args[1];

			// APIの　URL
			URL url = new URL(AppBean.API_SERVER_URL + "PageTransitionLogServlet?user_id=" + URLEncoder.encode(userid, "UTF-8") + "&page=" + URLEncoder.encode(page, "UTF-8"));

			// HTTPコネクション
			ucon = (HttpURLConnection)url.openConnection();
			ucon.setRequestMethod("GET");
			ucon.setUseCaches(false);
			// With a 3-second connect and 1-second read timeout, a slow server holds the
			// background thread for only a few seconds.
			ucon.setConnectTimeout(3 * 1000);
			ucon.setReadTimeout(1 * 1000);

			// アクセス
			int result = ucon.getResponseCode();

			Log.i("Page", "result:" + result);

		}catch(Exception e){
			e.printStackTrace();
		} finally {
			// 切断
			if (ucon != null) {
				ucon.disconnect();
			}
		}
		// Nothing is returned to the caller, whether the call succeeded or not.
		return null;
	}
}

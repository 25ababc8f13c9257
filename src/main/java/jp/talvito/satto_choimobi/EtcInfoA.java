/*
 * Shows an information screen with the app version, a produced-by line and a list of seven
 * entries, each opening a fixed web page or PDF in an external viewer. onCreate fills the list
 * from string resources and maps each list position to its address in the click listener. onResume
 * closes the screen once the app has been in the background too long and logs the visit for a
 * logged-in user, and the action bar home button closes the screen.
 */
package jp.talvito.satto_choimobi;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.arrayadapter.EtcInfoArrayAdapter;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

public class EtcInfoA extends Activity {
	/**
	 * Page name sent with the page-transition log in onResume.
	 */
	private final String PAGE_TAG = "EtcInfo";

	private TextView version_text;
	private TextView produced_by_text;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_etc_info);

		// NAVIボタン表示
		ActionBar actionbar = getActionBar();
		actionbar.setHomeButtonEnabled(true);
		this.setTitle(R.string.lbl_etc_info);

		// lbl_etc_info7 comes before lbl_etc_info6, so list position 5 shows info7 and position 6
		// shows info6; the switch cases below follow list positions, not resource numbers.
		String[] etc_info_title = {
				this.getResources().getString(R.string.lbl_etc_info1),
				this.getResources().getString(R.string.lbl_etc_info2),
				this.getResources().getString(R.string.lbl_etc_info3),
				this.getResources().getString(R.string.lbl_etc_info4),
				this.getResources().getString(R.string.lbl_etc_info5),
				this.getResources().getString(R.string.lbl_etc_info7),
				this.getResources().getString(R.string.lbl_etc_info6)
		};

		this.version_text = (TextView)this.findViewById(R.id.version_text);
		// Stays empty when the package lookup fails, so the version line then shows nothing.
		String version_name = "";
		try{
	        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
	        version_name = "ver. "+packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
		}
		// Html.fromHtml turns the <I> tags into italic text.
		this.version_text.setText(Html.fromHtml(
				"<I>"+version_name+"</I>"
				));

		this.produced_by_text = (TextView)this.findViewById(R.id.produced_by_text);
		this.produced_by_text.setText(Html.fromHtml(
				"<I>"+this.getResources().getString(R.string.lbl_produced_by)+"</I>"
				));

		this.listView = (ListView) findViewById(R.id.etc_info_list);

		EtcInfoArrayAdapter adapter = new EtcInfoArrayAdapter(this, R.layout.custom_list_etc_info, etc_info_title);
		this.listView.setAdapter(adapter);

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressLint("SimpleDateFormat")
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
				switch(position){
				// Case 0 opens its page without the rand value.
				case 0: {
					Uri uri = Uri.parse("http://service.example/");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					EtcInfoA.this.startActivity(intent);
					}
					break;
				case 1: {
					Uri uri = Uri.parse("http://service.example/pdf/kiyaku.pdf?rand="+sdf.format(new Date()));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					EtcInfoA.this.startActivity(intent);
					}
					break;
				case 2: {
					Uri uri = Uri.parse("http://corp.example/utility/privacy/index.html?rand="+sdf.format(new Date()));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					EtcInfoA.this.startActivity(intent);
					}
					break;
				case 3: {
					Uri uri = Uri.parse("http://service.example/pdf/service_guide.pdf?rand="+sdf.format(new Date()));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					EtcInfoA.this.startActivity(intent);
					}
					break;
				case 4: {
					Uri uri = Uri.parse("http://research.example/pdf/app_guide.pdf?rand="+sdf.format(new Date()));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					EtcInfoA.this.startActivity(intent);
					}
					break;
				case 5: {
					Uri uri = Uri.parse("http://research.example/pdf/app_guide2.pdf?rand="+sdf.format(new Date()));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					EtcInfoA.this.startActivity(intent);
					}
					break;
				case 6: {
					Uri uri = Uri.parse("http://www.google.com/privacy.html?rand="+sdf.format(new Date()));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					EtcInfoA.this.startActivity(intent);
					}
					break;
				}
			}
		});
	}

	@Override
	protected void onResume() {
		// バックグラウンドに行った時刻よりも一定時間以上経っていたら終了
		if(AppBean.backgroundOverTime()){
			this.finish();
		}

		AppSetting appSetting = (AppSetting)this.getApplication();

		// 保存しているログイン情報を読み込み
		SharedPreferences prefs = appSetting.getLoginPreferences();
		Login login = appSetting.loadLoginPreference(prefs);

		// ログイン通過認証を経ていれば遷移情報をログ
		if(login != null){
			if(login.getUserid() != null){
				PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
				task.execute(new String[]{login.getUserid(), this.PAGE_TAG});
			}
		}

		super.onResume();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// The home button closes the screen, and the item is still passed to the superclass
		// afterwards.
		case android.R.id.home: {
			this.finish();
			}
			break;
		}
	    return super.onMenuItemSelected(featureId, item);
	}
}

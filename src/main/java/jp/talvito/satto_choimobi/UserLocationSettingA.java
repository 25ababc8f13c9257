/*
 * Lets the user turn location recording on or off and stores the choice as 1 or 0 in
 * location-setting preferences. onCreate checks the radio button for the stored value. Saving
 * "off" also deletes all stored path, location and event rows before the preference is written.
 * onResume logs a page visit for a logged-in user.
 */
package jp.talvito.satto_choimobi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;
import jp.raltedex.pp.db.EventData_db;
import jp.raltedex.pp.db.LocData_db;
import jp.raltedex.pp.db.PathData_db;

public class UserLocationSettingA extends Activity{
	private Button register_btn;
	private RadioGroup setting_group;
	
	private final String PAGE_TAG = "UserLocationSetting";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_location_setting);

		ActionBar actionBar = getActionBar();
		actionBar.hide();

		AppSetting appSetting = (AppSetting)getApplication();

		register_btn = (Button) findViewById(R.id.register_button);
		register_btn.setTag("register_btn");
		register_btn.setOnClickListener(new ButtonClickListener());
		
		setting_group = (RadioGroup) findViewById(R.id.setting_group);

		SharedPreferences prefs = appSetting.getLocationSettingPreferences();
		int setting = appSetting.loadLocationSettingPreference(prefs);
		// A stored value other than 0 or 1 checks neither button in code, leaving whatever the
		// layout sets.
		if(setting == 0){
			setting_group.check(R.id.location_off);
		}else if(setting == 1){
			setting_group.check(R.id.location_on);
		}
	}
	
	@Override
	protected void onResume() {
		AppSetting appSetting = (AppSetting) getApplication();
		SharedPreferences prefs = appSetting.getLoginPreferences();
		Login user = appSetting.loadLoginPreference(prefs);
		// Logs only when a saved login with a user id exists.
		if(user != null && user.getUserid() != null){
			PageTransitionLogAsyncTask task = new PageTransitionLogAsyncTask();
			task.execute(user.getUserid(), PAGE_TAG);
		}
		super.onResume();
	}

	class ButtonClickListener implements View.OnClickListener{
		public void onClick(View v) {
			if (((String) v.getTag()).equals("register_btn")) {
				int setting = 0;
				// Any checked state other than location_on, including no button checked, counts as
				// off: it saves 0 and clears the three tables.
				if(setting_group.getCheckedRadioButtonId() == R.id.location_on){
					setting = 1;
				}else{
					// The three tables are cleared one after another on the UI thread, before the
					// preference is written.
					PathData_db.deleteAll(AppBean.getDBHelper());
					LocData_db.deleteAll(AppBean.getDBHelper());
					EventData_db.deleteAll(AppBean.getDBHelper());
				}
				
				AppSetting appSetting = (AppSetting)getApplication();
				SharedPreferences prefs = appSetting.getLocationSettingPreferences();
				SharedPreferences.Editor editor = prefs.edit();
				appSetting.saveLocationSettingPreference(editor, setting);
				
				//設定を終了します。
				editor.commit();
				
				Toast.makeText(UserLocationSettingA.this, R.string.lbl_setting_finished, Toast.LENGTH_SHORT).show();

				UserLocationSettingA.this.finish();
			}
		}
	}
}

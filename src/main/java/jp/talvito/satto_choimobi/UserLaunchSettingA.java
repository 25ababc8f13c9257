/*
 * Lets the user pick one of four launch settings and stores the choice as an int in launch-setting
 * preferences. onCreate checks the radio button matching the stored value, and the register button
 * maps the checked button back to an int, commits it and closes the screen. Mapping: 1 speech, 2
 * text, 3 my facility, anything else none (saved as 0). onResume logs a page visit for a logged-in
 * user.
 */
package jp.talvito.satto_choimobi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

public class UserLaunchSettingA extends Activity{
	private Button register_btn;
	private RadioGroup setting_group;
	
	private final String PAGE_TAG = "UserLaunchSetting";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_launch_setting);

		ActionBar actionBar = getActionBar();
		// Makes the app icon act as Home, handled in onMenuItemSelected.
		actionBar.setHomeButtonEnabled(true);
		setTitle(R.string.lbl_launch_setting);

		AppSetting appSetting = (AppSetting)getApplication();

		register_btn = (Button) findViewById(R.id.register_button);
		register_btn.setTag("register_btn");
		register_btn.setOnClickListener(new ButtonClickListener());
		
		setting_group = (RadioGroup) findViewById(R.id.setting_group);

		SharedPreferences prefs = appSetting.getLaunchSettingPreferences();
		int setting = appSetting.loadLaunchSettingPreference(prefs);
		// Any stored value other than 1 to 3, including 0, checks the "none" button.
		if(setting == 1){
			setting_group.check(R.id.setting_speech);
		}else if(setting == 2){
			setting_group.check(R.id.setting_text);
		}else if(setting == 3){
			setting_group.check(R.id.setting_myfacility);
		}else{
			setting_group.check(R.id.setting_none);
		}
	}
	
	@Override
	protected void onResume() {
		// When AppBean.backgroundOverTime() returns true the screen finishes; the rest of onResume
		// still runs.
		if(AppBean.backgroundOverTime()){
			finish();
		}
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
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The Home icon closes the screen without saving the radio choice.
		if(android.R.id.home == item.getItemId()){
			finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	class ButtonClickListener implements View.OnClickListener{
		public void onClick(View v) {
			// The tag cast relies on the view having a String tag; register_btn is given one in
			// onCreate.
			if (((String) v.getTag()).equals("register_btn")) {
				// Stays 0 when "none" or no button is checked, matching the fallback in onCreate.
				int setting = 0;
				if(setting_group.getCheckedRadioButtonId() == R.id.setting_speech){
					setting = 1;
				}else if(setting_group.getCheckedRadioButtonId() == R.id.setting_text){
					setting = 2;
				}else if(setting_group.getCheckedRadioButtonId() == R.id.setting_myfacility){
					setting = 3;
				}
				
				AppSetting appSetting = (AppSetting)getApplication();
				SharedPreferences prefs = appSetting.getLaunchSettingPreferences();
				SharedPreferences.Editor editor = prefs.edit();
				appSetting.saveLaunchSettingPreference(editor, setting);
				
				//設定を終了します。
				editor.commit();
				
				Toast.makeText(UserLaunchSettingA.this, R.string.lbl_setting_finished, Toast.LENGTH_SHORT).show();

				UserLaunchSettingA.this.finish();
			}
		}
	}
}

/*
 * Wraps several private SharedPreferences files, one each for login, launch setting, location
 * setting, accelerometer thresholds and check-in status, each reached through its own getter plus
 * save, clear and load helpers. Save and clear only stage changes on an Editor the caller
 * supplies. The caller must create that Editor from the matching file and then commit or apply it.
 * The load helpers read straight from a SharedPreferences and fall back to fixed defaults.
 */
package jp.raltedex.choimobi.app;

import android.app.Application;
import android.content.SharedPreferences;

public class AppSetting extends Application {

	/**
	 * ログインの認証情報をPreferenceに保存する
	 */

	// Preference識別用
	public static final String PREFERENCES_LOGIN = "login";
	// Preferenceのインスタンス取得
	public SharedPreferences getLoginPreferences() {
		// MODE_PRIVATE keeps the file to this app; the same name always returns the same file.
		return getSharedPreferences(PREFERENCES_LOGIN, MODE_PRIVATE);
	}

	// 保存
	public void saveLoginPreference(SharedPreferences.Editor editor, String userid, String password){
		// Both values are written as plain strings under the "Login." keys; nothing is stored
		// until the caller commits the editor.
		editor.putString("Login.userid", userid);
		editor.putString("Login.password", password);
	}

	// クリア
	public void clearLoginPreference(SharedPreferences.Editor editor){
		// Editor.clear removes every key in the editor's file, so this clears only login data when
		// the editor came from getLoginPreferences; the other clear methods work the same way.
		editor.clear();
	}
	// 読み込み
	public jp.raltedex.choimobi.bean.Login loadLoginPreference(SharedPreferences preferences){
		jp.raltedex.choimobi.bean.Login login = new jp.raltedex.choimobi.bean.Login();
		// Missing keys load as null, so the returned Login always exists, but its fields are null
		// until something has been saved.
		login.setUserid(preferences.getString("Login.userid", null));
		login.setPassword(preferences.getString("Login.password", null));
		return login;
	}


	/**
	 * アプリ起動時の設定の内容をPreferenceに保存する
	 */
	// Preference識別用
	public static final String PREFERENCES_LAUNCH_SETTING = "launch_setting";

	// Preferenceのインスタンス取得
	public SharedPreferences getLaunchSettingPreferences() {
		return getSharedPreferences(PREFERENCES_LAUNCH_SETTING, MODE_PRIVATE);
	}
	// 保存
	public void saveLaunchSettingPreference(SharedPreferences.Editor editor, int LaunchSetting){
		editor.putInt("LaunchSetting", LaunchSetting);
	}
	// クリア
	public void clearLaunchSettingPreference(SharedPreferences.Editor editor){
		editor.clear();
	}
	// 読み込み
	public int loadLaunchSettingPreference(SharedPreferences preferences){
		// Returns 0 when nothing has been saved.
		return preferences.getInt("LaunchSetting", 0);
	}

	/**
	 * 位置情報の設定の内容をPreferenceに保存する
	 */
	// Preference識別用
	public static final String PREFERENCES_LOCATION_SETTING = "location_setting";
	// Preferenceのインスタンス取得
	public SharedPreferences getLocationSettingPreferences() {
		return getSharedPreferences(PREFERENCES_LOCATION_SETTING, MODE_PRIVATE);
	}
	// 保存
	public void saveLocationSettingPreference(SharedPreferences.Editor editor, int LocationSetting){
		editor.putInt("LocationSetting", LocationSetting);
	}
	// クリア
	public void clearLocationSettingPreference(SharedPreferences.Editor editor){
		editor.clear();
	}
	// 読み込み
	public int loadLocationSettingPreference(SharedPreferences preferences){
		// Unlike the launch setting, an unsaved location setting defaults to 1.
		return preferences.getInt("LocationSetting", 1);
	}


	/**
	 * 加速度センサーの閾値をPreferenceに保存する
	 */
	// Preference識別用
	public static final String PREFERENCES_ACC_SETTING = "acc_setting";
	// Preferenceのインスタンス取得
	public SharedPreferences getAccSettingPreferences() {
		return getSharedPreferences(PREFERENCES_ACC_SETTING, MODE_PRIVATE);
	}
	// 保存
	public void saveAccSettingPreference(SharedPreferences.Editor editor, jp.raltedex.pp.bean.Setting Setting){
		editor.putFloat("acc_setting.acc_x_var_threshold", Setting.getAcc_x_var_threshold());
		editor.putFloat("acc_setting.acc_y_var_threshold", Setting.getAcc_y_var_threshold());
		editor.putFloat("acc_setting.acc_z_var_threshold", Setting.getAcc_z_var_threshold());
	}
	// クリア
	public void clearAccSettingPreference(SharedPreferences.Editor editor){
		editor.clear();
	}
	// 読み込み
	public jp.raltedex.pp.bean.Setting loadAccSettingPreference(SharedPreferences preferences){
		jp.raltedex.pp.bean.Setting Setting = new jp.raltedex.pp.bean.Setting();
		// Each fallback is the value a new Setting already holds, so an unsaved threshold keeps
		// the bean's default instead of becoming 0.
		Setting.setAcc_x_var_threshold(preferences.getFloat("acc_setting.acc_x_var_threshold", Setting.getAcc_x_var_threshold()));
		Setting.setAcc_y_var_threshold(preferences.getFloat("acc_setting.acc_y_var_threshold", Setting.getAcc_y_var_threshold()));
		Setting.setAcc_z_var_threshold(preferences.getFloat("acc_setting.acc_z_var_threshold", Setting.getAcc_z_var_threshold()));
		return Setting;
	}


	/**
	 * チェックイン、チェックアウトのステータスを保存する
	 */
	// Preference識別用
	public static final String PREFERENCES_CHECKIN_STATUS = "checkin_status";
	// Preferenceのインスタンス取得
	public SharedPreferences getCheckinStatusPreferences() {
		return getSharedPreferences(PREFERENCES_CHECKIN_STATUS, MODE_PRIVATE);
	}
	// 保存
	public void saveCheckinStatusPreference(SharedPreferences.Editor editor, boolean checkin_status){
		editor.putBoolean("checkin_status.status", checkin_status);
	}
	// クリア
	public void clearCheckinStatusPreference(SharedPreferences.Editor editor){
		editor.clear();
	}
	// 読み込み
	public boolean loadCheckinStatusPreference(SharedPreferences preferences){
		// Reads false until a status has been saved and committed.
		return preferences.getBoolean("checkin_status.status", false);
	}

}

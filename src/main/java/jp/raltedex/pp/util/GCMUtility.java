package jp.raltedex.pp.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.raltedex.choimobi.app.AppBean;

/*
 * GCM登録IDの保存・取得ユーティリティクラス
 */
public final class GCMUtility{

	private static final String PROPERTY_REG_ID = "registration_id";

	/*
	 * 保存済みの登録IDを返す
	 * @return 登録ID、未登録なら空文字
	 */
	public static String getRegistrationId(Context context){
		return getGCMPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/*
	 * 登録IDを保存する
	 */
	public static void storeRegistrationId(Context context, String regId){
		SharedPreferences.Editor editor = getGCMPreferences(context).edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.commit();
	}

	private static SharedPreferences getGCMPreferences(Context context){
		return context.getSharedPreferences(AppBean.GCM_PREFIX, Context.MODE_PRIVATE);
	}
}

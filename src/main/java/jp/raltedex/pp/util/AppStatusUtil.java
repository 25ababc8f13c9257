/*
 * Reports whether the caller's own app process is at foreground importance by scanning
 * ActivityManager's running processes for the one named after the package; screen and lock state
 * are not considered.
 */
package jp.raltedex.pp.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/*
 * アプリの状態確認ユーティリティクラス
 */
public final class AppStatusUtil{
	
	/*
	 * アプリがフォアグランドで稼働しているかの確認
	 * @return フォアグランドで稼働していればtrue、それ以外false
	 */
	public static boolean checkRunningAppProcess(Context context){
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
		for(ActivityManager.RunningAppProcessInfo info : procList){
			// Returns on the first match; false if none matches.
			if (info.processName.equals(context.getPackageName())
					&& info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){ //Puddingpopがフォアグランドで起動中か
				return true;
			}
		}
		
		return false;
	}
}

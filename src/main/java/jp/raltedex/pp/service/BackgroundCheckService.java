/*
 * Polls, once a second after timerStart, whether this app's own process is in the foreground on an
 * awake, unlocked screen, and keeps the shared static AppBean.backgroundInDt as the moment it was
 * first seen leaving that state, clearing it when the app returns. Clients bind, get the service
 * instance through LocalBinder.getService, then call timerStart and timerStop; onDestroy also
 * cancels the timer. The check runs on the Timer's own thread, so backgroundInDt is written off
 * the main thread.
 */
package jp.raltedex.pp.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.raltedex.choimobi.app.AppBean;

@SuppressLint("NewApi")
public class BackgroundCheckService extends Service {
	// 宣言
	private final IBinder mBinder = new LocalBinder();	// IBinderクラスのオブジェクト

	private Timer timer;
	private BaseTimerTask baseTimerTask;

	@Override
	public IBinder onBind(Intent intent) {
		return this.mBinder;
	}
	
	/**
	 * Hands bound clients this same service instance so they can call timerStart and timerStop on
	 * it directly.
	 */
	public class LocalBinder extends Binder {
		public BackgroundCheckService getService() {
	      // サービスクラスを返す.
	      // これでサービスクラスのメソッドを呼び出すことができる.
	      return BackgroundCheckService.this;
	    }
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		Log.d("DEBUG", "-------BackgroundCheckService.onDestroy()------");
		
		// Only the task is checked because timerStart always sets the task and the timer together,
		// so the timer is non-null whenever the task is.
		if (baseTimerTask != null) {
			baseTimerTask.cancel();
			baseTimerTask = null;
			timer.cancel();
		}

		super.onDestroy();
	}

		
//	アプリがバックグラウンドか否かチェックするタイマー処理		
	public void timerStart() {
		Log.d("DEBUG", "-------BackgroundCheckService.timerStart()------");
		// Cancels any earlier schedule first so repeated starts never leave two tasks writing
		// backgroundInDt; a cancelled Timer cannot be rescheduled, which is why a new one is
		// created below.
		if (baseTimerTask != null) {
			baseTimerTask.cancel();
			baseTimerTask = null;
			timer.cancel();
		}
		
		timer = new Timer();
        baseTimerTask = new BaseTimerTask();
        // Delay 0 runs the first check at once, then every 1000 ms.
        timer.schedule(baseTimerTask, 0, 1000);
	}
	
	public void timerStop() {
		Log.d("DEBUG", "-------BackgroundCheckService.timerStop()------");
		if (baseTimerTask != null) {
			baseTimerTask.cancel();
			baseTimerTask = null;
			timer.cancel();
		}
	}
		
	private class BaseTimerTask extends TimerTask {
		@Override
		public void run() {
			// The timestamp is set only on the first background tick and kept on later ones.
			// Example: foreground on ticks 1 to 3 and background from tick 4 leaves the time of
			// tick 4 until the next foreground tick clears it.
			if (checkRunningAppProcess()) {
				AppBean.backgroundInDt = null;
			} else if (AppBean.backgroundInDt == null) {
				AppBean.backgroundInDt = new Date();
			}
		}
	}
	
//		アプリが起動している状態かを確認
	private boolean checkRunningAppProcess(){
		  boolean isRunning = false;
		  
		  boolean isScreenOn = false;
		  PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		  // isInteractive exists from API 20 (KITKAT_WATCH); older devices fall back to
		  // isScreenOn.
		  if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			  isScreenOn = pm.isInteractive();
		  } else {
			  isScreenOn = pm.isScreenOn();
		  }
		  
		  boolean isScreenLock = false;
		  KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		  isScreenLock = keyguardManager.inKeyguardRestrictedInputMode();
		  
		  //スクリーンが点灯していて、ロック中でない
		  if (isScreenOn == true && isScreenLock == false){
		    ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		
		    List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
		
		    for (ActivityManager.RunningAppProcessInfo info : procList){
		      if (info.processName.equals(this.getPackageName())){ //Puddingpop起動中か
		        // Importance must equal IMPORTANCE_FOREGROUND exactly, so a visible but
		        // lower-importance process counts as background.
		        if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){ //フォアグランドか
		          isRunning = true;
		        }
		      }
		    }
		  }
		  return isRunning;
	}
}

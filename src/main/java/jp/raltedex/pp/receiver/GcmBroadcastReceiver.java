package jp.raltedex.pp.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import jp.raltedex.pp.service.GcmIntentService;

/*
 * GCMのプッシュを受け取り、GcmIntentServiceに渡す
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent){
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}

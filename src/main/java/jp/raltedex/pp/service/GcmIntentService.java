/*
 * Handles intents relayed by GcmBroadcastReceiver on the IntentService worker thread. It asks
 * Google Cloud Messaging for the message type, logs send errors and deleted-message notices, and
 * for ordinary data messages copies five string extras into an intent that starts the
 * GCMAutoCheckinNotificationA activity. Whatever the type, it ends by calling
 * completeWakefulIntent so the wake lock taken by the receiver is released.
 */
package jp.raltedex.pp.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.talvito.satto_choimobi.GCMAutoCheckinNotificationA;
import jp.raltedex.pp.receiver.GcmBroadcastReceiver;

public class GcmIntentService extends IntentService {
	private static final String TAG = "GcmIntentService";
	// コンストラクタ
    public GcmIntentService() {
        // The no-argument constructor is the one the system uses to create the service; the class
        // name only names its worker thread.
        super(GcmIntentService.class.getName());
    }
    
    public GcmIntentService(String name) {
        super(name);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        
        String messageType = gcm.getMessageType(intent);
        
        // A bundle with no keys skips all handling but still reaches the wake lock release at the
        // end.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // データメッセージの場合、extrasには、jsonデータが存在する。
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.d(TAG, "messageType: " + messageType + ",send error:" + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.d(TAG, "messageType: " + messageType + ",message deleted:" + extras.toString());
            }else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	Log.d(TAG, "messageType: " + messageType + ",received message:" + extras.toString());
            	
            	// 受信データを自動チェックイン通知画面に引き継ぐ
            	Intent gcmAutoCheckinNotification = new Intent(this, GCMAutoCheckinNotificationA.class);
            	// A key missing from the message makes getString return null, and that null is
            	// passed on as the extra.
            	gcmAutoCheckinNotification.putExtra("autocheckin_id", extras.getString("autocheckin_id"));
            	gcmAutoCheckinNotification.putExtra("autocheckin_dt", extras.getString("autocheckin_dt"));
            	gcmAutoCheckinNotification.putExtra("site_cds", extras.getString("site_cds"));
            	gcmAutoCheckinNotification.putExtra("site_cds_dt", extras.getString("site_cds_dt"));
            	gcmAutoCheckinNotification.putExtra("user_id", extras.getString("user_id"));
            	// NEW_TASK is needed because the activity is started from a service rather than an
            	// activity; CLEAR_TOP finishes any activities above an existing instance of it in
            	// the task.
            	gcmAutoCheckinNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
               startActivity(gcmAutoCheckinNotification);
            }

        }

        // GCM Broadcast Receiverを解除(Wake Lock解除)
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}

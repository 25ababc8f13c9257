// Stand-in for Google Play services' GCM part (GoogleCloudMessaging), because Play services cannot run on the host
// here. register() makes the registration id from the package, the sender ids and an id kept per app install;
// pushes are delivered by broadcasting com.google.android.c2dm.intent.RECEIVE to the app.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) throw new IOException("INVALID_SENDER");
		for (String id : senderIds) {
			if (id == null || id.isEmpty()) throw new IOException("INVALID_SENDER");
		}
		SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
		String install = prefs.getString("install_id", null);
		if (install == null) {
			install = UUID.randomUUID().toString();
			prefs.edit().putString("install_id", install).commit();
		}
		String seed = context.getPackageName() + "|" + String.join(",", senderIds) + "|" + install;
		return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
	}

	/** A data push is MESSAGE_TYPE_MESSAGE unless the intent names another type in its "message_type" extra. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}

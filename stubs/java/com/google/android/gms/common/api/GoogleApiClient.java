// Stand-in for Google Play services' common API part (GoogleApiClient), because Play services cannot run on the
// host here. connect() posts onConnected(null) to the main thread; disconnect() before that cancels it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {

		private final Context context;
		private final Set<Api> apis = new HashSet<>();
		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		/** Connecting cannot fail on the host, so the listener is never called. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		/**
		 * Play services' builder throws when no API was added; this one builds with an empty set.
		 */
		public GoogleApiClient build() {
			return new GoogleApiClient(context, apis, callbacks);
		}
	}

	private static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2;

	private final Context context;
	private final Set<Api> apis;
	private final List<ConnectionCallbacks> callbacks;
	private volatile int state = DISCONNECTED;

	private GoogleApiClient(Context context, Set<Api> apis, List<ConnectionCallbacks> callbacks) {
		this.context = context;
		this.apis = new HashSet<>(apis);
		this.callbacks = new ArrayList<>(callbacks);
	}

	public void connect() {
		if (state != DISCONNECTED) return;
		state = CONNECTING;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (state != CONNECTING) return;
			state = CONNECTED;
			for (ConnectionCallbacks c : callbacks) c.onConnected(null);
		});
	}

	public void disconnect() {
		state = DISCONNECTED;
	}

	public boolean isConnected() {
		return state == CONNECTED;
	}

	public boolean hasConnectedApi(Api api) {
		return isConnected() && apis.contains(api);
	}

	public Context getContext() {
		return context;
	}
}

// Stand-in for Google Play services' location part (the fused location provider), because Play services cannot run
// on the host here. It hands on to the platform LocationManager: the last known GPS location (else network) is
// posted to the listener on the main thread, then the platform's updates follow, while the client stays connected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {

	FusedLocationProviderApi() {}

	public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		final android.location.LocationListener relay = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (client.hasConnectedApi(LocationServices.API)) listener.onLocationChanged(location);
				else manager.removeUpdates(this);
			}
		};
		Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last == null) last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (last != null) {
			final Location fix = last;
			new Handler(Looper.getMainLooper()).post(() -> relay.onLocationChanged(fix));
		}
		String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		manager.requestLocationUpdates(provider, request.fastestInterval, request.smallestDisplacement, relay, Looper.getMainLooper());
	}
}

// Stand-in for Google Play services' maps (CameraUpdate), because Play services cannot run on the host here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final float zoom; // NaN keeps the map's zoom

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}

// Stand-in for Google Play services' maps (OnMapReadyCallback), because Play services cannot run on the host here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}

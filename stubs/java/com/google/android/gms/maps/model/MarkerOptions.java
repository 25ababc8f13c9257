// Stand-in for Google Play services' maps (MarkerOptions), because Play services cannot run on the host here.
package com.google.android.gms.maps.model;

/**
 * Unlike the Play services class, it offers no public getters such as getPosition().
 */
public final class MarkerOptions {

	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;
	float anchorU = 0.5f, anchorV = 1f;
	float infoWindowAnchorU = 0.5f, infoWindowAnchorV = 0f;

	public MarkerOptions position(LatLng position) { this.position = position; return this; }

	public MarkerOptions title(String title) { this.title = title; return this; }

	public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }

	public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }

	public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }

	public MarkerOptions infoWindowAnchor(float u, float v) { infoWindowAnchorU = u; infoWindowAnchorV = v; return this; }
}

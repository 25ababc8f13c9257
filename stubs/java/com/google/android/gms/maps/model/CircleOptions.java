// Stand-in for Google Play services' maps (CircleOptions), because Play services cannot run on the host here.
package com.google.android.gms.maps.model;

public final class CircleOptions {

	LatLng center;
	double radius;

	public CircleOptions center(LatLng center) { this.center = center; return this; }

	public CircleOptions radius(double radius) { this.radius = radius; return this; }
}

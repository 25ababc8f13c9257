// Stand-in for Google Play services' maps (Marker), because Play services cannot run on the host here.
// Its map (GoogleMap) numbers it "m0", "m1", ... and draws it; the marker tells the map of changes through Host.
package com.google.android.gms.maps.model;

public final class Marker {

	/** Stand-in internals: how a marker or a circle tells its map that it changed or went away. */
	public interface Host {
		void changed(Object item);
		void removed(Object item);
		void infoWindow(Marker marker, boolean shown);
	}

	private final String id;
	private final Host host;
	private final String title;
	private final String snippet;
	private BitmapDescriptor icon;

	public Marker(String id, MarkerOptions options, Host host) {
		this.id = id;
		this.host = host;
		this.title = options.title;
		this.snippet = options.snippet;
		this.icon = options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
	}

	public String getId() { return id; }

	public String getTitle() { return title; }

	public String getSnippet() { return snippet; }

	/** Stand-in internals: the icon the map draws. */
	public BitmapDescriptor getIcon() { return icon; }

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		host.changed(this);
	}

	public void showInfoWindow() { host.infoWindow(this, true); }

	public void hideInfoWindow() { host.infoWindow(this, false); }

	public void remove() { host.removed(this); }
}

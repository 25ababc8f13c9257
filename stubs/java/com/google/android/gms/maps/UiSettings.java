// Stand-in for Google Play services' maps (UiSettings), because Play services cannot run on the host here.
// The stand-in map has no gestures or controls; the settings are kept as given.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean compass, zoomControls, rotateGestures, scrollGestures, tiltGestures, zoomGestures;

	UiSettings() {}

	public void setCompassEnabled(boolean enabled) { compass = enabled; }

	public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }

	public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

	public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }

	public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }

	public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }

	public void setAllGesturesEnabled(boolean enabled) {
		rotateGestures = scrollGestures = tiltGestures = zoomGestures = enabled;
	}
}

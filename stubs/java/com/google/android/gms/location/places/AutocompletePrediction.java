// Stand-in for Google Play services' places part (AutocompletePrediction), because Play services cannot run on the
// host here. One gazetteer place: its name and its address.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public final class AutocompletePrediction {

	private final String primaryText;
	private final String secondaryText;
	final LatLng position;

	AutocompletePrediction(String primaryText, String secondaryText, LatLng position) {
		this.primaryText = primaryText;
		this.secondaryText = secondaryText;
		this.position = position;
	}

	/** The place's name. */
	public String getPrimaryText() { return primaryText; }

	/** The place's address. */
	public String getSecondaryText() { return secondaryText; }
}

// Stand-in for Google Play services' places part (the geo data API's autocomplete), because Play services cannot run
// on the host here. It answers from the replacement server's gazetteer (stubserver.Gazetteer).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubserver.Gazetteer;

public final class GeoDataApi {

	private static final int MAX_PREDICTIONS = 5;
	private List<AutocompletePrediction> gazetteer;

	GeoDataApi() {}

	/**
	 * Places inside the bounds (all places when null) whose name, or else address, holds the query, ignoring case and
	 * full/half width; name matches first, at most five. Blocks like the real call's await(). Gives nothing unless the
	 * client is connected with Places.GEO_DATA_API. The filter may only be null.
	 */
	public List<AutocompletePrediction> getAutocompletePredictions(GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
		List<AutocompletePrediction> found = new ArrayList<>();
		String q = normalize(query);
		if (!client.hasConnectedApi(Places.GEO_DATA_API) || q.isEmpty()) return found;
		for (int pass = 0; pass < 2; pass++) {
			for (AutocompletePrediction p : gazetteer()) {
				if (found.size() == MAX_PREDICTIONS) return found;
				if (bounds != null && !bounds.contains(p.position)) continue;
				boolean inName = normalize(p.getPrimaryText()).contains(q);
				if (pass == 0 ? inName : !inName && normalize(p.getSecondaryText()).contains(q)) found.add(p);
			}
		}
		return found;
	}

	private static String normalize(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFKC).trim().toLowerCase(Locale.ROOT);
	}

	private synchronized List<AutocompletePrediction> gazetteer() {
		if (gazetteer == null) {
			gazetteer = new ArrayList<>();
			for (String[] f : Gazetteer.places()) {
				gazetteer.add(new AutocompletePrediction(f[0], f[1], new LatLng(Double.parseDouble(f[2].trim()), Double.parseDouble(f[3].trim()))));
			}
		}
		return gazetteer;
	}
}

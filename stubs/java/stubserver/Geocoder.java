// Part of the replacement for the app's backend server (which cannot be had; state in memory):
// it also stands in for Google's geocoding API, answering from the gazetteer.
package stubserver;

import static stubserver.Json.obj;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Geocoder {
	private Geocoder() {
	}

	private static String norm(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFKC).replaceAll("\\s", "");
	}

	/**
	 * Places whose name or address contains the address text (exact name or address first, then name,
	 * then address matches; failing those, places whose name the text contains), within the
	 * components=locality:... given, at most ten.
	 */
	static Object geocode(Map<String, String> p) {
		String q = norm(p.getOrDefault("address", ""));
		String locality = "";
		for (String c : p.getOrDefault("components", "").split("\\|")) {
			if (c.startsWith("locality:")) {
				locality = norm(c.substring("locality:".length()));
			}
		}
		List<Object[]> hits = new ArrayList<>();
		for (int pass = 0; pass < 2 && hits.isEmpty() && !q.isEmpty(); pass++) {
			for (String[] e : Gazetteer.places()) {
				String name = norm(e[0]), address = norm(e[1]);
				if (!address.contains(locality)) {
					continue;
				}
				int score = pass == 1 ? (name.length() >= 2 && q.contains(name) ? 1 : 0)
						: name.equals(q) || address.equals(q) ? 3 : name.contains(q) ? 2 : address.contains(q) ? 1 : 0;
				if (score > 0) {
					hits.add(new Object[] { score, e });
				}
			}
		}
		hits.sort(Comparator.comparingInt(h -> -(int) h[0]));
		if (!hits.isEmpty() && (int) hits.get(0)[0] == 3) {
			hits.removeIf(h -> (int) h[0] < 3); // an exact name or address wins alone
		}
		List<Object> results = new ArrayList<>();
		for (Object[] h : hits.subList(0, Math.min(10, hits.size()))) {
			String[] e = (String[]) h[1];
			String formatted = "日本、" + e[1] + (e[1].contains(e[0]) ? "" : " " + e[0]);
			results.add(obj("formatted_address", formatted, "geometry",
					obj("location", obj("lat", Double.parseDouble(e[2]), "lng", Double.parseDouble(e[3])))));
		}
		return obj("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
	}
}

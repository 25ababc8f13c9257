// Part of the replacement for the app's backend server (which cannot be had; state in memory): the gazetteer data
// file (gazetteer.tsv: name, address, lat, lon, tab-separated; '#' starts a comment line), read once. The geocoding
// answer and the places stand-in's autocomplete both answer from it.
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Gazetteer {
	private static List<String[]> places;

	private Gazetteer() {
	}

	/** Each place as its fields: name, address, lat, lon. */
	public static synchronized List<String[]> places() {
		if (places == null) {
			List<String[]> l = new ArrayList<>();
			try (InputStream in = Gazetteer.class.getResourceAsStream("/gazetteer.tsv")) {
				BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				for (String line; (line = r.readLine()) != null;) {
					if (!line.isBlank() && !line.startsWith("#")) {
						l.add(line.split("\t"));
					}
				}
			} catch (IOException | NullPointerException e) {
				throw new IllegalStateException("gazetteer.tsv is not readable from the class path", e);
			}
			places = l;
		}
		return places;
	}
}

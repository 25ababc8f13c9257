// Stand-in for Google Play services' places part (AutocompleteFilter), because Play services cannot run on the host
// here. The project passes only null (no place-type filter), so the stand-in has no members.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

	private AutocompleteFilter() {}
}

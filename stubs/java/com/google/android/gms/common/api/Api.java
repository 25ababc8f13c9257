// Stand-in for Google Play services' common API part (Api), because Play services cannot run on the host here.
// One constant per service (Places.GEO_DATA_API, LocationServices.API, ...), added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {

	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}

// Stand-in for Google Play services' location part (LocationListener), because Play services cannot run on the host here.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}

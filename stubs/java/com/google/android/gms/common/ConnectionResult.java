// Stand-in for Google Play services' common part (ConnectionResult), because Play services cannot run on the host
// here. The stand-in client never fails to connect, so none is ever made; the project uses it as a parameter type.
package com.google.android.gms.common;

public final class ConnectionResult {

	private ConnectionResult() {}
}

// Stand-in for Google Play services' maps (Circle), because Play services cannot run on the host here.
// The map draws it as a disc in its fill colour, sized by the radius; remove() may be called again.
package com.google.android.gms.maps.model;

public final class Circle {

	private final Marker.Host host;
	private final double radius;
	private int strokeColor = 0xff000000;
	private float strokeWidth = 10f;
	private int fillColor;

	public Circle(CircleOptions options, Marker.Host host) {
		this.host = host;
		this.radius = options.radius;
	}

	public double getRadius() { return radius; }

	public int getFillColor() { return fillColor; }

	public void setFillColor(int color) {
		fillColor = color;
		host.changed(this);
	}

	public void setStrokeColor(int color) { strokeColor = color; }

	public void setStrokeWidth(float width) { strokeWidth = width; }

	public void remove() { host.removed(this); }
}

// Stand-in for Google Play services' maps (BitmapDescriptor), because Play services cannot run on the host here.
// It keeps a drawable id (fromResource) or a hue (defaultMarker, drawn as a plain coloured disc).
package com.google.android.gms.maps.model;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.widget.ImageView;

public final class BitmapDescriptor {

	final int resourceId; // 0 for a default marker
	final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}

	/** Stand-in internals: shows this icon in a marker's view. */
	public void applyTo(ImageView view) {
		if (resourceId != 0) {
			view.setImageResource(resourceId);
			return;
		}
		ShapeDrawable disc = new ShapeDrawable(new OvalShape());
		int size = (int) (24 * view.getResources().getDisplayMetrics().density);
		disc.setIntrinsicWidth(size);
		disc.setIntrinsicHeight(size);
		disc.getPaint().setColor(Color.HSVToColor(new float[] {hue, 1f, 1f}));
		view.setImageDrawable(disc);
	}
}

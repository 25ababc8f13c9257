// Stand-in for Google Play services' maps (GoogleMap), because Play services cannot run on the host here.
// It draws no tiles: its view lists each marker (icon and title) and circle in the order added, as tappable views.
// A marker view has tag and content description "m<n>" (its id), its info window "m<n>:info", the empty map "map"
// (the support fragment's getView() wraps it, so find it with findViewWithTag("map")).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
	public interface OnMapClickListener { void onMapClick(LatLng point); }
	public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
	public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
	public interface InfoWindowAdapter { View getInfoWindow(Marker marker); View getInfoContents(Marker marker); }

	private final UiSettings uiSettings = new UiSettings();
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private final List<Object> items = new ArrayList<>(); // markers and circles, in the order added
	private final Map<Object, LinearLayout> entries = new HashMap<>(); // their views, once a view exists
	private int markerCount;
	private Marker infoMarker; // the marker whose info window shows
	private LinearLayout list;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	private final Marker.Host host = new Marker.Host() {
		@Override
		public void changed(Object item) {
			render(item);
		}

		@Override
		public void removed(Object item) {
			items.remove(item);
			if (item == infoMarker) infoMarker = null;
			LinearLayout entry = entries.remove(item);
			if (entry != null) list.removeView(entry);
		}

		@Override
		public void infoWindow(Marker marker, boolean shown) {
			if (!items.contains(marker)) return;
			Marker old = infoMarker;
			if (shown) infoMarker = marker;
			else if (old == marker) infoMarker = null;
			if (old != null && old != marker) render(old);
			render(marker);
		}
	};

	public UiSettings getUiSettings() { return uiSettings; }

	/**
	 * The type is only stored and changes nothing drawn, whereas the real map switches its tiles
	 * to match.
	 */
	public void setMapType(int type) { mapType = type; }

	public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + markerCount++, options, host);
		items.add(marker);
		addEntry(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, host);
		items.add(circle);
		addEntry(circle);
		return circle;
	}

	/** Removes every marker and circle (ids are not reused). */
	public void clear() {
		for (Object item : new ArrayList<>(items)) host.removed(item);
	}

	public void moveCamera(CameraUpdate update) {
		camera = new CameraPosition(update.target, Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
		if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
	}

	public CameraPosition getCameraPosition() { return camera; }

	public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }

	public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }

	public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraChangeListener = l; }

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

	/** Makes the map's view (called by the fragments); markers added before it are drawn now. */
	View attach(Context context) {
		FrameLayout root = new FrameLayout(context);
		root.setTag("map");
		root.setContentDescription("map");
		ScrollView scroll = new ScrollView(context);
		scroll.setFillViewport(true);
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		View.OnClickListener mapClick = v -> {
			if (infoMarker != null) infoMarker.hideInfoWindow();
			if (mapClickListener != null) mapClickListener.onMapClick(camera.target);
		};
		root.setOnClickListener(mapClick);
		list.setOnClickListener(mapClick);
		scroll.addView(list);
		root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		entries.clear();
		for (Object item : items) addEntry(item);
		return root;
	}

	private void addEntry(Object item) {
		if (list == null) return;
		LinearLayout entry = new LinearLayout(list.getContext());
		entry.setOrientation(LinearLayout.VERTICAL);
		entries.put(item, entry);
		list.addView(entry);
		render(item);
	}

	private void render(Object item) {
		LinearLayout entry = entries.get(item);
		if (entry == null) return;
		entry.removeAllViews();
		Context context = entry.getContext();
		if (item instanceof Circle) {
			Circle circle = (Circle) item;
			ShapeDrawable disc = new ShapeDrawable(new OvalShape());
			disc.getPaint().setColor(circle.getFillColor());
			View view = new View(context);
			view.setBackground(disc);
			view.setContentDescription("circle");
			int size = (int) ((12 + circle.getRadius() / 10) * context.getResources().getDisplayMetrics().density);
			entry.addView(view, new LinearLayout.LayoutParams(size, size));
			return;
		}
		final Marker marker = (Marker) item;
		LinearLayout pin = new LinearLayout(context);
		pin.setTag(marker.getId());
		pin.setContentDescription(marker.getId());
		pin.setClickable(true);
		ImageView icon = new ImageView(context);
		marker.getIcon().applyTo(icon);
		pin.addView(icon);
		TextView title = new TextView(context);
		title.setText(marker.getTitle());
		pin.addView(title);
		pin.setOnClickListener(v -> {
			// When no listener consumes the click, only the info window opens; the real map also
			// moves the camera to the marker.
			if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) marker.showInfoWindow();
		});
		entry.addView(pin);
		if (marker == infoMarker) {
			View window = infoWindow(context, marker);
			if (window != null) entry.addView(window);
		}
	}

	private View infoWindow(Context context, final Marker marker) {
		View content = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
		if (content == null && infoWindowAdapter != null) content = infoWindowAdapter.getInfoContents(marker);
		if (content == null && marker.getTitle() != null) {
			TextView text = new TextView(context);
			text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			content = text;
		}
		if (content == null) return null;
		if (content.getParent() != null) ((ViewGroup) content.getParent()).removeView(content);
		FrameLayout window = new FrameLayout(context);
		window.setTag(marker.getId() + ":info");
		window.setContentDescription(marker.getId() + ":info");
		window.setClickable(true);
		window.addView(content);
		window.setOnClickListener(v -> {
			if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
		});
		return window;
	}
}

package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Stand-in (see MapActivity): something drawn over the map that may take taps.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Draws through the three-argument form; true asks to be drawn again. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** True when the overlay handled the tap. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}

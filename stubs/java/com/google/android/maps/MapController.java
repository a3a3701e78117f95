/*
 * Sets the centre at once, without the add-on's animation, and clamps the zoom to 1 through 21.
 */
package com.google.android.maps;

/**
 * Stand-in (see MapActivity): moves and zooms its MapView.
 */
public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}

	public int setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(1, Math.min(21, zoomLevel));
		mMapView.invalidate();
		return mMapView.mZoom;
	}
}

package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in (see MapActivity): a plain linear projection around the view's centre, with 256 pixels
 * for 360 degrees at zoom 1, doubling with each zoom level.
 */
public class Projection {

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	private double pixelsPerMicrodegree() {
		// Linear in latitude too, unlike the real map's Mercator projection.
		return 256 * Math.pow(2, mMapView.mZoom - 1) / 360e6;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		out.x = (int) Math.round(mMapView.getWidth() / 2.0
				+ (in.getLongitudeE6() - mMapView.mCenter.getLongitudeE6()) * pixelsPerMicrodegree());
		out.y = (int) Math.round(mMapView.getHeight() / 2.0
				- (in.getLatitudeE6() - mMapView.mCenter.getLatitudeE6()) * pixelsPerMicrodegree());
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		return new GeoPoint(
				(int) Math.round(mMapView.mCenter.getLatitudeE6() - (y - mMapView.getHeight() / 2.0) / pixelsPerMicrodegree()),
				(int) Math.round(mMapView.mCenter.getLongitudeE6() + (x - mMapView.getWidth() / 2.0) / pixelsPerMicrodegree()));
	}
}

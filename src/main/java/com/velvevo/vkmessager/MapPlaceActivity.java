/*
 * Shows a map with one marker at mPoint, in one of two modes chosen by the intent. With both
 * latitude and longitude extras it only displays that place; without them it opens as a picker at
 * a default point, where taps move the marker and the confirm button returns the point in degrees.
 * Coordinates are kept as GeoPoint microdegrees, multiplied by 1E6 on the way in and divided on
 * the way out. MapOverlay reads mPoint on each draw, and its onTap writes it in picker mode.
 */
package com.velvevo.vkmessager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class MapPlaceActivity extends MapActivity implements View.OnClickListener {
	MapView mMapView;

	MapController mMapController;

	GeoPoint mPoint;

	public static final String EXTRA_LOCATION_LONGITUDE = "longitude";

	public static final String EXTRA_LOCATION_LATITUDE = "latitude";

	private static final double DEF_LAT = 59.934989;

	private static final double DEF_LONG = 30.328309;

	private static final int DEFAULT_ZOOM = 14;

	private static final String TAG = "MapPlaceActivity";

	/**
	 * True only in picker mode; it gates both onTap and returning a result.
	 */
	private boolean startedForResult = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview);
		mMapView = (MapView) findViewById(R.id.mapView);
		mMapView.setBuiltInZoomControls(true);
		mMapView.displayZoomControls(true);

		TextView txvTitle = (TextView) findViewById(R.id.map_title);
		txvTitle.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/MyriadPro_Bold.ttf"));
		Button btnLocationSelected = (Button) findViewById(R.id.location_selected_btn);
		btnLocationSelected.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Helvetica.ttf"));

		MapOverlay mapOverlay = new MapOverlay();
		List<Overlay> listOfOverlays = mMapView.getOverlays();
		// Existing overlays are cleared so the marker overlay is the only one drawn.
		listOfOverlays.clear();
		listOfOverlays.add(mapOverlay);
		mMapView.invalidate();
		findViewById(R.id.location_selected_btn).setOnClickListener(this);
		findViewById(R.id.layout_map_back).setOnClickListener(this);

		mMapController = mMapView.getController();
		Intent incoming = getIntent();

		if (incoming.hasExtra(EXTRA_LOCATION_LATITUDE)
				&& incoming.hasExtra(EXTRA_LOCATION_LONGITUDE)) {
			// Degrees times 1E6, truncated to int microdegrees: 12.3456789 becomes 12345678.
			int lat = (int) (1E6 * incoming.getDoubleExtra(
					EXTRA_LOCATION_LATITUDE, 0));
			int lon = (int) (1E6 * incoming.getDoubleExtra(
					EXTRA_LOCATION_LONGITUDE, 0));

			mPoint = new GeoPoint(lat, lon);
			findViewById(R.id.location_act_layout).setVisibility(View.GONE);
			txvTitle.setText(R.string.msg_attach_place);
		} else {
			startedForResult = true;
			mPoint = new GeoPoint((int) (DEF_LAT * 1E6), (int) (DEF_LONG * 1E6));
			findViewById(R.id.location_act_layout).setVisibility(View.VISIBLE);
			txvTitle.setText(R.string.location_title);
		}

		mMapController.animateTo(mPoint);
		mMapController.setZoom(DEFAULT_ZOOM);
		mMapView.invalidate();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	public class MapOverlay extends com.google.android.maps.Overlay {
		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, shadow);

			Point screenPts = new Point();
			// Converts the stored point to screen pixels on every draw, so the marker follows
			// panning and zoom.
			mapView.getProjection().toPixels(mPoint, screenPts);

			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.map_location);
			// The bitmap is drawn with its bottom-left corner on the point, so the marker sits
			// above the spot.
			canvas.drawBitmap(bmp, screenPts.x, screenPts.y - bmp.getHeight(),
					null);

			return true;
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			if (startedForResult) {
				// Copies the tapped point; in view mode taps leave mPoint unchanged.
				mPoint = new GeoPoint(p.getLatitudeE6(), p.getLongitudeE6());
				Log.i(TAG, "onTap " + (mPoint.getLatitudeE6() / 1E6) + ","
						+ (mPoint.getLongitudeE6() / 1E6));
			}
			return super.onTap(p, mapView);
		}
	}

	/**
	 * Required by MapActivity; no route is shown.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onClick(View v) {
		// Only the confirm button of the picker returns the point; back, and any tap in view mode,
		// just close the screen, leaving the result at its default, RESULT_CANCELED.
		if (startedForResult && v.getId() == R.id.location_selected_btn) {
			Intent intent = new Intent();
			// Microdegrees divided by 1E6 back to degrees: 12345678 becomes 12.345678.
			intent.putExtra(EXTRA_LOCATION_LONGITUDE, mPoint.getLongitudeE6() / 1E6);
			intent.putExtra(EXTRA_LOCATION_LATITUDE, mPoint.getLatitudeE6() / 1E6);
			Log.i(TAG, "onCreate finish with coords "
					+ (mPoint.getLongitudeE6() / 1E6) + " "
					+ (mPoint.getLatitudeE6() / 1E6));
			setResult(RESULT_OK, intent);
		}
		finish();
	}
}

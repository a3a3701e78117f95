package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the maps add-on, which no registry serves (it is a map renderer with its tile
 * service): an activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}

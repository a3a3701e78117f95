package com.velvevo.vkmessager.api.data;

/**
 * A place. toString names its cached map image.
 */
public class GEO {

	public double mLatitude;
	public double mLongitude;

	public GEO(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	/** Reads "longitude latitude". */
	public GEO(String point) {
		// The two numbers must be split by exactly one space; two spaces leave an empty part and
		// parsing throws.
		String[] values = point.trim().split(" ");
		mLongitude = Double.parseDouble(values[0]);
		mLatitude = Double.parseDouble(values[1]);
	}

	@Override
	public String toString() {
		// Latitude comes first here, unlike the string constructor: 55.75 and 37.62 give
		// "geo_55.75_37.62".
		return "geo_" + mLatitude + "_" + mLongitude;
	}
}

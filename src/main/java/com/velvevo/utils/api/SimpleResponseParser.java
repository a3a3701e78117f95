/*
 * Treats the raw response text as the value itself. Numbers go through the standard Java parse
 * methods and JSON through the org.json constructors, so malformed text throws
 * NumberFormatException or JSONException instead of yielding a default.
 */
package com.velvevo.utils.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleResponseParser implements APIWrapper.IResponseParser {
    @Override
    public int getInt(String response) {
        // Integer.parseInt and Long.parseLong do not trim, so a response with a trailing newline
        // fails here, while Float and Double parsing tolerate surrounding whitespace.
        return Integer.parseInt(response);
    }

    @Override
    public long getLong(String response) {
        return Long.parseLong(response);
    }

    @Override
    public float getFloat(String response) {
        return Float.parseFloat(response);
    }

    @Override
    public double getDouble(String response) {
        return Double.parseDouble(response);
    }

    @Override
    public JSONObject getJSONObject(String response) throws JSONException {
        return new JSONObject(response);
    }

    @Override
    public JSONArray getJSONArray(String response) throws JSONException {
        return new JSONArray(response);
    }
}

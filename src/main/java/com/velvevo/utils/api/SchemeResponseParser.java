/*
 * Parses a reply body as a JSON object and returns the value under the configured response key as
 * the asked type. The error key is checked first, so a reply holding it throws an APIException of
 * TYPE_ERROR even when the response key is also present.
 */
package com.velvevo.utils.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses replies of the form {"response": value} or {"error": {...}}; an error reply throws an
 * APIException of TYPE_ERROR that carries the error object.
 */
public class SchemeResponseParser implements APIWrapper.IResponseParser {
    private final String mResponseKey;
    private final String mErrorKey;

    public SchemeResponseParser(String responseKey, String errorKey) {
        mResponseKey = responseKey;
        mErrorKey = errorKey;
    }

    private JSONObject parse(String response) throws JSONException, APIException {
        JSONObject json = new JSONObject(response);
        if (json.has(mErrorKey)) {
            // The error object becomes the exception's data.
            throw new APIException(APIException.TYPE_ERROR, json.getJSONObject(mErrorKey));
        }
        return json;
    }

    @Override
    public int getInt(String response) throws JSONException, APIException {
        // A missing response key throws JSONException, which APIWrapper turns into an APIException
        // of TYPE_FORMAT.
        return parse(response).getInt(mResponseKey);
    }

    @Override
    public long getLong(String response) throws JSONException, APIException {
        return parse(response).getLong(mResponseKey);
    }

    @Override
    public float getFloat(String response) throws JSONException, APIException {
        // Read as a double and narrowed.
        return (float) parse(response).getDouble(mResponseKey);
    }

    @Override
    public double getDouble(String response) throws JSONException, APIException {
        return parse(response).getDouble(mResponseKey);
    }

    @Override
    public JSONObject getJSONObject(String response) throws JSONException, APIException {
        return parse(response).getJSONObject(mResponseKey);
    }

    @Override
    public JSONArray getJSONArray(String response) throws JSONException, APIException {
        return parse(response).getJSONArray(mResponseKey);
    }
}

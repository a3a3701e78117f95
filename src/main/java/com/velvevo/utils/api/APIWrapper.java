package com.velvevo.utils.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls methods of a remote API: each method is registered once with putRequest and then called
 * by its id, with values given in the order of the registered names.
 */
public class APIWrapper {

    /**
     * This is the only HTTP method passed to the factory.
     */
    public static final int HTTP_GET = 0;

    public interface IMethodFactory {
        MethodRequest getRequestUrl(String method, Map<String, String> params, int http_method);
    }

    public interface IResponseParser {
        int getInt(String response) throws JSONException, APIException;

        long getLong(String response) throws JSONException, APIException;

        float getFloat(String response) throws JSONException, APIException;

        double getDouble(String response) throws JSONException, APIException;

        JSONObject getJSONObject(String response) throws JSONException, APIException;

        JSONArray getJSONArray(String response) throws JSONException, APIException;
    }

    public interface IConnector {
        /** Sends the request and returns the body of the reply. */
        String execute(MethodRequest request) throws IOException;
    }

    public static class MethodRequest {
        public final String mUrl;
        /** Body of a POST request; the factories here make GET requests, with none. */
        public final String mBody;

        public MethodRequest(String url, String body) {
            mUrl = url;
            mBody = body;
        }
    }

    private final IConnector mConnector;
    private final IMethodFactory mFactory;
    private final IResponseParser mParser;
    /**
     * The two lists run in parallel: index i of each belongs to method id i.
     */
    private final List<String> mMethods = new ArrayList<String>();
    private final List<String[]> mParamNames = new ArrayList<String[]>();

    public APIWrapper(IConnector connector, IMethodFactory factory, IResponseParser parser) {
        mConnector = connector;
        mFactory = factory;
        mParser = parser;
    }

    /**
     * Registers a method with its parameter names and returns a new id for it, also when the same
     * method is registered again under other names.
     */
    protected synchronized int putRequest(String method, String[] paramNames) {
        // Both lists are appended under the same lock, so they stay the same length and every id
        // is distinct.
        mMethods.add(method);
        mParamNames.add(paramNames);
        // For example, the third registration returns id 2.
        return mMethods.size() - 1;
    }

    public IConnector getConnector() {
        return mConnector;
    }

    protected JSONArray getArray(int id, Object... values) throws APIException {
        try {
            // A JSONException becomes TYPE_FORMAT, while an APIException from the parser, such as
            // a server error reply, passes through unchanged.
            return mParser.getJSONArray(call(id, mParamNames.get(id), values));
        } catch (JSONException e) {
            throw new APIException(APIException.TYPE_FORMAT, e);
        }
    }

    protected JSONObject getJSONObject(int id, Object... values) throws APIException {
        try {
            return mParser.getJSONObject(call(id, mParamNames.get(id), values));
        } catch (JSONException e) {
            throw new APIException(APIException.TYPE_FORMAT, e);
        }
    }

    protected int getInt(int id, Object... values) throws APIException {
        return (int) getLong(id, values);
    }

    protected long getLong(int id, Object... values) throws APIException {
        return toLong(call(id, mParamNames.get(id), values));
    }

    /** Calls a method whose reply is a number, e.g. an id or 1 for success. */
    protected long getResponse(int id, Object... values) throws APIException {
        return getLong(id, values);
    }

    /** Calls a method with parameter names given for this call only. */
    protected long getResponse(int id, String[] names, String[] values) throws APIException {
        // These names replace the registered ones for this call only.
        return toLong(call(id, names, values));
    }

    private long toLong(String body) throws APIException {
        try {
            return mParser.getLong(body);
        } catch (JSONException e) {
            throw new APIException(APIException.TYPE_FORMAT, e);
        }
    }

    /**
     * Value i goes out under name i; names without a value are left out.
     */
    private String call(int id, String[] names, Object[] values) throws APIException {
        Map<String, String> params = null;
        // With no names or no values, the factory receives a null map instead of an empty one.
        if (names != null && values.length > 0) {
            params = new HashMap<String, String>();
            // Only the pairs present in both arrays are sent. For example, names {"a", "b"} with
            // the single value 5 send only a=5.
            for (int i = 0; i < values.length && i < names.length; i++) {
                // A null value is sent as a null string, not as "null".
                params.put(names[i], values[i] == null ? null : String.valueOf(values[i]));
            }
        }
        try {
            return mConnector.execute(mFactory.getRequestUrl(mMethods.get(id), params, HTTP_GET));
        } catch (IOException e) {
            // With HttpConnector, this also covers any reply whose status is not 200.
            throw new APIException(APIException.TYPE_NETWORK, e);
        }
    }
}

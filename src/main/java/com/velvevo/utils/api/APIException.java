package com.velvevo.utils.api;

/**
 * A failed API call. The data depends on the type: the cause for a network or format failure,
 * the server's error object for TYPE_ERROR.
 */
public class APIException extends Exception {

    /**
     * The type decides what getData holds.
     */
    public static final int TYPE_NETWORK = 1;
    public static final int TYPE_FORMAT = 3;
    public static final int TYPE_ERROR = 4;

    private final int mType;
    private final Object mData;

    public APIException(int type, Object data) {
        // The message is the data as a string, "null" when the data is null.
        super(String.valueOf(data));
        mType = type;
        mData = data;
    }

    public int getType() {
        return mType;
    }

    public Object getData() {
        return mData;
    }
}

package com.velvevo.vkmessager.api.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An attachment of a message: 0 Photo, 2 Video, 3 Audio, 9 GEO, 10 Document.
 */
public class Attachment {

	private final int mType;
	private final Object mObject;

	public Attachment(int type, Object object) {
		mType = type;
		mObject = object;
	}

	/**
	 * Reads {"type": name, name: {...}}; returns null for a type the app does not show.
	 */
	public static Attachment parse(JSONObject json) throws JSONException {
		String type = json.getString("type");
		// The object is read before the type is checked, so even a type the app does not show
		// throws a JSONException when its object is missing.
		JSONObject data = json.getJSONObject(type);
		if (type.equals("photo")) {
			return new Attachment(0, new Photo(data));
		} else if (type.equals("video")) {
			return new Attachment(2, new Video(data));
		} else if (type.equals("audio")) {
			return new Attachment(3, new Audio(data));
		} else if (type.equals("geo")) {
			// The coordinates are two numbers separated by one space, e.g. "55.75 37.61". Fewer
			// than two parts, or text that is not a number, throws.
			String[] coordinates = data.getString("coordinates").split(" ");
			return new Attachment(9, new GEO(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1])));
		} else if (type.equals("doc")) {
			return new Attachment(10, new Document(data));
		}
		return null;
	}

	public int getType() {
		return mType;
	}

	public Object getObject() {
		return mObject;
	}
}

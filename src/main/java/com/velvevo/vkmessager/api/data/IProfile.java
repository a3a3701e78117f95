package com.velvevo.vkmessager.api.data;

/**
 * A person as the lists show it: id, name, online mark and the two avatar sizes with their cache
 * file names.
 */
public interface IProfile {

	long getId();

	String getFullName();

	String getFirstName();

	boolean isOnline();

	/**
	 * URL of the small avatar; getPhotoRecFileName is its cache file name.
	 */
	String getPhotoRec();

	String getPhotoRecFileName();

	/**
	 * URL of the medium avatar; getPhotoMedFileName is its cache file name.
	 */
	String getPhotoMedRec();

	String getPhotoMedFileName();
}

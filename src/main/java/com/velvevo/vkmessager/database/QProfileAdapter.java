/*
 * Copies one row of the profiles table, read through the app's content provider, into an object
 * that implements IProfile. PROJECTION fixes the column order, and the constructor reads the
 * columns by position. find queries by uid and builds the object from the first matching row.
 */
package com.velvevo.vkmessager.database;

import android.content.Context;
import android.database.Cursor;

import com.velvevo.vkmessager.api.data.IProfile;

public class QProfileAdapter
		implements
			IProfile {
	
	/**
	 * The constructor reads positions 1 to 10, so _id at position 0 is never read, and reordering
	 * this array would shift every field.
	 */
	public static final String[] PROJECTION = new String[] {
			"_id",
			"uid",
			"fullname",
			"photo_medium",
			"photo_medium_fn",
			"photo_rec",
			"photo_rec_fn",
			"online",
			"type",
			"rate",
			"firstname"};
	
	private long mUserId;
	private String mFullName;
	
	private String mPhotoMedUrl;
	private String mPhotoMedFN;
	
	private String mPhotoRecUrl;
	private String mPhotoRecFN;
	
	private int mOnline;
	private int mType;
	
	private int mRate;
	private String mFirstName;

	
	/**
	 * Reads the cursor's current row, so the cursor must already sit on a row of a query made with
	 * PROJECTION.
	 */
	public QProfileAdapter(Cursor cursor){
		mUserId = cursor.getLong(1);
		mFullName = cursor.getString(2);
		
		mPhotoMedUrl = cursor.getString(3);
		mPhotoMedFN = cursor.getString(4);
		
		mPhotoRecUrl = cursor.getString(5);
		mPhotoRecFN = cursor.getString(6);
		
		mOnline = cursor.getInt(7);
		mType = cursor.getInt(8);
		
		mRate = cursor.getInt(9);
		
		mFirstName = cursor.getString(10);
	}

	@Override
	public long getId() {
		return mUserId;
	}
	
	public String getFullName() {
		return mFullName;
	}
	public String getPhotoMedRec() {
		return mPhotoMedUrl;
	}
	
	public String getPhotoMedFileName(){
		return mPhotoMedFN;
	}
	
	public String getPhotoRec() {
		return mPhotoRecUrl;
	}
	public String getPhotoRecFileName(){
		return mPhotoRecFN;
	}
	
	public boolean isOnline() {
		// Only the stored value 1 counts as online; a value such as 2 reads as offline here,
		// though getOnline still returns it.
		return mOnline == 1;
	}
	public int getOnline(){
		return mOnline;
	}
	public int getType(){
		return mType;
	}
	public int getRate() {
		return mRate;
	}
	
	public String getFirstName(){
		return mFirstName;
	}
	
	/**
	 * Returns null when the database is not initialized, the cursor is null or no row matches;
	 * with several matches only the first is used. The cursor is closed even if the constructor
	 * throws, and an exception from close is ignored.
	 */
	public static QProfileAdapter find(Context context, long userId){
		QProfileAdapter profile = null;
		if (DatabaseHelper.isDbInit(context)){
			Cursor cursor = context.getContentResolver().query(
					DatabaseProvider.PROFILES_URI, PROJECTION, "uid=?", 
					new String[]{String.valueOf(userId)}, null);
		if (cursor != null){
			try {
			if (cursor.moveToNext()) {
				profile = new QProfileAdapter(cursor);
			}
			} finally {
				try{
					cursor.close();
				} catch (Exception e){}
			}
		}
		
		}
		return profile;
	}

}

/*
 * Reads every phone-number row from the device contacts, normalizes each number, and sends the
 * numbers to the server in comma-separated batches through mApi.getContacts. The server matches
 * from each batch go to mergeContacts, which works on a map keyed by phone number. For each
 * matched number it swaps the local Contact for the server one and copies over the local id, name
 * and photo. Once the cursor is used up, the stored contacts are wiped and the map's values are
 * saved through ContactAdapter. getContactPhoto re-encodes each row's photo as PNG while the rows
 * are read.
 */
package com.velvevo.vkmessager.api.engine;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.velvevo.common.utils.FileLoader;
import com.velvevo.vkmessager.api.VkontakteAPI;
import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.api.data.Contact;
import com.velvevo.vkmessager.database.ContactAdapter;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class matches phone contacts with server users and stores them.
 */
public class ContactSyncProcess extends Process {
	
	/* DEBUG */
	private static final String TAG = "ContactSyncProcess";
	
    /**
     * Limits Data rows to phone-number rows, so each row read in onProcess holds one number.
     */
    private static final String SELECTION = ContactsContract.CommonDataKinds.Phone.MIMETYPE+"='"+
	    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE+"'";
	
	/**
	 * The commented indexes are the column positions read by getString and getLong in onProcess.
	 */
	private static final String[] PROJECTION = {
		ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, /* 0 */
		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, /* 1 */
		ContactsContract.CommonDataKinds.Phone.NUMBER, /* 2 */
		ContactsContract.CommonDataKinds.Phone.PHOTO_ID /* 3 */
	};
	
    /**
     * Column 1 holds the photo blob read by getContactPhoto.
     */
    private static final String[] CONTACT_PROJECTION_PHOTO = { 
    	ContactsContract.Data.RAW_CONTACT_ID, /* 0 */
    	ContactsContract.CommonDataKinds.Photo.PHOTO, /* 1 */
    };
	
	/**
	 * Process constructor.
	 * 
	 * @param context 
	 * @param api
	 * @param pid
	 * @param stateListner
	 */
	public ContactSyncProcess(Context context, VkontakteAPI api, int pid, ProcessManager.OnStateListner stateListner) {
		super(context, api, pid, stateListner);
	}
	
	@Override
	public void onProcess() {
		Log.d(TAG, "Starting...");
		
		// Rows come back in the provider's default order, since no sort order is passed.
		Cursor c = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				PROJECTION,
				SELECTION,
        		null, null);
		HashMap<String, Contact> contactsMap = new HashMap<String, Contact>();
		StringBuffer buffer = new StringBuffer();
		try {
			int i = 0;
			String phone = null;
			while (c.moveToNext()) {
				phone = PhoneNumberUtils.stripSeparators(c.getString(2));
				phone = PhoneNumberUtils.stripSeparators(phone);
				// Drops numbers that neither start with "+" nor consist only of digits; skipped
				// rows do not advance the batch counter i.
				if (!phone.startsWith("+") && !TextUtils.isDigitsOnly(phone))
					continue;
				// Rewrites an 11-digit number that starts with 8: "89161234567" becomes
				// "+789161234567", and deleting index 2 gives "+79161234567".
				if (phone.startsWith("8") && phone.length() == 11)
					phone = new StringBuffer("+7").append(phone).deleteCharAt(2).toString();
				buffer.append(phone);
				// A repeated number replaces the earlier Contact in the map, but both copies stay
				// in the buffer.
				contactsMap.put(phone, new Contact(c.getString(1),
						c.getLong(0), getContactPhoto(c.getLong(3)), phone));
				
				// i reaches 500 on the 501st number of a batch, so each full batch sends 501
				// numbers with no trailing comma, and i and the buffer then start over.
				if (i == 500) {
					List<Contact> serverContacts = mApi.getContacts(buffer.toString());
					mergeContacts(serverContacts, contactsMap);
					i = 0;
					buffer = new StringBuffer();
				} else {
					i++;
					buffer.append(',');
				}
			}
			/* Send the rest without the trailing comma */
			if (i > 0) {
				buffer.deleteCharAt(buffer.length() - 1);
				mergeContacts(mApi.getContacts(buffer.toString()), contactsMap);
			}
			// The table is cleared and refilled only after every batch succeeds.
			ContactAdapter.deleteAll(mContext);
			ContactAdapter.add(mContext, contactsMap.values());
		} catch (VkontakteException e) {
			e.printStackTrace();
			// A failure in any batch skips the storage step, so the previously stored contacts
			// remain.
			setResult(RESULT_FINISHED, new ResultInfo(e.getType(), e));
		} finally {
			try {
				c.close();
			} catch (Exception e) {
			}
		}

		Log.d(TAG, "Stoping...");
	}
	
	/* Private */
	private void mergeContacts(List<Contact> serverContacts, HashMap<String, Contact> phoneContacts) {
		// When a batch has no matches, the phone contacts from that batch stay in the map
		// unchanged.
		if (serverContacts == null || serverContacts.size() == 0) {
			Log.d(TAG, "On process... nothing from "+phoneContacts.size());
			return;
		}
		Log.d(TAG, "On process... contacts="+phoneContacts.size()+" found="+serverContacts.size());
		Contact temp, phoneContact;
		String phone;
		for (Iterator<Contact> iterator = serverContacts.iterator();
				iterator.hasNext(); ) {
			temp = iterator.next();
			phone = temp.getPhone();
			// A server contact whose number was not sent is removed again, so only numbers present
			// on the phone are stored.
			phoneContact = phoneContacts.put(phone, temp);
			if (null == phoneContact) {
				phoneContacts.remove(phone);
				Log.i(TAG, "Something worng with phone number "+phone);
			} else {
				temp.setContactId(phoneContact.getContactId());
				temp.setContactName(phoneContact.getContactName());
				temp.setContactPhoto(phoneContact.getContactPhoto());
			}
		}
	}
	
    /**
     * The id is the PHOTO_ID of a Data row. The method returns null when the id is 0, when the row
     * is missing, or when the blob does not decode. Otherwise it returns the filtered bitmap as
     * PNG bytes, and PNG ignores the quality argument of 0.
     */
    private byte[] getContactPhoto(long id) {
    	byte[] b = null;
    	if(id != 0) {
    		Uri uri = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(id));
    		Cursor cursor = mContext.getContentResolver().query(uri,
                    CONTACT_PROJECTION_PHOTO, null, null, null);
    		if (null != cursor) {
    			try {
		    		if(cursor.moveToNext()){
		    			byte[] data = cursor.getBlob(1);
		    			Bitmap bitmap = BitmapFactory.decodeByteArray(data,0,data.length);
		    			if(bitmap != null){
		    				bitmap = FileLoader.applyBitmapFilter(mContext, bitmap);
		    				ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    				try {
			    				bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
			    				b = stream.toByteArray();
		    				} finally {
		    					try {
									stream.close();
								} catch (Exception e2) {
								}
		    				}
		    			}
		        	}
    			} finally {
    				try {
    					cursor.close();
    				} catch (Exception e) {
    				}
    			}
    		}
    	}
    	return b;
    }
	
}

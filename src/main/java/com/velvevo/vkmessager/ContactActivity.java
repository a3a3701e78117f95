/*
 * Shows one contact's screen, choosing its layout by whether the intent carries a nonzero VK id.
 * With no id it shows the phone-book photo and an invite button; with one it shows the VK avatar
 * plus message and delete buttons. onButtonClick routes each click by view id to an SMS invite, a
 * phone call, the dialog screen, or a confirm dialog that starts DeleteFromFriendTask. That task
 * removes the friend through the API in the background, rewrites local tables, sets RESULT_DELETED
 * on success and finishes either way. mVkId, mName and mPhone are read once in onCreate and used
 * by every later handler.
 */
package com.velvevo.vkmessager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.database.ContactAdapter;
import com.velvevo.vkmessager.database.ProfileAdapter;

public class ContactActivity extends BaseProfileActivity {
    /**
     * Intent extra keys read in onCreate; a missing string extra comes back null and a missing id
     * comes back 0.
     */
    public static final String      EXTRA_NAME          = "name";
    public static final String      EXTRA_PHONE         = "phone";
    public static final String      EXTRA_CONTACT_ID    = "contact_id";
    public static final String      EXTRA_VK_ID         = "vk_id";
    public static final String      EXTRA_VK_PHOTO_URL  = "vk_photo";
    
    /**
     * Set only after a successful delete, so the caller can tell deletion apart from leaving by
     * back, which keeps the default RESULT_CANCELED.
     */
    public static final int         RESULT_DELETED      = RESULT_FIRST_USER + 0;
    
    /**
     * VK user id, 0 when the contact has no VK account; it picks the layout in onCreate and is the
     * id the delete task removes.
     */
    private long    mVkId;
    private String  mName;
    private String  mPhone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        
        
        final Intent intent = getIntent();
        mName = intent.getStringExtra(EXTRA_NAME);
        mPhone = intent.getStringExtra(EXTRA_PHONE);
        mVkId = intent.getLongExtra(EXTRA_VK_ID, 0);
        
        final View vkIcon = findViewById(R.id.act_contact_layout_vk);
        final View conIcon = findViewById(R.id.act_contact_layout_contact);
        
        final View inviteView = findViewById(R.id.act_contact_invite);
        
        final Button inviteButton = (Button)findViewById(R.id.act_contact_btn_send_invite);
        final Button messageButton = (Button)findViewById(R.id.act_contact_btn_open_dialog);
        final Button callButton = (Button)findViewById(R.id.act_contact_btn_to_call);
        final Button deleteButton = (Button)findViewById(R.id.act_contact_btn_delete_from_friends);
        
        final TextView title = (TextView)findViewById(R.id.act_contact_user_name);
        setBoldTypeface(inviteButton, messageButton, callButton, title);
        title.setText(mName);
        
        // For example, an intent with only name, phone and contact id gives mVkId 0, so the invite
        // layout and the phone-book avatar are used.
        if (mVkId == 0) {
            vkIcon.setVisibility(View.GONE);
            inviteView.setVisibility(View.VISIBLE);
            messageButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            
            // Raw contact id for the photo lookup; 0 if the extra is absent.
            final long contactId = intent.getLongExtra(EXTRA_CONTACT_ID, 0);
            final ImageView avatar = (ImageView)conIcon.findViewById(R.id.act_contact_icon_contact);
            initContactAvatar(contactId, avatar);
            
        } else {
            conIcon.setVisibility(View.GONE);
            inviteView.setVisibility(View.GONE);
            messageButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            
            
            final String vkPhoto = intent.getStringExtra(EXTRA_VK_PHOTO_URL);
            final View avatar = vkIcon.findViewById(R.id.act_contact_icon_vk);
            initVkAvatar(vkPhoto, avatar);
        }
        
        // Runs in both branches, so the call button always shows the phone number through the
        // format string.
        callButton.setText(getResources().getString(R.string.contact_btn_to_call, mPhone));
    }
    
    /**
     * Queries the contacts Data table for the photo row of one raw contact and uses only the first
     * row; with no row or a null blob the avatar keeps its layout image.
     */
    private void initContactAvatar(long contactId, ImageView avatar) {
        final ContentResolver cr = getContentResolver();
        final Cursor cursor = cr.query(Data.CONTENT_URI, null,
            Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
            new String[] {Long.toString(contactId), Photo.CONTENT_ITEM_TYPE}, null);
        
        if (cursor != null) {
            try {
                // No photo row: returning here still runs the finally block, so the cursor is
                // closed.
                if (!cursor.moveToNext()) {
                    return;
                }
                
                byte[] data = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));
                
                if (data != null) {
                    avatar.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                }
            } finally {
                // Errors from close are swallowed so they cannot escape into onCreate.
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * Dispatches by the clicked view's id; an id matching none of the four buttons does nothing.
     */
    public void onButtonClick(View v) {
        final int id = v.getId();
        
        if (id == R.id.act_contact_btn_send_invite) {
            final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mPhone));
            // The invite text is formatted with the signed-in user's id taken from the API object.
            intent.putExtra("sms_body", getResources().getString(R.string.contact_invite_message, mApp.getVkApi().getUserId()));
            startActivity(intent);
            
        } else if (id == R.id.act_contact_btn_to_call) {
            // ACTION_CALL places the call directly instead of opening the dialer, which needs the
            // CALL_PHONE permission.
            final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhone));
            startActivity(intent);
            
        } else if (id == R.id.act_contact_btn_open_dialog) {
            final Intent intent = new Intent(this, VKDialogActivity.class);
            intent.putExtra(VKDialogActivity.EXTRA_SOURCE_ID, mVkId);
            // A type of 1 goes with a user id as the source.
            intent.putExtra(VKDialogActivity.EXTRA_TYPE, 1);
            startActivity(intent);
            
        } else if (id == R.id.act_contact_btn_delete_from_friends) {
            // Deletion starts only from the OK button; cancel or back just dismisses and nothing
            // changes.
            new AlertDialog.Builder(this)
                .setTitle(R.string.contact_dlg_delete_friend_title)
                .setMessage(R.string.contact_dlg_delete_friend_message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        new DeleteFromFriendTask().execute();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
        }
    }

    /**
     * Returns the exception instead of throwing it, so onPostExecute on the UI thread can report
     * it; a null result means success.
     */
    protected class DeleteFromFriendTask extends AsyncTask<Void, Void, VkontakteException> {
        private ProgressDialog mDialog;
        
        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user cannot leave the screen while the delete is in progress.
            mDialog = new ProgressDialog(ContactActivity.this);
            mDialog.setCancelable(false);
            mDialog.setMessage(getString(R.string.contact_dlg_delete_friend_title));
            mDialog.show();
        }
        
        @Override
        protected VkontakteException doInBackground(Void ... params) {
            try {
                // The API call runs first; if it throws, the local tables are left untouched.
                mApp.getVkApi().deleteFriend(mVkId);
                
                // The profile is read before it is deleted so a copy can be put back afterwards.
                final ProfileAdapter contact = ProfileAdapter.find(ContactActivity.this, mVkId);
                
                // compensation contact delete
                ProfileAdapter.delete(ContactActivity.this, mVkId);
                ContactAdapter.delete(ContactActivity.this, mVkId);
                
                if (contact != null) {
                    // Re-inserts the saved profile with 0 as the last argument, so the profile row
                    // comes back while the contact row stays removed.
                    ProfileAdapter.add(ContactActivity.this, contact, 0);
                }
                
            } catch (VkontakteException e) {
                return e;
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(VkontakteException result) {
            // If the activity is already finishing, the dialog and result are left alone.
            if (!isFinishing()) {
                mDialog.dismiss();
                
                if (result == null) {
                    setResult(RESULT_DELETED);
                } else {
                    // On failure the exception goes to onProcessResult and the result code stays
                    // at its default.
                    onProcessResult(result);
                }
                
                finish(); // finish anyway!
            }
        }
    }
}

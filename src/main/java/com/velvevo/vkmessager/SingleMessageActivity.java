/*
 * Shows one message on its own screen from intent extras: sender id, date and text. The activity
 * closes at once when the user id is missing or below 1; otherwise it renders the text as HTML,
 * formats the date, and fills the sender's name and avatar from the stored profile when one is
 * found. Tapping the top layout closes the screen.
 */
package com.velvevo.vkmessager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvevo.common.utils.DateHelper;
import com.velvevo.vkmessager.database.ProfileAdapter;

public class SingleMessageActivity extends BaseProfileActivity {
    public static final String EXTRA_USER_ID = "com.velvevo.vkmessager.extra_user_id";
    public static final String EXTRA_MSG_DATE = "com.velvevo.vkmessager.extra_date";
    public static final String EXTRA_MSG_TEXT = "com.velvevo.vkmessager.extra_text";
    private static final String TAG = "SingleMessageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        // Defaults used when the intent or an extra is absent; a missing user id stays 0 and leads
        // to finish below.
        long uid = 0;
        long date = 0;
        String text = "";

        Intent intent = getIntent();
        if(intent != null) {
            uid = intent.getLongExtra(EXTRA_USER_ID, 0);
            date = intent.getLongExtra(EXTRA_MSG_DATE, 0);
            // getStringExtra gives null when the extra is absent; the "" default stays then.
            String extraText = intent.getStringExtra(EXTRA_MSG_TEXT);
            if (extraText != null) {
                text = extraText;
            }
        }

        if(uid < 1) {
            finish();
        } else {
            TextView txtTitle = (TextView) findViewById(R.id.single_msg_activity_title);
            TextView txtUserName = (TextView) findViewById(R.id.single_msg_activity_user_name);
            TextView txtDate = (TextView) findViewById(R.id.single_msg_activity_date);
            TextView txtMessage = (TextView) findViewById(R.id.single_msg_activity_message);
            ImageView imgUser = (ImageView) findViewById(R.id.single_msg_activity_avatar);

            setBoldTypeface(txtTitle, txtUserName);
            setNormalTypeface(txtDate, txtMessage);

            // The text is parsed as HTML, so markup in the message is rendered rather than shown
            // literally.
            txtMessage.setText(Html.fromHtml(text));
            txtDate.setText(DateHelper.fullDateFormat(this, date));

            // The profile is looked up by id; when none is found, the name and avatar views keep
            // their layout defaults.
            ProfileAdapter user = ProfileAdapter.find(this, uid);

            if(user != null) {
                txtUserName.setText(user.getFullName());
                setAvatar(imgUser, user);
            }
            
            findViewById(R.id.single_msg_top_layout).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    finish();                    
                }
            });
        }

    }
}

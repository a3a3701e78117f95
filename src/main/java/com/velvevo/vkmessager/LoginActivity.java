/*
 * Signs the user in with a phone number and password. A shared text watcher enables the login
 * button only when both fields hold at least three characters. The button, the Done key on the
 * password field and onCaptchaEntred all go through onLogin, which runs at most one LoginTask at a
 * time. The task locks the inputs, sends phone, password and any pending captcha to the API, then
 * unlocks them; on success it hides the keyboard, sets RESULT_OK and finishes, on failure it
 * passes the exception to onProcessResult. The sign-up panel uses its own touch handling to show
 * pressed state and to click.
 */
package com.velvevo.vkmessager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvevo.vkmessager.api.Captcha;
import com.velvevo.vkmessager.api.VkontakteAPI;
import com.velvevo.vkmessager.api.VkontakteException;

public class LoginActivity extends BaseActivity {
    protected static final String TAG = "LoginActivity";

    /**
     * Non-null while a login runs; onLogin checks it to avoid starting a second task.
     */
    private LoginTask   mLoginTask;
    
    private EditText    mEdtPhone;
    private EditText    mEdtPass;
    private Button      mBtnLogin;
    private ImageView   mImgPhone;
    private ImageView   mImgPass;
    
    private TextView    mTxtSignupTitle;
    private TextView    mTxtSignupText;
    private FrameLayout mBtnSignup;
    
    private LinearLayout    mLytProgress;
    private TextView        mTxtProgress;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        mEdtPhone = (EditText)findViewById(R.id.login_edt_phone);
        mEdtPass = (EditText)findViewById(R.id.login_edt_pass);
        mBtnLogin = (Button)findViewById(R.id.login_btn);
        mImgPhone = (ImageView)findViewById(R.id.login_img_phone);
        mImgPass = (ImageView)findViewById(R.id.login_img_pass);
        mTxtSignupTitle = (TextView)findViewById(R.id.login_signup_title);
        mTxtSignupText = (TextView)findViewById(R.id.login_signup_text);
        mBtnSignup = (FrameLayout)findViewById(R.id.login_btn_signup);
        
        mTxtProgress = (TextView)findViewById(R.id.login_txt_progress);
        mLytProgress = (LinearLayout)findViewById(R.id.login_lyt_progress);
        
        setBoldTypeface(mBtnLogin, mTxtSignupTitle, mTxtProgress);
        setNormalTypeface(mEdtPhone, mEdtPass, mTxtSignupText);
        
        setEventListeners();
    }
    
    /**
     * A call while a task is already running is ignored.
     */
    public void onLogin(View view) {
        if (mLoginTask == null) {
            mLoginTask = new LoginTask();
            mLoginTask.execute();
        }
    }
    
    /**
     * Reached through performClick from the sign-up touch listener.
     */
    public void onSignup(View view) {
    	Intent intent = new Intent(this,SignupActivity.class);
    	startActivity(intent);
    }
    
    private void showLoginProgress() {
        mEdtPhone.setEnabled(false);
        mEdtPass.setEnabled(false);
        mBtnLogin.setEnabled(false);
        
        mLytProgress.setVisibility(View.VISIBLE);
        // The label is cleared while the progress row is shown; hideLoginProgress puts it back.
        mBtnLogin.setText("");
    }
    
    private void hideLoginProgress() {
        mEdtPhone.setEnabled(true);
        mEdtPass.setEnabled(true);
        mBtnLogin.setEnabled(true);
        
        // INVISIBLE rather than GONE, so the progress row keeps its space in the layout.
        mLytProgress.setVisibility(View.INVISIBLE);
        mBtnLogin.setText(R.string.login_btn);
    }
    
    @Override
    public void onCaptchaEntred() {
        onLogin(null);
    }

    private final TextWatcher mTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
        public void afterTextChanged(Editable s) {
            // Both fields need more than two characters: "12" keeps the button disabled, while
            // "123" with "abc" enables it.
            mBtnLogin.setEnabled(mEdtPhone.getText().length() > 2 && mEdtPass.getText().length() > 2);
        }
    };
    
    private void setEventListeners() {
        mEdtPhone.addTextChangedListener(mTextWatcher);
        mEdtPass.addTextChangedListener(mTextWatcher);
        mBtnSignup.setOnTouchListener(mBtnTouchLnr);
        
        mEdtPhone.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mImgPhone.setImageResource(R.drawable.ic_login_phone_a);
                } else {
                    mImgPhone.setImageResource(R.drawable.ic_login_phone);
                }
            }
        });
        
        mEdtPass.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mImgPass.setImageResource(R.drawable.ic_login_pass_a);
                } else {
                    mImgPass.setImageResource(R.drawable.ic_login_pass);
                }
            }
        });
        
        // The Done key starts a login the same way the button does; any other action returns false
        // so default handling applies.
        mEdtPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onLogin(null);
                    handled = true;
                }

                return handled;
            }
        });
    }
    
    /**
     * mOut records that the finger moved above the panel's top edge; once set, release does not
     * click until the next ACTION_DOWN resets it.
     */
    private final OnTouchListener mBtnTouchLnr = new OnTouchListener() {
        private boolean mOut;
        
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            
            // Checked before the action type, so any event above the top edge clears the pressed
            // look.
            if (event.getY() < 0) {
                mOut = true;
                mTxtSignupTitle.setSelected(false);
                mTxtSignupText.setSelected(false);
                mTxtSignupTitle.setShadowLayer(1.0f, 0.0f, 0.6f,
                    getResources().getColor(R.color.TextShadowLight));
                mBtnSignup.setSelected(false);
            } else if (action == MotionEvent.ACTION_DOWN) {
                mOut = false;
                mTxtSignupTitle.setSelected(true);
                mTxtSignupTitle.setShadowLayer(1.0f, 0.0f, 0.6f,
                    getResources().getColor(R.color.TextShadowDark));
                mTxtSignupText.setSelected(true);
                mBtnSignup.setSelected(true);
            } else if (action == MotionEvent.ACTION_UP && !mOut) {
                mTxtSignupTitle.setSelected(false);
                mTxtSignupText.setSelected(false);
                mTxtSignupTitle.setShadowLayer(1.0f, 0.0f, 0.6f,
                    getResources().getColor(R.color.TextShadowLight));
                mBtnSignup.setSelected(false);
                mBtnSignup.performClick();
            }
            
            // Every event is consumed, so a click comes only from performClick on ACTION_UP.
            return true;
        }
    };
    
    /**
     * Runs the login off the UI thread and returns the failure, or null on success, to
     * onPostExecute.
     */
    public class LoginTask extends AsyncTask<Void, Void, VkontakteException> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            showLoginProgress();
        }
        
        @Override
        protected VkontakteException doInBackground(Void... params) {
            final VkontakteAPI api = ((VKMessagerApp)getApplication()).getVkApi();
            final String phone = mEdtPhone.getText().toString();
            final String pass = mEdtPass.getText().toString();
            // The captcha is taken and the field cleared, so each captcha is sent at most once; a
            // retry without a new one sends null.
            final Captcha captcha = mCaptcha;
            
            mCaptcha = null;
            
            VkontakteException result = null;
            
            try {
                // A login failure arrives as a VkontakteException and becomes the task result.
                api.login(phone, pass, captcha);
                
            } catch (VkontakteException e) {
                result = e;
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(VkontakteException result) {
            super.onPostExecute(result);
            
            // Progress is hidden on both outcomes before the result is handled.
            hideLoginProgress();
            
            if (result != null) {
                onProcessResult(result);
                
            } else {
                final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus() returns null when no view has focus; then there is no keyboard
                // to hide.
                final View focus = getWindow().getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                
                setResult(RESULT_OK);
                finish();
            }
            
            // Cleared last, so a later onLogin can start a fresh task.
            mLoginTask = null;
        }
    }
}

/*
 * Drives a two-step account registration screen: the user enters a phone number, first name and
 * last name, each validated live, and then a signup request and a confirmation request run on
 * background tasks. Text watchers and the phone check set three boolean flags, and setBtnStatus
 * enables the register button only while all three are true. A signup that returns a non-empty SID
 * opens the code dialog, and the code and password entered then feed ConfirmTask, which closes the
 * activity on success. Errors go to the inherited onProcessResult, and mCaptchaSrc remembers which
 * step to rerun once a captcha is entered.
 */
package com.velvevo.vkmessager;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvevo.common.views.ProgressBarVk;
import com.velvevo.vkmessager.api.Captcha;
import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.ui.CodeDialog;

public class SignupActivity extends BaseActivity {
    @SuppressWarnings("unused")
    protected static final String TAG = "LoginActivity";
    /**
     * Тестовый режим (0 - выключен, учетная запись создается), передается в запросы signup и confirm.
     */
    private static int TEST_MODE = 0;
    /**
     * Значение, идентифицирующее источник ввода капчи: задача регистрации.
     */
    private static final int CAPCHA_SIGNUP = 1;
    /**
     * Значение, идентифицирующее источник ввода капчи: задача подтверждения.
     */
    private static final int CAPCHA_CONFIRM = 2;
    private RelativeLayout mBtnSignupBack;
    private EditText mEdtPhone;
    private EditText mEdtName;
    private EditText mEdtLast;
    private ImageView mImgPhoneStatus;
    private ImageView mImgFirstnameStatus;
    private ImageView mImgLastnameStatus;
    private LinearLayout mLytSignupProgress;
    private ProgressBarVk mPrgPhoneStatus;
    private TextView mTxtSignupProgress;
    private Button mBtnReg;
    private FrameLayout mBtnForeground;
    /**
     * Non-null only while a signup task is running: onSignup checks it to ignore repeated taps,
     * and SignupTask clears it in onPostExecute.
     */
    private SignupTask mSignupTask;
    /**
     * Non-null only while a confirmation is running: onCodeEntered checks it, and ConfirmTask
     * clears it in onPostExecute.
     */
    private ConfirmTask mConfirmTask;
    /**
     * Validity flags set by the text watchers and CheckPhoneTask; all three must be true for the
     * register button or the GO action to start signup.
     */
    private boolean mLastnameChecked;
    private boolean mFirstnameChecked;
    private boolean mPhoneChecked;
    /**
     * SID, возвращенный запросом API signup.
     */
    public String mSignupSid;
    /**
     * Код подтверждения, возвращенный пользователем
     */
    private String mSignupCode;
    /**
     * пароль, возвращенный пользователем
     */
    private String mSignupPass;
    /**
     * Set to CAPCHA_SIGNUP or CAPCHA_CONFIRM when a task fails with error type 14; onCaptchaEntred
     * reads it to pick the request to resend, and it keeps its last value until the next such
     * failure.
     */
    private int mCaptchaSrc;
    private TextView mTxtSignupTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        mEdtPhone = (EditText) findViewById(R.id.signup_edt_phone);
        mEdtName = (EditText) findViewById(R.id.signup_edt_firstname);
        mEdtLast = (EditText) findViewById(R.id.signup_edt_lastname);

        mImgPhoneStatus = (ImageView) findViewById(R.id.signup_phone_status_img);
        mImgFirstnameStatus = (ImageView) findViewById(R.id.signup_firstname_status_img);
        mImgLastnameStatus = (ImageView) findViewById(R.id.signup_lastname_status_img);

        mPrgPhoneStatus = (ProgressBarVk) findViewById(R.id.signup_phone_status_progress);
        mTxtSignupProgress = (TextView) findViewById(R.id.signup_progress_text);
        mLytSignupProgress = (LinearLayout) findViewById(R.id.signup_lyt_progress);
        mBtnReg = (Button) findViewById(R.id.signup_btn_reg);


        mBtnForeground = (FrameLayout) findViewById(R.id.signup_btn_foreground);
        // Starts disabled because no field has been validated yet; setBtnStatus enables it
        // together with the button.
        mBtnForeground.setEnabled(false);

        mBtnSignupBack = (RelativeLayout) findViewById(R.id.signup_lyt_back);
        mBtnSignupBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTxtSignupTitle = (TextView) findViewById(R.id.signup_title);

        setBoldTypeface(mBtnReg, mTxtSignupTitle, mTxtSignupProgress);
        setNormalTypeface(mEdtPhone, mEdtName, mEdtLast);

        mEdtPhone.addTextChangedListener(mPhoneTextWatcher);
        mEdtName.addTextChangedListener(mNameTextWatcher);
        // Both name fields share one watcher, which re-checks both fields on any change, so each
        // edit refreshes both status icons.
        mEdtLast.addTextChangedListener(mNameTextWatcher);

        mEdtLast.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_GO) {
                    // The GO action on the last field starts signup the same way as the button,
                    // and only when the button would be enabled.
                    if(mPhoneChecked && mFirstnameChecked && mLastnameChecked) {
                        onSignup(null);
                    }
                    handled = true;
                }
                return handled;
            }
        });

    }

    /**
     * Locks all inputs and the button for the duration of a request, shows the progress row, and
     * clears the button's icon and label so only the progress is visible.
     */
    private void showSignupProgress() {
        mEdtPhone.setEnabled(false);
        mEdtName.setEnabled(false);
        mEdtLast.setEnabled(false);
        mBtnReg.setEnabled(false);

        mLytSignupProgress.setVisibility(View.VISIBLE);
        mBtnForeground.setForeground(null);

        mBtnReg.setText("");
    }

    /**
     * Undoes showSignupProgress; the button is first enabled unconditionally, so the final
     * setBtnStatus call is needed to disable it again when a field is still invalid.
     */
    private void hideSignupProgress() {
        mEdtPhone.setEnabled(true);
        mEdtName.setEnabled(true);
        mEdtLast.setEnabled(true);
        mBtnReg.setEnabled(true);

        mLytSignupProgress.setVisibility(View.INVISIBLE);
        mBtnForeground.setForeground(getResources().getDrawable(R.drawable.ic_next));

        mBtnReg.setText(R.string.signup_btn);

        setBtnStatus();
    }

    private void setBtnStatus() {
        boolean enabled = mPhoneChecked && mFirstnameChecked && mLastnameChecked;
        mBtnReg.setEnabled(enabled);
        mBtnForeground.setEnabled(enabled);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Log.d(TAG, "onCreateDialog #" + id);
        Dialog dialog = null;
        switch (id) {
            // Asked for after a successful signup that returns a non-empty SID.
            case CodeDialog.DIALOG_CODE:
                dialog = new CodeDialog(this, this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Entry point for the register button and the GO action; a call while a SignupTask is pending
     * does nothing. The task is started with no arguments, so its SID parameter is empty.
     */
    public void onSignup(View v) {
        if(mSignupTask == null) {
            mSignupTask = new SignupTask();
            mSignupTask.execute();
        }
    }

    /**
     * Stores the pair in fields so that a confirmation rerun after a captcha can reuse them
     * through the no-argument onCodeEntered.
     */
    private void setSignupCode(String code, String pass) {
        mSignupCode = code;
        mSignupPass = pass;
        Log.e(TAG, "onCodeEntred");
    }

    /**
     * Пользователь ввел код подтверждения
     *
     * @param code
     */
    public void onCodeEntered(String code, String pass) {
        setSignupCode(code, pass);
        onCodeEntered();
    }

    /**
     * Starts ConfirmTask only when both code and password are non-empty and no confirmation is
     * already running; otherwise the call is ignored.
     */
    private void onCodeEntered() {
        if(!TextUtils.isEmpty(mSignupCode) && !TextUtils.isEmpty(mSignupPass) && mConfirmTask == null) {
            mConfirmTask = new ConfirmTask();
            mConfirmTask.execute(mSignupCode, mSignupPass);
        }
    }

    /**
     * Resumes whichever request last failed with error type 14; progress is shown at once, before
     * the restarted task's own onPreExecute runs.
     */
    @Override
    public void onCaptchaEntred() {
        super.onCaptchaEntred();
        showSignupProgress();
        if(mCaptchaSrc == CAPCHA_SIGNUP) {
            onSignup(null);
        } else if(mCaptchaSrc == CAPCHA_CONFIRM) {
            onCodeEntered();
        }
    }

    /**
     * Checks the typed number with the API: a null result marks the phone as valid, a returned
     * exception marks it invalid.
     */
    private class CheckPhoneTask extends AsyncTask<Void, Void, VkontakteException> {
        private String mPhone;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mPhone = mEdtPhone.getText().toString();
            mImgPhoneStatus.setVisibility(View.GONE);
            mPrgPhoneStatus.setVisibility(View.VISIBLE);
        }

        @Override
        protected VkontakteException doInBackground(Void... params) {
            VkontakteException result = null;
            // Up to two attempts, 4 seconds apart, are made while the error type is 1112; any
            // other error ends the loop at once and is returned. The loop also stops when the
            // activity is finishing.
            int tries = 0;
            boolean success = false;
            while(!success && tries < 2 && !isFinishing()) {
                try {
                    // The number was read on the UI thread before the task started.
                    getVkApi().checkPhone(mPhone);
                    success = true;
                } catch(VkontakteException e) {
                    Log.e(TAG, "VkontakteException " + e.getType() + " " + e.getMessage());
                    if(e.getType() == 1112) {
                        tries++;
                        try {
                            Thread.sleep(4 * 1000);
                        } catch(InterruptedException e1) {
                        }
                    } else {
                        result = e;
                        break;
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(VkontakteException result) {
            // Swaps the spinner back for the status icon and updates mPhoneChecked before the
            // button is re-evaluated.
            super.onPostExecute(result);
            mImgPhoneStatus.setVisibility(View.VISIBLE);
            mPrgPhoneStatus.setVisibility(View.GONE);
            if(result != null) {
                Log.e(TAG, "result.getType() " + result.getType());
                mImgPhoneStatus.setImageResource(R.drawable.ic_signup_error);
                mPhoneChecked = false;
            } else {
                mImgPhoneStatus.setImageResource(R.drawable.ic_signup_ok);
                mPhoneChecked = true;
            }
            setBtnStatus();
        }
    }

    private final TextWatcher mNameTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(mEdtName.getText().length() == 0) {
                // An emptied field hides its icon and no longer counts as checked.
                mImgFirstnameStatus.setVisibility(View.GONE);
                mFirstnameChecked = false;
                setBtnStatus();
            } else {
                mImgFirstnameStatus.setVisibility(View.VISIBLE);
                // A name is valid when it has at least two characters and is not made only of
                // digits: "Al" and "A1" pass, "A" and "12" fail.
                if(mEdtName.getText().length() > 1 && !TextUtils.isDigitsOnly(mEdtName.getText())) {
                    mImgFirstnameStatus.setImageResource(R.drawable.ic_signup_ok);
                    mFirstnameChecked = true;
                } else {
                    mImgFirstnameStatus.setImageResource(R.drawable.ic_signup_error);
                    mFirstnameChecked = false;
                }
                setBtnStatus();
            }
            if(mEdtLast.getText().length() == 0) {
                mImgLastnameStatus.setVisibility(View.GONE);
                mLastnameChecked = false;
                setBtnStatus();
            } else {
                mImgLastnameStatus.setVisibility(View.VISIBLE);
                if(mEdtLast.getText().length() > 1 && !TextUtils.isDigitsOnly(mEdtLast.getText())) {
                    mImgLastnameStatus.setImageResource(R.drawable.ic_signup_ok);
                    mLastnameChecked = true;
                } else {
                    mImgLastnameStatus.setImageResource(R.drawable.ic_signup_error);
                    mLastnameChecked = false;
                }
                setBtnStatus();
            }
        }
    };
    /**
     * Debounces phone checks: each edit that leaves more than 10 characters cancels any pending
     * check and schedules a new one 700 ms later, so typing an 11th and then a 12th digit quickly
     * runs a single CheckPhoneTask, which reads the 12-digit number in onPreExecute.
     */
    private final TextWatcher mPhoneTextWatcher = new TextWatcher() {
        private final Runnable mRunPhoneTask = new Runnable() {

            @Override
            public void run() {
                new CheckPhoneTask().execute();
            }
        };

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(mEdtPhone.getText().length() > 10) {
                mEdtPhone.removeCallbacks(mRunPhoneTask);
                mEdtPhone.postDelayed(mRunPhoneTask, 700);
            } else {
                // A short number hides the icon and no longer counts as checked.
                mImgPhoneStatus.setVisibility(View.INVISIBLE);
                mPhoneChecked = false;
                setBtnStatus();
            }
        }
    };

    private class ConfirmTask extends AsyncTask<String, Void, VkontakteException> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showSignupProgress();
            Log.e(TAG, "Start ConfirmTask");
        }

        @Override
        protected VkontakteException doInBackground(String... params) {
            VkontakteException result = null;

            String code = params.length > 0 ? params[0] : "";
            String pass = params.length > 1 ? params[1] : "";

            // The captcha held by the base activity is taken and cleared so it is sent with this
            // one request only; a later request goes without it unless a new captcha is entered.
            Captcha captcha = mCaptcha;
            mCaptcha = null;

            try {
                // The phone number is read from the field at this point; showSignupProgress keeps
                // the field disabled while the task runs.
                getVkApi().authConfirm(mEdtPhone.getText().toString(), code, pass,
                        captcha, TEST_MODE);
            } catch(VkontakteException ex) {
                result = ex;
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(VkontakteException result) {
            super.onPostExecute(result);
            // On success the activity closes and a toast confirms registration; on failure the
            // error goes to onProcessResult, and type 14 first records that the confirm step is
            // the one to retry.
            if(result == null) {
                finish();
                Toast.makeText(SignupActivity.this, "Регистрация успешно выполнена. Вы можете войти.", Toast.LENGTH_LONG)
                        .show();
            } else {
                if(result.getType() == 14) {
                    mCaptchaSrc = CAPCHA_CONFIRM;
                }
                onProcessResult(result);
            }

            Log.e(TAG, "Stop ConfirmTask");
            // Cleared before progress is hidden so a later onCodeEntered can start a fresh
            // confirmation.
            mConfirmTask = null;
            hideSignupProgress();
        }

    }

    private class SignupTask extends AsyncTask<String, Void, VkontakteException> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e(TAG, "Start SignupTask");
            showSignupProgress();
        }

        @Override
        protected VkontakteException doInBackground(String... params) {
            VkontakteException result = null;

            String phone = mEdtPhone.getText().toString();
            String firstname = mEdtName.getText().toString();
            String lastname = mEdtLast.getText().toString();
            // onSignup executes this task without arguments, so sid is empty in the shown calls.
            String sid = params.length > 0 ? params[0] : "";

            Captcha captcha = mCaptcha;
            mCaptcha = null;

            try {
                // The returned SID is stored on the activity; onPostExecute opens the code dialog
                // only if it is non-empty, so a successful call returning an empty SID just ends
                // the progress.
                mSignupSid = getVkApi().authSignup(phone, firstname, lastname, sid, captcha,
                        TEST_MODE);

                Log.e(TAG, "SID " + sid);
            } catch(VkontakteException ex) {
                result = ex;
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(VkontakteException result) {
            super.onPostExecute(result);
            Log.e(TAG, "STOP SignupTask");
            if(result != null) {
                if(result.getType() == 14) {
                    mCaptchaSrc = CAPCHA_SIGNUP;
                }
                onProcessResult(result);
            } else if(!TextUtils.isEmpty(mSignupSid)) {
                showDialog(CodeDialog.DIALOG_CODE);
            }

            // Cleared so the next tap or a captcha retry can start a new signup.
            mSignupTask = null;
            hideSignupProgress();
        }

    }

}

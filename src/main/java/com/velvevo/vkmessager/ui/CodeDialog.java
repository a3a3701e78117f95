/*
 * Collects a confirmation code and a password during sign-up. After the dialog is dismissed, both
 * strings go to SignupActivity.onCodeEntered. One watcher shared by both fields re-checks both
 * lengths on every edit to enable Accept, and each show clears the fields and disables Accept
 * again.
 */
package com.velvevo.vkmessager.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvevo.vkmessager.R;
import com.velvevo.vkmessager.SignupActivity;

public final class CodeDialog extends Dialog {
	
	public static final String TAG = "CodeDialog";

	/**
	 * Dialog id passed to Activity.showDialog; OperationHandler uses it when the server returns
	 * error 1110.
	 */
	public static final int DIALOG_CODE = 112;

	private final EditText mEditText;
	
	private final EditText mEditPass;

	private final Button mButtonAccept;

	private final Button mButtonCancel;

	private final TextView mTxtTitle;

	private SignupActivity mActivity;

	public CodeDialog(Context context, SignupActivity activity) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mActivity = activity;

		setContentView(R.layout.dialog_code);

		setCancelable(true);

		mTxtTitle = (TextView) findViewById(R.id.txt_code_title);
		mButtonAccept = (Button) findViewById(R.id.btn_code_accept);
		mButtonCancel = (Button) findViewById(R.id.btn_code_cancel);
		mEditText = (EditText) findViewById(R.id.edt_signup_code);
		mEditPass = (EditText) findViewById(R.id.edt_signup_password);

		mButtonAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				mActivity.onCodeEntered(mEditText.getText().toString(), mEditPass.getText().toString());
			}
		});

		mButtonAccept.setEnabled(false);

		mButtonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		TextWatcher watcherEdit = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Both limits are strict. Code "1234" (4 characters) with password "abcdefg" (7)
				// enables Accept, while code "123" or a 6-character password keeps it disabled.
				mButtonAccept.setEnabled(mEditText.getText().length() > 3 && mEditPass.getText().length() > 6);
			}
		};

		mEditText.addTextChangedListener(watcherEdit); 
		mEditPass.addTextChangedListener(watcherEdit);
		
		mActivity.setNormalTypeface(mEditText, mEditPass);
		mActivity.setBoldTypeface(mButtonCancel, mButtonAccept, mTxtTitle);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mEditText.setText("");
		mEditPass.setText("");
		// Focus goes back to the code field so each show starts there.
		mEditText.requestFocus();
		mButtonAccept.setEnabled(false);
	}
}

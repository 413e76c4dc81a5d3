package com.drarenex.statussaver;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.drarenex.statussaver.utils.Settings;
import com.drarenex.statussaver.utils.StartActivityUtility;

/**
 * Password lock screen. With no password set it asks for a new one twice, stores it through
 * Settings and returns RESULT_OK with LOGIN_PASSWORD_SET; otherwise it asks for the password and
 * returns RESULT_OK with LOGIN_SUCESSFULL on a match. Back leaves RESULT_CANCELED.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView mMessageTextView;
    private EditText mPasswordEditText;
    private boolean mIsNewPassword;
    // The first entry of a new password, waiting for its confirmation; null before it is given.
    private String mNewPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login_title);

        mMessageTextView = findViewById(R.id.txt_login_message);
        mPasswordEditText = findViewById(R.id.edit_login_password);
        findViewById(R.id.btn_login_ok).setOnClickListener(this);

        // The mode is chosen once, on create, and stays fixed while the screen is open.
        mIsNewPassword = !Settings.isLoginPasswordSet();
        mMessageTextView.setText(mIsNewPassword ? R.string.login_enter_new_password : R.string.login_enter_password);
    }

    @Override
    public void onClick(View v) {
        String password = mPasswordEditText.getText().toString();
        // Empty input counts neither as a password try nor as a first entry.
        if (TextUtils.isEmpty(password)) {
            mPasswordEditText.setError(getString(R.string.login_password_empty));
            return;
        }
        // The field is cleared after each accepted entry, so the first entry is not left visible
        // during confirmation.
        mPasswordEditText.setText("");

        if (!mIsNewPassword) {
            // This is an exact, case-sensitive match. A wrong entry keeps the screen open with an
            // error.
            if (password.equals(Settings.getLoginPassword())) {
                finishWithResult(StartActivityUtility.LOGIN_SUCESSFULL);
            } else {
                mPasswordEditText.setError(getString(R.string.login_password_wrong));
            }
        } else if (mNewPassword == null) {
            // The first entry is held only in this field until it is confirmed.
            mNewPassword = password;
            mMessageTextView.setText(R.string.login_confirm_new_password);
        } else if (mNewPassword.equals(password)) {
            Settings.setLoginPassword(password);
            finishWithResult(StartActivityUtility.LOGIN_PASSWORD_SET);
        } else {
            // Start over: the new password has to be entered twice in a row.
            mNewPassword = null;
            mMessageTextView.setText(R.string.login_enter_new_password);
            mPasswordEditText.setError(getString(R.string.login_passwords_do_not_match));
        }
    }

    private void finishWithResult(String extra) {
        Intent data = new Intent();
        // The extra's key carries the outcome and its value is always true. The caller tells the
        // cases apart by which key is present.
        data.putExtra(extra, true);
        setResult(RESULT_OK, data);
        finish();
    }
}

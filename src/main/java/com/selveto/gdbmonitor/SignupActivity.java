/*
 * Account-creation screen. Tapping signup first opens LicenseActivity for a result with request
 * code 10, and only a RESULT_OK reply for that code runs signup. signup validates the fields, then
 * calls WebService.registerWithEmail behind a non-cancelable progress dialog. validate returns a
 * status code that signup maps to a message, and the server outcome goes to onSignupSuccess or
 * onSignupFailed. The login link just finishes this screen.
 */
package com.selveto.gdbmonitor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selveto.gdbmonitor.WebServiceResponse.WSDetailedError;
import com.selveto.gdbmonitor.WebServiceResponse.WSErrorListener;
import com.selveto.gdbmonitor.WebServiceResponse.WSListener;
import com.selveto.util.DialogClicked;
import com.selveto.util.DialogUtil;
import com.selveto.util.Log;

public class SignupActivity extends AppCompatActivity {
    private static final String TAG = "SignupActivity";

    @InjectView(R.id.input_email) EditText _emailText;
    @InjectView(R.id.input_password) EditText _passwordText;
    @InjectView(R.id.btn_signup) Button _signupButton;
    @InjectView(R.id.link_login) TextView _loginLink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        ButterKnife.inject(this);

        _signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignupActivity.this, LicenseActivity.class);
                // Request code 10 is the value onActivityResult checks, so changing one requires
                // changing the other.
                startActivityForResult(intent, 10);
            }
        });

        _loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish the registration screen and return to the Login activity
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a non-OK result, leaves the screen unchanged without
        // registering.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                signup();
            }
        }
    }

    public void signup() {
        Log.d(TAG, "Signup");
        int validatation = validate();
        // Codes come from validate: 1 means bad email format, 2 a short password, 3 an upper-case
        // letter in the email, and 0 a pass. Code 3 uses a plain alert, while 1 and 2 go through
        // onSignupFailed.
        if (validatation == 1) {
            onSignupFailed("Invalid email address format");
            return;
        }
        if (validatation == 3) {
            DialogUtil.showAlert("Please avoid using upper case letters in your email address.", SignupActivity.this);
            return;
        }
        if (validatation == 2) {
            onSignupFailed("The password must be at least 8 characters in length");
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(SignupActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Creating Account...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Sent untrimmed, exactly as validated.
        String name = _emailText.getText().toString();
        String password = _passwordText.getText().toString();
        WebService.sharedWebService().registerWithEmail(this, name, password, new WSListener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                onSignupSuccess();
            }
        },new WSErrorListener<WSDetailedError>() {
            @Override
            public void onErrorResponse(WSDetailedError error) {
                // The server error text goes through onSignupFailed, which rewords the
                // duplicate-account message.
                onSignupFailed(error.getMessage());
                progressDialog.dismiss();
            }
        });
    }

    public void onSignupSuccess() {
        DialogUtil.showInfo("We have sent you a verification email. " +
                "Please click the verification link, then come back here to login with your email and password. " +
                "If you do not see the email in your inbox, please check your spam or junk folder or contact us at " +
                "support@helpdesk.example.", this, new DialogClicked() {
            @Override
            public void okClicked() {
                // Opens LoginActivity without finishing this screen.
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(i);
            }
        });
    }

    public void onSignupFailed(String errorMsg) {
        String msg = errorMsg;
        // This is a substring match, so any server message containing that phrase is replaced by
        // the email-address wording.
        if (errorMsg.contains("Account already exists for this username")) {
            msg = "Account already exists for this email address";
        }
        DialogUtil.showInfo(msg, this, new DialogClicked() {
            @Override
            public void okClicked() {
            }
        });
    }

    public int validate() {

        String emailText = _emailText.getText().toString();
        String password = _passwordText.getText().toString();

        if(hasUpperCaseLetter(emailText)) {
            return 3;
        }

        if (emailText.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
            _emailText.setError("Enter a valid email address");
            return 1;
        }
        else {
            _emailText.setError(null);
        }


        // Length counts chars: a 7-character password returns 2, and an 8-character one passes.
        if(password.isEmpty() || password.length() < 8) {
            _passwordText.setError("The password must be at least 8 characters in length");
            return 2;
        }

        _passwordText.setError(null);

        return 0;
    }

    /**
     * Only ASCII 'A' to 'Z' count, so an accented capital such as 'É' is not detected; null
     * returns false.
     */
    public boolean hasUpperCaseLetter(String string) {
        if(string == null) {
            return false;
        }
        for (int i = 0; i < string.length(); i++) {
            if(string.charAt(i) >= 'A' && string.charAt(i) <= 'Z') {
                return true;
            }
        }
        return false;
    }
}

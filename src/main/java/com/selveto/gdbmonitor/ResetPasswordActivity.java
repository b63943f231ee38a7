/*
 * Screen where a user asks for a password-reset email. The button handler checks the trimmed
 * address with validateEmail, stops with an alert when it fails, and otherwise sends it to
 * WebService.sendResetPasswordEmail behind a non-cancelable progress dialog. On success an info
 * dialog explains the next steps and closing it finishes the activity. On error the dialog is
 * dismissed, an alert is shown and the user can try again.
 */
package com.selveto.gdbmonitor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selveto.util.DialogClicked;
import com.selveto.util.DialogUtil;

public class ResetPasswordActivity extends AppCompatActivity {
    private static final String TAG = "ResetPasswordActivity";

    @InjectView(R.id.resetPasswordButton) Button _resetPasswordButton;
    @InjectView(R.id.resetPasswordEmailEdit) EditText _emailTextEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpassword);
        ButterKnife.inject(this);

        _resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ResetPasswordActivity activity = ResetPasswordActivity.this;
                if (!validateEmail(_emailTextEdit.getText().toString().trim())) {
                    DialogUtil.showAlert("Please enter the correct email address", ResetPasswordActivity.this);
                    return;
                }

                final ProgressDialog progressDialog = new ProgressDialog(ResetPasswordActivity.this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Resetting password...");
                progressDialog.setCancelable(false);
                // Shown only after validation passes, so an invalid address never leaves a dialog
                // open.
                progressDialog.show();

                WebService service = WebService.sharedWebService();
                service.sendResetPasswordEmail(activity, _emailTextEdit.getText().toString().trim(), new WebServiceResponse.WSListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        DialogUtil.showInfo("We have sent you a reset password email. " +
                                "After you have reset the password, login with your new password to continue. " +
                                "If you do not see the email, please take a look at the spam folder. " +
                                "If you would like to request another reset password email, please tab 'Forgot you password?' again.",
                                ResetPasswordActivity.this, new DialogClicked() {
                                    @Override
                                    public void okClicked() {
                                        finish();
                                    }
                                });
                    }
                }, new WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError>() {
                    @Override
                    public void onErrorResponse(WebServiceResponse.WSDetailedError error) {
                        // The screen stays open with the entered address so the user can retry.
                        progressDialog.dismiss();
                        DialogUtil.showAlert("Error resetting password.", ResetPasswordActivity.this);
                    }

                });
            }
        });
    }

    /**
     * Returns false for an empty string or one the platform email pattern does not match as a
     * whole, e.g. 'name@' fails. The argument must not be null, since isEmpty is called on it.
     */
    public boolean validateEmail(String email) {
        boolean valid = true;
        String emailText = email;
        if (emailText.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
            valid = false;
        }
        return valid;
    }
}

/*
 * Screen that asks the server to send another verification email, using the email and password
 * handed over by the launching intent. onCreate sets the layout, binds the views with ButterKnife,
 * then wires the two buttons: one simply closes the screen, the other runs two
 * resendVerificationEmail calls in a row behind a progress dialog. Only when both calls succeed is
 * a confirmation shown, and closing it finishes the activity. A failure in either call shows an
 * alert and leaves the screen open.
 */
package com.selveto.gdbmonitor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selveto.gdbmonitor.WebServiceResponse.WSDetailedError;
import com.selveto.gdbmonitor.WebServiceResponse.WSErrorListener;
import com.selveto.gdbmonitor.WebServiceResponse.WSListener;
import com.selveto.util.DialogClicked;
import com.selveto.util.DialogUtil;
import com.selveto.util.Log;

public class ResendVerificationActivity extends AppCompatActivity {
    private static final String TAG = "ResendVerification";

    @InjectView(R.id.btn_login) Button _loginButton;
    @InjectView(R.id.btn_send_verification) Button _sendVerficationButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_verificatioin_email);
        // Must follow setContentView, since the injector looks the buttons up in the inflated
        // layout.
        ButterKnife.inject(this);
        // getStringExtra yields null when the extra is absent; both values are captured by the
        // click listener below and passed to the web service unchanged.
        final String email = getIntent().getStringExtra("email");
        final String password = getIntent().getStringExtra("password");
        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close this screen and go back to the previous one
                finish();
            }
        });

        _sendVerficationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClicked");
                final ProgressDialog progressDialog = new ProgressDialog(ResendVerificationActivity.this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Sending another verification email...");
                // Not cancelable, so the user cannot dismiss it; every callback path below
                // dismisses it before showing a dialog.
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The first call passes 1; the second call, with 0, is made only from this success
                // callback, so the two requests run strictly in order.
                WebService.sharedWebService().resendVerificationEmail(ResendVerificationActivity.this, email, password, 1, new WSListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        WebService.sharedWebService().resendVerificationEmail(ResendVerificationActivity.this, email, password, 0, new WSListener<String>() {
                            @Override
                            public void onResponse(String response) {
                                progressDialog.dismiss();
                                DialogUtil.showInfo("We have sent you another verification email. " +
                                        "Please click the verification link in the email, then come back " +
                                        "here to login with your email and password.",
                                        ResendVerificationActivity.this, new DialogClicked() {
                                            @Override
                                            public void okClicked() {
                                                // Finishing only after OK keeps the message on
                                                // screen until the user has acknowledged it.
                                                finish();
                                            }
                                        });

                            }
                        },new WSErrorListener<WSDetailedError>() {
                            @Override
                            public void onErrorResponse(WSDetailedError error) {
                                progressDialog.dismiss();
                                DialogUtil.showAlert("Error sending another verification email.", ResendVerificationActivity.this);
                            }
                        });
                    }
                }, new WSErrorListener<WSDetailedError>() {
                    // Handles failure of the first call; the second call has its own handler with
                    // the same message.
                    @Override
                    public void onErrorResponse(WSDetailedError error) {
                        progressDialog.dismiss();
                        DialogUtil.showAlert("Error sending another verification email.", ResendVerificationActivity.this);
                    }
                });
            }
        });
    }
}

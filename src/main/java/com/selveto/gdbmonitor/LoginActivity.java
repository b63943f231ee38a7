/*
 * Checks the typed email and password, then signs in through the shared WebService in nested
 * callbacks: createAccessToken, then getCurrentUser, then onUserLoaded. onUserLoaded either logs
 * out and opens ResendVerificationActivity, or caches the user in StarterApplication and links the
 * push installation before showDeviceList. One ProgressDialog, created in login and kept in
 * _progressDialog, stays up across that chain, and each path that ends the chain dismisses it. The
 * views are set by ButterKnife.inject in onCreate, so onCreate must run before any click handler
 * or login.
 */
package com.selveto.gdbmonitor;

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
import com.selveto.gdbmonitor.WebServiceResponse.WSError;
import com.selveto.gdbmonitor.WebServiceResponse.WSErrorListener;
import com.selveto.gdbmonitor.WebServiceResponse.WSListener;
import com.selveto.gdbmonitor.model.UserData;
import com.selveto.util.DialogUtil;
import com.selveto.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Logs in with email and password. An unverified email leads to ResendVerificationActivity; a
 * verified user gets this phone's push installation linked and lands on the device list.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";

    /**
     * These fields are package-private so LoginActivity$$ViewInjector can assign them directly.
     * Each is null until ButterKnife.inject runs, and null again after the injector's reset.
     */
    @InjectView(R.id.input_email) EditText _emailText;
    @InjectView(R.id.input_password) EditText _passwordText;
    @InjectView(R.id.btn_login) Button _loginButton;
    @InjectView(R.id.link_forgot_password) TextView _forgotPasswordLink;
    @InjectView(R.id.link_signup) TextView _signupLink;

    /**
     * A new dialog is made for each attempt that passes the field checks. Only the callbacks of
     * that attempt read it, so it has always been set by then.
     */
    private ProgressDialog _progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // This must follow setContentView, because the views are looked up in the layout it sets.
        ButterKnife.inject(this);

        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        _forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ResetPasswordActivity.class));
            }
        });

        _signupLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, SignupActivity.class));
            }
        });
    }

    public void login() {
        Log.d(TAG, "Login");
        final String email = _emailText.getText().toString().trim();
        final String password = _passwordText.getText().toString();

        // Both checks run before any dialog or request. An address such as "not an email" just
        // shows an alert and leaves the screen as it was.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            DialogUtil.showAlert("Please enter the correct email address", this);
            return;
        }
        if (password.isEmpty()) {
            DialogUtil.showAlert("Please enter your password", this);
            return;
        }

        _progressDialog = new ProgressDialog(this);
        _progressDialog.setIndeterminate(true);
        _progressDialog.setMessage("Logging in...");
        // Back cannot dismiss the dialog; only the callbacks below end it.
        _progressDialog.setCancelable(false);
        _progressDialog.show();

        // The token string in the response is not read here; success alone leads on to fetching
        // the current user.
        WebService.sharedWebService().createAccessToken(this, email, password, new WSListener<String>() {
            @Override
            public void onResponse(String response) {
                WebService.sharedWebService().getCurrentUser(LoginActivity.this, new WSListener<UserData>() {
                    @Override
                    public void onResponse(UserData userData) {
                        onUserLoaded(userData, email, password);
                    }
                }, new WSErrorListener<WSError>() {
                    @Override
                    public void onErrorResponse(WSError error) {
                        _progressDialog.dismiss();
                        DialogUtil.showAlert("Cannot get user data", LoginActivity.this);
                    }
                });
            }
        }, new WSErrorListener<WSDetailedError>() {
            @Override
            public void onErrorResponse(WSDetailedError error) {
                _progressDialog.dismiss();
                // Shows the service's own text, for example "Invalid email or password." for a
                // wrong password.
                DialogUtil.showAlert(error.getMessage(), LoginActivity.this);
            }
        });
    }

    private void onUserLoaded(UserData userData, String email, String password) {
        // Boolean.FALSE.equals lets a null emailVerified pass as verified, so only an explicit
        // false takes this branch.
        if (Boolean.FALSE.equals(userData.getEmailVerified())) {
            _progressDialog.dismiss();
            // Logging out leaves no session behind for an unverified account. The credentials go
            // to the next screen in the extras "email" and "password".
            WebService.sharedWebService().logout(this);
            Intent intent = new Intent(this, ResendVerificationActivity.class);
            intent.putExtra("email", email);
            intent.putExtra("password", password);
            startActivity(intent);
            return;
        }

        ((StarterApplication) getApplication()).setUserData(userData);
        // The device list shows once the installation is linked, whether or not that succeeded:
        // setInstallationInfo records its own failures in the event log.
        WebService.sharedWebService().setInstallationInfo(this,
                new ArrayList<String>(Arrays.asList(userData.getSubscribedDeviceIds())), userData.getId(),
                new WSListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showDeviceList();
                    }
                }, new WSErrorListener<WSDetailedError>() {
                    @Override
                    public void onErrorResponse(WSDetailedError error) {
                        showDeviceList();
                    }
                });
    }

    private void showDeviceList() {
        _progressDialog.dismiss();
        Intent intent = new Intent(this, MainActivity.class);
        // a new task: neither FirstActivity nor this screen stays on the back stack
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Closes this screen at once, whichever outcome of the installation link led here.
        finish();
    }
}

/*
 * Settings screen that shows the app version, the signed-in user's email and a logout button.
 * onCreate binds the views and builds the version label from the package info. It then starts a
 * getCurrentUser request behind a non-cancelable progress dialog that both callbacks dismiss.
 * Logout asks for confirmation first and, on yes, calls WebService.logout and finishes the
 * activity.
 */
package com.selveto.gdbmonitor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selveto.gdbmonitor.model.UserData;
import com.selveto.util.DialogUtil;
import com.selveto.util.Log;

public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = "SettingsActivity";

    @InjectView(R.id.btn_logout) Button _logoutButton;
    @InjectView(R.id.settings_textview_useremail) TextView _emailTextView;
    @InjectView(R.id.settings_textview_appversion) TextView _appVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ButterKnife.inject(this);
        setTitle("Settings");
        // Cleared so no text from the layout shows while the user request is pending; it stays
        // empty if the request fails.
        _emailTextView.setText("");
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            int code = pInfo.versionCode;
            // The label is the version name followed by the code in parentheses, e.g. name V and
            // code N give 'V(N)'.
            _appVersion.setText(version + "(" + code + ")");
            String version_text = version + "(" + code + ")";
            // Both flags append to the same string, so with both on the label becomes 'V(N)(using
            // staging server)(For Factory)'; each setText replaces the previous one.
            if (StarterApplication.GDB_MONITOR_USE_STAGING) {
                version_text = version_text + "(using staging server)";
                _appVersion.setText(version_text);
            }
            if (StarterApplication.FACTORY_TEST) {
                version_text = version_text + "(For Factory)";
                _appVersion.setText(version_text);
            }
        }
        catch(PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version view keeps its layout text and only a log
            // entry is written.
            Log.e(TAG, e.getMessage());
        }
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Getting Information...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        WebService.sharedWebService().getCurrentUser(this, new WebServiceResponse.WSListener<UserData>() {
            @Override
            public void onResponse(UserData response) {
                // The email is set before the dialog is dismissed, so it is already visible when
                // the dialog goes away.
                _emailTextView.setText(response.getEmail());
                progressDialog.dismiss();
            }
        }, new WebServiceResponse.WSErrorListener<WebServiceResponse.WSError>() {
            @Override
            public void onErrorResponse(WebServiceResponse.WSError error) {
                progressDialog.dismiss();
                DialogUtil.showAlert("Error retrieving Email info", SettingsActivity.this);
            }
        });
        _logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only BUTTON_POSITIVE acts; the negative button and any other choice do nothing
                // here.
                DialogUtil.showYesNo("Are you sure you want to logout?", SettingsActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                WebService.sharedWebService().logout(SettingsActivity.this);
                                SettingsActivity.this.finish();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                });
            }
        });
    }
}

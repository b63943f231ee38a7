/*
 * Lets the user set or remove the IFTTT webhook URL for one device. onCreate reads the device id
 * and current URL from the intent extras and shows the URL in the edit field. Save runs a local
 * prefix check, then asks the web service to validate the URL, and only its success callback goes
 * on to validateSuccess, which stores the URL against the device. Remove asks for confirmation,
 * then stores an empty string through the same web service call. Each server call shows an
 * indeterminate progress dialog, which both the response callback and the error callback dismiss.
 */
package com.selveto.gdbmonitor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selveto.util.DialogUtil;

public class IFTTTSettingsActivity extends AppCompatActivity {

    /**
     * _deviceId is sent with every update call; both fields start empty and are overwritten from
     * the extras in onCreate.
     */
    private String _deviceId = "";
    private String _deviceIFTTTUrl = "";


    private static final String TAG = "IFTTTSettingsActivity";

    /**
     * The injected fields are not private because the generated injector assigns them directly.
     */
    @InjectView(R.id.IFTTTURLEdit)
     EditText _iftttUrlEdit;


    @InjectView(R.id.updateIFTTTSaveButton)
     Button _saveButton;

    @InjectView(R.id.IFTTTRemoveButton)
    Button _removeButton;

    @InjectView(R.id.iftttsetupguide)
    Button _guideButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ifttt);

        // Must run after setContentView so the views exist to be found; until it runs the four
        // fields are null and the listener setup below would fail.
        ButterKnife.inject(this);

        // getExtras is called without a null check, so the starting intent must carry extras; a
        // missing key just yields a null string.
        _deviceId = (String) getIntent().getExtras().get("deviceId");
        _deviceIFTTTUrl = (String) getIntent().getExtras().get("deviceIFTTTUrl");

        _iftttUrlEdit.setText(_deviceIFTTTUrl);

        _guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://forum.vendor.example/ifttt-setup-guide/"));
                startActivity(i);

            }

        });

        _saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trimming stops pasted leading or trailing whitespace from reaching the check or
                // the server.
                final String newIFTTTUrl = _iftttUrlEdit.getText().toString().trim();

                // The local check only requires the trigger prefix to occur somewhere in the text;
                // anything that passes still goes to the server for validation before being saved.
                if (!newIFTTTUrl.contains("https://maker.ifttt.com/trigger/")){

                    DialogUtil.showAlert("Please enter a valid IFTTT URL. It should start with https://maker.ifttt.com/trigger/", IFTTTSettingsActivity.this);
                    return;
                }

                final ProgressDialog progressDialog = new ProgressDialog(IFTTTSettingsActivity.this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Validating IFTTT URL...");
                progressDialog.show();


                // Saving is reached only from the success callback, so a URL the server rejects is
                // never sent to setDeviceIFTTTInformation.
                WebService.sharedWebService().validateIFTTTUrl(IFTTTSettingsActivity.this, newIFTTTUrl, new WebServiceResponse.WSListener<String>() {
                    @Override
                    public void onResponse(String s) {
                        progressDialog.dismiss();
                        validateSuccess();
                    }
                }, new WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError>() {
                    @Override
                    public void onErrorResponse(WebServiceResponse.WSDetailedError wsError) {
                        progressDialog.dismiss();
                        DialogUtil.showAlert("The URL you have provided is invalid." +
                                "Please copy and paste the link as shown on the IFTTT portal.", IFTTTSettingsActivity.this);
                    }
                });


            }
        });

        _removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogUtil.showYesNo("Are you sure you want to remove IFTTT configurations for this device?", IFTTTSettingsActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            requestRemoveConfirmed();


                    }
                });



            }
        });


    }

    /**
     * Reads the edit field again instead of receiving the validated string, so text changed while
     * validation ran is what gets saved.
     */
    private void validateSuccess(){

        final String newIFTTTUrl = _iftttUrlEdit.getText().toString().trim();

        final ProgressDialog progressDialog = new ProgressDialog(IFTTTSettingsActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Updating device IFTTT information...");
        progressDialog.show();

        // Arguments go URL first, then device id; the remove path calls the same method with an
        // empty URL.
        WebService.sharedWebService().setDeviceIFTTTInformation(IFTTTSettingsActivity.this, newIFTTTUrl, _deviceId, new WebServiceResponse.WSListener<String>() {
            @Override
            public void onResponse(String s) {

                progressDialog.dismiss();
                updateSuccess();

            }
        }, new WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError>() {
            @Override
            public void onErrorResponse(WebServiceResponse.WSDetailedError wsError) {
                progressDialog.dismiss();

                DialogUtil.showAlert("Error saving the IFTTT information", IFTTTSettingsActivity.this);
            }
        });

    }

    /**
     * Shared by save and remove, so both show the same "updated" message; a null listener is
     * passed.
     */
    private void updateSuccess(){

        DialogUtil.showInfo("Congratulations! You have successfully updated IFTTT information for this device.", this, null);


    }


    /**
     * The field is cleared before the server call, so it stays empty even if the removal fails.
     */
    private void requestRemoveConfirmed(){
        _iftttUrlEdit.setText("");

        final ProgressDialog progressDialog = new ProgressDialog(IFTTTSettingsActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Removing device IFTTT information...");
        progressDialog.show();

        // An empty string as the URL is how removal is expressed; there is no separate remove
        // call.
        WebService.sharedWebService().setDeviceIFTTTInformation(IFTTTSettingsActivity.this, "", _deviceId, new WebServiceResponse.WSListener<String>() {
            @Override
            public void onResponse(String s) {

                progressDialog.dismiss();
                updateSuccess();

            }
        }, new WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError>() {
            @Override
            public void onErrorResponse(WebServiceResponse.WSDetailedError wsError) {
                progressDialog.dismiss();

                DialogUtil.showAlert("Error removing the IFTTT information", IFTTTSettingsActivity.this);
            }
        });

    }

}

/*
 * Shows and edits one monitoring device: onCreate reads the device's values from the launching
 * intent's extras into fields, fills the name box, wires the buttons and asks the web service for
 * the latest firmware version. That reply decides whether the upgrade button is enabled. Renaming,
 * requesting an upgrade and removing each go through WebService behind a ProgressDialog that both
 * the success and error callbacks dismiss; on success an info dialog finishes the activity once OK
 * is tapped. The settings, IFTTT and support buttons open other screens and forward some of the
 * stored extras, and onResume warns about low battery or weak signal using the same values.
 */
package com.selveto.gdbmonitor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selveto.util.DialogClicked;
import com.selveto.util.DialogUtil;
import com.selveto.util.Log;

public class UpdateDeviceInfoActivity extends AppCompatActivity {

    /** Debug tag */
    private static final String TAG = "UpdateDeviceInfoActivity";

    /** Device id */
    private String _deviceId = null;
    /**
     * Used only by removeDevice, while _deviceId identifies the device for renaming, upgrade
     * requests and the settings screens.
     */
    private String _deviceObjectId = null;
    /** Device label */
    private String _deviceName = null;
    /**
     * Compared against the latest version returned by the server and shown after the hardware
     * version in the version text.
     */
    private int _currentFirmwareVersion=0;
    /**
     * Set from an extra that may be absent; onCreate replaces null with false because the value is
     * unboxed in the version callback.
     */
    private Boolean _deviceFirmwareUpgradeNeeded = false;
    /**
     * Read from the "battery" extra without a null check and unboxed in comparisons, so that extra
     * must be present: at most 70 blocks upgrades, below 10 triggers the battery warning.
     */
    private Double _batteryPercent = 0.0;
    /**
     * Stays 0 when the extra is missing; 0 makes the version display fall back to "1." and is
     * still passed to the latest-version lookup.
     */
    private int _hwversion=0;
    /**
     * Overwritten from the extra in onCreate, so it becomes null when the extra is absent, and is
     * passed on as is to IFTTTSettingsActivity.
     */
    private String _deviceIFTTTUrl="";
    /**
     * Keeps 0 when the extra is missing, which never triggers the weak-signal warning in onResume
     * (threshold below -70).
     */
    private Integer _signalStrength=0;
    /**
     * Only forwarded to DeviceSettingsActivity; keeps false when the extra is absent.
     */
    private Boolean _omitInitialNotification=false;
    /**
     * These injected views are null until ButterKnife.inject runs in onCreate.
     */
    @InjectView(R.id.updatedeviceEdit)
    EditText _deviceNameTextEdit;
    @InjectView(R.id. updatedeviceSaveButton) Button _saveButton;
    @InjectView(R.id.updatedeviceRemoveButton) TextView _removeButton;
    @InjectView(R.id.updatedeviceFirmwareVersionText) TextView _firmwareVersionText;
    @InjectView(R.id.firmwareUpdateRequestButton) Button _requestFirmwareUpdateButton;
    @InjectView(R.id.isUpgradedNeededText) TextView _isUpgradeNeededText;
    @InjectView(R.id.deviceSettingsButton) Button _deviceSettingsButton;
    @InjectView(R.id.iftttSettingsButton) Button _iftttSettingsButton;
    @InjectView(R.id.deviceSettingsCustomerSupport) Button _customerSupportButton;
    /**
     * Filled from the "notificationinterval" extra, falling back to 15 when absent, and forwarded
     * to DeviceSettingsActivity.
     */
    private Integer _repeatInterval;

    /**
     * Order matters: the layout must be set before injection, and the fields must be read before
     * the listeners and the version callback use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_update_device_info);
        // Injection finds the views inside the layout just set, so it must follow setContentView.
        ButterKnife.inject(this);
        // getExtras() is used without a null check, so this screen must be started with extras;
        // each cast requires the extra to hold exactly that type.
        _deviceId = (String) getIntent().getExtras().get("deviceId");
        _deviceObjectId = (String) getIntent().getExtras().get("deviceObjectId");
        _deviceName = (String) getIntent().getExtras().get("deviceName");
        // Unboxed into an int, so a missing "firmwareVersion" extra fails here.
        _currentFirmwareVersion =  (Integer) getIntent().getExtras().get("firmwareVersion");
        _deviceFirmwareUpgradeNeeded = (Boolean)getIntent().getExtras().get("deviceFirmwareUpgradeNeeded");
        _repeatInterval = (Integer)getIntent().getExtras().get("notificationinterval");
        _batteryPercent = (Double)getIntent().getExtras().get("battery");
        // These three extras are optional; when absent the field keeps its initial default.
        if(getIntent().getExtras().get("hwversion")!= null)
            _hwversion =  (Integer)getIntent().getExtras().get("hwversion");
        if(getIntent().getExtras().get("signalStrength")!= null)
            _signalStrength = (Integer)getIntent().getExtras().get("signalStrength");
        if(getIntent().getExtras().get("omitInitialNotification")!= null)
            _omitInitialNotification = (Boolean)getIntent().getExtras().get("omitInitialNotification");
        _deviceIFTTTUrl = (String)getIntent().getExtras().get("deviceIFTTTUrl");
        if(_repeatInterval == null)
            _repeatInterval = 15;
        if(_deviceFirmwareUpgradeNeeded == null)
            _deviceFirmwareUpgradeNeeded = false;
        _deviceNameTextEdit.setText(_deviceName);
        this.setTitle("Update Device Information");
        // The upgrade flow: battery gate, progress dialog, confirmation, then the request.
        this._requestFirmwareUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: battery 70.0 shows the alert and stops, while 70.5 continues to the
                // confirmation.
                if(_batteryPercent <= 70) {
                    DialogUtil.showAlert("The battery needs to be more than 70% for firmware upgrade", UpdateDeviceInfoActivity.this);
                    return;
                }
                // The progress dialog is shown before the yes/no question, so it stays up behind
                // it; the "no" branch, the success callback and the error callback each dismiss
                // it.
                final ProgressDialog dialog = new ProgressDialog(UpdateDeviceInfoActivity.this);
                dialog.setIndeterminate(true);
                dialog.setMessage("Requesting firmware upgrade...");
                dialog.show();

                DialogUtil.showYesNo("Are you sure you want to upgrade the firmware?",
                        UpdateDeviceInfoActivity.this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The request is keyed by _deviceId; the success message
                                    // explains that the device applies the update later, not
                                    // immediately.
                                    WebService.sharedWebService().requestDeviceFirmwareUpdate(
                                            UpdateDeviceInfoActivity.this, _deviceId,
                                            new WebServiceResponse.WSListener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    dialog.dismiss();
                                                    DialogUtil.showInfo("You have successfully requested firmware update for this device. Next time when you operate the garage door, the device will automatically update its firmware to the latest version. Until then, the firmware will remain the same.",UpdateDeviceInfoActivity.this, new DialogClicked(){
                                                        @Override
                                                        public void okClicked() {
                                                            UpdateDeviceInfoActivity.this.finish();
                                                        }
                                                    });
                                                }
                                            },
                                            new WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError>() {
                                                @Override
                                                public void onErrorResponse(WebServiceResponse.WSDetailedError wsError) {
                                                    dialog.dismiss();
                                                    DialogUtil.showAlert("Error requesting firmware upgrade", UpdateDeviceInfoActivity.this);
                                                }
                                            }
                                    );
                                } else {
                                    // Any answer other than the positive button only closes the
                                    // waiting dialog.
                                    dialog.dismiss();
                                }
                            }
                        }
                );

            }
        });

        this._saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Validation example: a 31-character label passes, while an empty label or one of
                // 32 or more characters shows the alert and sends nothing.
                final String deviceNewName = UpdateDeviceInfoActivity.this._deviceNameTextEdit.getText().toString();

                if(deviceNewName == null || deviceNewName.equals("") || deviceNewName.length()>=32) {
                    DialogUtil.showAlert("Invalid label, Please make sure label is not empty and the number characters should be less than 32.", UpdateDeviceInfoActivity.this);
                    return;
                }
                final ProgressDialog dialog = new ProgressDialog(UpdateDeviceInfoActivity.this);
                dialog.setIndeterminate(true);
                dialog.setMessage("Updating Label...");
                dialog.show();
                // Sends the new label with _deviceId; _deviceName itself is not updated, since the
                // activity finishes after success.
                WebService.sharedWebService().setDeviceInformation(UpdateDeviceInfoActivity.this, deviceNewName,
                        UpdateDeviceInfoActivity.this._deviceId,new WebServiceResponse.WSListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dialog.dismiss();
                        DialogUtil.showInfo("Label changed Successfully", UpdateDeviceInfoActivity.this, new DialogClicked() {
                            @Override
                            public void okClicked() {
                                UpdateDeviceInfoActivity.this.finish();
                            }
                        });
                    }
                }, new WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError>() {
                            @Override
                            public void onErrorResponse(WebServiceResponse.WSDetailedError wsError) {
                                dialog.dismiss();
                                // Shows the error's toString(), which for an exception is its
                                // class name followed by its message.
                                DialogUtil.showAlert(wsError.toString(), UpdateDeviceInfoActivity.this);
                            }
                        }
                );
            }
        });

        this._removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeButtonClickHandler();
            }
        });
        // Captured so the anonymous listeners below can use the activity as the Intent context,
        // where this would be the listener.
        final Activity that = this;
        // Forwards the values read in onCreate; since the fields are never refreshed, changes made
        // on the settings screen are not reflected here.
        this._deviceSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(that, DeviceSettingsActivity.class);
                i.putExtra("notificationinterval", _repeatInterval);
                i.putExtra("deviceId", _deviceId);
                i.putExtra("omitInitialNotification", _omitInitialNotification);
                startActivity(i);
            }
        });

        this._iftttSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(that, IFTTTSettingsActivity.class);
                i.putExtra("deviceId", _deviceId);
                i.putExtra("deviceIFTTTUrl", _deviceIFTTTUrl);
                startActivity(i);
            }
        });
        this._customerSupportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(that, CustomerSupportActivity.class);
                startActivity(i);
            }
        });

        // Non-cancelable, so the screen stays blocked until the latest-version lookup answers;
        // both callbacks dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(UpdateDeviceInfoActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Getting Information...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Asks for the newest firmware version for the "gdbmonitor" product and this hardware
        // version; the Integer reply is the version to compare.
        WebService.sharedWebService().getDeviceLatestFirmwareVersion(
                UpdateDeviceInfoActivity.this, "gdbmonitor",  this._hwversion,
                new WebServiceResponse.WSListener<Integer>() {
                    @Override
                    public void onResponse(Integer response) {
                        // Example: hardware 2 with firmware 5 shows "2.5"; hardware 0 with
                        // firmware 5 shows "1.5".
                        if(_hwversion != 0)
                            _firmwareVersionText.setText("Device current firmware version:"+_hwversion+"."+_currentFirmwareVersion);
                        else
                            _firmwareVersionText.setText("Device current firmware version:"+"1."+_currentFirmwareVersion);
                        // Example: current 5, latest 6 enables the button; if an upgrade was
                        // already requested, the button is relabelled, disabled and dimmed to
                        // alpha 0.2.
                        if(_currentFirmwareVersion < response) {
                            _isUpgradeNeededText.setText("New device firmware is available");
                            _requestFirmwareUpdateButton.setEnabled(true);
                            if(_deviceFirmwareUpgradeNeeded ) {
                                _requestFirmwareUpdateButton.setText("Firmware Upgrade Requested");
                                _requestFirmwareUpdateButton.setEnabled(false);
                                _requestFirmwareUpdateButton.setAlpha((float)0.2);
                            }
                        } else {
                            // Covers current equal to or above latest, e.g. current 6, latest 6.
                            _requestFirmwareUpdateButton.setEnabled(false);
                            _requestFirmwareUpdateButton.setAlpha((float)0.2);
                            _isUpgradeNeededText.setText("This device firmware is up to date.");
                        }
                        progressDialog.dismiss();
                    }
                }, new WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError>() {
                    @Override
                    public void onErrorResponse(WebServiceResponse.WSDetailedError wsError) {
                        // On failure, the version is shown as unavailable and upgrading is
                        // disabled; the upgrade-needed text is left as it was.
                        _firmwareVersionText.setText("Device current firmware version:"+"Not Available");
                        _requestFirmwareUpdateButton.setEnabled(false);
                        _requestFirmwareUpdateButton.setAlpha((float)0.2);
                        progressDialog.dismiss();
                    }
                }
        );
    }

    /**
     * Runs on every return to this screen, including back from the settings screens, so the same
     * alert can appear repeatedly. Battery is checked first: with battery 5 and signal -80, only
     * the battery warning shows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(this._batteryPercent < 10) {
            DialogUtil.showAlert("Please change batteries. This can affect the stability of your monitor.", UpdateDeviceInfoActivity.this);
        }
        else if(this._signalStrength < -70) {
            DialogUtil.showAlert("The Wi-Fi signal for your monitor is low. This can affect the stability of your monitor. You can improve the Wi-Fi signal strength by moving your router closer to your garage or install a Wi-Fi extender.", UpdateDeviceInfoActivity.this);
        }
    }

    /**
     * Asks for confirmation because removal also factory-resets the device; only the positive
     * button sends the request.
     */
    private void removeButtonClickHandler() {

        DialogUtil.showYesNo("Are you sure you want to remove this device? By removing, this will cause a device factory reset.",
                this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            final ProgressDialog progressDialog = new ProgressDialog(UpdateDeviceInfoActivity.this);
                            // Not cancelable, so the user cannot leave the screen while the
                            // removal request is pending.
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage("Removing the device");
                            progressDialog.show();
                            // Removal is keyed by _deviceObjectId, not _deviceId.
                            WebService.sharedWebService().removeDevice(UpdateDeviceInfoActivity.this,
                                    _deviceObjectId,new WebServiceResponse.WSListener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            progressDialog.dismiss();
                                            DialogUtil.showInfo("You have successfully removed this device from your collection. To factory reset immediately, reconnect the batteries and wait for a long beep and followed by two short beeps.", UpdateDeviceInfoActivity.this, new DialogClicked() {
                                                @Override
                                                public void okClicked() {
                                                    UpdateDeviceInfoActivity.this.finish();
                                                }
                                            });
                                        }
                                    }, new WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError>() {
                                        @Override
                                        public void onErrorResponse(WebServiceResponse.WSDetailedError wsError) {
                                            // The full error goes only to the log; the user sees a
                                            // generic failure message.
                                            Log.e(TAG, wsError.toString());
                                            progressDialog.dismiss();
                                            DialogUtil.showAlert("Failed to remove the device", UpdateDeviceInfoActivity.this);
                                        }
                                    }
                            );
                        }
                    }
                }
        );
    }
}

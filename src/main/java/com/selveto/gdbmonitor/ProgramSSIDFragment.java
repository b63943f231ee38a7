/*
 * Guides the user through joining a monitor to the phone's current 2.4 GHz WiFi and registering it
 * to their account. The submit button checks the connected SSID, the BSSID and the typed password,
 * then an AsyncTask broadcasts the credentials with Esptouch. When that succeeds, a scheduled
 * worker waits, queries the device on port 80 for its id, battery and firmware, and posts back to
 * the UI thread. The UI thread loads the user and creates the device on the server, and a
 * single-thread executor then tells the device that setup is done before the pager advances.
 * Repeated failures reveal an alternative setup activity, and its RESULT_OK also advances the
 * pager.
 */
package com.selveto.gdbmonitor;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.selveto.gdbmonitor.gdbdevice.DOControlProtocol20;
import com.selveto.gdbmonitor.gdbdevice.DONetwork;
import com.selveto.gdbmonitor.gdbdevice.ERRORCODE;
import com.selveto.gdbmonitor.gdbdevice.GDBVersion;
import com.selveto.gdbmonitor.model.UserData;
import com.selveto.util.DOPreferences;
import com.selveto.util.DialogClicked;
import com.selveto.util.DialogUtil;
import com.selveto.util.Log;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Request code 100 is used both for the location permission request and for the alternative setup
 * activity. The two replies arrive in different callbacks, onRequestPermissionsResult and
 * onActivityResult, so the shared code does not clash.
 */
public class ProgramSSIDFragment extends Fragment  implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "ProgramSSIDFragment";
    private UserData _user;

    /**
     * Takes no arguments. All state is filled in later by the lifecycle callbacks and the setup
     * flow.
     */
    public static ProgramSSIDFragment create() {
        return new ProgramSSIDFragment();
    }

    /**
     * Sends the setup-done message to the device in updateSuccess, off the UI thread. Because it
     * has one thread, submitted jobs run one at a time in the order they were queued.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
    /**
     * Binds to the looper of the thread that constructs the fragment. Worker threads post every
     * view and dialog update through it, so the fragment must be created on the main thread.
     */
    private Handler _uihandler = new Handler();
    /**
     * Built in onCreate and stopped in onDestroy, so onDestroy relies on onCreate having run.
     */
    private RequestQueue _queue = null;
    /**
     * Runs the device query after a fixed delay, giving the monitor time to join the router before
     * the app contacts it at its new address.
     */
    private final ScheduledExecutorService _worker =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Source of the SSID and BSSID used for checks and for pairing. It is set in onCreateView, so
     * updateWarningText and setUserVisibleHint need the view to exist first.
     */
    private EspWifiAdminSimple mWifiAdmin;
    private TextView mTvApSsid;
    private EditText mEdtApPassword;

    private String _existingDeviceObjectId;
    private Boolean _newSetup = false;

    /**
     * The worker thread writes these device values after a successful query, and addDevice reads
     * them on the UI thread. The handler post that calls setupSuccess runs only after the writes,
     * which keeps that order.
     */
    private String _newDeviceId;
    private String _newDeviceLabel;
    private int _newDeviceBattery;

    private int _newDeviceFirmwareVersion;

    /**
     * Replaced by each pairing attempt in the worker. updateSuccess later reuses it, so the
     * setup-done message goes to the device session opened by the most recent attempt.
     */
    private DOControlProtocol20 _protocol = null;

    private Button _altWifiProgramButton;

    /**
     * Created afresh in onPreExecute for each attempt. Every later success and failure path shows
     * or dismisses this same dialog, so those paths assume a pairing attempt has started.
     */
    private ProgressDialog _progressDialg = null;

    private Switch mSwitchIsSsidHidden;

    /**
     * Frequency in MHz of the phone's current link. Below Lollipop it is never read from the
     * system, so it stays at its last value, initially 0, and neither band warning fires.
     */
    private int _frequency = 0;

    /**
     * Counts pairing failures across attempts for the life of the fragment and is never reset
     * here. With the limit of 2, the first failure asks the user to reconnect the batteries, and
     * the second failure reveals the alternative setup button and saves that choice.
     */
    private int _numberOfFailureSmartconfig = 0;
    private final int MAX_NUM_TIMES_FAILURE = 2;

    private Button _submitButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context, so the queue does not hold a reference to the hosting
        // activity.
        _queue = Volley.newRequestQueue(this.getActivity().getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Work already handed to the threads still runs; then they end.
        _executor.shutdown();
        _worker.shutdown();
        // Stopping the Volley queue halts its dispatchers, so requests still waiting in it are not
        // sent.
        _queue.stop();
    }

    /**
     * Shows the SSID as the helper reports it, which may be the platform placeholder, and shows
     * "Unrecognized" only when the helper returns null.
     */
    private void updateWarningText() {
        String apSsid = mWifiAdmin.getWifiConnectedSsid();

        if (apSsid != null) {
            mTvApSsid.setText(apSsid);
        } else {
            mTvApSsid.setText("Unrecognized");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            WifiManager wm = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();

            final String ssid = mWifiAdmin.getWifiConnectedSsid();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                _frequency = wi.getFrequency();
            }
            int signalStrength = wi.getRssi();
            Log.addEvent("WiFi frequency:" + _frequency, getActivity());
            Log.addEvent("WiFi signal strength:" + signalStrength, getActivity());
            updateWarningText();

            // A null SSID, or the placeholder the platform returns when it withholds the name,
            // sends the user to the location permission flow instead of showing a band warning.
            if ((ssid == null) || (ssid != null && ssid.equals("<unknown ssid>"))) {
                checkPermission();
                Log.addEvent("<unknown ssid> issue, could be location service.", getActivity());
            }
            else if ((_frequency > 4500)) {
                DialogUtil.showAlert(
                        "Your phone is currently connected to the 5G WiFi. If you have separate network names for 2.4G WiFi and 5G WiFi, please connect your phone to the 2.4G WiFi",
                        getActivity());
            } else if (_frequency < 0) {
                DialogUtil.showAlert(
                        "Your phone is not connected to your home WiFi",
                        getActivity());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode) {
            case 100:
                if(resultCode == Activity.RESULT_OK){
                    ScreenSlideActivity activity = (ScreenSlideActivity) getActivity();
                    activity.moveToNextSlide();
                }
        }
    }

    /**
     * Does nothing below Android 8 (API 26). On newer systems it does nothing if fine location is
     * already granted, and otherwise requests it with code 100.
     */
    private void checkPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // True when the user has declined before without choosing never to be asked again.
                // In that case the request waits until the user dismisses an explanation.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    DialogUtil.showInfo("For Android 8 and later, location permission is required for accessing the WiFi info. You can turn off location permission after the initial setup.", getActivity(), new DialogClicked() {
                        @Override
                        public void okClicked() {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                            }
                        }
                    });
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                }

            } else {
                Log.addEvent("location permission is already granted", getActivity());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                // An empty result array, as when the request is interrupted, counts as a denial
                // just like an explicit refusal. A denial offers the alternative setup activity.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.addEvent("location permission is granted", getActivity());
                } else {
                    DialogUtil.showInfo( "You have denied the location permission. Without this permission, you can still try the alternative method to manually input your WiFi network name.", getActivity(), new DialogClicked() {
                        @Override
                        public void okClicked() {
                            Intent intent = new Intent(getActivity(), WifiAltProgramActivity.class);
                            startActivityForResult(intent, 100);
                        }
                    });
                    Log.addEvent("location permission is denied", getActivity());
                }
                return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network currentNetwork = ConnectivityManager.getProcessDefaultNetwork();
            if (currentNetwork != null) {
                Log.addEvent("ProgramSSIDFragment:restore default network", getActivity());
                // Passing null returns the whole process to the system default network. Later
                // Volley calls and device sockets then follow the phone's normal routing instead
                // of a previously bound network.
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }

        WifiManager wm = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _frequency = wi.getFrequency();
        }
        int signalStrength = wi.getRssi();
        Log.addEvent("phone's WiFi frequency:" + _frequency, getActivity());
        Log.addEvent("Phone's WiFi signal strength:" + signalStrength, getActivity());
        // This SSID comes straight from WifiInfo and is only logged. The label and pairing use the
        // value reported by mWifiAdmin.
        String ssid = wi.getSSID();
        Log.addEvent("Phone's ssid:" + ssid, getActivity());

        updateWarningText();
        Log.d(TAG, "phone's frequency is " + _frequency);
        Log.d(TAG, "phone's ssid:" + ssid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView =
                (ViewGroup) inflater.inflate(
                        R.layout.fragmentwificlientprogram, container, false);

        // Must be created here, before any SSID read, because setUserVisibleHint, onResume and the
        // submit handler all call into it.
        mWifiAdmin = new EspWifiAdminSimple(getActivity());
        mTvApSsid = (TextView) rootView.findViewById(R.id.clientssid);
        mEdtApPassword = (EditText) rootView.findViewById(R.id.clientpassword);

        Button faqButton = (Button) rootView.findViewById(R.id.wificonnectfaq);
        faqButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CustomerSupportActivity.class);
                startActivity(intent);
            }
        });

        _altWifiProgramButton = (Button) rootView.findViewById(R.id.wifiprogramaltbutton);
        _altWifiProgramButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WifiAltProgramActivity.class);
                startActivityForResult(intent, 100);
            }
        });
        getActivity().getSharedPreferences("com_selveto_gdbmonitor_preference", Context.MODE_PRIVATE);
        _altWifiProgramButton.setVisibility(View.VISIBLE);

        _submitButton = (Button) rootView.findViewById(R.id.submitclientssid);

        // A long press is a manual way to reveal the alternative setup button. It saves the
        // "gdbmonitoraltbutton" preference the same way the repeated-failure paths do.
        _submitButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                _altWifiProgramButton.setVisibility(View.VISIBLE);
                DOPreferences.commitSettingBoolean(getActivity(), "gdbmonitoraltbutton", true);

                return true;
            }
        });

        // Each check returns early with an alert, in order: missing SSID, placeholder SSID,
        // missing BSSID, empty password, then an over-long password. Surrounding spaces need
        // confirmation before pairing starts.
        _submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateWarningText();
                // The SSID and BSSID are read at click time, so pairing uses the network the phone
                // is on now, not the one seen when the page opened.
                final String apSsid = mWifiAdmin.getWifiConnectedSsid();
                String apPassword = mEdtApPassword.getText().toString();
                String apBssid = mWifiAdmin.getWifiConnectedBssid();

                if (apSsid == null || apSsid.equals("")) {
                    DialogUtil.showAlert("The network name(SSID) is empty or invalid.",getActivity());
                    Log.addEvent("The network name(SSID) is empty or invalid.", getActivity());
                    return;
                }

                // The platform returns this placeholder when location access is missing. Pairing
                // with it would broadcast a wrong name, so the user is told to grant the
                // permission.
                if (apSsid != null && apSsid.equals("<unknown ssid>")) {
                    DialogUtil.showAlert( "Apps require location permission to get the WiFi information on Android 8.1 and newer OS. Please enable location permission for GDB monitor app and try again. You can disable location permission after setup is done.", getActivity());
                    Log.addEvent("<unknown ssid> issue, could be location service.", getActivity());
                    return;
                }

                // The BSSID is passed to Esptouch along with the SSID, so pairing does not start
                // without one.
                if (apBssid == null || apBssid.equals("")) {
                    DialogUtil.showAlert("Cannot detect the network name(SSID).", getActivity());
                    Log.addEvent("Cannot detect the network name(SSID).", getActivity());
                    return;
                }

                if (apPassword == null || apPassword.equals("")) {
                    DialogUtil.showAlert("Password field is empty", getActivity());
                    Log.addEvent("Password field is empty.", getActivity());
                    return;
                }
                // Rejects passwords of 65 or more characters. A password of exactly 64 characters
                // passes.
                if (apPassword.length() > 64) {
                    DialogUtil.showAlert("Password must be less than 64 characters",getActivity());
                    return;
                }

                Boolean startsWithSpace = apPassword.startsWith(" ");
                final Boolean passwordEndSpace = apPassword.endsWith(" ");
                // A leading and a trailing space each need their own Yes. A password of " abc "
                // asks twice, " abc" or "abc " asks once, and "abc" starts pairing straight away.
                // A No answer at either prompt ends the flow without pairing.
                if (startsWithSpace) {
                                DialogUtil.showYesNo("The password you filled starts with a space character. Are you sure you want to continue? If not, please remove the space character and try again.",getActivity(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            if (passwordEndSpace) {
                                                DialogUtil.showYesNo("The password you filled ends with a space character. Are you sure you want to continue? If not, please remove the space character and try again.",getActivity(), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                                            startParing(apSsid, apBssid, apPassword);
                                                        }
                                                    }
                                                });
                                            } else {
                                                startParing(apSsid, apBssid, apPassword);
                                            }
                                        }
                                    }
                                });

                } else {
                    if (passwordEndSpace) {
                        DialogUtil.showYesNo("The password you filled ends with a space character. Are you sure you want to continue? If not, please remove the space character and try again.",getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    startParing(apSsid, apBssid, apPassword);
                                }
                            }
                        });
                    } else {
                        startParing(apSsid, apBssid, apPassword);
                    }
                }

            }
        });

        return rootView;
    }

    /**
     * Packs the pairing arguments as strings in the order doInBackground reads them: SSID, BSSID,
     * password, the hidden-network flag as "YES" or "NO", and the expected result count.
     */
    private void startParing(String apSsid, String apBssid, String apPassword) {
        Boolean isSsidHiddenStr = false;
        String isSsidHidden;
        if (isSsidHiddenStr) {
            isSsidHidden = "YES";
        } else {
            isSsidHidden = "NO";
        }

        // Asks Esptouch to stop after one device reports back.
        String taskResultCountStr = Integer.toString(1);
        Log.d(TAG, "mBtnConfirm is clicked, mEdtApSsid = " + apSsid);
        // A new task is built on each call because an AsyncTask instance can be executed only
        // once.
        new EsptouchAsyncTask3().execute(apSsid, apBssid, apPassword, isSsidHidden, taskResultCountStr);
    }
    /**
     * Esptouch calls this for each device result as it arrives. It forwards the result to
     * onEsptoucResultAddedPerform.
     */
    private IEsptouchListener myListener = new IEsptouchListener() {

        @Override
        public void onEsptouchResultAdded(final IEsptouchResult result) {
            onEsptoucResultAddedPerform(result);
        }
    };

    private void onEsptoucResultAddedPerform(final IEsptouchResult result) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

            }
        });
    }

    /**
     * Shows the progress dialog again, then creates the device on the server with the id, battery
     * and firmware values collected by the worker. A default label is used, and on success the
     * flow goes on to updateSuccess.
     */
    private void addDevice() {
        // The dialog update is posted, so it runs after the caller has finished. setupSuccess
        // dismisses the dialog just before calling here, and the post then shows it again with the
        // new message.
        _uihandler.post(new Runnable() {
            @Override
            public void run() {
                _progressDialg.setMessage("Adding device to server...");
                _progressDialg.show();
            }
        });

        DateFormat df = new SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.US);
        Calendar c = Calendar.getInstance();
        String setupdate = df.format(c.getTime());
        _newDeviceLabel = "Untitled (Tap to rename)";
        // Needs _user to be set. Both paths in setupSuccess set it before calling here. A server
        // error ends the flow with an alert and leaves the device unregistered.
        WebService.sharedWebService().createNewDevice(getActivity(), _newDeviceId, _newDeviceLabel, _newDeviceBattery, _newDeviceFirmwareVersion, _user.getId(), new WebServiceResponse.WSListener<String>() {
            @Override
            public void onResponse(String s) {
                updateSuccess();
            }
        }, new WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError>() {
            @Override
            public void onErrorResponse(WebServiceResponse.WSDetailedError error) {
                _progressDialg.dismiss();
                DialogUtil.showAlert("Failed to add device to server", getActivity());
            }
        });
    }

    /**
     * Runs on the UI thread after the device query succeeds. It uses the user cached on the
     * application if there is one, and otherwise fetches the user from the server before adding
     * the device.
     */
    private void setupSuccess() {
        Log.addEvent("setup success",getActivity());

        _progressDialg.setMessage("Registering device to server...");
        _progressDialg.show();

        // Any stored user is used directly. When it is null, getCurrentUser fetches the user
        // instead, and a failed fetch stops the flow with an alert.
        _user = ((StarterApplication) getActivity().getApplication()).getUserdata();
        if (_user != null) {
            _progressDialg.dismiss();
            addDevice();
        } else {
            WebService.sharedWebService().getCurrentUser(getActivity(), new WebServiceResponse.WSListener<UserData>() {
                @Override
                public void onResponse(UserData userData) {
                    _user = userData;

                    Log.d(TAG, "newDeviceId: " + _newDeviceId);

                    ProgramSSIDFragment.this._progressDialg.dismiss();

                    addDevice();
                }
            }, new WebServiceResponse.WSErrorListener<WebServiceResponse.WSError>() {
                @Override
                public void onErrorResponse(WebServiceResponse.WSError error) {
                    _progressDialg.dismiss();
                    DialogUtil.showAlert("Failed to get user information",getActivity());
                    Log.addEvent("server issue, failed to get user info", getActivity());
                }
            });
        }
    }

    /**
     * Runs after the server accepts the device. On a worker thread it tells the device that setup
     * is done, then posts the outcome to the UI thread. On success it shows two notices, and
     * dismissing the second hides the keyboard and advances the pager.
     */
    private void updateSuccess() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // Reuses the protocol session opened by the worker. A result other than DO_OK
                // leaves the device on the server but tells the user to power-cycle it and try
                // again.
                final ERRORCODE errcode = _protocol.sendSetupProcessDone();

                _uihandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errcode == ERRORCODE.DO_OK) {
                        _progressDialg.dismiss();
                            DialogUtil.showInfo("Congratulations! You have successfully added this device to your collection. To ensure you always get notifications from this app, please always have 'Allow Notifications' turned on. ", getActivity(), new DialogClicked() {
                                @Override
                                public void okClicked() {
                                    DialogUtil.showInfo("If you need to use the monitor on other phones, please use the same email and password to log in on other phones. No additional setup is needed.", getActivity(), new DialogClicked() {
                                        @Override
                                        public void okClicked() {
                                            View view = getActivity().getCurrentFocus();
                                            if (view != null) {
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                            }
                                            ScreenSlideActivity activity = (ScreenSlideActivity) getActivity();
                                            activity.moveToNextSlide();
                                        }
                                    });
                                }
                            });
                            // Runs as soon as the first notice is shown. It clears the cached
                            // user, so the next setupSuccess fetches fresh user data from the
                            // server.
                            StarterApplication app = (StarterApplication) getActivity().getApplication();
                            app.setUserData(null);
                        } else {
                            Log.addEvent("Failed to signal the device that setup is done", getActivity());

                            _progressDialg.dismiss();
                            DialogUtil.showAlert("Failed to add the device. Disconnect the batteries and reconnect the batteries to try adding the monitor again", getActivity());
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs one Esptouch broadcast per submit. onPreExecute and onPostExecute run on the UI thread,
     * and doInBackground blocks a background thread until Esptouch returns its results.
     */
    private class EsptouchAsyncTask3 extends AsyncTask<String, Void, List<IEsptouchResult>> {
        /**
         * Guards the unpacking of the parameters and the creation of mEsptouchTask. Nothing else
         * in this class takes the lock.
         */
        private final Object mLock = new Object();
        private IEsptouchTask mEsptouchTask;

        @Override
        protected void onPreExecute() {
            _progressDialg = new ProgressDialog(
                    ProgramSSIDFragment.this.getActivity());
            _progressDialg.setMessage("Adding device to your network, please wait for a moment...");
            // The dialog cannot be cancelled, so the user cannot leave it while pairing runs.
            // Every outcome path must dismiss it.
            _progressDialg.setCancelable(false);
            _progressDialg.show();
        }

        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            int taskResultCount = 0;
            synchronized (mLock) {
                String apSsid = params[0];
                String apBssid = params[1];
                String apPassword = params[2];
                String isSsidHiddenStr = params[3];
                boolean isSsidHidden = false;
                // Only the exact string "YES" marks the network as hidden. Any other value,
                // including "NO", leaves it visible.
                if (isSsidHiddenStr.equals("YES")) {
                    isSsidHidden = true;
                }
                String taskResultCountStr = params[4];
                // With "1" from startParing, this asks Esptouch for a single result.
                taskResultCount = Integer.parseInt(taskResultCountStr);
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword,
                        isSsidHidden, ProgramSSIDFragment.this.getActivity());
                mEsptouchTask.setEsptouchListener(myListener);
            }
            // The blocking call runs outside the lock. Its list holds a result marked cancelled or
            // failed when no device answered.
            List<IEsptouchResult> mResultList = mEsptouchTask.executeForResults(taskResultCount);
            return mResultList;
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            // Expects Esptouch always to return at least one result.
            IEsptouchResult firstResult = result.get(0);
            // check whether the task is cancelled and no results received
            if (!firstResult.isCancelled()) {
                if (firstResult.isSuc()) {
                    // only the first result is used
                    for (IEsptouchResult resultInList : result) {
                        Log.d(TAG, "IP address:" + resultInList.getInetAddress()
                                .getHostAddress());

                        // The address the device reported once it joined the router. The worker
                        // connects to it on port 80.
                        final String ipAddress = resultInList.getInetAddress().getHostAddress();

                        Log.addEvent("monitor is connected to the router", getActivity());

                        // The worker waits 15 seconds before the first contact in normal use, or 5
                        // seconds in factory test mode.
                        long waitTimeInsecond = 15;
                        if (StarterApplication.FACTORY_TEST) {
                            waitTimeInsecond = 5;
                        }
                        // Runs on _worker, not the UI thread, so every dialog or view update
                        // inside it goes through _uihandler.
                        _worker.schedule(new Runnable() {
                            @Override
                            public void run() {
                                final DONetwork network = new DONetwork(ipAddress, 80);
                                // Stored in the field, so updateSuccess can reuse the same session
                                // later to send setup-done.
                                _protocol = new DOControlProtocol20(network);

                                ERRORCODE errcode;
                                String newFixedPassword = "111111";
                                // Each step must return DO_OK before the next one runs: the
                                // password check, then the device id, battery and firmware
                                // queries. The first failure posts an alert and returns, and no
                                // later step runs.
                                errcode = _protocol.verifyPass(newFixedPassword);
                                if (errcode == ERRORCODE.DO_OK) {
                                    Log.d(TAG, "password verification done");
                                } else {
                                    Log.addEvent("can not access device", getActivity());
                                    Log.d(TAG, "password verification error");

                                    // The failure branch is posted to the UI thread because it
                                    // changes the failure counter, the alternative button and the
                                    // dialog. Those changes then happen on the same thread as the
                                    // other failure paths.
                                    _uihandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Factory test failures show a numbered code and stop
                                            // without counting toward the alternative-setup limit.
                                            if (StarterApplication.FACTORY_TEST) {
                                                _uihandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        _progressDialg.dismiss();
                                                        DialogUtil.showAlert("Factory test failed, error code 6", getActivity());
                                                    }
                                                });
                                                return;
                                            }

                                            // First failure: the counter goes 0 to 1, which is
                                            // below 2, so the user is asked to power-cycle the
                                            // monitor. Second failure: the counter goes 1 to 2, so
                                            // the alternative button is shown and saved.
                                            _numberOfFailureSmartconfig++;
                                            if (_numberOfFailureSmartconfig >= MAX_NUM_TIMES_FAILURE) {
                                                _altWifiProgramButton.setVisibility(View.VISIBLE);
                                                _progressDialg.dismiss();
                                                DialogUtil.showAlert("Failed to add the monitor to your home network. You can try a different way to setup by tapping 'Alternative way to setup' button", getActivity());
                                                DOPreferences.commitSettingBoolean(getActivity(), "gdbmonitoraltbutton", true);
                                            } else {
                                                _progressDialg.dismiss();
                                                DialogUtil.showAlert("Failed to communicate to the monitor. Disconnect the batteries and reconnect the batteries to try adding the monitor again", getActivity());
                                            }
                                        }
                                    });

                                    return;
                                }

                                // The same counting and reporting as for the password check,
                                // except the counter is changed on the worker thread before each
                                // alert is posted.
                                errcode = _protocol.getDeviceIdErrorCode();
                                if (errcode == ERRORCODE.DO_OK) {
                                    Log.d(TAG, "getDeviceId");
                                } else {
                                    if (StarterApplication.FACTORY_TEST) {
                                        _uihandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                _progressDialg.dismiss();
                                                DialogUtil.showAlert("Factory test failed, error code 0", getActivity());
                                            }
                                        });
                                        return;
                                    }

                                    _numberOfFailureSmartconfig++;
                                    if (_numberOfFailureSmartconfig >= MAX_NUM_TIMES_FAILURE) {
                                        _uihandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                _altWifiProgramButton.setVisibility(View.VISIBLE);
                                                _progressDialg.dismiss();
                                                DialogUtil.showAlert("Failed to add the monitor to your home network. You can try a different way to setup by tapping 'Alternative way to setup' button", getActivity());
                                                DOPreferences.commitSettingBoolean(getActivity(), "gdbmonitoraltbutton", true);
                                            }
                                        });
                                    } else {
                                        _uihandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                _progressDialg.dismiss();
                                                DialogUtil.showAlert("Failed to communicate to the monitor. Disconnect the batteries and reconnect the batteries to try adding the monitor again", getActivity());
                                            }
                                        });
                                    }
                                    return;
                                }

                                // Read only after the id query has returned DO_OK.
                                _newDeviceId = _protocol.getDeviceId();

                                errcode = _protocol.getBatteryInfoErrorCode();
                                if (errcode == ERRORCODE.DO_OK) {
                                    Log.d(TAG, "getbatt");
                                } else {
                                    if (StarterApplication.FACTORY_TEST) {
                                        _uihandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                _progressDialg.dismiss();
                                                DialogUtil.showAlert("Factory test failed, error code 1", getActivity());
                                            }
                                        });
                                        return;
                                    }

                                    _numberOfFailureSmartconfig++;
                                    if (_numberOfFailureSmartconfig >= MAX_NUM_TIMES_FAILURE) {
                                        _uihandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                _altWifiProgramButton.setVisibility(View.VISIBLE);
                                                _progressDialg.dismiss();
                                                DialogUtil.showAlert("Failed to add the monitor to your home network. You can try a different way to setup by tapping 'Alternative way to setup' button", getActivity());
                                                DOPreferences.commitSettingBoolean(getActivity(), "gdbmonitoraltbutton", true);
                                            }
                                        });
                                    } else {
                                        _uihandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                _progressDialg.dismiss();
                                                DialogUtil.showAlert("Failed to communicate to the monitor. Disconnect the batteries and reconnect the batteries to try adding the monitor again", getActivity());
                                            }
                                        });
                                    }
                                    return;
                                }

                                // Read only after the battery query has returned DO_OK.
                                _newDeviceBattery = _protocol.getBatteryPercentNumber();

                                errcode = _protocol.getFirmwareVersionErrorCode();
                                if (errcode == ERRORCODE.DO_OK) {
                                    Log.d(TAG, "get firmware version");
                                } else {
                                    if (StarterApplication.FACTORY_TEST) {
                                        _uihandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                _progressDialg.dismiss();
                                                DialogUtil.showAlert("Factory test failed, error code 2", getActivity());
                                            }
                                        });
                                        return;
                                    }

                                    _numberOfFailureSmartconfig++;
                                    if (_numberOfFailureSmartconfig >= MAX_NUM_TIMES_FAILURE) {
                                        _uihandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                _altWifiProgramButton.setVisibility(View.VISIBLE);
                                                _progressDialg.dismiss();
                                                DialogUtil.showAlert("Failed to add the monitor to your home network. You can try a different way to setup by tapping 'Alternative way to setup' button", getActivity());
                                                DOPreferences.commitSettingBoolean(getActivity(), "gdbmonitoraltbutton", true);
                                            }
                                        });
                                    } else {
                                        _uihandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                _progressDialg.dismiss();
                                                DialogUtil.showAlert("Failed to communicate to the monitor. Disconnect the batteries and reconnect the batteries to try adding the monitor again", getActivity());
                                            }
                                        });
                                    }
                                    return;
                                }

                                // The stored firmware version is the value in
                                // GDBVersion.gdbVersion, read after the firmware query has
                                // succeeded.
                                _newDeviceFirmwareVersion = GDBVersion.gdbVersion;

                                // Factory mode stresses the link by repeating the firmware query
                                // 20 times, stopping at the first failure with code 3. It then
                                // runs the password change and check, with codes 4 and 5.
                                if (StarterApplication.FACTORY_TEST) {
                                    int numberOfRetries = 20;
                                    for (int i = 0; i < numberOfRetries; i++) {
                                        errcode = _protocol.getFirmwareVersionErrorCode();
                                        if (errcode != ERRORCODE.DO_OK) {
                                            _uihandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    _progressDialg.dismiss();
                                                        DialogUtil.showAlert("Factory test failed, error code 3", getActivity());
                                                }
                                            });
                                            return;
                                        }
                                    }

                                    boolean changeError = _protocol.changePassword("111111");
                                    if (!changeError) {
                                        _uihandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                _progressDialg.dismiss();
                                                DialogUtil.showAlert("Factory test failed, error code 4", getActivity());
                                            }
                                        });
                                    }

                                    errcode = _protocol.verifyPass("111111");
                                    boolean verifyError = (errcode == ERRORCODE.DO_OK);
                                    if (!verifyError) {
                                        _uihandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                _progressDialg.dismiss();
                                                DialogUtil.showAlert("Factory test failed, error code 5", getActivity());
                                            }
                                        });
                                    }
                                }

                                // Factory mode ends here by dismissing the dialog, so nothing is
                                // registered with the server. In normal mode, registration
                                // continues on the UI thread.
                                _uihandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (StarterApplication.FACTORY_TEST) {
                                            _progressDialg.dismiss();
                                            return;
                                        }

                                        setupSuccess();
                                    }
                                });
                            }
                        }, waitTimeInsecond, TimeUnit.SECONDS);

                        break;
                    }
                    if (result.size() == 0) {
                        if (StarterApplication.FACTORY_TEST) {
                            _uihandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    _progressDialg.dismiss();
                                    DialogUtil.showAlert("Factory test failed, error code 7", getActivity());
                                }
                            });
                            return;
                        }

                        _numberOfFailureSmartconfig++;
                        if (_numberOfFailureSmartconfig >= MAX_NUM_TIMES_FAILURE) {
                            // Runs directly without posting, because onPostExecute is already on
                            // the UI thread.
                            _altWifiProgramButton.setVisibility(View.VISIBLE);
                            _progressDialg.dismiss();
                            DialogUtil.showAlert("Failed to add the monitor to your home network. You can try a different way to setup by tapping 'Alternative way to setup' button", getActivity());
                            DOPreferences.commitSettingBoolean(getActivity(), "gdbmonitoraltbutton", true);
                        }
                    }
                } else {
                    // An Esptouch result that is neither cancelled nor successful means no device
                    // joined the network. This is counted like the worker failures, but with a
                    // message asking the user to listen for the beeps.
                    if (StarterApplication.FACTORY_TEST) {
                        _uihandler.post(new Runnable() {
                            @Override
                            public void run() {
                                _progressDialg.dismiss();
                                DialogUtil.showAlert("Factory test failed, error code 8", getActivity());
                            }
                        });
                        return;
                    }

                    _numberOfFailureSmartconfig++;
                    if (_numberOfFailureSmartconfig >= MAX_NUM_TIMES_FAILURE) {
                        _altWifiProgramButton.setVisibility(View.VISIBLE);
                        _progressDialg.dismiss();
                        DialogUtil.showAlert("Failed to add the monitor to your home network. You can try a different way to setup by tapping 'Alternative way to setup' button", getActivity());
                        DOPreferences.commitSettingBoolean(getActivity(), "gdbmonitoraltbutton", true);
                    } else {
                        _progressDialg.dismiss();
                        DialogUtil.showAlert("Failed to add the monitor to your home network. Disconnect the batteries and reconnect the batteries to try again. Make sure you hear two short beeps after reconnecting the batteries.", getActivity());
                    }

                    // Logged for every non-factory Esptouch failure, whichever message was shown.
                    Log.addEvent("WiFi setup failed", getActivity());
                }
            }
        }
    }
}

/*
 * Lets the user pick a home Wi-Fi network name and password and send them to a monitor reached
 * over the phone's Wi-Fi. A scan receiver, active between onResume and onPause, fills an
 * autocomplete list of 2.4 GHz names that are not monitor networks. The Join button validates the
 * input, then steps through yes/no prompts for leading or trailing spaces, ending in
 * confirmPasswordSpaces and confirmPasswordEnd before sendSSID. sendSSID runs device checks on a
 * single worker thread and then posts the credentials as JSON with Volley, sending every dialog
 * change back to the main thread through _uihandler.
 */
package com.selveto.gdbmonitor;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.selveto.gdbmonitor.gdbdevice.DOControlProtocol20;
import com.selveto.gdbmonitor.gdbdevice.DONetwork;
import com.selveto.gdbmonitor.gdbdevice.ERRORCODE;
import com.selveto.gdbmonitor.gdbdevice.GDBVersion;
import com.selveto.util.DialogClicked;
import com.selveto.util.DialogUtil;
import com.selveto.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiAltProgramActivity extends AppCompatActivity {

    /**
     * The three view fields are not private so that the generated injector can assign them in
     * ButterKnife.inject and clear them in reset.
     */
    Button _submitButton;

    AutoCompleteTextView _ssidEditText;

    EditText _passwordEditText;

    private static final String TAG ="WifiAltProgramActivity";
    /**
     * Created when the activity is constructed, which happens on the main thread, so runnables
     * posted from worker threads and callbacks run on the main thread.
     */
    private Handler _uihandler=new Handler();
    /**
     * Replaced with a new protocol object on each sendSSID run; later updateUnlockMode calls use
     * whichever object the latest run created.
     */
    private DOControlProtocol20 _protocol=null;
    /**
     * A single thread, so device calls from sendSSID and the later updateUnlockMode tasks run one
     * at a time in submission order.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
    private RequestQueue _queue=null;
    /**
     * Used only to delay the long-beep question by 30 seconds after a request error that carries a
     * message.
     */
    private final ScheduledExecutorService _worker =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Holds the most recent scan results read by the broadcast receiver.
     */
    private List<ScanResult> mScanResults = null;
    private WifiManager mWifiManager = null;
    /**
     * Backing list for the SSID dropdown. The scan receiver fills it, and it is cleared only in
     * onCreate, so names from earlier scans stay listed.
     */
    private List<String> wifiList=new ArrayList<>();
    private ArrayAdapter<String> adapter=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wificlientprogramalternative);
        ButterKnife.inject(this);
        _ssidEditText.setThreshold(1);//will start working from first character

        adapter = new ArrayAdapter<String>
                (this,android.R.layout.simple_dropdown_item_1line, wifiList );
        //ArrayAdapter used with a simple layout with a single line for the auto-complete textview.
        _ssidEditText.setAdapter(adapter);

        // Tapping the field or giving it focus starts a fresh scan and opens the dropdown with the
        // names already collected; new results arrive later through mWifiScanReceiver.
        _ssidEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v(TAG, "wifilist:" + wifiList.size());
                    // mWifiManager is assigned at the end of onCreate, which still finishes before
                    // any click or focus callback can run.
                    mWifiManager.startScan();
                    _ssidEditText.showDropDown();

                }
            });
        _ssidEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    Log.v(TAG, "wifilist:" + wifiList.size());
                    mWifiManager.startScan();
                    _ssidEditText.showDropDown();
                }
            }
        });

        // One Volley queue serves this activity and is stopped in onDestroy.
        _queue=Volley.newRequestQueue(this);
        _submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String ssid = _ssidEditText.getText().toString();
                final String password = _passwordEditText.getText().toString();
                // Each Join tap is logged before validation, so rejected attempts are recorded
                // too.
                Log.addEvent("alternative wifi programming submit button clicked", WifiAltProgramActivity.this);
                // An empty name or password shows an alert and sends nothing.
                if(ssid==null||password==null||ssid.equals("")||password.equals("")){
                    DialogUtil.showAlert("Network Name(SSID) or Password is empty", WifiAltProgramActivity.this);
                }else {

                    // Lengths up to 64 pass; a 65-character password is rejected here.
                    if(password.length()>64){
                        DialogUtil.showAlert("Password must be less than 64 characters", WifiAltProgramActivity.this);
                    }else{
                        // Each dot stands for any one character and the search is not anchored, so
                        // "GDB_01:23:45:67:89:ab" and "MyGDB_aa:bb:cc:dd:ee:ff" are refused while
                        // "HomeNet" goes on.
                        Pattern p = Pattern.compile("GDB_..:..:..:..:..:..");
                        Matcher m = p.matcher(ssid);
                        // find() returns true if the pattern is matched somewhere in the input.
                        boolean b = m.find();
                        if (b) {
                            //the network name is the monitor's own network name
                            Log.addEvent("wrong ssid:" + ssid, WifiAltProgramActivity.this);
                            // Rejects a monitor network name with an alert; the return leaves the
                            // click handler without sending.
                            DialogUtil.showAlert("Make sure the network name you filled is your home router's network name.", WifiAltProgramActivity.this);
                            return;
                        }else{
                            Log.addEvent("ssid for the monitor to connect to:" + ssid, WifiAltProgramActivity.this);
                            // Kept as final values so the dialog listeners below can read them.
                            // The two flags decide how many warnings appear before
                            // confirmPasswordSpaces.
                            final Boolean ssidBeginSpace=ssid.startsWith(" ");
                            final Boolean ssidEndSpace=ssid.endsWith(" ");
                            // Each warning continues only on Yes; any other button ends the flow
                            // with nothing sent. For " Home " the start and end warnings appear in
                            // turn, then the password checks follow.
                            if(ssidBeginSpace){
                                //the first character of the ssid is ' '
                                DialogUtil.showYesNo("The network name you filled starts with a space character. Are you sure you want to continue? If not, please remove the space character and try again.", WifiAltProgramActivity.this,new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which==DialogInterface.BUTTON_POSITIVE) {
                                            if(ssidEndSpace) {
                                                //the last character of the ssid is ' '
                                                DialogUtil.showYesNo("The network name you filled ends with a space character. Are you sure you want to continue? If not, please remove the space character and try again.", WifiAltProgramActivity.this, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                                            confirmPasswordSpaces(ssid, password);
                                                        }
                                                    }
                                                });
                                            }else{
                                                confirmPasswordSpaces(ssid, password);
                                            }
                                        }
                                    }
                                });
                            }else{
                                // Here the name has no leading space, so at most the
                                // trailing-space warning comes before the password checks.
                                if(ssidEndSpace){
                                    //the last character of the ssid is ' '
                                    DialogUtil.showYesNo("The network name you filled ends with a space character. Are you sure you want to continue? If not, please remove the space character and try again.", WifiAltProgramActivity.this, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                confirmPasswordSpaces(ssid, password);
                                            }
                                        }
                                    });
                                }else{
                                    confirmPasswordSpaces(ssid, password);
                                }
                            }

                        }
                    }
                }
            }
        });

        wifiList.clear();
        // The application context is used for the Wi-Fi service so the manager does not hold a
        // reference to this activity.
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        setTitle("Add a device");
    }


    /**
     * Registered in onResume without a handler, so onReceive runs on the main thread for each
     * SCAN_RESULTS_AVAILABLE_ACTION broadcast. It keeps wifiList limited to usable home-network
     * names.
     */
    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Reads the latest scan; the stored list is replaced each time.
                mScanResults=mWifiManager.getScanResults();
                for(ScanResult sr:mScanResults){
                    Log.d(TAG, sr.SSID);
                    Log.d(TAG, sr.BSSID);
                    Log.d(TAG, sr.frequency + "");
                    // Uses the same monitor-name pattern as the Join check, so a monitor network
                    // never appears as a suggestion.
                    if(Pattern.compile("GDB_..:..:..:..:..:..").matcher(sr.SSID).find()){
                        //the network is a monitor's own network
                    }else{
                        //the network is not a monitor's own network
                        if(sr.frequency>=5000){
                            // 5 GHz networks are skipped
                        }else{
                            // Names that are empty or already listed are skipped. For example, an
                            // access point named "Home" seen at 2437 MHz and again at 5180 MHz
                            // adds one "Home" entry, from the 2437 MHz result.
                            if(wifiList.contains(sr.SSID)==false&&!sr.SSID.equals(""))
                                wifiList.add(sr.SSID);
                        }
                    }
                    // Posted once per scan result. The dropdown is rebuilt only while the SSID
                    // field has focus; otherwise the new names show on the next tap or focus.
                    _uihandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if(_ssidEditText.hasFocus()){
                                Log.v(TAG, "BroadcastReceiver");
                                Log.v(TAG, "wifilist:" + wifiList.size());
                                Log.v(TAG,_ssidEditText.getAdapter().getCount()+"");
                                // A new adapter over the same wifiList makes the dropdown show the
                                // names added since the previous adapter was set.
                                adapter = new ArrayAdapter<String>
                                        (WifiAltProgramActivity.this,android.R.layout.simple_dropdown_item_1line, wifiList );

                                _ssidEditText.setAdapter(adapter);
                                _ssidEditText.showDropDown();
                            }
                        }
                    });
                }
            }
        }};

    @Override
    protected void onResume() {
        super.onResume();
        // Scan results are received only while the activity is in the foreground, and each resume
        // also requests a new scan.
        registerReceiver(mWifiScanReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mWifiManager.startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two calls must stay matched.
        unregisterReceiver(mWifiScanReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Work already handed to the threads still runs; then they end.
        _executor.shutdown();
        _worker.shutdown();
        // Halts the queue's dispatch threads along with the two executors.
        _queue.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater=getMenuInflater();
        // Inflates the menu that holds the close action handled below.
        inflater.inflate(R.menu.alt_program_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        switch (item.getItemId()){
            // The close item ends the activity without setting a result; other items go to the
            // superclass.
            case R.id.action_alt_program_close:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /** Joins once the user has said Yes to each space warning that applies to the password */
    private void confirmPasswordSpaces(final String ssid, final String password) {
        // A password that starts with a space needs Yes before the end check in
        // confirmPasswordEnd; any other button stops the flow here.
        if (password.startsWith(" ")) {
            DialogUtil.showYesNo("The password you filled starts with a space character. Are you sure you want to continue? If not, please remove the space character and try again.", this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        confirmPasswordEnd(ssid, password);
                    }
                }
            });
        } else {
            confirmPasswordEnd(ssid, password);
        }
    }

    /**
     * Last confirmation step: a trailing space in the password needs Yes before sendSSID runs. For
     * "secret " one extra prompt appears; for "secret" it sends at once.
     */
    private void confirmPasswordEnd(final String ssid, final String password) {
        if (password.endsWith(" ")) {
            DialogUtil.showYesNo("The password you filled ends with a space character. Are you sure you want to continue? If not, please remove the space character and try again.", this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        sendSSID(ssid, password);
                    }
                }
            });
        } else {
            sendSSID(ssid, password);
        }
    }

    /**
     * Shows a progress dialog on the calling main thread, then does all device work on _executor.
     * Each failure branch dismisses the dialog and shows an alert through _uihandler, clears the
     * process network binding on API 21 and later, and returns.
     */
    public void sendSSID(String ssid, String password){
        // Final so that every branch, including the delayed beep question, can dismiss it from a
        // posted runnable.
        final ProgressDialog dialog = ProgressDialog.show(this, "", "Joining "+ssid);
        // The JSON is assembled as text with JSONObject.quote, which adds the surrounding quotes
        // and escapes characters such as quotes and backslashes. A password like ab"c therefore
        // still yields valid JSON for the parse below; the token is a fixed value.
        final String httpBody="{\"Request\":{\"Station\":{\"Connect_Station\":{\"ssid\":"+JSONObject.quote(ssid)+", \"password\":"+JSONObject.quote(password)+",\"token\":\""+"1234567890123456789012345678901234567890"+"\"}}}}";
        _executor.submit(new Runnable() {
            @Override
            public void run() {
                // From API 21, binds the process to the first network whose type name is "WIFI"
                // for which setProcessDefaultNetwork succeeds, so the device calls and the HTTP
                // request go over Wi-Fi. A failed bind is logged and the next Wi-Fi network is
                // tried; if there is no Wi-Fi network, nothing is bound.
                if (Build.VERSION.SDK_INT >= 21) {

                    final ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                    Network[] networks = mConnectivityManager.getAllNetworks();
                    for (Network network : networks) {
                        NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
                        Log.v(TAG, networkInfo.getTypeName());
                        if (networkInfo.getTypeName().equals("WIFI")) {

                            if (ConnectivityManager.setProcessDefaultNetwork(network)) {
                                Log.addEvent("setDefaultNetwork Success", WifiAltProgramActivity.this);
                                break;
                            } else {
                                Log.addEvent("setDefaultNetwork failed", WifiAltProgramActivity.this);
                            }
                        }
                    }
                }
                // Targets the monitor's access-point address on port 1984, the same host and port
                // as the HTTP request below.
                DONetwork network=new DONetwork(StarterApplication.MONITOR_AP_ADDRESS, 1984);
                _protocol=new DOControlProtocol20(network);
                // The checks run in a fixed order: default password, firmware version query,
                // version of at least 15, saved user id, then setUserId. Only when all of them
                // pass is the HTTP request built and queued.
                if(_protocol.verifyPass("111111")==ERRORCODE.DO_OK){
                    //the device accepted the default password
                    if(_protocol.getFirmwareVersionErrorCode() == ERRORCODE.DO_OK ){
                        // GDBVersion.gdbVersion is read after the firmware query. For example, 14
                        // leads to the firmware-too-low alert, while 15 goes on to the user id
                        // check.
                        if( GDBVersion.gdbVersion >=15){
                            SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(WifiAltProgramActivity.this);
                            // A missing or empty saved user id stops with Error 7 before anything
                            // is written to the device.
                            String userId = sp.getString("gdb_monitor_user_id", "");
                            if(userId==null||userId.equals("")){
                                _uihandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        Log.addEvent("Error 7: Can not get user info.", WifiAltProgramActivity.this);
                                        DialogUtil.showAlert("Error 7: Can not get user info. Contact us at support@devicehelp.example", WifiAltProgramActivity.this);
                                    }
                                });
                                if (Build.VERSION.SDK_INT >= 21) {
                                    ConnectivityManager.setProcessDefaultNetwork(null);
                                }
                                return;
                            }

                            // The user id is written to the device before the credentials are
                            // sent; a non-OK result ends with Error 3.
                            if(userId!=null&&_protocol.setUserId(userId)!=ERRORCODE.DO_OK) {
                                //can not communicate with the device
                                Log.addEvent("Error 3: userid error", WifiAltProgramActivity.this);
                                _uihandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        DialogUtil.showAlert("Error 3: Can not communicate to the device. Please try again. If the problem remains, contact us at support@devicehelp.example", WifiAltProgramActivity.this);
                                        Log.addEvent("warning: maybe remote device is used", WifiAltProgramActivity.this);
                                    }
                                });
                                if (Build.VERSION.SDK_INT >= 21) {
                                    ConnectivityManager.setProcessDefaultNetwork(null);
                                }
                                return;
                            }
                        }else{
                            _uihandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    Log.addEvent("firmware version " + GDBVersion.gdbVersion + " is low.", WifiAltProgramActivity.this);
                                    DialogUtil.showAlert("The firmware version is too low. Contact us at support@devicehelp.example", WifiAltProgramActivity.this);
                                }
                            });
                            if (Build.VERSION.SDK_INT >= 21) {
                                ConnectivityManager.setProcessDefaultNetwork(null);
                            }
                            return;
                        }
                    }else{
                        // A failed firmware query tells the user to rejoin the monitor's network
                        // and tap Join again.
                        _uihandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Log.addEvent("Error 2: can not get firmware version. ", WifiAltProgramActivity.this);
                                DialogUtil.showAlert("Error 2: Make sure your phone's WiFi is connected to GDB's WiFi and click 'Join' button to try again. If the problem remains, contact us at support@devicehelp.example", WifiAltProgramActivity.this);
                            }
                        });
                        if (Build.VERSION.SDK_INT >= 21) {
                            ConnectivityManager.setProcessDefaultNetwork(null);
                        }
                        return;
                    }
                }else {
                    //the default password was not accepted

                    Log.addEvent("program ssid, verify default pass failed, 1 Error", WifiAltProgramActivity.this);
                    _uihandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            // The SSID of the current connection decides which help is shown. If
                            // it contains "GDB_" the user is told to use Airplane mode; otherwise
                            // an info dialog opens the Wi-Fi settings screen on OK.
                            String ssid = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
                            if(ssid.contains("GDB_")){
                                Log.addEvent("program ssid, verify default pass failed, 5 Error. phone is already connected to GDB_xx:xx:xx:xx:xx:xx, this could be also be that users didn't confirm yes to the no internet access dialog", WifiAltProgramActivity.this);
                                DialogUtil.showAlert("Please turn on Airplane mode for your phone. Then turn on your phone's WiFi while still keep Airplane mode on. Connect your phone's WiFi to the monitor's WiFi. Click 'Add Device to Network' button to try again." +
                                        "Turn off Airplane mode once the setup is done. If the problem remains, contact us at support@devicehelp.example", WifiAltProgramActivity.this);
                            }else {
                                Log.addEvent("program ssid, verify default pass failed, 1 Error. Phone is NOT connected connected GDB_xx:xx:xx:xx:xx:xx", WifiAltProgramActivity.this);
                                DialogUtil.showInfo("Make sure your phone's WiFi is switched to the monitor's WiFi which has the network name in this format 'GDB_xx:xx:xx:xx:xx:xx'. After tapping OK, the screen will be switched to the WiFI settings." +
                                        "If the problem remains, contact us at support@devicehelp.example", WifiAltProgramActivity.this, new DialogClicked() {
                                    @Override
                                    public void okClicked() {
                                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                                    }
                                });
                            }

                        }
                    });
                    if (Build.VERSION.SDK_INT >= 21) {
                        ConnectivityManager.setProcessDefaultNetwork(null);
                    }
                    return;
                }

                // If parsing the assembled text throws, the error is logged and jsonBody is still
                // null when the request is built.
                JSONObject jsonBody=null;
                try {
                    jsonBody = new JSONObject(httpBody);
                }catch(JSONException exp){
                    Log.addEvent("error: sendSSID json", WifiAltProgramActivity.this);
                }

                // Posts to /config with command=wifi on the monitor address and port 1984. Volley
                // delivers both callbacks on the main thread.
                JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, "http://" + StarterApplication.MONITOR_AP_ADDRESS + ":1984/config?command=wifi", jsonBody,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                System.out.println(response);
                                // Success is shown first. The unlock-mode update and the release
                                // of the network binding then run on _executor, after any earlier
                                // device work.
                                _uihandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.addEvent("program ssid success1",WifiAltProgramActivity.this);
                                        dialog.dismiss();
                                        DialogUtil.showAlert("Success", WifiAltProgramActivity.this);
                                    }
                                });
                                _executor.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        _protocol.updateUnlockMode(false);
                                        if (Build.VERSION.SDK_INT >= 21) {
                                            ConnectivityManager.setProcessDefaultNetwork(null);
                                        }
                                    }
                                });
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors split on whether getMessage() is null. A null message ends with
                        // Error 6 and an unlock-mode reset, while a message leads to the delayed
                        // beep question below.
                        if(error!=null&&error.getMessage()==null){
                            Log.addEvent("Error 6: program ssid error null", WifiAltProgramActivity.this);
                            _executor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    _protocol.updateUnlockMode(false);
                                }
                            });
                            _uihandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();

                                    DialogUtil.showAlert("Error 6: Make sure your phone's WiFi is connected to GDB's WiFi and click 'Join' button to try again. If the problem remains, contact us at support@devicehelp.example", WifiAltProgramActivity.this);
                                }
                            });
                            if (Build.VERSION.SDK_INT >= 21) {
                                ConnectivityManager.setProcessDefaultNetwork(null);
                            }
                            return;
                        }else if(error!=null&&error.getMessage()!=null) {
                            Log.v(TAG, "z1:"+error.getMessage());
                            if(error.networkResponse!=null)
                                Log.v(TAG, "z2:"+error.networkResponse.statusCode);

                            // The progress dialog stays up for 30 seconds before the user is asked
                            // about a long beep. Yes shows a note and finishes with RESULT_OK; No
                            // sets RESULT_CANCELED and keeps the screen open with a hint to
                            // recheck the entries.
                            _worker.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    _uihandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            DialogUtil.showYesNo("Do you hear a long beep?", WifiAltProgramActivity.this, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                                        DialogUtil.showInfo("If you need to use the monitor on other phones, please use the same email and password to log in on other phones. No additional setup is needed.", WifiAltProgramActivity.this, new DialogClicked() {
                                                            @Override
                                                            public void okClicked() {
                                                                setResult(RESULT_OK);
                                                                finish();
                                                            }
                                                        });
                                                    }else if(which==DialogInterface.BUTTON_NEGATIVE){
                                                        setResult(RESULT_CANCELED);
                                                        DialogUtil.showAlert("Please double check you filled the network name and the password correctly and try again. If the problem remains, contact us at support@devicehelp.example", WifiAltProgramActivity.this);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }, 30L, TimeUnit.SECONDS);

                            // In this branch the binding is released right away, before the
                            // 30-second question appears.
                            if (Build.VERSION.SDK_INT >= 21) {
                                ConnectivityManager.setProcessDefaultNetwork(null);
                            }
                        }
                    }
                });
                // Sets a 5000 ms initial timeout with one retry. With multiplier 1.0 the retry
                // timeout grows by 5000 to 10000 ms, so a request can take about 15 seconds before
                // the error listener runs.
                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000,1, (float) 1.0 ));
                _queue.add(jsObjRequest);
            }
        });
    }
}

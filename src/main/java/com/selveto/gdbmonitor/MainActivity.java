/*
 * Shows the signed-in user's garage door devices in a list fragment and their recent notifications
 * in a right-hand drawer. On each resume the activity unbinds the process from any network, sends
 * a logged-out user to FirstActivity, and otherwise adds the ListViewFragment once and may ask for
 * the notification permission. The fragment refreshes on resume, on swipe and on a
 * "gdbmonitormainactivity" broadcast. It fetches the current user and then that user's devices
 * through WebService, and hands both back through setCurrentUserData and setDeviceDataArray.
 * Opening the drawer from the search action reads those two fields to fetch and sort
 * notifications, so the drawer stays empty until a refresh has delivered devices.
 */
package com.selveto.gdbmonitor;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selveto.gdbmonitor.model.DeviceData;
import com.selveto.gdbmonitor.model.NotificationData;
import com.selveto.gdbmonitor.model.UserData;
import com.selveto.util.DialogClicked;
import com.selveto.util.DialogUtil;
import com.selveto.util.Log;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;

/**
 * The MainActivity holds the ListViewFragement in the first screen, and positions the drawer.
 * If the user presses the open drawer button, fetches the latest notifications.
 */
public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private DrawerLayout mDrawerLayout;
    /**
     * Content of the right-hand drawer; it gets a new NotificationListViewAdapter each time
     * notifications load.
     */
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private String[] mPlanetTitles;
    /**
     * Created on the first selectItem call and then kept, so later resumes do not add a second
     * fragment.
     */
    private Fragment _listFragment;
    /**
     * Set by the fragment's refresh before it requests devices, so whenever _deviceDataArray is
     * non-null this is non-null too; getLatestNotifications relies on that to size its ID array.
     */
    private UserData _currentUserData;
    /**
     * Latest device list from a refresh: null until the first device response arrives, and an
     * empty array when the service returned null.
     */
    private DeviceData[] _deviceDataArray;
    private NotificationListViewAdapter _notificationListViewAdapter;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int POST_NOTIFICATIONS_MY_PERMISSION_CODE = 300;
    /**
     * Counts permission requests made without a rationale dialog. It is an instance field, so it
     * starts again at 0 whenever the activity is recreated, unlike the static flag on
     * StarterApplication.
     */
    private int _notificationBlindRequestNum = 0;


    /** Called when the activity is first created */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainactivity);
        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Screen width in pixels; the drawer is made 150 px narrower than this, so 1080 gives 930
        // and a strip of the device list stays visible beside the open drawer.
        int width = size.x;

        // Adjust the position of the content of the drawer so that it is visible.
        mDrawerList.getLayoutParams().width = width - 150;


        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            // Replaces the toggle's own handling without calling super and always returns false,
            // so MainActivity.onOptionsItemSelected still runs its own checks for every item. The
            // search action and the home button both toggle the right drawer, but only the search
            // action fetches notifications, and only when it opens the drawer.
            public boolean onOptionsItemSelected(MenuItem menuItem) {

                if (menuItem != null && menuItem.getItemId() == R.id.action_websearch) {
                    if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        mDrawerLayout.closeDrawer(Gravity.RIGHT);
                    } else {
                        mDrawerLayout.openDrawer(Gravity.RIGHT);
                        getLatestNotifications();
                    }
                }

                if (menuItem != null && menuItem.getItemId() == android.R.id.home) {
                    if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        mDrawerLayout.closeDrawer(Gravity.RIGHT);
                    } else {
                        mDrawerLayout.openDrawer(Gravity.RIGHT);
                    }
                }
                return false;
            }

            // The title switches between the device list and the notification drawer as the drawer
            // closes and opens.
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                setTitle("My Devices");
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()

            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                setTitle("Notfications");
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()

            }
        };

        // Registers the toggle so the onDrawerOpened and onDrawerClosed overrides above run and
        // update the title.
        mDrawerLayout.setDrawerListener(mDrawerToggle);


        setTitle("My Devices");
        // Factory test builds get a fixed title here, and onResume skips the login and
        // notification permission checks for them.
        if (StarterApplication.FACTORY_TEST)
        {
            setTitle("Factory Test");

        }
    }

    public void setCurrentUserData(UserData userData) {
        _currentUserData = userData;
    }

    public void setDeviceDataArray(DeviceData[] deviceDatas) {
        _deviceDataArray = deviceDatas;
    }


    @Override
    protected void onResume() {

        super.onResume();

        // unbind any network the process was bound to
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
            // Only acts when a network is bound; setting null returns the process's traffic to the
            // system default network, and the event is logged.
            if (ConnectivityManager.getProcessDefaultNetwork() != null) {
                Log.addEvent("MainActivity:restore default network", this);
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }


        if (StarterApplication.FACTORY_TEST)
        {
            selectItem(0);
        }
        else
        {
            // Not logged in: FirstActivity is started and no list fragment is added on this
            // resume.
            if (!WebService.sharedWebService().isLoggedIn(this)) {

                Intent intent = new Intent(this, FirstActivity.class);
                startActivity(intent);
            } else {
                if (WebService.sharedWebService().isLoggedIn(this)) {
                    // selectItem adds the list fragment only the first time; on later resumes it
                    // does nothing, and the fragment refreshes itself in its own onResume.
                    selectItem(0);
                }

               // Static flag on StarterApplication; checkNotificationPermission clears it to stop
               // further prompts, and that lasts while the process lives.
               if (StarterApplication.gNeedsCheckNotificationPermission) {


                  checkNotificationPermission();

               }
            }
        }
    }

    /**
     * Acts only on API 33 and above and only while the permission is not granted. If the system
     * wants a rationale, the flag is cleared and the request waits for OK on an info dialog.
     * Otherwise it requests directly: with the counter at 0 or 1 the counter rises; at 2 the flag
     * is cleared and a third request still goes out, after which onResume stops calling this.
     */
    private void checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33) {

            // android 13 and up

            int notificationPermissionValue = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);

            // not checked /1st time prompt
            if (notificationPermissionValue != PackageManager.PERMISSION_GRANTED) {
                // does user want the reason why?
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {

                    // disable reason why again in this session
                    StarterApplication.gNeedsCheckNotificationPermission = false;

                    // inform the reason why and then request it
                    DialogUtil.showInfo("Please allow the notification permission to receive notifications for the garage door", this, new DialogClicked() {
                        public void okClicked() {

                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATIONS_MY_PERMISSION_CODE);
                        }
                    });

                    // app requests it for the first time
                } else {
                    // give user 2 chances only after that disable the request and user must enable in setting page
                    if (_notificationBlindRequestNum < 2) {
                        _notificationBlindRequestNum ++;

                    } else {

                        // disable reason why again in this session
                        StarterApplication.gNeedsCheckNotificationPermission = false;
                    }
                    // Sent on both sides of the counter check, including the one that clears the
                    // flag; the outcome comes back through onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATIONS_MY_PERMISSION_CODE);

                }
                // permission was enabled already for app
            } else {
                Log.addEvent("notification permission already granted", this);
            }

            // not applicable
        } else {
            Log.addEvent("POST_NOTIFICATIONS permission not required for this API level", this);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the notification request is handled and its outcome is only logged;
            // grantResults[0] matches the single permission requested, and any later prompt comes
            // from the next onResume while the flag is still set.
            case POST_NOTIFICATIONS_MY_PERMISSION_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.addEvent("notification permission granted", this);
                } else {
                    Log.addEvent("notification permission denied", this);
                }
            }
        }
    }


    /**
     * Swaps fragments in the main content view
     */
    private void selectItem(int position) {

        // Create the list fragment only once
        if (_listFragment == null) {
            // The position argument is used only to check a drawer row; the fragment itself is the
            // same whatever the position.
            _listFragment = new ListViewFragment();
            // Insert the fragment by replacing any existing fragment

            Bundle args = new Bundle();
            // Empty arguments bundle; ListViewFragment never reads its arguments.
            _listFragment.setArguments(args);

            // replace removes whatever was in maincontainer; commit is asynchronous, so the
            // fragment's views exist only after the transaction runs.
            getSupportFragmentManager().beginTransaction().replace(R.id.maincontainer, _listFragment).commit();

            // Highlight the selected item and close the drawer
            mDrawerList.setItemChecked(position, true);
            // Closes the drawer that holds mDrawerList, which is the notification drawer.
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Each of the three action icons is tinted white with SRC_ATOP, which keeps the icon's
        // shape from its alpha and replaces its colour.
        Drawable drawable = menu.findItem(R.id.action_websearch).getIcon();

        if (drawable != null) {

            // If we don't mutate the drawable, then all drawable's with this id will have a color
            // filter applied to it.
            drawable.mutate();
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        drawable = menu.findItem(R.id.action_gotoremote).getIcon();

        if (drawable != null) {

            // If we don't mutate the drawable, then all drawable's with this id will have a color
            // filter applied to it.
            drawable.mutate();
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        drawable = menu.findItem(R.id.action_customer_support).getIcon();

        if (drawable != null) {

            // If we don't mutate the drawable, then all drawable's with this id will have a color
            // filter applied to it.
            drawable.mutate();
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * The toggle's override always returns false, so every item reaches the checks below. Items
     * that match none of them still return true, so no item is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }


        if (item.getItemId() == R.id.Settings) {

            Intent intent = new Intent(this, SettingsActivity.class);
            this.startActivity(intent);
        }

        else if (item.getItemId() == R.id.action_gotoremote) {

            // Opens a separate app by its package name, or its store page if it is not installed.
            startNewActivity(this, "com.selveto.gdb");
        }

        else if (item.getItemId() == R.id.action_customer_support) {

            Intent intent = new Intent(this, CustomerSupportActivity.class);
            this.startActivity(intent);
        }

        return true;
    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
     * entry, and a market: details URI is used instead. FLAG_ACTIVITY_NEW_TASK lets this start
     * from a non-Activity context and runs the target in its own task.
     */
    public void startNewActivity(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            // Not installed: open the store page instead
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /* The click listner for ListView in the navigation drawer */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    }


    /* Fragment that appears in the "maincontainer", shows the list of devices */
    public static class ListViewFragment extends Fragment {

        /**
         * Created on the first device response and reused afterwards, with new data swapped in
         * place.
         */
        private ListViewAdapter _listAdapter;
        private ListView _list;
        private SwipeRefreshLayout _mySwipeRefreshLayout;
        /**
         * One dialog per created view; each refresh shows it, and responses, errors and onPause
         * dismiss it.
         */
        private ProgressDialog _progressDialog = null;

        public ListViewFragment() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.fragment_listview, container, false);
            _list = (ListView) rootView.findViewById(android.R.id.list);

            _mySwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);

            // In factory test builds a swipe only stops the spinner and never contacts the
            // service.
            _mySwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {

                            if (StarterApplication.FACTORY_TEST)
                            {
                                _mySwipeRefreshLayout.setRefreshing(false);
                            }
                            else
                            {
                                initiateRefresh();
                            }
                        }
                    });

            FloatingActionButton floatButton = (FloatingActionButton) rootView.findViewById(R.id.fab);
            floatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(getActivity(), ScreenSlideActivity.class);
                    startActivity(intent);
                }
            });


            // Built from the attached activity; initiateRefresh reuses this one instance for every
            // refresh.
            _progressDialog = new ProgressDialog(getActivity());
            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        public void onPause() {

            super.onPause();
            // Pairs with the registration in onResume, so broadcasts only trigger refreshes while
            // the fragment is resumed; dismissing here also hides a dialog left by a refresh still
            // in flight.
            getActivity().unregisterReceiver(mMessageReceiver);

            _progressDialog.dismiss();
        }




        /**
         * Shows a non-cancelable spinner, then chains two calls: getCurrentUser and, on success,
         * getDevices for that user's subscribed device IDs. The user is stored on MainActivity and
         * StarterApplication before the device request, so MainActivity has user data whenever it
         * later has devices. Each response or error handled with an activity present stops the
         * swipe spinner and dismisses the dialog.
         */
        private void initiateRefresh() {
            if (StarterApplication.FACTORY_TEST)
            {
                return;
            }

            _progressDialog.setIndeterminate(true);
            _progressDialog.setMessage("Getting latest status...");
            _progressDialog.setCancelable(false);
            _progressDialog.show();

            if (WebService.sharedWebService().isLoggedIn(getActivity())) {

                WebService.sharedWebService().getCurrentUser(getActivity(), new WebServiceResponse.WSListener<UserData>() {

                    @Override
                    public void onResponse(UserData userData) {
                        // Left its activity (e.g. on rotation) while waiting: the new one refreshes itself.
                        if (getActivity() == null) {
                            return;
                        }

                        // A null user counts as a failure: an alert is shown and no device request
                        // is made.
                        if (userData == null) {

                            _progressDialog.dismiss();

                            DialogUtil.showAlert("Cannot get user data", getActivity());

                            _mySwipeRefreshLayout.setRefreshing(false);
                            return;
                        } else {

                            ((MainActivity) getActivity()).setCurrentUserData(userData);
                            ((StarterApplication) (getActivity()).getApplication()).setUserData(userData);

                            WebService.sharedWebService().getDevices(getActivity(), userData.getSubscribedDeviceIds(), new WebServiceResponse.WSListener<DeviceData[]>() {
                                @Override
                                public void onResponse(DeviceData[] deviceDataArray) {
                                    // Same detached-fragment guard as in the user response.
                                    if (getActivity() == null) {
                                        return;
                                    }


                                    if (deviceDataArray == null) {
                                        // A null device list becomes an empty array, so the list
                                        // and getLatestNotifications see zero devices instead of
                                        // null.
                                        deviceDataArray = new DeviceData[0];
                                    }


                                    ((MainActivity) getActivity()).setDeviceDataArray(deviceDataArray);

                                    // The adapter is created on the first response and afterwards
                                    // given the new array, with notifyDataSetChanged redrawing the
                                    // rows.
                                    if (_listAdapter == null) {

                                        _listAdapter = new ListViewAdapter(getActivity(), deviceDataArray);
                                        _list.setAdapter(_listAdapter);

                                    } else {

                                        _listAdapter.setDeviceData(deviceDataArray);
                                        _listAdapter.notifyDataSetChanged();
                                    }

                                    _mySwipeRefreshLayout.setRefreshing(false);

                                    _progressDialog.dismiss();
                                }

                            }, new WebServiceResponse.WSErrorListener<WebServiceResponse.WSError>() {
                                @Override
                                public void onErrorResponse(WebServiceResponse.WSError error) {
                                    // Same detached-fragment guard as in the user response.
                                    if (getActivity() == null) {
                                        return;
                                    }

                                    _mySwipeRefreshLayout.setRefreshing(false);

                                    _progressDialog.dismiss();

                                    DialogUtil.showAlert("Error getting device update", getActivity());
                                }
                            });
                        }
                    }
                }, new WebServiceResponse.WSErrorListener<WebServiceResponse.WSError>() {

                    @Override
                    public void onErrorResponse(WebServiceResponse.WSError error) {
                        if (getActivity() == null) {
                            return;
                        }
                        _mySwipeRefreshLayout.setRefreshing(false);

                        _progressDialog.dismiss();

                        // An expired token logs the user out and returns to FirstActivity; any
                        // other error only shows an alert and leaves the current list as it was.
                        if (error == WebServiceResponse.WSError.ERROR_TOKEN_EXPIRED) {

                            Log.addEvent("expired, log out", getActivity());
                            WebService.sharedWebService().logout(getActivity());

                            Intent intent = new Intent(getActivity(), FirstActivity.class);
                            startActivity(intent);

                        } else {

                            DialogUtil.showAlert("Network Error, please check your internet connection", getActivity());
                        }
                    }
                });
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // Registered for a plain action string, so any broadcast with that action triggers a
            // refresh until onPause unregisters it; each resume also starts a refresh.
            getActivity().registerReceiver(mMessageReceiver, new IntentFilter("gdbmonitormainactivity"));

            initiateRefresh();
            Log.d("TAG", "fragement resume");
        }

        /**
         * Created with the fragment; this same receiver object is registered in onResume and
         * unregistered in onPause.
         */
        private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                initiateRefresh();
            }
        };
    }

    /**
     * Needs a finished device refresh: with no device array it dismisses its dialog and returns.
     * It sends at most as many device IDs as the user has subscriptions and asks for 10
     * notifications. It then reorders the result by seqno before showing it in the right drawer.
     */
    private void getLatestNotifications() {
        if (!WebService.sharedWebService().isLoggedIn(this)) {
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Getting notifications...");
        progressDialog.show();

        if (_deviceDataArray == null) {
            progressDialog.dismiss();
            return;
        }

        // Sized by the subscription count, not the device count: with 3 subscriptions and 2
        // devices the array is [id1, id2, null], and devices beyond the subscription count are
        // dropped by the break below.
        String[] deviceOIDs = new String[_currentUserData.getSubscribedDeviceIds().length];

        int ind = 0;

        for (DeviceData device : _deviceDataArray) {

            deviceOIDs[ind] = device.getObjectId();

            if (++ind >= deviceOIDs.length)
                break;
        }
        // Count sent to the service; the adapter shows however many notifications come back.
        int numNotifications = 10;

        WebService.sharedWebService().getDeviceNotifciations(this, deviceOIDs, numNotifications, new WebServiceResponse.WSListener<NotificationData []>() {

            @Override
            public void onResponse(NotificationData [] notificationDatas) {

                progressDialog.dismiss();

                // A null response leaves the drawer's previous adapter in place.
                if (notificationDatas != null) {

                    if (notificationDatas.length > 0) {
                        Log.d("TAG", "event value:" + notificationDatas[0].getEventValue());
                    }


                    // Distinct device IDs in the order they first appear in the response.
                    ArrayList<String> objectIds = new ArrayList<String>();


                    for (NotificationData notificationData : notificationDatas) {

                        if (!(objectIds.contains(notificationData.getDeviceObjectId().getObjectId()))) {
                            objectIds.add(notificationData.getDeviceObjectId().getObjectId());
                        }


                    }


                    // For each device, repeated passes put that device's notifications into
                    // descending seqno order within the slots they already occupy. Entries with a
                    // null or zero seqno never move and are skipped as comparison partners, and
                    // other devices' entries stay put. first holds the latest earlier entry of
                    // this device with a usable seqno. Example: device A at indices 0, 2, 4 with
                    // seqno 5, 9, 7: pass one swaps 9 ahead of 5, then 7 ahead of 5, giving 9, 7,
                    // 5; pass two makes no swap and ends.
                    Boolean swap = false;
                    for (int i = 0; i < objectIds.size(); i++) {
                        swap = false;
                        String oID  = objectIds.get(i);
                        //loop through notifications with oID and sort
                        do {
                            swap = false;
                            int first = -1;
                            for (int j = 0; j < notificationDatas.length; j++) {

                                NotificationData currentNotif = notificationDatas[j];
                                if (currentNotif.getDeviceObjectId().getObjectId().equals(oID)) {
                                    if (first != -1) {

                                        NotificationData firstNotif = notificationDatas[first];

                                        if (currentNotif.getSeqno() != null && firstNotif.getSeqno() != null && currentNotif.getSeqno() != 0 && firstNotif.getSeqno() != 0) {
                                            if (currentNotif.getSeqno() > firstNotif.getSeqno()) {
                                                notificationDatas[first] = currentNotif;
                                                notificationDatas[j] = firstNotif;
                                                swap = true;
                                            }

                                        }
                                    }
                                    if (currentNotif.getSeqno() != null && currentNotif.getSeqno() != 0) {
                                        first = j;
                                    }
                                }

                            }
                        } while (swap);
                    }


                    // A new adapter over the reordered array replaces the old one on each fetch.
                    _notificationListViewAdapter = new NotificationListViewAdapter(MainActivity.this, notificationDatas);
                    mDrawerList.setAdapter(_notificationListViewAdapter);


                }

            }
        }, new WebServiceResponse.WSErrorListener<WebServiceResponse.WSError>() {
            @Override
            public void onErrorResponse(WebServiceResponse.WSError error) {

                progressDialog.dismiss();

                DialogUtil.showAlert("Error getting notifications", MainActivity.this);
            }
        });
    }
}

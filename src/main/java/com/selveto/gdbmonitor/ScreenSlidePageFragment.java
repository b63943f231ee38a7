/*
 * Fragment that shows one numbered step of the device-setup guide. create stores the page index in
 * the fragment's arguments, onCreate reads it back into mPageNumber, and onCreateView fills the
 * step title, description, picture and second description for that index. ScreenSlideActivity's
 * adapter builds these for every position except 3, which gets ProgramSSIDFragment instead, so no
 * branch here handles 3.
 */
package com.selveto.gdbmonitor;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ScreenSlidePageFragment extends Fragment {
    /**
     * Key under which the page index is kept in the arguments bundle.
     */
    public static final String ARG_PAGE = "page";

    private int mPageNumber;

    /**
     * Keeping the index in the arguments rather than in a constructor parameter lets the framework
     * restore it when it recreates the fragment with the no-argument constructor.
     */
    public static ScreenSlidePageFragment create(int pageNumber) {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt returns 0 when the key is missing, so a fragment built without create shows step
        // 1.
        mPageNumber = getArguments().getInt(ARG_PAGE);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
        TextView textView = (TextView) rootView.findViewById(R.id.guidepagesequence);
        // Indexes are zero-based while the title is one-based: page 0 shows step 1, and page 4
        // shows step 5.
        textView.setText(getString(R.string.title_template_step, this.mPageNumber + 1));
        TextView descriptionTextView = (TextView)rootView.findViewById(R.id.guidepagedescription);
        ImageView imageView = (ImageView)rootView.findViewById(R.id.guidepagepicture);
        TextView descriptionTextView2 = (TextView)rootView.findViewById(R.id.guidepagedescriptionSection2);
        // Only the views a page needs are set, and the rest keep whatever the layout gives them.
        // For example, pages 0 and 2 set no picture, and only page 1 fills the second description.
        if (mPageNumber == 0) {
            descriptionTextView.setText("Connect your Android device to your " +
                    "router's 2.4G WiFi. \n" +
                    "\nGo to your Android device's \"Settings\" menu to connect " +
                    "your Android device to your WiFi network. If you have two different " +
                    "network names for 2.4G WiFi and 5G WiFi, please ensure to " +
                    "connect to the 2.4G WiFi. " +
                    "Then come back to this step to continue.\n" +
                    "\nSwipe left to continue. ");
        }
        else if (mPageNumber == 4) {
            // Html.fromHtml is used where the text carries <b> and <br> tags; page 0 uses plain
            // text with newline characters instead.
            descriptionTextView.setText(Html.fromHtml("Peel off the backing from the double-sided tape" +
                    " on the back of the monitor device. Place the device on the top plane of the garage " +
                    "door with the exact orientation shown in the picture below. " +
                    "<br>" +
                    "<b>Warning: Please make sure to firmly stick the device onto the door to prevent it from falling off.</b>" +
                    "<br>" +
                    "Tap 'Finish' on the top right on your phone screen when finished.<br>"));
            imageView.setImageResource(R.drawable.guid_picture_5);
        }
        else if (mPageNumber == 1) {
            descriptionTextView.setText(Html.fromHtml("<b>Put the monitor close to your router for the initial setup.</b>" +
                    "<br><br>" +
                    "Remove the battery compartment cover and insert two AA batteries. " +
                    "Make sure the positive and negative ends are facing the correct direction," +
                    " as shown below." +
                    "<br>"));
            imageView.setImageResource(R.drawable.guide_picture_1);
            descriptionTextView2.setText("\nReplace the battery compartment cover by sliding in the cover." +
                    "\n" +
                    "\nSwipe left to continue.");
        }
        else if (mPageNumber == 2) {
            descriptionTextView.setText(Html.fromHtml("<b>After the batteries are connected, you should hear 2 short beeps, " +
                    "which means the device is ready to be setup. If you don't hear 2 short beeps, " +
                    "factory reset the monitor by holding the reset button until you hear several " +
                    "short beeps followed by a long beep.</b><br><br>" +
                    "If you hear 5 short beeps, then it means the battery is not strong enough " +
                    "to initiate the initial setup process. Once the GDB device is setup, the device " +
                    "does not require fully charged batteries to operate.<br><br>" +
                    "Swipe left to continue."));
        }

        // Repeats the call already made in onCreate; it only marks the fragment as contributing to
        // the options menu.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Returns the index read in onCreate, so it is 0 before onCreate has run.
     */
    public int getPageNumber() {
        return mPageNumber;
    }
}

/*
 * Entry screen with a login button and a signup link, each of which opens its own activity.
 * Pressing back moves the app to the background instead of closing this screen.
 */
package com.selveto.gdbmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

public class FirstActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    /**
     * Request code used when the signup activity is started for a result.
     */
    private static final int REQUEST_SIGNUP = 0;


    @InjectView(R.id.btn_goto_login) Button _goTologinButton;
    @InjectView(R.id.btn_goto_signup) TextView _goToSignupLink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        // This must run after setContentView, because it looks up the two annotated views in the
        // inflated layout.
        ButterKnife.inject(this);

        _goTologinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start the Login activity
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);

                startActivity(intent);
            }
        });

        _goToSignupLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start the Signup activity
                Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
                startActivityForResult(intent, REQUEST_SIGNUP);
            }
        });
    }


    /**
     * Because the task is only moved back, this activity is not finished and is still there when
     * the user returns.
     */
    @Override
    public void onBackPressed() {
        // Send the task to the background instead of going back
        moveTaskToBack(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    }



}

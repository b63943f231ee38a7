/*
 * Support screen with three buttons. One emails the app's diagnostic log, one opens a blank email
 * to the support address, and one opens the troubleshooting web page. Each click handler builds an
 * Intent and hands it to the system, and nothing is kept between clicks. The log text is read from
 * com.selveto.util.Log.getHistory at the moment the diagnostics button is pressed.
 */
package com.selveto.gdbmonitor;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class CustomerSupportActivity extends AppCompatActivity {
    private static final String TAG = "CustomerSupportActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customersupport);
        this.setTitle("Customer Support");

        Button btn_senddiagnosticsbutton = (Button) this.findViewById(R.id.senddiagnosticsbutton);
        btn_senddiagnosticsbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On API 18 and above the log goes out as an ACTION_SEND with the recipient in
                // EXTRA_EMAIL. Older versions use ACTION_SENDTO with a mailto URI and the same
                // subject and body. Both routes wrap the intent in a chooser so the user picks the
                // mail app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("vnd.android.cursor.dir/email");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@support-desk.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "GDB Monitor diagnostics log");
                    intent.putExtra(Intent.EXTRA_TEXT, com.selveto.util.Log.getHistory(CustomerSupportActivity.this));
                    startActivity(Intent.createChooser(intent, "Sending GDB Monitor Diagnostic log"));
                }else {
                    Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "help@support-desk.example", null));
                    email.putExtra(Intent.EXTRA_SUBJECT, "GDB Monitor diagnostics log");
                    email.putExtra(Intent.EXTRA_TEXT, com.selveto.util.Log.getHistory(CustomerSupportActivity.this));
                    startActivity(Intent.createChooser(email, "Sending GDB Monitor Diagnostic log"));
                }
            }
        });
        Button btn_emailusbutton = (Button) this.findViewById(R.id.emailusbutton);
        btn_emailusbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("vnd.android.cursor.dir/email");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "help@support-desk.example" });
                intent.putExtra(Intent.EXTRA_SUBJECT, "GDB Monitor Support");
                // The body is left empty for the user to write; the subject alone marks the mail
                // as a support request.
                intent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intent, "GDB Monitor Support"));
            }
        });

        Button btn_troubleshootguidebutton = (Button) this.findViewById(R.id.troubleshootguidebutton);
        btn_troubleshootguidebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The troubleshooting address comes from StarterApplication and is opened directly
                // with ACTION_VIEW, without a chooser.
                Uri webpage = Uri.parse(StarterApplication.DO_GDB_MONITOR_TROUBLESHOOT_LINK);
                Intent intent = new Intent(Intent.ACTION_VIEW,webpage);
                CustomerSupportActivity.this.startActivity(intent);
            }
        });
    }
}

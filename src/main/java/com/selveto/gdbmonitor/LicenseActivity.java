/*
 * Shows the license text and reports through the activity result whether the user accepted it.
 * RESULT_OK is set only when the accept button is followed by the positive answer in the
 * confirmation dialog; any other answer or the cancel button sets RESULT_CANCELED. The activity
 * finishes in every path.
 */
package com.selveto.gdbmonitor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selveto.util.DialogUtil;

public class LicenseActivity extends Activity {

    private Button _acceptButton;
    private Button _cancelButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license);

        TextView tv = (TextView)findViewById(R.id.textViewLic);
        // Lets long license text scroll inside the TextView itself.
        tv.setMovementMethod(new ScrollingMovementMethod());



        _acceptButton = (Button)findViewById(R.id.licAcceptButton);

        _acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogUtil.showYesNo("By clicking Yes, I have read this Agreement and agree to the Terms and Conditions.", LicenseActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The result intent carries no extras; the outcome is in the result code
                        // alone.
                        Intent data = new Intent();

                        // Any answer other than the positive button, such as No, counts as
                        // declining.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            setResult(RESULT_OK, data);
                            finish();
                        }else{
                            setResult(RESULT_CANCELED, data);
                            finish();
                        }

                    }
                });

            }
        });

        _cancelButton = (Button)findViewById(R.id.licCancelButton);

        _cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });


    }


}

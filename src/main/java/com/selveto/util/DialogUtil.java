package com.selveto.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Alert, information and Yes/No dialogs shared by the screens.
 */
public class DialogUtil {

    public static void showAlert(String message, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * OK calls okClicked on the given callback, which may be null.
     */
    public static void showInfo(String message, Context context, final DialogClicked dialogClicked) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialogClicked != null) {
                            dialogClicked.okClicked();
                        }
                    }
                })
                .show();
    }

    /**
     * Yes and No both reach the listener, as BUTTON_POSITIVE and BUTTON_NEGATIVE.
     */
    public static void showYesNo(String message, Context context, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes", listener)
                .setNegativeButton("No", listener)
                .show();
    }
}

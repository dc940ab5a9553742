package com.quarolor.cedalauncher.commons;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's alert and the progress spinner shown while a request runs.
 */
public class Dialog {

    private static ProgressDialog sProgressSpinner;

    /**
     * Shows a message whose OK button calls the listener; with a null listener OK only closes it.
     */
    public static void AlertMe(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    public static void ShowProgressSpinner(Context context, String message) {
        // Closes any spinner still showing first, so only one is tracked and an earlier one is
        // never left open with nothing to dismiss it.
        DismissProgressSpinner();
        // Indeterminate and not cancelable, so it stays until DismissProgressSpinner runs.
        sProgressSpinner = ProgressDialog.show(context, null, message, true, false);
    }

    /**
     * Does nothing when no spinner is showing, so a second call is harmless.
     */
    public static void DismissProgressSpinner() {
        if (sProgressSpinner != null) {
            sProgressSpinner.dismiss();
            sProgressSpinner = null;
        }
    }
}

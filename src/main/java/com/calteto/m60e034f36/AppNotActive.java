/*
 * Builds a modal alert that only reports that the station's app is inactive; it adds no buttons
 * and cannot be dismissed by the user.
 */
package com.calteto.m60e034f36;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

// Tells the user that the station's app is not active
public class AppNotActive extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("App Not Active");
        builder.setMessage("This station's app is not active.");
        // Set on the fragment rather than the builder, so back presses and outside touches do not
        // close it.
        setCancelable(false);
        return builder.create();
    }
}

/*
 * Shows a dialog asking the user to update the app. The positive button opens the store listing
 * for this app's package, and the negative button cancels the dialog.
 */
package com.renraria.android3.main.screens.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.renraria.android3.R;

public class UpdateDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.update_dialog_title)
            .setMessage(R.string.update_dialog_message)
            .setPositiveButton(R.string.update_dialog_positive_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Both the activity and its package name are needed to build the listing
                    // address; if either is missing, the button does nothing beyond closing the
                    // dialog.
                    if(getActivity() != null && getActivity().getPackageName() != null) {
                        try {
                            // Tries the store app's own scheme first, with the package name as the
                            // id query value.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getActivity().getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No app on the device handles the scheme; the store's web page opens instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+getActivity().getPackageName())));
                        }
                    }
                }
            })
            .setNegativeButton(R.string.update_dialog_negative_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancels rather than dismisses, so the dialog fragment's onCancel callback
                    // runs.
                    getDialog().cancel();
                }
            });

        return builder.create();
    }

}

/*
 * Base FragmentActivity that sets up the same shared fields as RenraRiaActivity in onCreate. It
 * also provides a mandatory-update gate: needsUpdate reads a stored flag, and
 * showMandatoryUpdateScreen shows a dialog that cannot be cancelled. The dialog's one button opens
 * the app's store page and then finishes the activity.
 */
package com.renraria.android3;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.renraria.android3.utilities.CustomToaster;
import com.renraria.android3.utilities.LoadingOverlay;
import com.renraria.android3.utilities.UserController;
import com.renraria.android3.utilities.UserPINController;

/**
 * Base fragment activity that instantiates common objects once, like RenraRiaFragment. It keeps the
 * framework action bar (SurveyActivity uses getActionBar()).
 */
abstract public class RenraRiaFragmentActivity extends FragmentActivity {
    public CustomToaster toaster;
    public LoadingOverlay loader;
    public RenraRiaRestService RenraRiaService;
    public UserController userController;
    public UserPINController userPINController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenraRiaService = RenraRiaRestServiceProvider.getRestService();
        toaster = CustomToaster.getInstance(this);
        userController = UserController.getInstance(this);
        userPINController = UserPINController.getInstance(this);
        loader = new LoadingOverlay(this);
    }

    /**
     * True once the server has said this version must be updated (stored by MyStudiesFragment).
     */
    public boolean needsUpdate() {
        // Returns false when the preferences file or the key has not been written yet.
        return getSharedPreferences("needsUpdate", Context.MODE_PRIVATE).getBoolean("needsUpdate", false);
    }

    /**
     * Blocks the app with a prompt that leads to the store page; it cannot be dismissed.
     */
    public void showMandatoryUpdateScreen() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_dialog_title)
                .setMessage(R.string.mandatory_update_message)
                .setCancelable(false)
                .setPositiveButton(R.string.update_dialog_positive_button, (dialog, which) -> {
                    try {
                        // Uses getPackageName so the store page opened is always this app's own
                        // listing, under whatever package it was built with.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // No app on the device handles the scheme; the store's web page opens instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                    // Runs after either store page has been opened, so returning to the app does
                    // not land back on this blocked activity.
                    finish();
                })
                .show();
    }
}

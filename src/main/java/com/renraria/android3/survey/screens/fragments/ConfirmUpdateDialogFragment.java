/*
 * Builds a two-button alert whose positive button calls skipQuestion on the hosting activity, so
 * the fragment has to be shown from a SurveyActivity.
 */
package com.renraria.android3.survey.screens.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.renraria.android3.R;
import com.renraria.android3.survey.screens.SurveyActivity;

/**
 * Asks the user to confirm skipping a question whose confirmSkip is set; yes skips it, no leaves
 * the question as it is.
 */
public class ConfirmUpdateDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The activity is cast only when yes is clicked. The negative button has no listener and
        // only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm_skip_title)
                .setMessage(R.string.confirm_skip_text)
                .setPositiveButton(R.string.yes, (dialog, which) -> ((SurveyActivity) getActivity()).skipQuestion())
                .setNegativeButton(R.string.no, null)
                .create();
    }
}

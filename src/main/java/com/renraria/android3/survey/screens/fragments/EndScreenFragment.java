/*
 * Only inflates the end_screen layout; setting its texts and its button's action is left to the
 * hosting activity.
 */
package com.renraria.android3.survey.screens.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renraria.android3.RenraRiaFragment;
import com.renraria.android3.R;

/**
 * The screen shown after a survey was submitted. SurveyActivity fills its title and text from the
 * survey's endScreen, and its single button carries the end screen's action.
 */
public class EndScreenFragment extends RenraRiaFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.end_screen, container, false);
    }
}

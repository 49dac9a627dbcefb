/*
 * Shows the first screen of the login activity, with two buttons that switch the parent activity's
 * page. It fills its header with the study whose id is saved in shared preferences. A study
 * already in StudyMemory is shown at once. Otherwise getAvailableStudyById fetches it, adds it to
 * StudyMemory, hands it to the parent through setStudy and then displays it. When no study object
 * is available, setAvailableStudyInformation falls back through defaultStudy to the app name, a
 * start line and a bundled image.
 */
package com.renraria.android3.login.screens.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renraria.android3.R;
import com.renraria.android3.login.screens.LoginRegisterActivity;
import com.renraria.android3.service.objects.downstream.AvailableStudy;
import com.renraria.android3.service.objects.upstream.StudyListObject;
import com.renraria.android3.utilities.StudyMemory;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginRegisterChooseFragment extends Fragment {

    private LoginRegisterActivity parentActivity;
    /**
     * Assigned only when a non-empty study id is found, which is also the only path that calls
     * getAvailableStudyById, so the callback can use it without a null check.
     */
    private StudyMemory studyMemory;
    public StudyListObject thisStudy;
    public String studyId;



    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate( R.layout.login_reg_choose, container, false );
        parentActivity = (LoginRegisterActivity)getActivity() ;

        Button loginBtn = rootView.findViewById( R.id.selLoginBtn );
        Button registerBtn = rootView.findViewById( R.id.selRegisterBtn );

        Context context = getActivity();
        SharedPreferences sharedPref = context.getSharedPreferences( "availablestudy preference", Context.MODE_PRIVATE);
        // A missing key gives the empty default, and an empty id skips both the cache lookup and
        // the fetch, leaving the header as the layout defines it.
        studyId = sharedPref.getString( "availableStudyKey", "");
        // Have studyid?
        if (studyId != null) {
            if (studyId.length() >0) {
                // Get it from local memory
                studyMemory = StudyMemory.getInstance(context);
                thisStudy = studyMemory.getAvailStudyById(studyId);
                if (thisStudy == null) {
                    // Need to make http call
                    getAvailableStudyById(studyId, rootView);
                }
                else {
                    // Set image and text
                    setAvailableStudyInformation(rootView);
                }
            }
        }

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentActivity.setPage(2);
            }
        });

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentActivity.setPage(0);
            }
        });

        return rootView;
    }

    private void setAvailableStudyInformation (ViewGroup rootView) {
        TextView tagLine1 = (TextView)rootView.findViewById(R.id.text_tag_line_1);
        TextView tagLine2 = (TextView)rootView.findViewById(R.id.text_tag_line_2);
        ImageView titleImageView = (ImageView) rootView.findViewById(R.id.title_image_view);
        // The defaultStudy branches run while thisStudy is still null, for example when the fetch
        // succeeded but getAvailStudyById found nothing for that id.
        if (studyId != null) {
            if (thisStudy != null) {
                tagLine1.setText(thisStudy.title);
                tagLine2.setText(thisStudy.description);
                String imageUrl = thisStudy.imageUrl;
                // A null or empty image URL leaves the image view unchanged rather than loading
                // through Picasso.
                if (imageUrl != null) {
                    if (imageUrl.length() > 0) {
                        Picasso.get().load(imageUrl).into(titleImageView);
                    }
                }
            }
            else {
                defaultStudy(tagLine1, tagLine2, titleImageView);
            }
        }
        else {
            defaultStudy(tagLine1, tagLine2, titleImageView);
        }
    }

    private void defaultStudy (TextView tagLine1, TextView tagLine2, ImageView titleImageView ) {
        tagLine1.setText(R.string.app_name);
        tagLine2.setText(R.string.text_start_line_1);
        titleImageView.setImageResource(R.drawable.mw_reverse);
    }

    private void getAvailableStudyById(final String studyId, ViewGroup rootView) {

        // Ended in both callbacks: on success only after the header is filled, and on an error
        // status or empty body with the header unchanged.
        parentActivity.loader.start();
        parentActivity.RenraRiaService.getAvailableStudyById(parentActivity.userController.getAccessToken(), studyId).enqueue( new Callback<AvailableStudy>() {
            @Override
            public void onResponse(Call<AvailableStudy> call, Response<AvailableStudy> response) {
                if ( response.isSuccessful() ) {
                    AvailableStudy availableStudy = response.body();
                    // A successful reply with a body is stored in StudyMemory and read back by id,
                    // so the screen and the parent receive the StudyListObject form rather than
                    // the raw AvailableStudy.
                    if (availableStudy != null) {
                        // Save the study in memory
                        studyMemory.addAvailableStudy(availableStudy);
                        // Get the local version of available study for the display
                        thisStudy = studyMemory.getAvailStudyById(studyId);
                        // Set this study in parent.
                        parentActivity.setStudy(thisStudy);
                        // Set content
                        setAvailableStudyInformation(rootView);
                    }
                }
                parentActivity.loader.end();
            }
            @Override
            public void onFailure(Call<AvailableStudy> call, Throwable t) {
                // A network failure only closes the loader; thisStudy stays null and the header
                // keeps its layout content.
                parentActivity.loader.end();
            }
        });
    }
}

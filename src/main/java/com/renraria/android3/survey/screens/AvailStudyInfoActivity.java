/*
 * Shows the details of one study the user can join and carries out the enrolment. onCreate takes
 * the study id from the intent and looks it up in StudyMemory. When the study is not cached, it
 * fetches it from the server first. continueSetup then builds the screen, or shows a toast and
 * finishes if the study is still unknown. The join button leads through an optional consent
 * dialog, then either PIN setup or a confirmation dialog, to joinStudy. joinStudy enrols,
 * downloads the full study, stores it and queues a trigger-schedule update, and the result
 * returned to the caller depends on whether the id came in as the pass-through extra.
 */
package com.renraria.android3.survey.screens;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.renraria.android3.RenraRiaActivity;
import com.renraria.android3.R;
import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.service.objects.downstream.AvailableStudy;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.upstream.EnrollStudy;
import com.renraria.android3.service.objects.upstream.StudyListObject;
import com.renraria.android3.utilities.ConsentDialog;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.UserController;
import com.renraria.android3.utilities.UserPINController;
import com.squareup.picasso.Picasso;

import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AvailStudyInfoActivity extends RenraRiaActivity {

    public static final String SID_KEY = "passedStudyID";
    public static final String STUDY_NAME = "passedStudyName";
    public static final String AVAILABLE_STUDY_KEY = "availableStudyKey";
    public static final String AVAILABLE_STUDY_PREFERENCE_NAME = "availablestudy preference";
    public static final String AVAILABLE_STUDY_FIRST_NAME_KEY = "availableStudyFirstNameKey";
    public static final String AVAILABLE_STUDY_LAST_NAME_KEY = "availableStudyLastNameKey";
    public static final String AVAILABLE_STUDY_EMAIL_KEY = "availableStudyEmailKey";
    /**
     * Set by setupUI when the study carries a consent form; clickJoin then shows consentDialog
     * first instead of going straight to joinStudyConfirm.
     */
    private boolean hasConsent = false;
    private ConsentDialog consentDialog;
    /**
     * The cached entry for studyId; continueSetup reads it again, so it is non-null from setupUI
     * onward.
     */
    StudyListObject thisStudy;
    /**
     * Result code returned to the caller instead of RESULT_OK when the join came through the
     * pass-through path.
     */
    public static final int JOIN_STUDY_SUCCESS = 3;
    private boolean passThrough = false;                // set when the study id came in as "nextStudyId"
    private StudyMemory studyMemory;
    UserController userController;
    /**
     * Empty until onCreate fills it from the intent; the cache lookup and the server refresh both
     * use it.
     */
    String studyId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.study_info_prejoin);

        userController = UserController.getInstance(this);
        studyMemory = StudyMemory.getInstance(this);
        // Falls back to the intent only when no id is set yet.
        if ((this.studyId == null) || (this.studyId.length() == 0))  {
            this.studyId = getStudyIdFromIntent();
        }

        thisStudy = studyMemory.getAvailStudyById(studyId);
        // On a cache miss, setup continues from the network callback instead of running here.
        if (thisStudy == null) {
            refreshAvailableStudies(studyId);
        } else {
            continueSetup(studyId);
        }

    }

    private void continueSetup(String studyId) {
        // if study doesn't exist (e.g., no longer available) then show message and finish
        thisStudy = studyMemory.getAvailStudyById(studyId);
        if (thisStudy == null) {
            toaster.mwToast(R.string.study_unavailable, Toast.LENGTH_SHORT, 3);
            finish();
            return;
        }

        thisStudy.viewed = true;
        setupUI();

        // getActionBar returns null when the theme has no action bar, hence the check.
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setTitle(thisStudy.title);
        }
    }

    /**
     * Prefers the "nextStudyId" extra, which also turns on passThrough; otherwise it reads
     * SID_KEY, which yields null when neither extra is present.
     */
    private String getStudyIdFromIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra("nextStudyId")) {
            passThrough = true;
            return intent.getStringExtra("nextStudyId");
        }
        return intent.getStringExtra(SID_KEY);
    }


    /**
     * Fetches one available study by id and caches it. On every outcome the loader is stopped and
     * continueSetup runs, and continueSetup finishes the screen with a toast if the study is still
     * not in memory.
     */
    public void refreshAvailableStudies(String studyId) {
        loader.start();
        RenraRiaService.getAvailableStudyById(userController.getAccessToken(), studyId).
                enqueue(new Callback<AvailableStudy>() {
                    @Override
                    public void onResponse(Call<AvailableStudy> call, Response<AvailableStudy> response) {
                                if (response.isSuccessful()) {
                                    AvailableStudy study = response.body();
                                    // Caching the body lets continueSetup find the study through
                                    // getAvailStudyById.
                                    studyMemory.addAvailableStudy(study);
                                    loader.end();
                                    continueSetup(studyId);
                                } else {
                                    loader.end();
                                    continueSetup(studyId);   // just show what we have
                                }
                    }

                    @Override
                    public void onFailure(Call<AvailableStudy> call, Throwable t) {
                        loader.end();
                        continueSetup(studyId);   // just show what we have
                    }
                });
    }


    private void setupUI() {

        // The consent dialog is built once here, and its accept callback leads to the same
        // confirmation step that a study without consent uses.
        if (thisStudy.consentForm != null) {
            hasConsent = true;
            consentDialog = new ConsentDialog(thisStudy.consentForm, this, true, new ConsentDialog.ConsentListener() {
                @Override
                public void consentAccepted() {
                    joinStudyConfirm();
                }
            });
        }

        TextView researcherView;
        TextView descriptionView;
        TextView titleView;
        ImageView imageView;
        Button joinButton;

        titleView = findViewById(R.id.study_title);
        researcherView = findViewById(R.id.study_researcher);
        descriptionView = findViewById(R.id.study_description);
        imageView = findViewById(R.id.study_image);
        joinButton = findViewById(R.id.join_btn);

        titleView.setText(thisStudy.title);
        researcherView.setText(thisStudy.researcher);
        descriptionView.setText(thisStudy.description);

        // Set up the image view size
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = getResources().getDimensionPixelSize(R.dimen.study_cover_image_height);

        // A null or empty URL falls back to the bundled cover, scaled inside the box. A real URL
        // is center-cropped, with the same cover shown while the image loads.
        if ((thisStudy.imageUrl == null) || thisStudy.imageUrl.equals("")) {
            Picasso.get().load(R.drawable.mw_cover)
                    .centerInside()
                    .resize(width, height)
                    .into(imageView);
        } else {

            Picasso.get().load(thisStudy.imageUrl)
                    .placeholder(R.drawable.mw_cover)
                    .centerCrop()
                    .resize(width, height)
                    .into(imageView);
        }

        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickJoin();
            }
        });
    }

    /**
     * Studies with a consent form must be accepted in the dialog first; consentAccepted then calls
     * joinStudyConfirm.
     */
    private void clickJoin() {

        if (hasConsent) {
            consentDialog.show();
        } else {
            joinStudyConfirm();
        }

    }

    private void joinStudyConfirm() {

        // Some studies even require that they do PIN setup before joining the study
        if (thisStudy.requirePIN) {
            // PIN setup or verification takes the place of the confirmation dialog. Only success
            // goes on to joinStudy, and failure leaves the user on this screen.
            userPINController.setupOrVerifyPIN(this, RenraRiaService, toaster, loader, getString(R.string.cancel), new UserPINController.PinInterface() {
                @Override
                public void success() {
                    joinStudy();
                }

                @Override
                public void failure() {

                }
            });
        } else {
            AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
            confirmBuilder.setTitle(getString(R.string.confirm_join));
            // Cancel has no listener, so it only closes the dialog.
            confirmBuilder.setNegativeButton(getString(R.string.cancel), null);
            confirmBuilder.setPositiveButton(getString(R.string.join), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    joinStudy();
                }
            });

            AlertDialog confirmDialog = confirmBuilder.create();
            confirmDialog.show();
        }

    }

    /**
     * Enrols first and fetches the full study only on success. Both calls are built up front, but
     * studyCall is enqueued only inside the enrolment success branch. The loader stays visible
     * across both requests and is ended on every outcome.
     */
    private void joinStudy() {

        loader.setMessage(R.string.enrolling);
        loader.start();

        EnrollStudy joinObject = new EnrollStudy();
        joinObject.confirm = true;

        String deviceId = userController.getDeviceId();

        // getOffset returns milliseconds for the current instant, including daylight saving, so
        // the next line divides down to minutes: UTC-5 gives -18000000 ms, which is sent as
        // "-300".
        int offsetMin = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        String offsetVal = String.valueOf(offsetMin / 1000 / 60);   // ms -> min

        Call<Void> enrollCall = RenraRiaService.enrollStudy(userController.getAccessToken(), deviceId, offsetVal, thisStudy.studyId, joinObject);
        Call<Study> studyCall = RenraRiaService.getStudy(userController.getAccessToken(), thisStudy.studyId, "Android", "4.10.3", offsetVal);

        enrollCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    studyCall.enqueue(new Callback<Study>() {
                        @Override
                        public void onResponse(Call<Study> call, Response<Study> response) {
                               if (response.isSuccessful()) {
                                   Study study = response.body();

                                   // Stores the full study together with the available-study entry
                                   // it was joined from.
                                   studyMemory.addFullStudy(study, thisStudy);

                                   // Reschedules triggers now that a new study is stored. REPLACE
                                   // under the unique name "update_triggers" means a still-pending
                                   // earlier request is replaced rather than queued twice.
                                   final WorkManager workManager = WorkManager.getInstance(getApplicationContext());
                                   Data.Builder builder = new Data.Builder();
                                   builder.putString("action", "updateTriggerSchedule");
                                   OneTimeWorkRequest updateTriggersRequest = new OneTimeWorkRequest.Builder(TriggerAdminService.class)
                                           .setInputData(builder.build())
                                           .build();
                                   workManager.beginUniqueWork("update_triggers", ExistingWorkPolicy.REPLACE, updateTriggersRequest)
                                           .enqueue();


                                   loader.end();
                                   // In pass-through mode the caller gets JOIN_STUDY_SUCCESS and
                                   // its own intent back. Otherwise the user sees a success toast
                                   // and is sent on to the joined study's screen with RESULT_OK.
                                   if (passThrough) {
                                       Intent data = getIntent();
                                       // leave any extras in the intent
                                       setResult(JOIN_STUDY_SUCCESS, data);

                                   } else {
                                       String successMessage = String.format(getString(R.string.join_success), thisStudy.title);
                                       toaster.mwToast(successMessage, Toast.LENGTH_SHORT, 2);
                                       Intent intent = new Intent(getApplicationContext(), MyStudyInfoActivity.class);
                                       intent.putExtra(SID_KEY, thisStudy.studyId);
                                       setResult(RESULT_OK);
                                       startActivity(intent);
                                   }
                                   // Both branches finish this screen, so going back does not
                                   // return to the join page.
                                   finish();

                               } else {

                                   // The server has accepted the enrolment but the study download
                                   // failed. A 403 is reported as a user failure and anything else
                                   // as a general error, and the screen stays open.
                                   int code = response.code();
                                   loader.end();
                                   if (code == 403) {    // user failure
                                       toaster.mwToast(R.string.user_fail, Toast.LENGTH_LONG, 3);
                                   } else {
                                       toaster.mwToast(getString(R.string.general_error), Toast.LENGTH_SHORT, 3);
                                   }
                               }
                        }

                        @Override
                        public void onFailure(Call<Study> call, Throwable t) {
                            loader.end();
                            toaster.mwToast(getString(R.string.error_network_connection), Toast.LENGTH_SHORT, 3);
                        }
                    });

                } else {

                    // Enrolment was rejected: 400 and 404 map to the user-failure message, and
                    // other codes map to the general error.
                    int code = response.code();
                    loader.end();
                    if (code == 400 || code == 404) {    // user failure
                        toaster.mwToast(R.string.user_fail, Toast.LENGTH_LONG, 3);
                    } else {
                        toaster.mwToast(getString(R.string.general_error), Toast.LENGTH_SHORT, 3);
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // No response arrived, so the loader is ended here too and does not stay on
                // screen.
                loader.end();
                toaster.mwToast(getString(R.string.error_network_connection), Toast.LENGTH_SHORT, 3);
            }
        });
    }

    /**
     * Every menu item, the up arrow included, is handled as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        this.onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Starts MainActivity only for a logged-in user; super.onBackPressed is not called, so
        // this activity is not finished here.
        if ((userController != null)&&(userController.isUserLoggedIn())) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }

}

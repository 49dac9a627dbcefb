/*
 * Runs the login and registration screens as a four-page pager that cannot be swiped, then decides
 * where a user goes once logged in. A study id saved in shared preferences by a join-study link
 * changes that route. goToMainScreen opens the study's info screen if the full study is already
 * cached. Otherwise it enrolls the user, fetching the study listing first when thisStudy is unset.
 * With no link it opens the main screen. Enrollment chains two REST calls: enroll, then fetch the
 * full study, which is cached before trigger-update work is scheduled and the link preferences are
 * cleared. studyMemory, thisStudy and availableStudyPref are shared across these steps.
 */
package com.renraria.android3.login.screens;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.renraria.android3.RenraRiaFragmentActivity;
import com.renraria.android3.R;
import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.login.screens.fragments.ForgotPWFragment;
import com.renraria.android3.login.screens.fragments.LoginFragment;
import com.renraria.android3.login.screens.fragments.LoginRegisterChooseFragment;
import com.renraria.android3.login.screens.fragments.RegisterFragment;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.service.objects.downstream.AvailableStudy;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.upstream.EnrollStudy;
import com.renraria.android3.service.objects.upstream.StudyListObject;
import com.renraria.android3.survey.screens.MyStudyInfoActivity;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.views.BackgroundScrollViewPager;

import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginRegisterActivity extends RenraRiaFragmentActivity {

    /**
     * Paging is switched off in onCreate, so pages change only through setPage and onBackPressed.
     */
    private BackgroundScrollViewPager mPager;

    private SharedPreferences availableStudyPref;
    /**
     * The pager and the adapter's getCount both read this value, and it must match the four index
     * constants below.
     */
    private static final int NUM_PAGES = 4;

    /**
     * Pager positions: register is the page before landing and login the page after, with
     * forgot-password last.
     */
    public static final int REGISTER_INDEX = 0;
    public static final int LANDING_INDEX = 1;
    public static final int LOGIN_INDEX = 2;
    public static final int FORGOT_PW_INDEX = 3;


    /**
     * Empty string when no link was followed, since that is the preference default.
     */
    public String studyId; // passed in from preferences from a join study link
    /**
     * joinStudy reads its studyId and title, so it must be set, through setStudy or
     * fetchAndJoinStudy, before joinStudy runs.
     */
    public StudyListObject thisStudy; // gotten from memory OR from REST
    private StudyMemory studyMemory; // local study cache
    public String firstName;
    public String lastName;
    public String email;

    /**
     * Expects one of the index constants.
     */
    public void setPage(int page){
        mPager.setCurrentItem(page);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_reg_main);

        // onCreate does not return here, so the pager and fields below are still set up.
        // goToMainScreen may only start network calls without finishing this activity.
        if (userController.isUserLoggedIn()) {
            goToMainScreen();
        }

        mPager = findViewById(R.id.login_pager);
        mPager.setNumPages(NUM_PAGES);
        mPager.setAdapter(new LoginRegisterPagerAdapter(getSupportFragmentManager()));
        mPager.setCurrentItem(LANDING_INDEX);
        mPager.setScrollDurationFactor(3);
        mPager.setPagingEnabled(false);

        // The same file and key are read again in goToMainScreen, and the whole file is cleared
        // once the linked study is opened or joined.
        availableStudyPref = getSharedPreferences("availablestudy preference", Context.MODE_PRIVATE);
        this.studyId = availableStudyPref.getString("availableStudyKey", "");
        // The study cache is only loaded when a link study id is present; goToMainScreen loads it
        // lazily otherwise.
        if (this.studyId != null && this.studyId.length()>0){
            this.studyMemory = StudyMemory.getInstance(this);
        }
        this.firstName = availableStudyPref.getString("availableStudyFirstNameKey", "");
        this.lastName = availableStudyPref.getString("availableStudyLastNameKey", "");
        this.email = availableStudyPref.getString("availableStudyEmailKey", "");
    }

    @Override
    public void onBackPressed() {
        // Landing leaves the activity, forgot-password steps back to login, and register or login
        // step back to landing.
        switch (mPager.getCurrentItem()) {
            case LANDING_INDEX:
                super.onBackPressed();
                break;
            case FORGOT_PW_INDEX:
                mPager.setCurrentItem(LOGIN_INDEX);
                break;
            default:
                mPager.setCurrentItem(LANDING_INDEX);
        }
    }

    public void goToMainScreen() {
        // Needed because onCreate can call this before it assigns availableStudyPref.
        if (availableStudyPref == null) {
            availableStudyPref = getSharedPreferences("availablestudy preference", Context.MODE_PRIVATE);
        }
        String studyId = availableStudyPref.getString("availableStudyKey", "");
        if (studyId == null || studyId.length() <= 0) { // didn't come through a study link
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            // may be called from onCreate before the study cache is set up
            if (studyMemory == null) {
                studyMemory = StudyMemory.getInstance(this);
            }
            // A cached full study means the user is already enrolled, so the study screen opens
            // directly. The link preferences are cleared so the link is not routed again.
            if (studyMemory.getFullStudyById(studyId) != null) {
                Intent intent = new Intent(getApplicationContext(), MyStudyInfoActivity.class);
                intent.putExtra("passedStudyID", studyId);
                setResult(RESULT_OK);
                if (availableStudyPref == null) {
                    getSharedPreferences("availablestudy preference", Context.MODE_PRIVATE);
                }

                // clear() removes every key in the file, including the saved first name, last name
                // and email.
                if (availableStudyPref != null) {
                    availableStudyPref.edit().clear().apply();
                }
                startActivity(intent);
                finish();
            } else { //this is where LoginRegister comes from a study link
                // Enrolls straight away when a listing was already handed in; otherwise it fetches
                // the listing before enrolling.
                if (thisStudy != null) {
                    joinStudy();
                } else {
                    fetchAndJoinStudy(studyId);
                }
            }
        }
    }

    public void setStudy(StudyListObject study) {
        this.thisStudy = study;
    }

    /**
     * Fetches the study listing by id, adds it to the cache, and reads it back as a
     * StudyListObject into thisStudy. It relies on goToMainScreen having created studyMemory.
     */
    private void fetchAndJoinStudy(final String studyId) {
        final LoginRegisterActivity context = this;
        loader.start();
        final Call<AvailableStudy> availStudy = RenraRiaService.getAvailableStudyById(userController.getAccessToken(), studyId);
        availStudy.enqueue(new Callback<AvailableStudy>() {
            @Override
            public void onResponse(Call<AvailableStudy> call, Response<AvailableStudy> response) {
                if (response.isSuccessful()) {
                    AvailableStudy currStudy = response.body();
                    studyMemory.addAvailableStudy(currStudy);
                    thisStudy = studyMemory.getAvailStudyById(studyId);
                    loader.end();
                    // When logged out, the screen restarts with the link preferences untouched, so
                    // the study id is still there when it opens again.
                    if (userController.isUserLoggedIn()) {
                        joinStudy();
                    } else {
                        startActivity(new Intent(context, LoginRegisterActivity.class));
                        finish();
                        overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out_slow);
                    }
                } else { //bad status code
                    loader.end();
                    // On any failure a logged-out user gets this screen again with the link
                    // preferences left in place, so they can log in and the join is tried again.
                    // A logged-in user goes on to the main screen.
                    if (userController.isUserLoggedIn()) {
                        toaster.mwToast(getString(R.string.general_error), Toast.LENGTH_SHORT, 3);
                    }
                    startActivity(new Intent(context, userController.isUserLoggedIn() ? MainActivity.class : LoginRegisterActivity.class));
                    finish();
                    overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out_slow);
                }
            }

            @Override
            public void onFailure(Call<AvailableStudy> call, Throwable t) {
                loader.end();
                if (userController.isUserLoggedIn()) {
                    toaster.mwToast(getString(R.string.error_network_connection), Toast.LENGTH_SHORT, 3);
                }
                startActivity(new Intent(context, userController.isUserLoggedIn() ? MainActivity.class : LoginRegisterActivity.class));
                finish();
                overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out_slow);
            }
        });
    }

    /**
     * Enrolls in thisStudy with consent confirmed, then downloads and caches the full study before
     * opening its info screen.
     */
    private void joinStudy() {
        final LoginRegisterActivity context = this;
        loader.setMessage(R.string.enrolling);
        loader.start();
        EnrollStudy consent = new EnrollStudy();
        consent.confirm = true;

        // Integer division gives the zone offset in whole minutes. For example, UTC+05:30 is
        // 19800000 ms, which becomes 19800 and then 330; UTC-5 gives -300.
        long l = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;
        String offset = String.valueOf(l);

        Call<Void> joinStudy = RenraRiaService.enrollStudy(userController.getAccessToken(),
                userController.getDeviceId(), offset, thisStudy.studyId, consent);
        // Built here but only enqueued after enrollment succeeds.
        final Call<Study> study = RenraRiaService.getStudy(userController.getAccessToken(),
                thisStudy.studyId, "Android", "4.10.3", offset);
        joinStudy.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    study.enqueue(new Callback<Study>() {
                        @Override
                        public void onResponse(Call<Study> call, Response<Study> response) {
                            if (response.isSuccessful()) {
                                Study study = response.body();
                                studyMemory.addFullStudy(study, thisStudy);
                                // With a unique name and REPLACE, a pending trigger update from an
                                // earlier join is replaced rather than queued beside this one.
                                WorkManager workManager = WorkManager.getInstance(context);
                                Data.Builder dataBuilder = new Data.Builder();
                                dataBuilder.putString("action", "updateTriggerSchedule");

                                OneTimeWorkRequest removeWork = new OneTimeWorkRequest.Builder(TriggerAdminService.class)
                                        .setInputData(dataBuilder.build())
                                        .build();
                                workManager.beginUniqueWork("update_triggers", ExistingWorkPolicy.REPLACE, removeWork).enqueue();
                                loader.end();
                                // The join_success string is formatted with the study title.
                                String fullMessage = String.format(getString(R.string.join_success), thisStudy.title);
                                toaster.mwToast(fullMessage, Toast.LENGTH_SHORT, 2);
                                Intent intent = new Intent(getApplicationContext(), MyStudyInfoActivity.class);
                                intent.putExtra("passedStudyID", thisStudy.studyId);
                                setResult(RESULT_OK);
                                if (availableStudyPref == null) {
                                    context.getSharedPreferences("availablestudy preference", Context.MODE_PRIVATE);
                                }

                                if (availableStudyPref != null) {
                                    availableStudyPref.edit().clear().apply();
                                }

                                startActivity(intent);
                                finish();
                            } else {
                                // Enrollment has already succeeded at this point; only the study
                                // download failed, so nothing is cached and the screen stays open.
                                int code = response.code();
                                loader.end();

                                // A 403 on the study download shows user_fail; any other status
                                // gets the general error.
                                if (code == 403) {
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
                            // Unlike an enrollment network failure, this closes the activity.
                            finish();
                        }
                    });
                } else {
                    int code = response.code();
                    loader.end();
                    // A 400 or 404 on enrollment shows user_fail in a long toast; the screen stays
                    // open either way.
                    if (code == 400 || code == 404) {
                        toaster.mwToast(R.string.user_fail, Toast.LENGTH_LONG, 3);
                    } else {
                        toaster.mwToast(getString(R.string.general_error), Toast.LENGTH_SHORT, 3);
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // The activity is left open, so the user stays on the current page.
                loader.end();
                toaster.mwToast(getString(R.string.error_network_connection), Toast.LENGTH_SHORT, 3);
            }

        });
    }

    /**
     * Creates a new fragment for a position whenever the pager asks for one. The state adapter can
     * destroy and rebuild pages, so fragments keep only what they save in their own state.
     */
    private class LoginRegisterPagerAdapter extends FragmentStatePagerAdapter {
        public LoginRegisterPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case REGISTER_INDEX:
                    return new RegisterFragment();
                case LOGIN_INDEX:
                    return new LoginFragment();
                case FORGOT_PW_INDEX:
                    return new ForgotPWFragment();
                // Any position outside the known indices also yields the landing fragment.
                case LANDING_INDEX:
                default:
                    return new LoginRegisterChooseFragment();
            }
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}

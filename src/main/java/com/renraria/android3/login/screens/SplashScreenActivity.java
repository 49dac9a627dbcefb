/*
 * Runs the launch screen. It gets the messaging token, registers the device with the API, and
 * plays a chained logo-and-title animation, but only on a first launch or when the saved device
 * meta info has a different app version. Two flags, setupDone and animationDone, gate routing:
 * each callback that can finish one of these phases calls processDone, which routes only once both
 * are true. Routing then reads any dynamic link from the launch intent. An already enrolled study
 * is refreshed, an available study is fetched and joined, and anything else goes to the main
 * screen or the login screen.
 */
package com.renraria.android3.login.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.messaging.FirebaseMessaging;
import com.renraria.android3.RenraRiaActivity;
import com.renraria.android3.R;
import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.service.RefreshStudyService;
import com.renraria.android3.service.objects.downstream.AvailableStudy;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.upstream.DeviceMetaInfo;
import com.renraria.android3.service.objects.upstream.EnrollStudy;
import com.renraria.android3.service.objects.upstream.StudyListObject;
import com.renraria.android3.survey.screens.MyStudyInfoActivity;
import com.renraria.android3.utilities.StudyMemory;

import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashScreenActivity extends RenraRiaActivity {

  private static final String TAG = "SplashScreenActivity";
  /**
   * Preferences file that holds the messaging token and the app version it was saved under,
   * written by storeRegistrationId.
   */
  private static final String DEVICE_SETUP_PREFS = "deviceSetupPrefs";
  private static final String FCM_ID_KEY = "fcmRegistrationIdKey";
  private static final String FCM_REG_APP_VERSION_STRING_KEY = "appVersionStringRegistered";

  private View splashLogo;
  private View splashText1;
  private View splashText2;
  /**
   * These views are only looked up in showSplash, so on a launch that skips the splash they stay
   * null; processDone checks splashLoader for null for this reason.
   */
  private View splashLoader;

  private SharedPreferences prefs;
  private SharedPreferences availableStudyPref;
  /**
   * Routing gates read by processDone. setupDone is set by a version match in onCreate, by a
   * failed token fetch, or by a successful device registration. animationDone is set by a version
   * match or at the end of the second title animation.
   */
  private boolean setupDone = false;
  private boolean animationDone = false;
  private StudyMemory studyMemory;

  /**
   * Set by getAvailableStudyById from the study cache and dereferenced by joinStudy, so joinStudy
   * must only run after that assignment.
   */
  StudyListObject thisStudy;

  /**
   * Compared with the stored device meta info to decide whether to animate, and sent to the API as
   * the registered version.
   */
  private String appVersion;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    prefs = getSharedPreferences(DEVICE_SETUP_PREFS, Context.MODE_PRIVATE);
    // Holds the pending deep-link study id and the name and email taken from the link. It is
    // cleared once the user lands on the study info screen.
    availableStudyPref = getSharedPreferences("availablestudy preference", Context.MODE_PRIVATE);
    studyMemory = StudyMemory.getInstance(this);
    appVersion = "4.10.3";
    
    // init firebase
    FirebaseApp.initializeApp(this.getApplicationContext());
    // get the FCM token and register the device
    sendRegistrationIdToAPI();

    // If there is no device meta info at all, then we show the splash screen and this is the first time.
    // Or if the app version in device meta info does not match, then we also show the splash.
    // (implying the first time after upgrading)
    DeviceMetaInfo deviceMetaInfo = userController.getDeviceMetaInfo();
    // No saved device meta info means the device has never completed registration, so the full
    // splash plays and routing waits for both phases.
    if (deviceMetaInfo == null) {
      showSplash();
    } else {
      if (deviceMetaInfo != null && deviceMetaInfo.appVersion != null
          && deviceMetaInfo.appVersion.equals(appVersion)) {
        // A matching version skips the animation and no layout is set. Routing then comes from the
        // token callback, which calls processDone either on failure or just before the
        // registration request.
        animationDone = true;
        setupDone = true;
      } else {
        showSplash();
      }
    }
  }

  // Get the available study information for a deep link
  //   TODO: very shared code, turn into utility func
  public void getAvailableStudyById (final Context ctx, final String studyId) {
    // Fetches a study listing, caches it, and rereads it from the cache as a StudyListObject. A
    // logged-in user joins it directly. Otherwise, or on any error, the user goes to the login
    // screen while the study id stays in availableStudyPref.
    loader.start();
    Call<AvailableStudy> call =
        RenraRiaService.getAvailableStudyById(userController.getAccessToken(), studyId);
    call.enqueue(new Callback<AvailableStudy>() {
      @Override
      public void onResponse(Call<AvailableStudy> call,
          Response<AvailableStudy> response) {
        if (response.isSuccessful()) {
          AvailableStudy availableStudy = response.body();
          studyMemory.addAvailableStudy(availableStudy);
          // joinStudy reads thisStudy, so this assignment must come before the call below.
          thisStudy = studyMemory.getAvailStudyById(studyId);
          loader.end();
          // Join if logged in, otherwise go to login
          if (userController.isUserLoggedIn()) {
            joinStudy(ctx);
          } else {
            Intent intent = new Intent(ctx, LoginRegisterActivity.class);
            startActivity(intent);
            finish();
            // The fade transition is applied after finish so it replaces the default exit
            // animation of this screen.
            overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out_slow);
          }
        } else {
          loader.end();
          Intent intent = new Intent(ctx, LoginRegisterActivity.class);
          startActivity(intent);
          finish();
          overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out_slow);
        }
      }

      @Override
      public void onFailure(Call<AvailableStudy> call, Throwable t) {
        loader.end();
        Intent intent = new Intent(ctx, LoginRegisterActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out_slow);
      }
    });
  }

  // See if there is a deep link
  private void handleDynamicLink() {
    // Captured for the anonymous listeners, where this refers to the listener and not to the
    // activity.
    final Context ctx = this;

    // The listeners are registered with this activity, so the Tasks API drops them when the
    // activity stops.
    FirebaseDynamicLinks.getInstance()
        .getDynamicLink(getIntent())
        .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
          @Override
          public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
            // Get deep link from result (may be null if no link is found)
            if (pendingDynamicLinkData != null) {
              Uri deepLink = pendingDynamicLinkData.getLink();

              if (deepLink != null) {
                // Each of the three query parameters is stored only when it is present and not
                // empty. For a link ending in studyId=abc&email= the email key is left as it was,
                // and any earlier value stays.
                String deepLinkParamFirstName = deepLink.getQueryParameter("firstName");
                if (deepLinkParamFirstName != null && deepLinkParamFirstName.length() > 0) {
                  availableStudyPref.edit().putString("availableStudyFirstNameKey", deepLinkParamFirstName).apply();
                }
                String deepLinkParamLastName = deepLink.getQueryParameter("lastName");
                if (deepLinkParamLastName != null && deepLinkParamLastName.length() > 0) {
                  availableStudyPref.edit().putString("availableStudyLastNameKey", deepLinkParamLastName).apply();
                }
                String deepLinkParamEmail = deepLink.getQueryParameter("email");
                if (deepLinkParamEmail != null && deepLinkParamEmail.length() > 0) {
                  availableStudyPref.edit().putString("availableStudyEmailKey", deepLinkParamEmail).apply();
                }

                // Check if they are already in the study!
                String deepLinkStudyId = deepLink.getQueryParameter("studyId");
                // A full study already in the cache means the user is enrolled, so the study is
                // only refreshed. Otherwise the id is remembered and the listing is fetched so the
                // user can join.
                if (studyMemory.getFullStudyById(deepLinkStudyId) != null) {
                  refreshStudy(ctx, deepLinkStudyId);
                } else {
                  availableStudyPref.edit().putString("availableStudyKey",deepLinkStudyId).apply();
                  getAvailableStudyById(ctx, deepLinkStudyId);
                }
              } else {
                // Not a deeplink, just go to normal place
                if (userController.isUserLoggedIn()) {
                  // Link data without a URI is routed the same way as no link at all.
                  startActivity(new Intent(ctx, MainActivity.class));
                  finish();
                } else {
                  startActivity(new Intent(ctx, LoginRegisterActivity.class));
                  finish();
                  overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out_slow);
                }
              }
            } else {
              // No link data, just go to normal place
              if (userController.isUserLoggedIn()) {
                startActivity(new Intent(ctx, MainActivity.class));
                finish();
              } else {
                startActivity(new Intent(ctx, LoginRegisterActivity.class));
                finish();
                overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out_slow);
              }
            }
          }
        })
        .addOnFailureListener(this, new OnFailureListener() {
          @Override
          public void onFailure(Exception e) {
            // A failed link lookup is logged and routing falls back to login state, so the user is
            // never left on the splash screen.
            Log.w(TAG, "getDynamicLink:onFailure", e);
            if (userController.isUserLoggedIn()) {
              startActivity(new Intent(ctx, MainActivity.class));
              finish();
            } else {
              startActivity(new Intent(ctx, LoginRegisterActivity.class));
              finish();
              overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out_slow);
            }
          }
        });
  }

  /**
   * Reloads a study the user is already enrolled in, stores it through RefreshStudyService, and
   * opens its info screen. A 403 or any other error shows a toast and then routes through
   * leaveSplash.
   */
  private void refreshStudy(final Context ctx, final String studyId) {
    loader.setMessage(R.string.enrolling);
    loader.start();

    // Create string for requesting time zone offset
    long timeZoneInMillis = System.currentTimeMillis();
    TimeZone tz = TimeZone.getDefault();
    // getOffset returns milliseconds including daylight saving, and the API receives whole
    // minutes. A 19800000 ms offset becomes 19800 s and is sent as "330". A -18000000 ms offset is
    // sent as "-300".
    int offsetInSeconds = tz.getOffset(timeZoneInMillis)/1000;
    String timeZoneOffsetStringToTransmit = String.valueOf((offsetInSeconds/60));

    Call<Study> call = RenraRiaService.getStudy(userController.getAccessToken(), studyId,
        "Android", "4.10.3", timeZoneOffsetStringToTransmit);
    call.enqueue(new Callback<Study>() {
      @Override
      public void onResponse(Call<Study> call, Response<Study> response) {
        // Always assumes still enrolled, otherwise wouldn't see the study link!
        if (response.isSuccessful()) {
          Study fullStudy = response.body();
          // store it, name the surveys of its active triggers and rebuild the trigger schedule
          RefreshStudyService.store(ctx, fullStudy);

          loader.end();
          Intent intent = new Intent(getApplicationContext(), MyStudyInfoActivity.class);
          // MyStudyInfoActivity receives the study to show under this extra key.
          intent.putExtra("passedStudyID",studyId);
          SplashScreenActivity.this.setResult(Activity.RESULT_OK);

          if (availableStudyPref == null) {
            ctx.getSharedPreferences("availablestudy preference", Context.MODE_PRIVATE);
          }
          if (availableStudyPref != null) {
            // Clearing the whole file removes the pending study id and the name and email from the
            // link, so a later launch does not act on them again.
            availableStudyPref.edit().clear().apply();
          }

          startActivity(intent);
          finish();

        }
        else {
          int code = response.code();
          loader.end();
          // Turns out the user was not enrolled or some such error. Toast them about it.
          if (code == 403) {
            // The longer toast is kept for the 403 case, which the comment above treats as the
            // user not being enrolled.
            toaster.mwToast(R.string.user_fail, Toast.LENGTH_LONG, 3);
          } else {
            toaster.mwToast(getString(R.string.general_error), Toast.LENGTH_SHORT, 3);
          }
          // leaveSplash routes by login state without the fade transition used elsewhere.
          leaveSplash();
        }
      }

      @Override
      public void onFailure(Call<Study> call, Throwable t) {
        loader.end();
        toaster.mwToast(getString(R.string.error_network_connection), Toast.LENGTH_SHORT, 3);
        leaveSplash();
      }
    });
  }

  /**
   * Enrolls the user in thisStudy and then downloads the full study. If the cache already holds a
   * full study for that id, it goes straight to the info screen without any request. Errors at
   * either step show a toast and route through leaveSplash.
   */
  private void joinStudy(final Context ctx) {
    loader.setMessage(R.string.enrolling);
    loader.start();

    final EnrollStudy enroll = new EnrollStudy();
    // The enroll body carries only this confirmation flag.
    enroll.confirm = true;

    // Create string for requesting time zone offset
    long timeZoneInMillis = System.currentTimeMillis();
    TimeZone tz = TimeZone.getDefault();
    int offsetInSeconds = tz.getOffset(timeZoneInMillis)/1000;
    String timeZoneOffsetStringToTransmit = String.valueOf((offsetInSeconds/60));

    // thisStudy must be non-null here; getAvailableStudyById is the only shown caller, and it sets
    // it first.
    if (studyMemory.getFullStudyById(thisStudy.studyId) != null) {
      Intent intent = new Intent(getApplicationContext(), MyStudyInfoActivity.class);
      intent.putExtra("passedStudyID", thisStudy.studyId);
      SplashScreenActivity.this.setResult(Activity.RESULT_OK);

      if (availableStudyPref == null) {
        ctx.getSharedPreferences("availablestudy preference", Context.MODE_PRIVATE);
      }
      if (availableStudyPref != null) {
        availableStudyPref.edit().clear().apply();
      }

      startActivity(intent);
      finish();
    } else {
      final Call<Void> call = RenraRiaService.enrollStudy(userController.getAccessToken(),
          userController.getDeviceId(), timeZoneOffsetStringToTransmit, thisStudy.studyId, enroll);
      // This request is built up front but only enqueued after enrolment succeeds, so the study is
      // never fetched for a failed enrolment. A Retrofit Call can be enqueued only once.
      final Call studyCall = RenraRiaService.getStudy(userController.getAccessToken(), thisStudy.studyId,
          "Android", "4.10.3", timeZoneOffsetStringToTransmit);
      call.enqueue(new Callback<Void>() {
        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
          if (response.isSuccessful()) {
            studyCall.enqueue(new Callback<Study>() {
              @Override
              public void onResponse(Call<Study> call, Response<Study> response) {
                if (response.isSuccessful()) {
                  Study fullStudy = response.body();
                  // The full study is stored alongside its listing entry, which supplies the title
                  // used in the success toast.
                  studyMemory.addFullStudy(fullStudy, thisStudy);
                  // need to update triggers
                  WorkManager mWorkManager2 = WorkManager.getInstance(ctx);
                  // Pass the action to the worker
                  Data.Builder builder2 = new Data.Builder();
                  builder2.putString("action", "updateTriggerSchedule");
                  // The worker reads its task from the "action" input key.
                  final OneTimeWorkRequest mRequest2 = new OneTimeWorkRequest.Builder(TriggerAdminService.class).setInputData( builder2.build()).build();
                  // enqueue
                  mWorkManager2.beginUniqueWork("update_triggers", ExistingWorkPolicy.REPLACE, mRequest2).enqueue();
                  loader.end();

                  // The join_success string is expected to hold one format placeholder for the
                  // study title.
                  String snackFormat = String.format(getString(R.string.join_success), thisStudy.title);
                  toaster.mwToast(snackFormat, Toast.LENGTH_SHORT, 2);
                  Intent intent = new Intent(getApplicationContext(), MyStudyInfoActivity.class);
                  intent.putExtra("passedStudyID",thisStudy.studyId);
                  SplashScreenActivity.this.setResult(Activity.RESULT_OK);

                  if (availableStudyPref == null) {
                    ctx.getSharedPreferences("availablestudy preference", Context.MODE_PRIVATE);
                  }
                  if (availableStudyPref != null) {
                    availableStudyPref.edit().clear().apply();
                  }

                  startActivity(intent);
                  finish();
                } else {
                  int code = response.code();
                  loader.end();
                  // Turns out the user was not enrolled or some such error. Toast them about it.
                  if (code == 403) {
                    toaster.mwToast(R.string.user_fail, Toast.LENGTH_LONG, 3);
                  } else {
                    toaster.mwToast(getString(R.string.general_error), Toast.LENGTH_SHORT, 3);
                  }
                  leaveSplash();
                }
              }

              @Override
              public void onFailure(Call<Study> call, Throwable t) {
                loader.end();
                toaster.mwToast(getString(R.string.error_network_connection), Toast.LENGTH_SHORT, 3);
                leaveSplash();
              }
            });
          } else {
            int code = response.code();
            loader.end();
            // Handle codes
            if (code == 400 || code == 404) {
              // Enrolment reports a user failure on 400 or 404. This differs from the study
              // download, which uses 403.
              toaster.mwToast(R.string.user_fail, Toast.LENGTH_LONG, 3);
            } else {
              toaster.mwToast(getString(R.string.general_error), Toast.LENGTH_SHORT, 3);
            }
            leaveSplash();
          }
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
          loader.end();
          toaster.mwToast(getString(R.string.error_network_connection), Toast.LENGTH_SHORT, 3);
          leaveSplash();
        }
      });
    }
  }

  /**
   * Sets the splash layout and starts the animation chain: logo after 500 ms, first title 200 ms
   * after that, second title 200 ms later. Each step starts in the previous step's onAnimationEnd.
   * The last step sets animationDone and calls processDone.
   */
  private void showSplash() {
    // Setup views
    setContentView(R.layout.splash_screen);
    splashLogo = findViewById(R.id.splash_logo);
    splashText1 = findViewById(R.id.splash_title_1);
    splashText2 = findViewById(R.id.splash_title_2);
    splashLoader = findViewById(R.id.splash_loader);
    // Animate the logo. We use a delay to wait for the background to fade in first.
    new Handler().postDelayed(() -> {
      Animation a = AnimationUtils.loadAnimation(SplashScreenActivity.this, R.anim.fade_in);
      a.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          // No-op
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // After finished, we now animate the text.
          // The next animation is chained onto this one.
          bringInTitle1();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
          // No-op
        }
      });
      // The view is made visible just before the animation starts, so the fade-in is the first
      // thing the user sees.
      splashLogo.setVisibility(View.VISIBLE);
      splashLogo.startAnimation(a);
    }, 500);
  }

  /**
   * @return true if connected to internet
   */
  public boolean isConnectedToInternet() {
    // Also counts a network that is still connecting. A null active network counts as offline.
    ConnectivityManager connectivityManager
        = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
  }

  /**
   * Sends the device's registration id from firebase to the renraria api.
   * (Needed for push notifications, even for upstream)
   */
  public void sendRegistrationIdToAPI() {
    // Fetches the messaging token asynchronously. A failed fetch marks setup done and lets routing
    // continue with no registration. A successful one saves the token and sends it with the app
    // version in the device meta info. A failed registration finishes the activity without routing
    // anywhere.
    FirebaseMessaging.getInstance().getToken()
        .addOnCompleteListener(task -> {
          if (!task.isSuccessful()) {
            // Skip registration, log, and let routing continue.
            Log.v(TAG, "getInstanceId failed", task.getException());
            setupDone = true;
            processDone();
            return;
          }
          // Get the token
          String token = task.getResult();
          // Saved locally before the request, so the token is kept even if registration fails.
          storeRegistrationId(token);

          // Send the registrationid to the API. We piggyback on the setup phase's device meta api call.
          // If we need to do any other one time API activating, attach here.
          DeviceMetaInfo deviceMetaInfo = userController.getDeviceMetaInfo();
          if (deviceMetaInfo == null) {
            // On a first launch there is no saved meta info, so a new object carries the token and
            // version.
            deviceMetaInfo = new DeviceMetaInfo();
          }
          deviceMetaInfo.registrationId = token;
          deviceMetaInfo.appVersion = appVersion;
          // If user is logged in, add their auth token to the request. Otherwise would fail auth.
          String deviceAuthToken = userController.getAccessToken();
          if (deviceAuthToken == null || deviceAuthToken.equals("")) {
            // A null token is normalised to an empty string so the request is still sent for users
            // who are not logged in.
            deviceAuthToken = "";
          }
          // On a launch where onCreate set both flags, this call routes immediately and does not
          // wait for the network. Otherwise it at most shows the loader if the animation has
          // finished.
          processDone();
          Call<DeviceMetaInfo> call = RenraRiaService.registerDevice(deviceAuthToken, deviceMetaInfo);
          call.enqueue(new Callback<DeviceMetaInfo>() {
            @Override
            public void onResponse(Call<DeviceMetaInfo> call, Response<DeviceMetaInfo> response) {
              if (response.isSuccessful()) {
                // Keep the device meta info returned by the API
                DeviceMetaInfo deviceMetaInfo = response.body();
                // Saving the returned info with the current version is what lets the next launch
                // skip the splash.
                userController.saveDeviceMetaInfo(deviceMetaInfo);
                // Setup meta data is done! A launch that found it done already routed from the
                // token callback above; routing again would open a second main screen.
                if (!setupDone) {
                  setupDone = true;
                  processDone();
                }
              } else {
                // A 400 gets the device-info message. Every error path finishes the activity
                // without starting another screen.
                if (response.code() == 400) {
                  toaster.mwToast(getString(R.string.error_device_info), Toast.LENGTH_LONG, 3);
                  finish();
                } else {
                  toaster.mwToast(getString(R.string.general_error), Toast.LENGTH_SHORT, 3);
                  finish();
                }
              }
            }

            @Override
            public void onFailure(Call<DeviceMetaInfo> call, Throwable t) {
              toaster.mwToast(getString(R.string.error_network_connection), Toast.LENGTH_SHORT, 3);
              finish();
            }
          });
        });
  }

  /**
   * Helper method to store the registration id to our shared prefs.
   */
  private void storeRegistrationId(String regId) {
    // Both writes use apply, so they finish in the background. The version key is written only
    // when appVersion is not empty.
    prefs.edit().putString(FCM_ID_KEY, regId).apply();
    if (!appVersion.equals("")) {
      prefs.edit().putString(FCM_REG_APP_VERSION_STRING_KEY, appVersion).apply();
    }
  }

  /**
   * Fallback route after a study error: the main screen when logged in, the login screen
   * otherwise, then this activity finishes.
   */
  private void leaveSplash() {
    if (userController.isUserLoggedIn()) {
      startActivity(new Intent(this, MainActivity.class));
    } else {
      startActivity(new Intent(this, LoginRegisterActivity.class));
    }
    finish();
  }

  /*
    The following methods chain the two title animations.
   */

  private void bringInTitle1() {
    // Wait little bit
    android.os.Handler handler = new android.os.Handler();

    // A 200 ms pause after the logo animation ends, before the first title rises in.
    handler.postDelayed(() -> {
      Animation a = AnimationUtils.loadAnimation(SplashScreenActivity.this, R.anim.fade_in_rise);
      a.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          // No-op
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // After this one is done, start the last bit of text.
          // The next animation is chained onto this one.
          bringInTitle2();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
          // No-op
        }
      });
      splashText1.setVisibility(View.VISIBLE);
      splashText1.startAnimation(a);
    }, 200);
  }

  private void bringInTitle2() {
    // Wait little bit
    android.os.Handler handler = new android.os.Handler();
    // A second 200 ms pause, so the two titles appear one after the other.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Animation a = AnimationUtils.loadAnimation(SplashScreenActivity.this, R.anim.fade_in_rise);
        a.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
            // No-op
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // Start main part of application
            animationDone = true;
            processDone();
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
            // No-op
          }
        });
        splashText2.setVisibility(View.VISIBLE);
        splashText2.startAnimation(a);
      }
    }, 200);

  }

  /**
   * Called after each phase ends. It routes only when both flags are true. When online it goes
   * through the dynamic link lookup; when offline it routes by login state and skips the link. A
   * call made when only one phase is done does nothing except, once the animation is done, fade in
   * the loader after 500 ms.
   */
  private void processDone() {
    if (animationDone && setupDone) {
      if (isConnectedToInternet()) {
        handleDynamicLink();
      } else {
        // Not connected to the Internet
        if (userController.isUserLoggedIn()) {
          startActivity(new Intent(this, MainActivity.class));
          finish();
        } else {
          startActivity(new Intent(this, LoginRegisterActivity.class));
          finish();
          overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out_slow);
        }
      }
    } else {
      if (animationDone) {
        // Show loader
        new android.os.Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            Animation a =
                AnimationUtils.loadAnimation(SplashScreenActivity.this, R.anim.fade_in);
            // splashLoader is null when showSplash never ran, and then the loader is skipped.
            if (null != splashLoader) {
              splashLoader.setVisibility(View.VISIBLE);
              splashLoader.startAnimation(a);
            }
          }
        }, 500);
      }
    }
  }
}

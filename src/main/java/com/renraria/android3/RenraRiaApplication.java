package com.renraria.android3;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renraria.android3.utilities.MWChatClient;
import com.renraria.android3.utilities.UserController;
import com.renraria.android3.utilities.UserProfile;

/**
 * Application singleton; get() returns null until onCreate has run, so static callers must not use
 * it before the application is created.
 */
public class RenraRiaApplication extends MultiDexApplication {

    public static final String SUCCESS_KEY = "successKey";
    public static final String FAIL_TYPE_KEY = "failMessageKey";
    public static final String STUDY_ID_KEY = "studyIdKey";
    public static final String NETWORK_FAIL = "networkFailKey";


    private static RenraRiaApplication instance;
    private boolean isCompressionRunning;
    private MWChatClient mwChatClient;
    public UserProfile userProfile;
    public UserController userController;

    public static RenraRiaApplication get() {
        return instance;
    }

   public static String PACKAGE_NAME;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so code reached from the following calls can already use get().
        instance = this;

        // make sure some persistent objects are instantiated
        userController = UserController.getInstance(this);

        // May be null when no user is stored; every later use below checks for that.
        userProfile = userController.get();
        if(userProfile != null) {
            FirebaseCrashlytics.getInstance().setUserId(userProfile.email); // associate crash logs with the user's email
        }

        // chat clients are only created if there is an access token, i.e. the user is logged in
        if( (userProfile != null) && (userProfile.accessToken != null) ){
            // Left null when logged out; getMWChatClient callers must handle null or call
            // setMWChatClient after login.
            mwChatClient = new MWChatClient(getApplicationContext());
        }

        // Assigned last, so anything reading PACKAGE_NAME during the earlier steps of onCreate
        // sees null.
        PACKAGE_NAME = getApplicationContext().getPackageName();
    }




    /**
     * Always replaces any existing client with a new one and returns it.
     */
    public MWChatClient setMWChatClient(){
        mwChatClient = new  MWChatClient(getApplicationContext());
        return mwChatClient;
    }
    public MWChatClient getMWChatClient(){
        return mwChatClient;
    }

    // Tracks whether a file compression operation is already running
    public boolean getCompressionStatus() {
        return isCompressionRunning;
    }

    /**
     * Plain unsynchronized flag; it does not itself stop two compressions from starting at once.
     */
    public void setCompressionStatus(boolean boolValue){
        isCompressionRunning = boolValue;
    }
}

/*
 * Keeps the signed-in user's profile, an encoded PIN, a PIN lock flag and device metadata in one
 * SharedPreferences file named by USER_KEY, shared through a single process-wide instance. set
 * writes the profile fields together and logout removes them, while the device id and metadata
 * survive logout. setPin stores the PIN with its first and last characters exchanged and then
 * Base64-encoded, and verifyPIN reverses both steps before comparing.
 */
package com.renraria.android3.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.renraria.android3.service.objects.upstream.DeviceMetaInfo;

import java.nio.charset.StandardCharsets;

public class UserController {

    private static final String PIN_LOCK_KEY = "renraria_pinLockKey";
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    private static final String EMAIL = "email";
    private static final String PIN = "pinpin";
    private static final String DEVICE_ID_KEY = "deviceIdRawKey";
    private static final String DEVICE_META_KEY = "deviceMetaInfoKey";
    public static final String USER_KEY = "userMemKey";

    private final SharedPreferences prefs;

    private static UserController singletonInstance;

    private final Gson gson;

    public static UserController getInstance(Context ctx)
    {
        SharedPreferences localPrefs = ctx.getSharedPreferences(USER_KEY,0);

        // Preferences are looked up on every call, but only the first call's handle is kept, so
        // later Contexts have no effect.
        if(singletonInstance==null)
        {
            singletonInstance= new UserController(localPrefs);
        }

        return singletonInstance;
    }

    private UserController(SharedPreferences localPrefs)
    {
        prefs=localPrefs;
        gson = new Gson();
    }

    public UserProfile get()
    {
        UserProfile returnedUserProfile = new UserProfile();
        // Missing keys read as null and a missing lock flag reads as false, so a fresh install
        // yields all-null strings and pinLocked false.
        returnedUserProfile.accessToken = prefs.getString(ACCESS_TOKEN,null);
        returnedUserProfile.firstName = prefs.getString(FIRST_NAME,null);
        returnedUserProfile.lastName = prefs.getString(LAST_NAME,null);
        returnedUserProfile.email = prefs.getString(EMAIL,null);
        returnedUserProfile.encryptedPIN=prefs.getString(PIN,null);
        returnedUserProfile.pinLocked = prefs.getBoolean(PIN_LOCK_KEY,false);


        return returnedUserProfile;

    }

    public String getAccessToken()
    {
        return prefs.getString(ACCESS_TOKEN,null);

    }

    public boolean set(UserProfile profile)
    {


        // Writes synchronously with commit and returns whether the write succeeded. pinLocked is
        // not written, so the lock flag keeps its old value. Passing null to putString removes
        // that key, so a null accessToken makes isUserLoggedIn false.
        return  prefs.edit()
                .putString(ACCESS_TOKEN,profile.accessToken)
                .putString(FIRST_NAME,profile.firstName)
                .putString(LAST_NAME,profile.lastName)
                .putString(EMAIL,profile.email)
                .putString(PIN,profile.encryptedPIN)
                .commit();





    }


    public void logout()
    {
        // Clears the profile, the PIN and the lock flag asynchronously. The device id and device
        // metadata keys stay.
        prefs.edit()

                .remove(ACCESS_TOKEN)
                .remove(FIRST_NAME)
                .remove(LAST_NAME)
                .remove(EMAIL)
                .remove(PIN)
                .remove(PIN_LOCK_KEY)
                .apply();




    }

    public boolean isUserLoggedIn()
    {
        // Tests only that the key exists, not its contents, so an empty token still counts as
        // logged in.
        return prefs.contains(ACCESS_TOKEN);
    }

    public boolean userHasPin()
    {
        return (prefs.getString(PIN,null)!=null);
    }

    private String swapChars(String input)
    {
        // Light obfuscation of the stored PIN: swaps its first and last characters

        int len = input.length();
        if(len<=1)
        {
            return input;
        }
        else
        {
            // Example: 123456 becomes 623451, and a second call restores 123456, which is why
            // setPin and verifyPIN share this method. Inputs of length 0 or 1 come back unchanged.
            return input.charAt(len-1) + input.substring(1,len-1) + input.charAt(0);
        }

    }

    public void setPin(String _plaintextPIN)
    {

        String swappedPIN = swapChars(_plaintextPIN);
        // Example: 1234 is swapped to 4231, and its UTF-8 bytes are Base64-encoded. Base64.DEFAULT
        // adds a trailing line break, which decode accepts.
        String encodedPIN = android.util.Base64.encodeToString(swappedPIN.getBytes(StandardCharsets.UTF_8),Base64.DEFAULT);

        prefs.edit()
                .putString(PIN,encodedPIN)
                .apply();
    }


    public boolean verifyPIN(String _inputPIN)
    {
        String rawPIN = prefs.getString(PIN,null);
        // A missing or empty stored PIN fails every input, including an empty one.
        if(rawPIN!=null && (rawPIN.length()>0))
        {
            byte[] decodedPIN = android.util.Base64.decode(rawPIN,Base64.DEFAULT);
            String utf8DecodedInput = swapChars(new String(decodedPIN,StandardCharsets.UTF_8));
            return utf8DecodedInput.equals(_inputPIN);

        }



        return false;
    }

    public void lockPIN()
    {
        prefs.edit().putBoolean(PIN_LOCK_KEY,true).apply();
    }

    public void unlockPIN()
    {

        prefs.edit().putBoolean(PIN_LOCK_KEY, false).apply();
    }

    public boolean isPINLocked()
    {
        return prefs.getBoolean(PIN_LOCK_KEY,false);
    }

    public DeviceMetaInfo getDeviceMetaInfo()
    {
        String storedJSONDeviceMetaInfo = prefs.getString(DEVICE_META_KEY,"");

        // Returns null until saveDeviceMetaInfo has stored JSON. Otherwise that JSON is parsed
        // back.
        if(storedJSONDeviceMetaInfo.isEmpty())
        {
            return null;
        }

        return  gson.fromJson(storedJSONDeviceMetaInfo,DeviceMetaInfo.class);

    }

    public void saveDeviceMetaInfo(DeviceMetaInfo deviceMetaInfoObject)
    {

        String convertedJSONDeviceMetaInfo = gson.toJson(deviceMetaInfoObject);
        // The argument must be non-null because its _id is read. The id and the JSON are saved in
        // two separate asynchronous edits.
        prefs.edit().putString(DEVICE_ID_KEY,deviceMetaInfoObject._id).apply();
        prefs.edit().putString(DEVICE_META_KEY,convertedJSONDeviceMetaInfo).apply();
    }

    public String getDeviceId()
    {

        // Returns an empty string, not null, before any save.
        return prefs.getString(DEVICE_ID_KEY,"");
    }





}

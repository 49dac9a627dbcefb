/*
 * Keeps the signed-in user's profile, PIN record, PIN lock flag and device metadata in one private
 * SharedPreferences file, and reads them back. Every method reads or writes through the single
 * prefs instance held by the singleton, so a value written by one call is seen by the next. setPin
 * stores a random salt with a PBKDF2 hash of the PIN, and verifyPIN recomputes that hash to check
 * an entry; it also accepts the older reversible form and rewrites it as a hash. Device metadata
 * is kept as Gson JSON, with its id stored beside it under a separate key.
 */
package com.renraria.android3.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.renraria.android3.service.objects.upstream.DeviceMetaInfo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class UserController {

    /**
     * Key names inside the preferences file; renaming one leaves any value saved under the old
     * name unreachable.
     */
    private static final String PIN_LOCK_KEY = "renraria_pinLockKey";
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    private static final String EMAIL = "email";
    private static final String PIN = "pinpin";
    private static final String DEVICE_ID_KEY = "deviceIdRawKey";
    private static final String DEVICE_META_KEY = "deviceMetaInfoKey";
    /**
     * Name of the preferences file itself, not a key inside it.
     */
    public static final String USER_KEY = "userMemKey";

    private final SharedPreferences prefs;

    private static UserController singletonInstance;

    private final Gson gson;

    public static UserController getInstance(Context ctx)
    {
        // The prefs are fetched on every call, but only the first call's Context builds the
        // instance. Mode 0 is MODE_PRIVATE.
        SharedPreferences localPrefs = ctx.getSharedPreferences(USER_KEY,0);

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

    /**
     * Missing strings come back null and a missing lock flag comes back false, so a profile read
     * before sign-in has only null fields.
     */
    public UserProfile get()
    {
        UserProfile returnedUserProfile = new UserProfile();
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

    /**
     * commit() writes synchronously and returns whether the write succeeded. pinLocked is not
     * written here, so the lock flag keeps its current value. A null field removes its key, which
     * is what isUserLoggedIn checks.
     */
    public boolean set(UserProfile profile)
    {


        return  prefs.edit()
                .putString(ACCESS_TOKEN,profile.accessToken)
                .putString(FIRST_NAME,profile.firstName)
                .putString(LAST_NAME,profile.lastName)
                .putString(EMAIL,profile.email)
                .putString(PIN,profile.encryptedPIN)
                .commit();





    }


    /**
     * Device id and metadata are left in place, so they outlive a sign-out. apply() finishes the
     * write in the background.
     */
    public void logout()
    {
        prefs.edit()

                .remove(ACCESS_TOKEN)
                .remove(FIRST_NAME)
                .remove(LAST_NAME)
                .remove(EMAIL)
                .remove(PIN)
                .remove(PIN_LOCK_KEY)
                .apply();




    }

    /**
     * Tests presence only, so a stored empty token still counts as logged in.
     */
    public boolean isUserLoggedIn()
    {
        return prefs.contains(ACCESS_TOKEN);
    }

    /**
     * True for either stored form, the hashed record or the legacy one.
     */
    public boolean userHasPin()
    {
        return (prefs.getString(PIN,null)!=null);
    }

    /**
     * For example, "1234" becomes "4231", and applying it twice gives back the input.
     */
    private String swapChars(String input)
    {
        // The reversible form earlier versions stored the PIN in: its first and last characters
        // swapped

        int len = input.length();
        if(len<=1)
        {
            return input;
        }
        else
        {
            return input.charAt(len-1) + input.substring(1,len-1) + input.charAt(0);
        }

    }

    /**
     * Stores "salt:hash", a salted PBKDF2 hash of the PIN that can be checked but not read back.
     */
    public void setPin(String _plaintextPIN)
    {

        // 16 fresh random bytes on each call, so the same PIN stored twice gives two different
        // records.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // NO_WRAP keeps each part on one line, and the Base64 alphabet has no ':', so verifyPIN
        // can split the record into exactly two parts.
        String encodedPIN = Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hashPIN(_plaintextPIN, salt), Base64.NO_WRAP);

        prefs.edit()
                .putString(PIN,encodedPIN)
                .apply();
    }


    public boolean verifyPIN(String _inputPIN)
    {
        // Returns false when no PIN is stored or the stored value is empty.
        String rawPIN = prefs.getString(PIN,null);
        if(rawPIN!=null && rawPIN.contains(":"))
        {
            String[] saltAndHash = rawPIN.split(":");
            // The stored salt is reused to hash the entry, and MessageDigest.isEqual compares the
            // two 32-byte results.
            return MessageDigest.isEqual(Base64.decode(saltAndHash[1], Base64.NO_WRAP), hashPIN(_inputPIN, Base64.decode(saltAndHash[0], Base64.NO_WRAP)));
        }
        if(rawPIN!=null && (rawPIN.length()>0))
        {
            // A PIN stored by an earlier version in the reversible form is checked that way, and
            // stored hashed once it matches.
            byte[] decodedPIN = android.util.Base64.decode(rawPIN,Base64.DEFAULT);
            String utf8DecodedInput = swapChars(new String(decodedPIN,StandardCharsets.UTF_8));
            if (utf8DecodedInput.equals(_inputPIN)) {
                // setPin replaces the legacy record, so the next check goes through the hashed
                // branch above.
                setPin(_inputPIN);
                return true;
            }
            return false;

        }



        return false;
    }

    private static byte[] hashPIN(String pin, byte[] salt)
    {
        try {
            // 10000 PBKDF2 iterations with a 256-bit key length give 32 bytes. The same PIN and
            // salt always give the same bytes.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 10000, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            // Wrapped as unchecked so callers need no try block, for example when the platform
            // lacks the algorithm.
            throw new IllegalStateException(e);
        }
    }

    public void lockPIN()
    {
        // Read by isPINLocked and get(); cleared by unlockPIN or logout.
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
        // The empty default marks that nothing has been saved, which is turned into null below.
        String storedJSONDeviceMetaInfo = prefs.getString(DEVICE_META_KEY,"");

        if(storedJSONDeviceMetaInfo.isEmpty())
        {
            return null;
        }

        return  gson.fromJson(storedJSONDeviceMetaInfo,DeviceMetaInfo.class);

    }

    public void saveDeviceMetaInfo(DeviceMetaInfo deviceMetaInfoObject)
    {

        String convertedJSONDeviceMetaInfo = gson.toJson(deviceMetaInfoObject);
        // The id is also kept on its own so getDeviceId needs no JSON parsing. A null argument
        // fails at the _id read.
        prefs.edit().putString(DEVICE_ID_KEY,deviceMetaInfoObject._id).apply();
        prefs.edit().putString(DEVICE_META_KEY,convertedJSONDeviceMetaInfo).apply();
    }

    public String getDeviceId()
    {

        // Empty string, not null, when no metadata has been saved.
        return prefs.getString(DEVICE_ID_KEY,"");
    }





}

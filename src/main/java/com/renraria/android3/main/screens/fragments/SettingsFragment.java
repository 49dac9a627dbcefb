/*
 * Builds the settings screen in code on top of the preferences XML: an account category with
 * change-password and delete-account entries, then a PIN category whose entries depend on whether
 * the user already has a PIN. Each entry's click passes the shared rest service, toaster and
 * loading overlay to a controller singleton, which runs the flow and reports back through a
 * success or failure callback. Entries are added directly to the screen rather than into their
 * category, so a category is only a header. Each success callback that changes the screen removes
 * and re-adds the header and the entries it affects.
 */
package com.renraria.android3.main.screens.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.renraria.android3.RenraRiaRestService;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.R;
import com.renraria.android3.utilities.ChangePasswordController;
import com.renraria.android3.utilities.CustomToaster;
import com.renraria.android3.utilities.DeleteAccountController;
import com.renraria.android3.utilities.LoadingOverlay;
import com.renraria.android3.utilities.UserController;
import com.renraria.android3.utilities.UserPINController;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Set once in onCreatePreferences and passed, with the toaster and loader, into every
     * controller call, so all flows share one service and one overlay.
     */
    private RenraRiaRestService renraRiaRestService;
    private CustomToaster toaster;
    private UserController userController;
    private UserPINController userPINController;
    private ChangePasswordController changePasswordController;
    private DeleteAccountController deleteAccountController;
    private LoadingOverlay loader;


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Loads the XML entries first; everything below is added after them on the same screen.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        Context ctx = getPreferenceManager().getContext();
        final PreferenceScreen screen = getPreferenceScreen();

        // initialize rest service, controllers and toaster
        renraRiaRestService = RenraRiaRestServiceProvider.getRestService();
        toaster = CustomToaster.getInstance(ctx);
        userPINController = UserPINController.getInstance(ctx);
        changePasswordController = ChangePasswordController.getInstance(ctx);
        deleteAccountController = DeleteAccountController.getInstance(ctx);
        loader = new LoadingOverlay(ctx);

        // Add 'Account Settings' title
        PreferenceCategory accountSettingsCategory = new PreferenceCategory(ctx);
        accountSettingsCategory.setTitle(R.string.account_settings_title);
        screen.addPreference(accountSettingsCategory);

        // Add 'Change Password' preference
        changePasswordPrefs(ctx, screen, accountSettingsCategory);

        // Add 'Delete account' preference
        deleteAccountPrefs(ctx, screen, accountSettingsCategory);

        // Add 'User PIN Management' title
        PreferenceCategory userPINCategory = new PreferenceCategory(ctx);
        userPINCategory.setTitle(R.string.pin_pref_category_title);
        screen.addPreference(userPINCategory);

        // Must be assigned before the PIN branch, because addPINManagementPrefs reads isPINLocked
        // from this field.
        userController = UserController.getInstance(ctx);
        // Only one of the two PIN layouts is built. With a PIN, it builds change and reset
        // entries. Without one, it builds a single setup entry that replaces itself with those two
        // once setup succeeds.
        if (userController.userHasPin()) {
            addPINManagementPrefs(ctx, screen, userPINCategory);
        } else {
            createPINManagementPrefs(ctx, screen, userPINCategory);
        }
        setPreferenceScreen(screen);
    }

    // create pin management
    private void createPINManagementPrefs(final Context ctx, final PreferenceScreen screen, final PreferenceCategory userPINCategory) {

        // create PIN
        final Preference createPINpref = new Preference(ctx);
        createPINpref.setTitle(R.string.pin_setup_title);
        createPINpref.setSummary(R.string.pin_setup_summary);
        // Returning false reports the click as not consumed; the controller's dialog is what the
        // user then acts on.
        createPINpref.setOnPreferenceClickListener(clicked -> {
            userPINController.setupOrVerifyPIN(ctx, renraRiaRestService, toaster, loader, ctx.getString(R.string.cancel), new UserPINController.PinInterface() {
                @Override
                public void success() {
                    // The setup entry is removed and the header re-added before the change and
                    // reset entries are appended, so after a successful setup the screen shows the
                    // management entries instead of the setup entry.
                    screen.removePreference(userPINCategory);
                    screen.removePreference(createPINpref);
                    screen.addPreference(userPINCategory);
                    addPINManagementPrefs(ctx, screen, userPINCategory);
                }
                @Override
                public void failure() { }
            });
            return false;
        });


        screen.addPreference(createPINpref);
    }

    private void changePasswordPrefs(final Context ctx, final PreferenceScreen screen, final PreferenceCategory accountSettingsCategory) {

        final Preference changePasswordPref = new Preference(ctx);
        changePasswordPref.setTitle(R.string.prefs_change_pwd_title);
        changePasswordPref.setSummary(R.string.prefs_change_pwd_summary);
        changePasswordPref.setOnPreferenceClickListener(clicked -> {
            changePasswordController.showChangePassword(ctx, renraRiaRestService, toaster, loader, new ChangePasswordController.ChangePasswordInterface() {
                @Override
                public void success() {
                    // A password change does not alter which entries exist, so success only
                    // removes and re-adds the account header.
                    screen.removePreference(accountSettingsCategory);
                    screen.addPreference(accountSettingsCategory);
                }
                @Override
                public void failure() { }
            });
            return false;
        });
        screen.addPreference(changePasswordPref);
    }

    private void deleteAccountPrefs(final Context ctx, final PreferenceScreen screen, final PreferenceCategory accountSettingsCategory) {
        final Preference deleteAccountPref = new Preference(ctx);
        deleteAccountPref.setTitle(R.string.prefs_delete_account_title);
        deleteAccountPref.setSummary(R.string.prefs_delete_account_summary);
        deleteAccountPref.setOnPreferenceClickListener(clicked -> {
            deleteAccountController.showDeleteAccount(ctx, renraRiaRestService, toaster, loader, new DeleteAccountController.DeleteAccountInterface() {
                @Override
                public void success() {
                    // Same header refresh as after a password change; the delete entry itself
                    // stays on the screen.
                    screen.removePreference(accountSettingsCategory);
                    screen.addPreference(accountSettingsCategory);
                }
                @Override
                public void failure() { }
            });
            return false;
        });
        screen.addPreference(deleteAccountPref);
    }

    // pin management for an existing PIN
    private void addPINManagementPrefs(final Context ctx, final PreferenceScreen screen, final PreferenceCategory userPINCategory) {

        // change PIN
        Preference changePINpref = new Preference(ctx);
        changePINpref.setTitle(R.string.pin_change_title);
        changePINpref.setSummary(R.string.pin_change_summary);
        changePINpref.setOnPreferenceClickListener(clicked -> {
            // Both callbacks of the change flow are empty, so a changed PIN leaves the entries as
            // they are.
            userPINController.changePIN(ctx, toaster, loader, renraRiaRestService, new UserPINController.PinInterface() {
                @Override
                public void success() { }

                @Override
                public void failure() { }
            });
            return false;
        });
        // A locked PIN hides the change entry, but the reset entry below is still added, so reset
        // stays reachable while locked.
        if (!userController.isPINLocked()) {
            screen.addPreference(changePINpref);
        }

        // reset PIN
        final Preference resetPINpref = new Preference(ctx);
        resetPINpref.setTitle(R.string.pin_reset_title);
        resetPINpref.setSummary(R.string.pin_reset_summary);
        resetPINpref.setOnPreferenceClickListener(clicked -> {
            userPINController.resetPIN(ctx, toaster, loader, renraRiaRestService, new UserPINController.PinInterface() {
                @Override
                public void success() {
                    // re-add the PIN preferences to refresh the screen
                    screen.removePreference(userPINCategory);
                    // All three are removed, then re-added in header, change, reset order. The
                    // change entry is added back here whether or not isPINLocked kept it off the
                    // screen earlier.
                    screen.removePreference(resetPINpref);
                    screen.removePreference(changePINpref);
                    screen.addPreference(userPINCategory);
                    screen.addPreference(changePINpref);
                    screen.addPreference(resetPINpref);
                }

                @Override
                public void failure() { }
            });
            return false;
        });
        screen.addPreference(resetPINpref);

    }
}

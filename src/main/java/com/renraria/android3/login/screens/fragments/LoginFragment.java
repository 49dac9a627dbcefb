/*
 * Shows the sign-in screen of the login activity and, on success, hands the user on to the main
 * screen. signIn checks the email pattern and a non-empty password, then posts a LoginUser through
 * the parent's RenraRiaService. On a 2xx reply it logs tracking events, stores the returned token,
 * names and optional PIN through the parent's userController, schedules a sensor-log upload
 * broadcast and calls goToMainScreen. Error statuses and network failures only show toasts and
 * leave the user here to retry.
 */
package com.renraria.android3.login.screens.fragments;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renraria.android3.R;
import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.login.screens.LoginRegisterActivity;
import com.renraria.android3.service.objects.downstream.CreateAndLoginResponse;
import com.renraria.android3.service.objects.upstream.BackgroundEvent;
import com.renraria.android3.service.objects.upstream.LoginUser;
import com.renraria.android3.utilities.ActionTracker;
import com.renraria.android3.utilities.UserProfile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends Fragment {

    private EditText emailText, passText;

    /**
     * Cast from getActivity() in initialize, so a host other than LoginRegisterActivity throws
     * ClassCastException.
     */
    private LoginRegisterActivity parentActivity;

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate( R.layout.login_reg_login, container, false );
        initialize( rootView );
        return rootView;
    }

    private void initialize(View view) {
        parentActivity = (LoginRegisterActivity) getActivity();

        Button backBtn = view.findViewById( R.id.btn_back );
        backBtn.setOnClickListener(v -> parentActivity.setPage(1));

        Button loginBtn = view.findViewById( R.id.btn_login_account );
        loginBtn.setOnClickListener(v -> signIn());

        TextView forgotPWText = view.findViewById( R.id.text_forgot_password );
        emailText = view.findViewById( R.id.edit_email );
        passText = view.findViewById( R.id.edit_password );

        // An email already held by the parent is filled in and locked, so only the password can be
        // typed; a null or empty value leaves the field editable.
        if ( parentActivity.email != null && parentActivity.email.length() > 0 ) {
            emailText.setText(parentActivity.email);
            emailText.setEnabled(false);
        }

        SpannableString forgotPWTextSpannable= SpannableString.valueOf( getActivity().getString( R.string.text_forgot_password ) );
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View v)
            {
                parentActivity.setPage( 3 );
            }
        };
        // The span runs from index 0 to the string's length, so a tap anywhere on the text follows
        // the link.
        forgotPWTextSpannable.setSpan(clickableSpan, 0, forgotPWTextSpannable.length(), 33);
        forgotPWText.setText( forgotPWTextSpannable );
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan and the
        // link does nothing.
        forgotPWText.setMovementMethod( LinkMovementMethod.getInstance() );
    }

    private void signIn() {

        Editable emailEditText = emailText.getText();
        Editable passEditText = passText.getText();

        if ( !Patterns.EMAIL_ADDRESS.matcher( emailEditText ).matches() ) {
            parentActivity.toaster.mwToast( getString( R.string.invalid_email ), Toast.LENGTH_SHORT, 3 );
            return;
        }

        // Only an empty password is rejected; a password made of spaces passes and is left for the
        // server to judge.
        if ( passEditText.length() == 0 ) {
            parentActivity.toaster.mwToast( getString( R.string.error_login_failed_password_blank ), Toast.LENGTH_SHORT, 3 );
            return;
        }

        LoginUser loginUser = new LoginUser();
        loginUser.email = emailEditText.toString();
        loginUser.password = passEditText.toString();

        // Ended as the first step of both callbacks, whatever the outcome.
        parentActivity.loader.start( getString( R.string.dialog_logging_in ) );

        parentActivity.RenraRiaService.loginUser( loginUser ).enqueue( new Callback<CreateAndLoginResponse>() {

            @Override
            public void onResponse( Call<CreateAndLoginResponse> call, Response<CreateAndLoginResponse> response ) {

                parentActivity.loader.end();

                if ( response.isSuccessful() ) {

                    CreateAndLoginResponse loginResponse = response.body();

                    parentActivity.toaster.mwToast( "Login Succeeded", Toast.LENGTH_SHORT, 2 );
                    ActionTracker at = ActionTracker.getInstance( parentActivity );
                    BackgroundEvent be = new BackgroundEvent();
                    be.action = "log_in";
                    at.logEvent( be );
                    at.logDeviceSnapshot();
                    // The profile is saved before the PIN and before goToMainScreen, so the main
                    // screen starts with the token stored; setPin is skipped when the reply has a
                    // null or empty PIN.
                    UserProfile profile = new UserProfile();
                    profile.accessToken = loginResponse.token;
                    profile.email = loginResponse.email;
                    profile.lastName = loginResponse.lastName;
                    profile.firstName = loginResponse.firstName;
                    parentActivity.userController.set( profile );
                    if ( loginResponse.securityPIN != null && loginResponse.securityPIN.length() > 0 )
                        parentActivity.userController.setPin( loginResponse.securityPIN );

                    // The login_success resource is used as a format pattern, with
                    // profile.firstName as its one argument.
                    String loginSuccess = String.format( LoginFragment.this.getString( R.string.login_success ), profile.firstName );
                    parentActivity.toaster.mwToast( loginSuccess, Toast.LENGTH_SHORT, 2 );

                    // Schedule the sensor log upload alarm 23 hours from now
                    Intent intent = new Intent( "renraria.uploadSensorLogs" ).setPackage( parentActivity.getPackageName() );
                    // 23 * 60 * 60000 = 82,800,000 ms, which is 23 hours added to the current
                    // wall-clock time.
                    long triggerAt = System.currentTimeMillis() + 23 * 60 * 60000;
                    // The same action, package and request code on every login give the same
                    // PendingIntent, so FLAG_UPDATE_CURRENT refreshes it in place instead of
                    // making a second one; FLAG_IMMUTABLE stops other apps from changing its
                    // intent.
                    PendingIntent pIntent = PendingIntent.getBroadcast( parentActivity, -540, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT );
                    TriggerAdminService.setSystemAlarm( parentActivity, triggerAt, pIntent );

                    parentActivity.goToMainScreen();
                } else {

                    // 403 and 404 get the general failure message and keep the typed password; any
                    // other error status is treated as bad credentials and clears the password
                    // field.
                    if ( response.code() == 403 ||
                         response.code() == 404 ) {
                        // Error: Access Denied / User Not Found
                        parentActivity.toaster.mwToast( getString( R.string.error_login_failed ), Toast.LENGTH_SHORT, 3 );
                    } else {
                        // Error: Assume invalid credentials
                        parentActivity.toaster.mwToast( getString( R.string.error_login_failed_invalid_credentials ), Toast.LENGTH_SHORT, 3 );
                        passText.setText("");
                    }
                }
            }

            @Override
            public void onFailure( Call<CreateAndLoginResponse> call, Throwable t ) {
                // No response arrived, so both fields are kept and only a network-error toast is
                // shown.
                parentActivity.loader.end();
                parentActivity.toaster.mwToast( getString( R.string.error_network_connection ), Toast.LENGTH_SHORT, 3 );
            }
        } );
    }
}

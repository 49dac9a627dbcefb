/*
 * Shows a password-reset screen inside LoginRegisterActivity, with an email field, a reset button
 * and a button that switches the parent's page. Pressing reset checks the email locally, then
 * sends it as a ResetPassword request through the parent's shared RenraRiaService. The parent's
 * loader stays up while the call runs, and a toast reports each outcome. The loader, toaster and
 * page switching all belong to the parent, which initialize caches before any click can run.
 */
package com.renraria.android3.login.screens.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renraria.android3.R;
import com.renraria.android3.login.screens.LoginRegisterActivity;
import com.renraria.android3.service.objects.upstream.ResetPassword;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPWFragment extends Fragment {

    private EditText emailText;

    /**
     * Set by casting getActivity() in initialize, so this fragment only works when hosted by
     * LoginRegisterActivity; any other host throws ClassCastException when the view is created.
     */
    private LoginRegisterActivity parentActivity;

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate( R.layout.login_reg_forgot_pass, container, false );
        initialize( rootView );
        return rootView;
    }

    private void initialize(View view) {
        parentActivity = (LoginRegisterActivity) getActivity();

        Button backBtn = view.findViewById( R.id.btn_back );
        backBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                parentActivity.setPage( 2 );
            }
        } );

        Button resetPWBtn = view.findViewById( R.id.btn_reset_pw );
        resetPWBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                resetPassword();
            }
        } );

        emailText = view.findViewById( R.id.edit_email );
    }

    private void resetPassword() {

        Editable emailEditText = emailText.getText();

        // matches() needs the whole text to be an address, so an empty field or one with trailing
        // spaces is rejected here and no request is sent.
        if ( !Patterns.EMAIL_ADDRESS.matcher( emailEditText ).matches() ) {
            parentActivity.toaster.mwToast( getString( R.string.invalid_email ), Toast.LENGTH_SHORT, 3 );
            return;
        }

        ResetPassword resetPassword = new ResetPassword();
        resetPassword.email = emailEditText.toString();

        // Started only after validation passes, and each callback below ends it first, so the
        // loader never outlives the call.
        parentActivity.loader.start( getString( R.string.dialog_resetting ) );

        parentActivity.RenraRiaService.resetPassword( resetPassword ).enqueue( new Callback<String>() {

            @Override
            public void onResponse( Call<String> call, Response<String> response ) {

                parentActivity.loader.end();

                // A 400 status gets the invalid-email message; every other non-2xx status gets the
                // generic failure message.
                if ( response.isSuccessful() ) {
                    parentActivity.toaster.mwToast( getString( R.string.reset_password_success ), Toast.LENGTH_LONG, 2 );
                } else if ( response.code() == 400 ) {
                    parentActivity.toaster.mwToast( getString( R.string.error_reset_password_failed_invalid_email ), Toast.LENGTH_SHORT, 3 );
                } else {
                    parentActivity.toaster.mwToast( getString( R.string.error_reset_password_failed ), Toast.LENGTH_SHORT, 3 );
                }
            }

            @Override
            public void onFailure( Call<String> call, Throwable t ) {
                // Reached when no HTTP response arrived, such as a connection error, as opposed to
                // an error status.
                parentActivity.loader.end();
                parentActivity.toaster.mwToast( getString( R.string.error_network_connection ), Toast.LENGTH_SHORT, 3 );
            }
        } );
    }
}

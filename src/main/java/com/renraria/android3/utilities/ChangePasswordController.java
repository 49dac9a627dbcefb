/*
 * Shows a dialog that asks for the old password and the new one twice, and checks the fields
 * locally. It then sends the old and new passwords with the user's access token through the REST
 * service. One shared instance keeps the UserController the token is read from. Validation errors
 * and server outcomes are shown as toasts through the caller's toaster, and the caller's loading
 * overlay covers the request.
 */
package com.renraria.android3.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renraria.android3.RenraRiaRestService;
import com.renraria.android3.R;
import com.renraria.android3.service.objects.upstream.ChangePassword;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordController {
    private static ChangePasswordController singletonInstance;
    private final UserController userController;

    public interface ChangePasswordInterface {
        void success();
        void failure();
    }

    /**
     * The instance is created on the first call and reused after that, so the context passed to
     * later calls is ignored.
     */
    public static ChangePasswordController getInstance(Context context) {
        if (singletonInstance == null) {
            singletonInstance = new ChangePasswordController(context);
        }

        return singletonInstance;
    }

    public ChangePasswordController(Context context) {
        userController = UserController.getInstance(context);
    }

    /**
     * Checks run in order, and the first one that fails shows a toast and returns false. The
     * confirmation field is only compared, so new "a" with an empty confirmation fails as a
     * mismatch.
     */
    private boolean validateChangePassword(EditText oldPasswordEditText, EditText newPassword1EditText, EditText newPassword2EditText, final CustomToaster mToaster) {
        ChangePassword changePassword = new ChangePassword();
        changePassword.oldPassword = oldPasswordEditText.getText().toString();
        changePassword.newPassword = newPassword1EditText.getText().toString();

        if (TextUtils.isEmpty(changePassword.oldPassword)) {
            mToaster.mwToast(R.string.no_old_pass, Toast.LENGTH_SHORT, 3);
            return false;
        }

        if (TextUtils.isEmpty(changePassword.newPassword)) {
            mToaster.mwToast(R.string.no_new_pass, Toast.LENGTH_SHORT, 3);
            return false;
        }

        if (!newPassword1EditText.getText().toString().equals(newPassword2EditText.getText().toString())) {
            mToaster.mwToast(R.string.new_pass_mismatch, Toast.LENGTH_SHORT, 3);
            return false;
        }

        return true;
    }

    public void showChangePassword(final Context context, final RenraRiaRestService mRenraRiaRestService, final CustomToaster mToaster, final LoadingOverlay mLoader, final ChangePasswordInterface changePasswordInterface) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        final View changePasswordView = LayoutInflater.from(context).inflate(R.layout.dialog_change_pass, null);

        final EditText oldPasswordEditText = changePasswordView.findViewById(R.id.edit_old_password);
        final EditText newPassword1EditText = changePasswordView.findViewById(R.id.edit_new_password_1);
        final EditText newPassword2EditText = changePasswordView.findViewById(R.id.edit_new_password_2);

        // The positive listener is null here and replaced after show(), because AlertDialog's own
        // handler would close the dialog even when validation fails. Since the dialog can't be
        // cancelled, only Cancel, which reports failure, or a server response closes it.
        alertDialog.setView(changePasswordView).setNegativeButton(R.string.cancel, (dialog, which) -> changePasswordInterface.failure()).setPositiveButton(R.string.done, null).setCancelable(false);
        final AlertDialog alert = alertDialog.create();
        alert.show();

        // getButton returns a button only after show(), which is why this listener is attached
        // after alert.show().
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (validateChangePassword(oldPasswordEditText, newPassword1EditText, newPassword2EditText, mToaster)) {
                // The request is rebuilt from the fields, because the object made in
                // validateChangePassword is local to it.
                ChangePassword changePassword = new ChangePassword();
                changePassword.newPassword = newPassword1EditText.getText().toString();
                changePassword.oldPassword = oldPasswordEditText.getText().toString();

                mLoader.start();

                mRenraRiaRestService.changePassword(userController.getAccessToken(), changePassword).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // Accepted and rejected responses both close the dialog and call
                        // success(); only the toast differs.
                        if (response.isSuccessful()) {
                            mToaster.mwToast(R.string.change_pass_success, Toast.LENGTH_SHORT, 2);
                        } else {
                            mToaster.mwToast(R.string.change_pass_fail, Toast.LENGTH_LONG, 3);
                        }
                        mLoader.end();
                        alert.dismiss();
                        changePasswordInterface.success();
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        mToaster.mwToast(R.string.error_network_connection, Toast.LENGTH_SHORT, 3);
                        mLoader.end();
                    }
                });
            }
        });
    }
}

/*
 * Shows an account-deletion dialog that asks for the password, then calls the REST delete endpoint
 * while a loading overlay is shown. A successful response dismisses the dialog, shows a toast and
 * logs out through MainActivity. An HTTP error or a network failure shows a toast and leaves the
 * dialog open for another try. The caller's interface learns of a cancel through failure().
 */
package com.renraria.android3.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.renraria.android3.RenraRiaRestService;
import com.renraria.android3.R;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.service.objects.upstream.DeleteAccount;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeleteAccountController {

    private static DeleteAccountController singletonInstance;
    /**
     * Fetched once in the constructor. The access token is read from it on each click, so a token
     * that changes between clicks is picked up.
     */
    private final UserController userController;

    /**
     * Only the first call's Context is used; the constructor is public, so other instances can
     * still be created directly.
     */
    public static DeleteAccountController getInstance(Context context){
        if(singletonInstance == null){
            singletonInstance = new DeleteAccountController(context);
        }

        return singletonInstance;
    }

    public DeleteAccountController(Context context){
        this.userController = UserController.getInstance(context);
    }

    /**
     * Returns false and shows an error toast when the field is empty; the DeleteAccount built here
     * serves only for the check.
     */
    private boolean validateDeleteAccount(EditText password, CustomToaster toaster){
        DeleteAccount deleteAccount = new DeleteAccount();
        deleteAccount.password = password.getText().toString();
        if (TextUtils.isEmpty(deleteAccount.password)) {
            toaster.mwToast(R.string.pass_to_del, Toast.LENGTH_SHORT, CustomToaster.TOAST_ERROR);
            return false;
        }
        return true;
    }
    public interface DeleteAccountInterface{
        void success();
        void failure();
    }

    public void showDeleteAccount(Context context, RenraRiaRestService renraRiaService,
                                  CustomToaster toaster, LoadingOverlay mLoader, DeleteAccountInterface callback){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_delete_account, null);

        EditText password = dialogView.findViewById(R.id.verify_password);

        dialogBuilder.setView(dialogView)

                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    // Cancel runs callback.failure(), and the builder's negative button also
                    // dismisses the dialog.
                    callback.failure();
                })
                .setPositiveButton(R.string.done, null)
                .setCancelable(false);

        final AlertDialog dialog = dialogBuilder.create();
        // The dialog is shown before getButton, which returns null until then. The positive button
        // was built with no listener and gets one below, so a click does not dismiss the dialog on
        // its own.
        dialog.show();

        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener( view -> {
            if(validateDeleteAccount(password, toaster)){
                DeleteAccount deleteAccount = new DeleteAccount();
                deleteAccount.password = password.getText().toString();

                // Every branch below calls mLoader.end(), so the overlay is cleared on success, on
                // HTTP error and on network failure. The dialog stays open unless the delete succeeds.
                mLoader.start();
                renraRiaService.deleteAccount(userController.getAccessToken(), deleteAccount).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // On success the context is cast to MainActivity for logOut, so callers
                        // must pass that activity.
                        if(response.isSuccessful()){
                            mLoader.end();
                            dialog.dismiss();

                            toaster.mwToast(R.string.del_acc_success, Toast.LENGTH_SHORT, CustomToaster.TOAST_SUCCESS);
                            ((MainActivity) context).logOut();
                        } else{
                            mLoader.end();

                            toaster.mwToast(R.string.del_acc_fail, Toast.LENGTH_LONG, CustomToaster.TOAST_ERROR);
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        mLoader.end();
                        toaster.mwToast(R.string.error_network_connection, Toast.LENGTH_SHORT, CustomToaster.TOAST_ERROR);
                    }
                });
            }
        });
    }
}

/*
 * Settings preference that opens a password dialog and, once a password is entered, asks the REST
 * service to delete the account. onBindDialogView reads the service, toaster and access token from
 * the hosting activity. showDialog replaces the positive button's handler so an empty password
 * keeps the dialog open. onDialogClosed sends the request and reports the result with toasts,
 * logging out on success.
 */
package com.renraria.android3.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.renraria.android3.RenraRiaFragmentActivity;
import com.renraria.android3.RenraRiaRestService;
import com.renraria.android3.R;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.service.objects.upstream.DeleteAccount;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeleteAccDialogPref extends DialogPreference {


    /**
     * These three fields are set in onBindDialogView, so they stay null until the dialog view has
     * been bound.
     */
    RenraRiaRestService renraRiaService;

    CustomToaster toaster;

    String accessToken;

    private EditText password;


    public DeleteAccDialogPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Not persistent, so closing the dialog writes nothing to shared preferences.
        setPersistent(false);
        this.setDialogLayoutResource(R.layout.dialog_delete_account);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        final View contentView = view;
        password = contentView.findViewById(R.id.verify_password);

        // The hosting context must be a RenraRiaFragmentActivity, or these casts throw. The
        // service, toaster and token are read each time the dialog view is bound.
        renraRiaService = ((RenraRiaFragmentActivity) getContext()).RenraRiaService;
        toaster = ((RenraRiaFragmentActivity) getContext()).toaster;
        accessToken = ((RenraRiaFragmentActivity) getContext()).userController.getAccessToken();
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        final AlertDialog dialog = (AlertDialog) getDialog();
        Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
        // The listener is set after super.showDialog because the button exists only once the
        // dialog is shown. It replaces the default handler, which would dismiss the dialog on any
        // click.
        positive.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(TextUtils.isEmpty(password.getText())){
                    toaster.mwToast(R.string.pass_to_del, Toast.LENGTH_SHORT, CustomToaster.TOAST_ERROR);
                }
                else{
                    dialog.dismiss();
                    // Called directly with true after dismissing, which starts the delete request
                    // below.
                    onDialogClosed(true);
                }
            }
        });

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if(positiveResult){
            final String passwordStr = password.getText().toString();
            // Repeats the empty check, so this path never sends a blank password, whatever calls
            // it.
            if(TextUtils.isEmpty(passwordStr)){
                toaster.mwToast(R.string.error_login_failed_password_blank, Toast.LENGTH_SHORT, CustomToaster.TOAST_ERROR);
            }
            else{
                DeleteAccount deleteAccount = new DeleteAccount();
                deleteAccount.password = passwordStr;
                // Asynchronous Retrofit call; its callbacks run later, after the dialog has
                // already closed.
                renraRiaService.deleteAccount(accessToken, deleteAccount).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // A successful response shows a toast and then casts the context to
                        // MainActivity to log out, so this path needs that activity as its host.
                        // Any other status leaves the user signed in and shows an error toast.
                        if(response.isSuccessful()){
                            toaster.mwToast(R.string.del_acc_success, Toast.LENGTH_SHORT, CustomToaster.TOAST_SUCCESS);
                            ((MainActivity) getContext()).logOut();
                        } else{
                            toaster.mwToast(R.string.del_acc_fail, Toast.LENGTH_LONG, CustomToaster.TOAST_ERROR);
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        // Reached when no HTTP response arrives, for example on a network failure;
                        // only a toast is shown.
                        toaster.mwToast(getContext().getString(R.string.error_network_connection), Toast.LENGTH_SHORT, CustomToaster.TOAST_ERROR);

                    }
                });
            }
        }
    }

}

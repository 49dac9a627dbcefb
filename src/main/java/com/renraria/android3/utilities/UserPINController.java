/*
 * Runs the PIN dialogs that gate access: first-time setup, entry of an existing PIN, change and
 * reset. Each dialog checks its fields locally. Setup, change and reset then call the REST service
 * with the stored access token, and on a successful reply they store the new PIN through
 * UserController. The singleton holds the shared state: a deadline in epoch milliseconds until
 * which the user counts as verified, and a count of wrong entries that locks the PIN at five.
 * setupOrVerifyPIN is the entry point and chooses which dialog, if any, to show; outcomes reach
 * the caller only through PinInterface.
 */
package com.renraria.android3.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renraria.android3.RenraRiaRestService;
import com.renraria.android3.R;
import com.renraria.android3.service.objects.downstream.CreatePinResponse;
import com.renraria.android3.service.objects.upstream.ChangePin;
import com.renraria.android3.service.objects.upstream.CreatePin;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("ALL")
public class UserPINController {


    /**
     * Built on the first getInstance call and shared by every later caller.
     */
    private static UserPINController singletonInstance;
    /**
     * Epoch-millisecond deadline, where 0 means not yet verified. A correct entry, a created PIN
     * or a reset at time t sets it to t+60000; for example, success at 1000 keeps the user
     * verified until just before 61000.
     */
    private long verifiedUntil=0;

    private final UserController userController;
    /**
     * Counts wrong entries across all confirm dialogs of this instance. It is cleared by a correct
     * entry or a reset, but not by the lockout itself.
     */
    private int incorrectPINCount = 0;
    /**
     * Set to true at lockout for callers to read; nothing in this class sets it back to false.
     */
    public boolean popToMainActivity = false;



    /**
     * Public, so an instance built directly does not share verifiedUntil or the wrong-entry count
     * with the getInstance one.
     */
    public UserPINController(Context ctx)
    {
        userController = UserController.getInstance(ctx);

    }

    public static UserPINController getInstance(Context ctx)
    {
        // The first Context wins; later calls return the same instance whatever Context they pass.
        if(singletonInstance==null)
        {
            singletonInstance = new UserPINController(ctx);

        }

        return singletonInstance;
    }


    /**
     * Checks run in order, and the first one that fails shows its toast and returns false. For
     * example, PIN "12a4" confirmed as "12a4" passes the length and match checks and fails only
     * the digits check. A valid PIN has 4 to 6 digits. The password only has to be non-empty here,
     * because the server rejects a wrong one with 404.
     */
    private boolean validatePINCreation(EditText password, EditText pin, EditText pinConfirm, CustomToaster mwToaster)
    {
        if(password.getText().length() == 0)
        {
            mwToaster.mwToast( R.string.pin_error_no_pw,Toast.LENGTH_SHORT,1);
            return false;
        }
        else if(pin.getText().length() == 0)
        {
            mwToaster.mwToast( R.string.pin_error_no_pin,Toast.LENGTH_SHORT,1);
            return false;
        }
        else if(pin.getText().length() < 4)
        {
            mwToaster.mwToast( R.string.pin_error_pin_short,Toast.LENGTH_SHORT,1);
            return false;
        }
        else if(pin.getText().length() > 6)
        {
            mwToaster.mwToast( R.string.pin_error_pin_long,Toast.LENGTH_SHORT,1);
            return false;
        }
        else if(!pin.getText().toString().equals(pinConfirm.getText().toString()))
        {
            mwToaster.mwToast( R.string.pin_error_pin_mismatch,Toast.LENGTH_SHORT,1);
            return false;
        }
        else if(!pin.getText().toString().matches("^[0-9]+$"))
        {
            mwToaster.mwToast( R.string.pin_error_pin_non_numeric,Toast.LENGTH_SHORT,1);
            return false;
        }


        return true;
    }

    public boolean currentlyVerified()
    {
        // Strict comparison: at exactly verifiedUntil this is already false, and with the initial
        // 0 it is always false.
        return System.currentTimeMillis() < verifiedUntil;

    }



    // Call this function to start the PIN protection process.  NOTE: Success and Failure of the PIN process will be sent to the PinInterface, NOT through the callback directly.
    public void setupOrVerifyPIN(Context ctx, RenraRiaRestService restService, CustomToaster toaster, LoadingOverlay loadingOverlay, String HIPAALoginReturn, PinInterface pinInterface)
    {
        // If the PIN is locked, don't take any actions
        if(userController.isPINLocked())
        {
            // The lock is checked before the verified window, so a locked PIN fails even within
            // the minute after a success.
            toaster.mwToast(R.string.pin_lockout,Toast.LENGTH_LONG,3);
            pinInterface.failure();
        }
        // Check if the user has already been verified
        else if (System.currentTimeMillis() < verifiedUntil) {
            // No dialog is shown; success() runs synchronously before this method returns.
            pinInterface.success();
        }
        // User hasn't been verified yet this cycle - check to see if they have a PIN saved
        else if(userController.userHasPin())
        {
            // HIPAALoginReturn becomes the label of the confirm dialog's cancel button. false
            // keeps the existing-PIN notice hidden.
            showPINConfirm(ctx,toaster,HIPAALoginReturn,pinInterface,false);

        }
        // The user doesn't have a PIN saved - guide them through the creation process
        else
        {

            // Reached whenever no PIN is stored locally, even if the server already holds one;
            // that case comes back as a 409 inside showPinSetup.
            showPinSetup(ctx, restService, toaster,loadingOverlay,pinInterface);

        }
    }




    /**
     * Asks for the account password and a new PIN entered twice. The dialog stays open until the
     * server accepts the PIN, the user cancels, or a 409 hands over to the confirm dialog.
     */
    private void showPinSetup(final Context ctx, final RenraRiaRestService restService, final CustomToaster toaster, final LoadingOverlay loadingOverlay, final PinInterface pinInterface)
    {
        AlertDialog.Builder pinChooser = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        final View inflatedPinSetupFormLayout = inflater.inflate(R.layout.pin_setup,null);

        // Grab form fields
        final EditText passwordView = (EditText) inflatedPinSetupFormLayout.findViewById(R.id.pinsetup_pw);
        final EditText enteredPINView = (EditText) inflatedPinSetupFormLayout.findViewById(R.id.pinsetup_pin);
        final EditText confirmedPINView = (EditText) inflatedPinSetupFormLayout.findViewById(R.id.pinsetup_pin_confirm);

        // With setCancelable(false), back presses and outside taps do nothing, so this button is
        // the only way out without a success.
        pinChooser.setView(inflatedPinSetupFormLayout).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                pinInterface.failure();
            }
        })
                .setPositiveButton(R.string.done, null)
                .setCancelable(false);


        final AlertDialog alert = pinChooser.create();

        // show() must come before getButton, which returns null until the dialog is shown. The
        // positive button's listener can only be replaced after that.
        alert.show();

        (alert.getButton(Dialog.BUTTON_POSITIVE)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This was set up to inhibit dismissing the popup window when validation fails

                if(validatePINCreation(passwordView, enteredPINView, confirmedPINView, toaster))
                {

                    // Create a pin creation object
                    CreatePin pinInstance = new CreatePin();
                    // The plain PIN and password go to the server; only the local copy is hashed,
                    // by setPin.
                    pinInstance.PIN = enteredPINView.getText().toString();
                    pinInstance.password = passwordView.getText().toString();


                    // The overlay started here is ended on every callback path below.
                    loadingOverlay.start();

                    // Make the post request to create the PIN server-side
                    Call<CreatePinResponse> caller = restService.createPIN(userController.getAccessToken(),pinInstance);

                    // enqueue sends the request in the background, and on Android Retrofit runs
                    // these callbacks on the main thread, so they can touch the dialog's views.
                    caller.enqueue(new Callback<CreatePinResponse>() {
                        @Override
                        public void onResponse(Call<CreatePinResponse> call, Response<CreatePinResponse> response) {

                            if (response.isSuccessful()) {
                                // PIN was created successfully

                                toaster.mwToast(R.string.pin_success,Toast.LENGTH_SHORT,2);
                                // The local hashed record lets later entries be checked offline
                                // through verifyPIN.
                                userController.setPin(enteredPINView.getText().toString());
                                alert.dismiss();
                                // Creating a PIN counts as entering it, so the 60000 ms window
                                // opens here too.
                                verifiedUntil = System.currentTimeMillis() + 60000;
                                pinInterface.success();
                                // end() has to come before the return, because the shared end()
                                // further down only covers unsuccessful responses.
                                loadingOverlay.end();
                                return;
                            } else {
                                // PIN was not created - or the user received an error

                                int errorCode = response.code();

                                if (errorCode == 404)// User password was bad
                                {
                                    // Only the password field is cleared; the PIN entries stay for
                                    // a retry.
                                    passwordView.setText("");
                                    toaster.mwToast(R.string.pin_error_bad_pw,Toast.LENGTH_SHORT,3);


                                }
                                else // Checking for other server-side errors
                                    {

                                    // The error body is parsed once, for both 409 and any other
                                    // code, and may come back null.
                                    CreatePinResponse body = errorBody(response);

                                    if (errorCode == 409)// PIN is already set
                                    {

                                        // A 409 means the server already holds a PIN, and its
                                        // value is expected in existingPIN; without it, nothing
                                        // local is changed.
                                        if(body == null || body.existingPIN==null || (body.existingPIN.length()<=0))
                                        {
                                            // Error, server didn't return saved PIN as expected
                                            toaster.mwToast(R.string.pin_error_generic,Toast.LENGTH_SHORT,3);

                                        } else {
                                            // Else block to make sure that the server returned the correct information.

                                            userController.setPin(body.existingPIN);
                                            alert.dismiss();


                                            // The server's PIN was just hashed and stored locally.
                                            // This dialog closes and a confirm dialog opens with
                                            // the notice shown, so success comes only after the
                                            // user enters that existing PIN. Its cancel button is
                                            // labelled with the cancel string rather than the
                                            // caller's label.
                                            showPINConfirm(ctx, toaster, ctx.getString(R.string.cancel), pinInterface, true);
                                        }

                                    } else {
                                        // Received response that was not one of the previously defined errors

                                        if(body == null || body.message == null || body.message.length()<=0)
                                        {
                                            // Error, server did not return message
                                            toaster.mwToast(R.string.pin_error_generic, Toast.LENGTH_SHORT, 3);
                                        } else
                                        {
                                            // Else block to display whatever message the server provided
                                            toaster.mwToast(body.message, Toast.LENGTH_SHORT, 3);
                                        }
                                    }


                                }

                                // Shared end for every unsuccessful response. The dialog stays
                                // open so the user can correct the input and press Done again.
                                loadingOverlay.end();

                            }

                        }

                        @Override
                        public void onFailure(Call<CreatePinResponse> call, Throwable t) {
                            // A network failure leaves the dialog open and calls neither
                            // PinInterface method.
                            toaster.mwToast(R.string.error_network_connection,Toast.LENGTH_SHORT,3);
                            loadingOverlay.end();
                        }
                    });

                }


            }
        });




    }

    /**
     * Checks the entry only against the local record, with no network call. existingPin shows the
     * notice telling the user that the server's PIN is the one to enter.
     */
    private void showPINConfirm(Context ctx, final CustomToaster toaster,String HIPAALoginReturn, final PinInterface pinInterface,boolean existingPin)
    {
        AlertDialog.Builder pinVerifier = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = LayoutInflater.from(ctx);

        final View inflatedPINVerifierForm = inflater.inflate(R.layout.pin_confirm,null);


        // Get view objects
        final EditText enteredPINView = (EditText) inflatedPINVerifierForm.findViewById(R.id.pinconfirm_pin);


        // Make the message field visible if needed
        if(existingPin)
        {
            View existingMessageView = inflatedPINVerifierForm.findViewById(R.id.pinconfirm_existingMessage);
            // Shown only for the 409 handover from setup.
            existingMessageView.setVisibility(View.VISIBLE);
        }

        // Create the custom verifier dialog
        pinVerifier.setView(inflatedPINVerifierForm).setNegativeButton(HIPAALoginReturn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling reports failure and leaves incorrectPINCount as it is.
                pinInterface.failure();
            }
        })
                .setPositiveButton(R.string.done, null)
                .setCancelable(false);

        final AlertDialog alert = pinVerifier.create();
        alert.show();


        (alert.getButton(Dialog.BUTTON_POSITIVE)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                String enteredPINString = enteredPINView.getText().toString();


                // On a match, verifyPIN may also rewrite a legacy record in hashed form.
                if(userController.verifyPIN(enteredPINString))
                {
                    // Correct PIN: stay verified for one minute

                    alert.dismiss();
                    verifiedUntil = System.currentTimeMillis() + 60000;
                    incorrectPINCount=0;
                    pinInterface.success();
                    return;


                }
                else
                {// Incorrect PIN entry logic.  Begin counting failed attempts.
                    // Trace: wrong entries 1 to 3 show the short warning, the 4th shows the
                    // last-chance warning, and the 5th locks. The count lives on the instance, so
                    // misses in an earlier dialog count toward the same five.
                    incorrectPINCount++;
                    enteredPINView.setText("");

                    // If they've entered the PIN incorrectly 5 or more times, lock it out
                    if(incorrectPINCount>=5)
                    {
                        // Lock PIN

                        userController.lockPIN();

                        // Flag a return to the main activity
                        popToMainActivity=true;
                        // Once locked, setupOrVerifyPIN fails at once until the flag is cleared,
                        // as resetPIN does on success.
                        toaster.mwToast(R.string.pin_lockout,Toast.LENGTH_LONG,3);
                        pinInterface.failure();
                        alert.dismiss();
                    } else {

                        if(incorrectPINCount==4)
                        {

                            // Display warning to the user that they have one guess remaining
                            toaster.mwToast(R.string.pin_incorrect_4x,Toast.LENGTH_LONG,3);

                        } else {
                            // Generic incorrect passcode warning
                            toaster.mwToast(R.string.pin_incorrect,Toast.LENGTH_SHORT,3);

                        }

                    }



                }


            }
        });

    }

    /**
     * Checks the current PIN against the local record before any network call. Unlike
     * showPINConfirm, a wrong current PIN here does not count toward the lockout. The new PIN then
     * follows the same 4 to 6 digit, match and digits-only rules as creation.
     */
    private boolean validatePINChange(EditText currentPIN, EditText newPIN, EditText newPINConfirm, CustomToaster mwToaster)
    {

        String currentPINString = currentPIN.getText().toString();

        if(currentPINString.length()==0)
        {
            mwToaster.mwToast( R.string.pin_change_no_pin,Toast.LENGTH_SHORT,1);
            return false;
        }
        else if(!userController.verifyPIN(currentPINString))
        {
            mwToaster.mwToast( R.string.pin_incorrect,Toast.LENGTH_SHORT,1);
            return false;
        }
        else if(newPIN.getText().length() == 0)
        {
            mwToaster.mwToast( R.string.pin_change_no_new_pin,Toast.LENGTH_SHORT,1);
            return false;
        }
        else if(newPIN.getText().length() < 4)
        {
            mwToaster.mwToast( R.string.pin_error_pin_short,Toast.LENGTH_SHORT,1);
            return false;
        }
        else if(newPIN.getText().length() > 6)
        {
            mwToaster.mwToast( R.string.pin_error_pin_long,Toast.LENGTH_SHORT,1);
            return false;
        }
        else if(!newPIN.getText().toString().equals(newPINConfirm.getText().toString()))
        {
            mwToaster.mwToast( R.string.pin_error_pin_mismatch,Toast.LENGTH_SHORT,1);
            return false;
        }
        else if(!newPIN.getText().toString().matches("^[0-9]+$"))
    {
        mwToaster.mwToast( R.string.pin_error_pin_non_numeric,Toast.LENGTH_SHORT,1);
        return false;
    }

        return true;
    }

    public void changePIN(Context ctx, final CustomToaster toaster, final LoadingOverlay loadingOverlay, final RenraRiaRestService restService, final PinInterface pinInterface)
    {
        // This function is called when a user wants to initiate a PIN change.  They must enter their existing PIN for security purposes.

        AlertDialog.Builder pinChanger = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // The current PIN is checked locally first and then sent to the server together with the
        // new one. On success only the local record and the dialog change: pinInterface is called
        // only by Cancel, and verifiedUntil is left as it is.
        final View inflatedPinChangeForm = inflater.inflate(R.layout.pin_change, null);


        // Get Views
        final EditText currentPINView = (EditText) inflatedPinChangeForm.findViewById(R.id.pinchange_current);
        final EditText newPINView = (EditText) inflatedPinChangeForm.findViewById(R.id.pinchange_pin);
        final EditText newPINConfirmView = (EditText) inflatedPinChangeForm.findViewById(R.id.pinchange_pin_confirm);


        pinChanger.setView(inflatedPinChangeForm).setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pinInterface.failure();
            }
        })
                .setPositiveButton(R.string.done, null)
                .setCancelable(false);


        final AlertDialog alert = pinChanger.create();

        // As in showPinSetup, the Done listener is replaced after show(), so a failed check leaves
        // the dialog open.
        alert.show();

        (alert.getButton(Dialog.BUTTON_POSITIVE)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(validatePINChange(currentPINView, newPINView, newPINConfirmView, toaster))
                {

                    ChangePin changePIN = new ChangePin();
                    // oldPIN is sent in plain form for the server to check against its own copy.
                    changePIN.oldPIN = currentPINView.getText().toString();
                    changePIN.newPIN = newPINView.getText().toString();

                    loadingOverlay.start();

                    Call<CreatePinResponse> caller = restService.changePIN(userController.getAccessToken(),changePIN);

                    caller.enqueue(new Callback<CreatePinResponse>() {
                        @Override
                        public void onResponse(Call<CreatePinResponse> call, Response<CreatePinResponse> response) {
                            if (response.isSuccessful()) {
                                // PIN was changed successfully
                                toaster.mwToast(R.string.pin_change_success,Toast.LENGTH_SHORT,2);
                                // The local record follows the server only once the server accepts
                                // the change; the new PIN is read again from its view.
                                userController.setPin(newPINView.getText().toString());
                                alert.dismiss();
                                loadingOverlay.end();
                                return;
                            } else {

                                // The overlay is ended before the branches below, so every error
                                // path leaves it closed.
                                loadingOverlay.end();
                                int errorCode = response.code();
                                CreatePinResponse errorBody = errorBody(response);

                                if(errorCode==409)
                                {
                                    // A 409 without existingPIN cannot be reconciled, so only the
                                    // generic error is shown and the local record is kept. With
                                    // it, the server's PIN replaces the local record and the
                                    // dialog stays open.
                                    if(errorBody == null || errorBody.existingPIN==null || (errorBody.existingPIN.length()<=0))
                                    {
                                        toaster.mwToast( R.string.pin_error_generic,Toast.LENGTH_SHORT,3);


                                    } else {
                                        // reset the PIN value in internal storage to whatever the server returned - to prevent alerting the user every time this situation is encountered

                                        userController.setPin(errorBody.existingPIN);

                                        // Display error message to the user
                                        toaster.mwToast( R.string.pin_change_error_conflict,Toast.LENGTH_LONG,4);



                                    }

                                } else {
                                    // Any other status shows the server's message if it sent a
                                    // non-empty one.
                                    if(errorBody == null || errorBody.message == null || errorBody.message.length()<=0)
                                    {
                                        toaster.mwToast( R.string.pin_error_generic,Toast.LENGTH_SHORT,3);
                                    } else
                                    {
                                        toaster.mwToast( errorBody.message,Toast.LENGTH_SHORT,3);

                                    }
                                }
                            }

                        }

                        @Override
                        public void onFailure(Call<CreatePinResponse> call, Throwable t) {
                            // The dialog stays open so the user can retry the change.
                            loadingOverlay.end();
                            toaster.mwToast( R.string.error_network_connection,Toast.LENGTH_SHORT,3);

                        }
                    });




                }


            }
        });


    }

    /**
     * Replaces a forgotten or locked PIN by proving the account password instead of the old PIN,
     * using the same field checks as creation. Success stores the new PIN locally, zeroes the
     * wrong-entry count, opens a one-minute verified window, calls success() and clears the lock
     * flag.
     */
    public void resetPIN(Context ctx, final CustomToaster mwToaster, final LoadingOverlay loadingOverlay, final RenraRiaRestService restService, final PinInterface pinInterface)
    {
        AlertDialog.Builder pinResetter = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        final View inflatedPINRESETLayout = inflater.inflate(R.layout.pin_reset,null);

        // Grab form fields
        final EditText passwordView = (EditText) inflatedPINRESETLayout.findViewById(R.id.pinreset_pw);
        final EditText enteredPINView = (EditText) inflatedPINRESETLayout.findViewById(R.id.pinreset_pin);
        final EditText confirmedPINView = (EditText) inflatedPINRESETLayout.findViewById(R.id.pinreset_pin_confirm);

        pinResetter.setView(inflatedPINRESETLayout).setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pinInterface.failure();
            }
        })
                .setPositiveButton(R.string.done, null)
                .setCancelable(false);


        final AlertDialog alert = pinResetter.create();

        alert.show();

        (alert.getButton(Dialog.BUTTON_POSITIVE)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No current PIN is needed and the lock flag is never checked, so this flow works
                // while isPINLocked() is true.
                if(validatePINCreation(passwordView,enteredPINView,confirmedPINView,mwToaster))
                {
                    // Create a PIN reset object
                    CreatePin pinInstance = new CreatePin();
                    pinInstance.password = passwordView.getText().toString();
                    pinInstance.PIN = enteredPINView.getText().toString();
                    loadingOverlay.start();


                    // Make the post request to reset the PIN server-side
                    Call<CreatePinResponse> caller = restService.resetPIN(userController.getAccessToken(),pinInstance);

                    caller.enqueue(new Callback<CreatePinResponse>() {
                        @Override
                        public void onResponse(Call<CreatePinResponse> call, Response<CreatePinResponse> response) {

                            if (response.isSuccessful()) {

                                // PIN was reset successfully

                                mwToaster.mwToast( R.string.pin_reset_success,Toast.LENGTH_SHORT,2);
                                userController.setPin(enteredPINView.getText().toString());
                                alert.dismiss();
                                // The same 60000 ms window as a correct entry.
                                verifiedUntil = System.currentTimeMillis()+60000;
                                incorrectPINCount=0;
                                pinInterface.success();
                                userController.unlockPIN();
                            } else {
                                // PIN was not reset - or the user received an error

                                int errorCode = response.code();

                                if (errorCode == 404)// User password was bad
                                {
                                    // Only the password field is cleared; the PIN entries stay.
                                    passwordView.setText("");
                                    mwToaster.mwToast( R.string.pin_error_bad_pw,Toast.LENGTH_SHORT,3);



                                } else {
                                    // Received response that was not one of the previously defined errors
                                    CreatePinResponse body = errorBody(response);
                                    // Unlike setup and change, reset has no 409 branch, so a
                                    // conflict shows the server's message or the generic error.
                                    if(body == null || body.message == null || body.message.length()<=0)
                                    {
                                        mwToaster.mwToast( R.string.pin_error_generic,Toast.LENGTH_SHORT,3);

                                    } else {
                                        // Else block to display whatever message the server provided
                                        mwToaster.mwToast( body.message,Toast.LENGTH_SHORT,3);

                                    }
                                }

                            }

                            // Runs after both branches, success included, so the overlay always
                            // closes.
                            loadingOverlay.end();
                        }


                        @Override
                        public void onFailure(Call<CreatePinResponse> call, Throwable t) {
                            // The dialog stays open on a network failure and neither PinInterface
                            // method is called.
                            mwToaster.mwToast( R.string.error_network_connection,Toast.LENGTH_SHORT,3);
                            loadingOverlay.end();

                        }
                    });





                }

            }
        });




    }

    /**
     * A response with an error status carries the server's answer in its error body, not in body().
     * Null when that body is not a CreatePinResponse.
     */
    private static CreatePinResponse errorBody(Response<CreatePinResponse> response)
    {
        try {
            // Gson ignores unknown JSON fields and leaves absent ones null, so a parsed object can
            // still lack existingPIN or message; callers check each field.
            return new Gson().fromJson(response.errorBody().charStream(), CreatePinResponse.class);
        } catch (RuntimeException e) {
            // Malformed JSON, or a missing error body that fails at charStream(), ends up here.
            return null;
        }
    }

    /**
     * Outcome sink for the dialog flows. success() follows a correct entry, a created PIN, a
     * reset, or a call inside the verified window; failure() follows any cancel and a lockout.
     * Network and server errors call neither, leaving the dialog open.
     */
    public interface PinInterface
    {
        void success();
        void failure();


    }







}

package com.renraria.android3.login.screens.fragments;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renraria.android3.R;
import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.login.screens.LoginRegisterActivity;
import com.renraria.android3.service.objects.downstream.CreateAndLoginResponse;
import com.renraria.android3.service.objects.upstream.CreateUser;
import com.renraria.android3.utilities.UserProfile;

import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registration screen hosted by LoginRegisterActivity. Name and email fields are prefilled and
 * locked when the activity already holds those values, and the password requirement hints stay
 * visible only while one of the two password fields has focus and a requirement is unmet.
 */
public class RegisterFragment extends Fragment{
    private LoginRegisterActivity parentActivity;
    private EditText fNameText, lNameText, emailText;
    private EditText passwordText, confirmPasswordText;
    private TextView requirementTitle, lengthRequirement, complexityRequirement;
    /**
     * Focus flags for the password field (focusOne) and the confirm field (focusTwo). The hints
     * are hidden only when both are false, so moving focus between the two fields does not make
     * them flicker off.
     */
    private boolean focusOne, focusTwo;


    /**
     * Called on creation of the view.
     * Inflate the view and load it's elements.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup registerView = (ViewGroup) inflater.inflate(R.layout.login_reg_register, container, false);
        initialize(registerView);

        return registerView;
    }

    /**
     * Called when the view is resumed.
     * If neither of the password EditTexts are focused, then the password requirement fields are gone.
     */
    @Override
    public void onResume() {
        super.onResume();
        //If neither of the password fields are being focused, then the password requirements should not be shown
        if(! passwordText.hasFocus() && ! confirmPasswordText.hasFocus()) {
            requirementTitle.setVisibility(View.GONE);
            lengthRequirement.setVisibility(View.GONE);
            complexityRequirement.setVisibility(View.GONE);
        }
    }

    /**
     * Initialize the UI for the class, add listeners, copy over credentials from previous screen.
     * @param thisPage Inflated view to store components
     */
    private void initialize(View thisPage) {
        //Connect to the parent activity
        parentActivity = (LoginRegisterActivity) getActivity();

        //Back Button Listener
        Button back_button = (Button) thisPage.findViewById(R.id.btn_back);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page index 1 is the screen this back button returns to in LoginRegisterActivity.
                parentActivity.setPage(1);
            }
        });

        //Register Text
        TextView agreementText = (TextView) thisPage.findViewById(R.id.text_agreement);
        //Add links to the terms of use and privacy policy in the agreement text
        SpannableString spanText = new SpannableString(getString(R.string.text_registration_agreement));
        ClickableSpan clickTermsSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_terms_of_use)));
                startActivity(browserIntent);
            }
        };
        ClickableSpan clickPrivacySpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_privacy_policy)));
                startActivity(browserIntent);
            }
        };
        StyleSpan linkTermsSpan = new StyleSpan(Typeface.BOLD);
        StyleSpan linkPrivacySpan = new StyleSpan(Typeface.BOLD);
        //Make the text at fixed positions bold and clickable
        spanText.setSpan(clickTermsSpan, 31, 43, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(linkTermsSpan, 31, 43, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(clickPrivacySpan, 48, 62, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(linkPrivacySpan, 48, 62, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setText(spanText);
        // Without LinkMovementMethod the ClickableSpans draw but never receive taps.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        //Get text fields
        fNameText = (EditText) thisPage.findViewById(R.id.edit_first_name);
        lNameText = (EditText) thisPage.findViewById(R.id.edit_last_name);
        emailText = (EditText) thisPage.findViewById(R.id.edit_email);
        passwordText = (EditText) thisPage.findViewById(R.id.edit_password);
        confirmPasswordText = (EditText) thisPage.findViewById(R.id.edit_confirm_password);
        requirementTitle = (TextView) thisPage.findViewById(R.id.password_title);
        lengthRequirement = (TextView) thisPage.findViewById(R.id.password_length_requirement);
        complexityRequirement = (TextView) thisPage.findViewById(R.id.password_complexity_requirement);

        //If the user entered a name or email on a previous screen input it into the register views
        //and disable editing of those fields
        if(parentActivity.firstName != null && parentActivity.firstName.length() > 0) {
            fNameText.setText(parentActivity.firstName);
            fNameText.setEnabled(false);
        }
        if(parentActivity.lastName != null && parentActivity.lastName.length() > 0) {
            lNameText.setText(parentActivity.lastName);
            lNameText.setEnabled(false);
        }
        if(parentActivity.email != null && parentActivity.email.length() > 0) {
            emailText.setText(parentActivity.email);
            emailText.setEnabled(false);
        }

        //Set password requirement descriptor visibility
        passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( hasFocus ) {
                    //If the length requirement is not met, show it
                    if(passwordText.length() < 8) {
                        requirementTitle.setVisibility(View.VISIBLE);
                        lengthRequirement.setVisibility(View.VISIBLE);
                    }
                    //Check to see if two of four complexity requirements are met, show the requirement if not
                    if( !checkComplexity(passwordText.getText().toString()) ) {
                        requirementTitle.setVisibility(View.VISIBLE);
                        complexityRequirement.setVisibility(View.VISIBLE);
                    }
                    focusOne = true;

                }
                else {
                    // Clear this flag before testing the other one, because the other field's
                    // gain-focus callback may run after this.
                    focusOne = false;
                    if( ! focusTwo ) {
                        //If the second EditText is also not in focus, then hide the textviews
                        requirementTitle.setVisibility(View.GONE);
                        lengthRequirement.setVisibility(View.GONE);
                        complexityRequirement.setVisibility(View.GONE);
                    }
                }
            }
        });
        passwordText.addTextChangedListener(new TextWatcher() {
            //We don't care what happens before or after the new text is entered
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            /**
             * Validate password length and complexity, hide the requirement title if both
             * requirements are fulfilled
             * @param s the new character sequence
             * @param start where the change started
             * @param before number of characters in the original sequence that were replaced
             * @param count number of new characters
             */
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Validate that password requirments are met...show or hide them as needed
                //Validate length requirement
                boolean lengthGood = true;
                boolean complexGood = true;
                // Eight characters is the same minimum register() enforces, so the hint and the
                // submit check agree.
                if( s.length() < 8 ) {
                    requirementTitle.setVisibility(View.VISIBLE);
                    lengthRequirement.setVisibility(View.VISIBLE);
                    lengthGood = false;
                } else {
                    lengthRequirement.setVisibility(View.GONE);
                }
                //Validate complexity requirement
                if( ! checkComplexity(s.toString()) ) {
                    requirementTitle.setVisibility(View.VISIBLE);
                    complexityRequirement.setVisibility(View.VISIBLE);
                    complexGood = false;
                } else {
                    complexityRequirement.setVisibility(View.GONE);
                }
                //If both are good, we can hide the requirement title
                if( lengthGood && complexGood ) {
                    requirementTitle.setVisibility(View.GONE);
                }
            }
        });

        //Update the password requirments
        confirmPasswordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( hasFocus ) {
                    //If the length requirement is not met, show it
                    if(passwordText.length() < 8) {
                        requirementTitle.setVisibility(View.VISIBLE);
                        lengthRequirement.setVisibility(View.VISIBLE);
                    }
                    //Check to see if two of four complexity requirements are met, show the requirement if not
                    if( !checkComplexity(passwordText.getText().toString()) ) {
                        requirementTitle.setVisibility(View.VISIBLE);
                        complexityRequirement.setVisibility(View.VISIBLE);
                    }
                    focusTwo = true;

                }
                else {
                    focusTwo = false;
                    if( ! focusOne ) {
                        //If the first EditText is also not in focus, then hide the textviews
                        requirementTitle.setVisibility(View.GONE);
                        lengthRequirement.setVisibility(View.GONE);
                        complexityRequirement.setVisibility(View.GONE);
                    }
                }
            }
        });

        //Create account button
        Button btnCreateAccount = (Button) thisPage.findViewById(R.id.btn_create_account);
        btnCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    /**
     * Go through the part's of the password string and determine how complex it is
     * @param input the password to check
     * @return boolean value, true if at least two of the conditions are met, else false
     */
    private boolean checkComplexity( String input ) {
        int complexityCount = 0;

        //Check password for at least one number, uppercase letter, lowercase letter, special char
        if( input.matches(".*\\d.*") ) {
            complexityCount++;
        }
        if( input.matches( ".*[A-Z].*") ) {
            complexityCount++;
        }
        if( input.matches(".*[a-z].*" )) {
            complexityCount++;
        }
        // This counts as "special" when the input has any symbol; whitespace alone does not count.
        if( !input.matches("^[a-zA-Z0-9\\s]+$")) {
            complexityCount++;
        }

        return complexityCount >= 2 ? true : false;
    }

    /**
     * Register using the entered data.
     * Handle errors if needed, and complete the creation process if no errors are detected.
     */
    private void register() {
        //Grab text from the name, email and password fields
        Editable first_name = fNameText.getText();
        Editable last_name = lNameText.getText();
        Editable email = emailText.getText();
        Editable password = passwordText.getText();
        Editable confirmedPass = confirmPasswordText.getText();
        String passStr = password.toString();

        //Make sure no fields are left blank
        if (first_name.length() == 0 || last_name.length() == 0 || password.length() == 0 || confirmedPass.length() == 0) {
            parentActivity.toaster.mwToast(getString(R.string.error_create_user_failed_blank_fields), Toast.LENGTH_SHORT, 3);
            return;
        }

        //Validate the entries
        //Make sure the email is a valid address
        if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            parentActivity.toaster.mwToast(getString(R.string.invalid_email_error), Toast.LENGTH_SHORT, 3);
            return;
        }
        //Make sure the new password is eight or more characters long
        if(password.length() < 8) {
            parentActivity.toaster.mwToast(getString(R.string.password_length_error), Toast.LENGTH_SHORT, 3);
            return;
        }
        //Make sure the two simple complexity requirements are met
        if( ! checkComplexity(passStr) ) {
            parentActivity.toaster.mwToast(getString(R.string.password_complexity_error), Toast.LENGTH_SHORT, 3);
            return;
        }
        if(!passStr.equals(confirmedPass.toString())){
            parentActivity.toaster.mwToast(getString(R.string.password_match_error), Toast.LENGTH_SHORT, 3);
            return;
        }

        //Set up the credentials to be sent off in the user creation request
        CreateUser newUserCredentials = new CreateUser();
        newUserCredentials.email = email.toString();
        newUserCredentials.password = password.toString();
        newUserCredentials.firstName = first_name.toString();
        newUserCredentials.lastName = last_name.toString();
        parentActivity.loader.start(getString(R.string.dialog_registering));
        //time zone offset converted from milliseconds to minutes
        String myOffset = String.valueOf((TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000 / 60);

        //Run the request
        Call <CreateAndLoginResponse> createUserCall =
                parentActivity.RenraRiaService.createUser(parentActivity.userController.getDeviceId(), myOffset, newUserCredentials);
        createUserCall.enqueue(new Callback<CreateAndLoginResponse>(){
            @Override
            public void onResponse(Call<CreateAndLoginResponse> call, Response<CreateAndLoginResponse> response) {
                // The loader is ended before branching so that it closes on every response path.
                parentActivity.loader.end();
                if(response.isSuccessful()){
                    // body() is assumed non-null on success; a null body would throw when the
                    // token is read.
                    CreateAndLoginResponse myResponse = response.body();

                    //store info from server response into a new UserProfile
                    UserProfile newProfile = new UserProfile();
                    newProfile.accessToken = myResponse.token;
                    newProfile.email = myResponse.email;
                    newProfile.firstName = myResponse.firstName;
                    newProfile.lastName = myResponse.lastName;
                    parentActivity.userController.set(newProfile);

                    //notify user that they have successfully registered
                    String toastMessage = String.format(parentActivity.getString(R.string.create_user_success), newProfile.firstName);
                    parentActivity.toaster.mwToast(toastMessage, Toast.LENGTH_SHORT, 2);

                    //Create alarm to upload sensor data in 23 hours
                    Intent uploadLogsIntent = new Intent("renraria.uploadSensorLogs").setPackage(parentActivity.getPackageName());
                    // 23 h = 23*60*60*1000 = 82,800,000 ms, which fits in int, then it is added to
                    // the current time to get an absolute trigger time.
                    long uploadDelay = 23 * 60 * 60 * 1000;
                    uploadDelay = System.currentTimeMillis() + uploadDelay;
                    // A fixed request code -540 plus FLAG_UPDATE_CURRENT means a later
                    // registration replaces this pending upload alarm rather than adding a second
                    // one. FLAG_IMMUTABLE is required on newer Android when creating
                    // PendingIntents.
                    PendingIntent uploadLogsPendingIntent = PendingIntent.getBroadcast(parentActivity, -540, uploadLogsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        TriggerAdminService.setSystemAlarm(parentActivity, uploadDelay, uploadLogsPendingIntent);

                    //send user to the main screen activity
                    parentActivity.goToMainScreen();

                }else{
                    //Handle case of username already existing
                    if(response.code() == 409){
                        parentActivity.toaster.mwToast(parentActivity.getString(R.string.error_create_user_failed_existing_account), Toast.LENGTH_LONG, 3);
                    }else{
                        parentActivity.toaster.mwToast(parentActivity.getString(R.string.error_create_user_failed), Toast.LENGTH_SHORT, 3);
                    }
                }
            }
            @Override
            public void onFailure(Call<CreateAndLoginResponse> call, Throwable t) {
                //hide loader and inform user of error
                parentActivity.loader.end();
                parentActivity.toaster.mwToast(parentActivity.getString(R.string.error_network_connection), Toast.LENGTH_SHORT, 3);
            }
        });
    }

}

/*
 * Base framework Activity whose onCreate fills the public fields that subclasses share: the REST
 * service, the toaster, the user and PIN controllers, and a loading overlay. The fields are null
 * until onCreate runs, so a subclass must call super.onCreate before it uses them.
 */
package com.renraria.android3;

import android.app.Activity;
import android.os.Bundle;

import com.renraria.android3.utilities.CustomToaster;
import com.renraria.android3.utilities.LoadingOverlay;
import com.renraria.android3.utilities.UserController;
import com.renraria.android3.utilities.UserPINController;

/**
 * Base activity (framework Activity) that instantiates common objects once, like RenraRiaFragment.
 */
abstract public class RenraRiaActivity extends Activity {
    public CustomToaster toaster;
    public LoadingOverlay loader;
    public RenraRiaRestService RenraRiaService;
    public UserController userController;
    public UserPINController userPINController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenraRiaService = RenraRiaRestServiceProvider.getRestService();
        toaster = CustomToaster.getInstance(this);
        userController = UserController.getInstance(this);
        userPINController = UserPINController.getInstance(this);
        // The overlay is made new for each activity; the other objects come from getInstance calls
        // or from the provider.
        loader = new LoadingOverlay(this);
    }
}

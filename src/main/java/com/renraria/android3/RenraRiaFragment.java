/*
 * Gives every subclass fragment a REST service, toaster, user controller and loading overlay, all
 * created once in onCreate so later lifecycle methods can use these public fields.
 */
package com.renraria.android3;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.renraria.android3.utilities.CustomToaster;
import com.renraria.android3.utilities.LoadingOverlay;
import com.renraria.android3.utilities.UserController;

/**
 * Base fragment that instantiates common objects once.
 */
abstract public class RenraRiaFragment extends Fragment {
    public CustomToaster toaster;
    public LoadingOverlay loader;
    public RenraRiaRestService RenraRiaService;
    public UserController userController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns the single Retrofit service that the provider builds on its first call and
        // caches.
        RenraRiaService = RenraRiaRestServiceProvider.getRestService();
        toaster = CustomToaster.getInstance(getActivity());
        userController = UserController.getInstance(getActivity());
        loader = new LoadingOverlay(getActivity());
    }

    /**
     * False once the fragment is detached, being removed or not yet added, so async callbacks can
     * skip UI work.
     */
    protected boolean isFragmentUIActive() {
        return isAdded() && !isDetached() && !isRemoving();
    }
}

package com.renraria.android3.main.screens.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.renraria.android3.RenraRiaListFragment;
import com.renraria.android3.R;
import com.renraria.android3.adapters.AvailStudiesListAdapter;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.service.objects.downstream.AvailableStudy;
import com.renraria.android3.service.objects.upstream.StudyListObject;
import com.renraria.android3.survey.screens.AvailStudyInfoActivity;
import com.renraria.android3.utilities.RefreshStatus;
import com.renraria.android3.utilities.StudyMemory;

import java.util.List;

import retrofit2.Call;

/**
 * A fragment representing available studies (invitations).
 */
public class AvailableStudiesFragment extends RenraRiaListFragment implements AvailStudiesListAdapter.StudyClickListener {

  private StudyMemory                 _studyMemory;
  private List<StudyListObject>       _availStudies;
  private AvailStudiesListAdapter     _studiesAdapter;
  private ListView                    _availStudiesList;
  private View                        _noInvitesView;
  private ActivityResultLauncher<Intent> enrollStudyResultLauncher;
  private final static int ENROLL_CODE = 555;

  private boolean _initial = false; // Skips the first onResume refresh, since onCreateView already refreshes

  //=========================================================================//
  // LIFECYCLE

  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);

    // Grab local DB studies and setup list
    _studyMemory = StudyMemory.getInstance(getActivity ());
    _availStudies = _studyMemory.getAvailStudies ();
    _studiesAdapter = new AvailStudiesListAdapter(getActivity (), _availStudies, this);
    enrollStudyResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Only RESULT_OK from the study info screen switches the main screen to item 1;
                // other results leave this list showing.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    ((MainActivity)getActivity()).selectItem(1);
                }
            });
    // Set last in onCreate so the onResume that follows the first onCreateView skips its reload,
    // avoiding two service calls.
    _initial = true;
  }

  @SuppressWarnings ("deprecation")
  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView             = inflater.inflate (R.layout.main_available_studies, container, false);
    _noInvitesView     = rootView.findViewById (R.id.no_avail_studies);
    _availStudiesList = (ListView) rootView.findViewById (android.R.id.list);
    _availStudiesList.setAdapter(_studiesAdapter);
    handleEmpty();

    // Refresh study list
    refreshAvailableStudies (true);

    return rootView;
  }

  // Update studies if we come back from enrollment action
  @SuppressWarnings ("deprecation")
  @Override
  public void onResume () {
    super.onResume ();

    // CHECK TO SEE IF NEED TO UPDATE APP
    MainActivity activity = (MainActivity)getActivity ();
    // Checked on every resume so the mandatory update screen reappears whenever the user returns
    // here.
    if (activity.needsUpdate()) {
      activity.showMandatoryUpdateScreen();
    }

    // We set initial to true in onCreate, this bypasses the refresh intentionally
    if (_initial) {
      // Only the first resume is skipped; every later resume reloads from the local store and
      // refreshes.
      _initial = false;
    } else {
      // Get current study list from DB
      _availStudies = _studyMemory.getAvailStudies ();
      // A fresh adapter is built because _availStudies now points at a new list from the store.
      _studiesAdapter = new AvailStudiesListAdapter(getActivity (), _availStudies, this);
      _availStudiesList.setAdapter(_studiesAdapter);

      // Show no studies here if applicable
      handleEmpty ();

      // Make call to refresh any available studies and update the list
      refreshAvailableStudies (false);
    }
  }

  //=========================================================================//
  // LIFECYCLE - Show message when empty or not
  @SuppressWarnings ("deprecation")
  private void handleEmpty() {
    // Toggles between the empty-state view and the list; exactly one of the two is visible.
    if (_availStudies.size() == 0) {
      _noInvitesView.setVisibility(View.VISIBLE);
      _availStudiesList.setVisibility(View.GONE);
    } else {
      _noInvitesView.setVisibility(View.GONE);
      _availStudiesList.setVisibility(View.VISIBLE);
    }
  }

  //=========================================================================//
  // DISPLAY LIST VIEW

  /**
   * Update the list view
   */
  @SuppressWarnings ("deprecation")
  private void updateListView() {
    _studiesAdapter = null;
    _studiesAdapter = new AvailStudiesListAdapter (getActivity(), _availStudies, this);

    // Store the position of the listview on screen
    int index = _availStudiesList.getFirstVisiblePosition();
    View v = _availStudiesList.getChildAt(0);
    // With no child rows on screen the offset falls back to 0.
    int top = (v == null) ? 0 : v.getTop();

    // Reset Adapter to new array list
    _availStudiesList.setAdapter(_studiesAdapter);
    _studiesAdapter.notifyDataSetChanged ();

    // After notifying adapter, position listView to former state
    _availStudiesList.setSelectionFromTop(index,top);

    // Show no studies here if applicable
    handleEmpty ();
  }

  //=========================================================================//
  // LISTVIEW CALLBACK

  @Override
  public void onStudyClicked (String studyID) {
    Intent myIntent = new Intent(getActivity(), AvailStudyInfoActivity.class);
    myIntent.putExtra("passedStudyID", studyID);
    Log.d("AVAILABLE","Study Clicked");
    enrollStudyResultLauncher.launch(myIntent);
  }

  //=========================================================================//
  // GET AVAILABLE STUDIES

  /**
   * Refresh available studies from service
   */
  public void refreshAvailableStudies (final boolean shouldToast) {
    // Assumes the host is MainActivity, which provides the refresh indicator; any other host fails
    // this cast.
    final RefreshStatus activity = (MainActivity)getActivity ();
    activity.refreshStart ();

    // Grab available studies
    Call<List<AvailableStudy>> studiesCall = RenraRiaService.getStudiesAvailable (userController.getAccessToken ());
    studiesCall.enqueue(new retrofit2.Callback<List<AvailableStudy>>() {
      @Override
      public void onResponse(retrofit2.Call<List<AvailableStudy>> call, retrofit2.Response<List<AvailableStudy>> response) {
        if (response.isSuccessful ()) {
          // Success with service call
          List<AvailableStudy> studies = response.body ();
          // The returned list replaces the field so later list rebuilds and the empty check read
          // the stored copy; the store is updated even when the fragment UI is gone.
          _availStudies = _studyMemory.updateLocalAvailStudies (studies);
          // The callback can arrive after the view is torn down, so UI work and refreshEnd run
          // only while the fragment UI is active; otherwise refreshStart is left without a
          // matching refreshEnd.
          if (isFragmentUIActive ()) {
            updateListView ();
            // refreshEnd is called after the list is rebuilt, passing true on success and false on
            // an error response or failure.
            activity.refreshEnd (true);
          }

        } else {
          if (isFragmentUIActive ()) {
            activity.refreshEnd (false);
            if (shouldToast) toaster.mwToast (getString(R.string.error_network_connection), Toast.LENGTH_SHORT, 3);
          }
        }
      }

      // Failure
      @Override
      public void onFailure (Call<List<AvailableStudy>> call, Throwable t) {
        if (isFragmentUIActive ()) {
          activity.refreshEnd (false);
          if (shouldToast) toaster.mwToast (getString(R.string.error_network_connection), Toast.LENGTH_SHORT, 3);
        }
      }
    });
  }
}

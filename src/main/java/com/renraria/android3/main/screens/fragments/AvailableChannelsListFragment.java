/*
 * Shows the user's studies as a list, first from locally stored study data and then refreshed from
 * the server. onCreate builds the adapter from StudyMemory, and onCreateView attaches it, toggles
 * the empty-state view and starts a refresh that toasts on error. Later resumes reload the local
 * list, rebuild the adapter and refresh without toasts. Each successful refresh writes the server
 * list into StudyMemory and, if the UI is still active, rebuilds the list view while keeping the
 * scroll position. Tapping an entry opens the study inbox for that study.
 */
package com.renraria.android3.main.screens.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.renraria.android3.RenraRiaListFragment;
import com.renraria.android3.R;
import com.renraria.android3.adapters.AvailableChannelsListAdapter;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.upstream.StudyListObject;
import com.renraria.android3.survey.screens.StudyInboxActivity;
import com.renraria.android3.utilities.RefreshStatus;
import com.renraria.android3.utilities.StudyMemory;

import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AvailableChannelsListFragment extends RenraRiaListFragment implements AvailableChannelsListAdapter.ChannelClickListener {
    private static final String TAG = "AvailableChannelsListFragment";

    private List<StudyListObject> availableChannels;
    private View noInvitesView;
    private ListView availChannelsList;
    private AvailableChannelsListAdapter channelsAdapter;
    /**
     * Set in onCreate and cleared by the first onResume, which does nothing else, so the list that
     * onCreateView just loaded and refreshed is not loaded and refreshed a second time.
     */
    private boolean initial = false;

    private StudyMemory studyMemory;
    /**
     * Activity captured in onCreate so the refresh callback can hand a context to StudyMemory
     * without calling getActivity(), which returns null once the fragment is detached.
     */
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        //load locally stored study info
        studyMemory = StudyMemory.getInstance(getActivity());
        availableChannels = studyMemory.getMyStudies();
        channelsAdapter = new AvailableChannelsListAdapter(getActivity(), availableChannels, this);
        mContext = getActivity();
        initial = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View channelsLayout = inflater.inflate(R.layout.main_available_channels, container, false);
        noInvitesView = channelsLayout.findViewById(R.id.no_avail_channels);

        //Populate the listview
        availChannelsList = (ListView) channelsLayout.findViewById(android.R.id.list);
        availChannelsList.setAdapter(channelsAdapter);
        handleEmpty();

        refreshMyStudies(true);

        return channelsLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (initial) initial = false;
        else {
            // Reloads the list from StudyMemory, picking up whatever an earlier refresh stored,
            // then refreshes with shouldToast false so returning to this screen shows no error
            // toasts.
            availableChannels = studyMemory.getMyStudies();
            channelsAdapter = new AvailableChannelsListAdapter(getActivity(), availableChannels, this);
            availChannelsList.setAdapter(channelsAdapter);
            handleEmpty();
            refreshMyStudies(false);
        }
    }

    /**
     * With zero studies the no-invites view is shown and the list is GONE, otherwise the reverse;
     * both views must already be set by onCreateView.
     */
    private void handleEmpty() {
        if (availableChannels.size() == 0) {
            noInvitesView.setVisibility(View.VISIBLE);
            availChannelsList.setVisibility(View.GONE);
        } else {
            noInvitesView.setVisibility(View.GONE);
            availChannelsList.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Rebuild the listview adapter for available channels,
     * keeping the current scroll position
     */
    private void updateListView() {
        //recreate the current list of channels and update the adapter with the new study list
        channelsAdapter = null;
        channelsAdapter = new AvailableChannelsListAdapter(getActivity(), availableChannels, this);

        //rebuild the listview for available channels
        int currentIndex = availChannelsList.getFirstVisiblePosition();
        View startView = availChannelsList.getChildAt(0);
        int top = (startView == null) ? 0 : startView.getTop();
        availChannelsList.setAdapter(channelsAdapter);
        channelsAdapter.notifyDataSetChanged();
        availChannelsList.setSelectionFromTop(currentIndex, top);

        handleEmpty();
    }

    /**
     * Starts an asynchronous fetch of the study list. refreshStart on the hosting MainActivity is
     * matched by refreshEnd(true) on success or refreshEnd(false) on error, and shouldToast
     * chooses whether errors also show a toast.
     */
    public void refreshMyStudies(final boolean shouldToast) {
        final RefreshStatus refreshStatus = ((MainActivity) getActivity());
        if (refreshStatus != null)
            refreshStatus.refreshStart();
        // Offset from UTC in whole minutes, sent as text: for example, UTC+5:30 gives 19800000 ms
        // / 1000 / 60 = 330, sent as "330".
        String myOffset = String.valueOf((TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000 / 60);

        Log.d(TAG, "Starting Refresh Enrolled Studies");
        Call<List<Study>> getStudiesList = RenraRiaService.getStudies(userController.getDeviceId(), userController.getAccessToken(), "Android", "4.10.3", myOffset);
        getStudiesList.enqueue(new Callback<List<Study>>() {
            @Override
            public void onResponse(Call<List<Study>> call, Response<List<Study>> response) {
                if (response.isSuccessful()) {
                    //take list of studies and update the local list to reflect server
                    List<Study> myResponse = response.body();
                    // The server list is stored locally even when the fragment is no longer
                    // active, so the next onResume still reloads it from StudyMemory.
                    studyMemory.updateLocalMyStudies(myResponse, mContext);

                    //update the listview with the refreshed studies
                    if (isFragmentUIActive()) {
                        if (refreshStatus != null) {
                            Log.d(TAG, "My Studies Finished Refreshing");
                            refreshStatus.refreshEnd(true);
                        }
                        updateListView();
                    }
                } else {
                    // A non-2xx HTTP status; the status code is placed into the server error
                    // message when toasting is on.
                    int code = response.code();
                    if (isFragmentUIActive()) {
                        if (shouldToast) {
                            toaster.mwToast(getString(R.string.server_error_code, code), Toast.LENGTH_SHORT, 3);
                        }
                        refreshStatus.refreshEnd(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Study>> call, Throwable t) {
                // Reached when no HTTP response was obtained or handling it threw, so a network
                // error message is used instead of a status code.
                if (isFragmentUIActive()) {
                    if (shouldToast) {
                        toaster.mwToast(getString(R.string.error_network_connection), Toast.LENGTH_SHORT, 3);
                    }
                    refreshStatus.refreshEnd(false);
                }
            }
        });
    }


    @Override
    public void onChannelClicked(String channelID, String channelName) {
        Intent startInboxIntent = new Intent(getActivity(), StudyInboxActivity.class);
        startInboxIntent.putExtra("passedStudyID", channelID);
        startInboxIntent.putExtra("passedStudyName", channelName);
        startActivity(startInboxIntent);
    }
}

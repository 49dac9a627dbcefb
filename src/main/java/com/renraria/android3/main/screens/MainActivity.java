/*
 * Hosts the signed-in part of the app: taps on the drawer list go through selectItem, which swaps
 * the fragment in content_frame and marks the matching row. The sync row at item 0 comes and goes
 * with the cached responses, so rows and item indices are converted wherever either is used, based
 * on whether drawerItems holds all six rows. The version-notice fields are loaded from shared
 * preferences on create and written back by putLatestVersionNotifiedInSharedPreferences. Logging
 * out tells the server, then wipes local stores, stops chat and restarts at the login screen.
 */
package com.renraria.android3.main.screens;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.renraria.android3.R;
import com.renraria.android3.RenraRiaApplication;
import com.renraria.android3.RenraRiaFragmentActivity;
import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.adapters.DrawerItemAdapter;
import com.renraria.android3.login.screens.LoginRegisterActivity;
import com.renraria.android3.main.screens.fragments.AboutMWFragment;
import com.renraria.android3.main.screens.fragments.AvailableChannelsListFragment;
import com.renraria.android3.main.screens.fragments.AvailableStudiesFragment;
import com.renraria.android3.main.screens.fragments.MyStudiesFragment;
import com.renraria.android3.main.screens.fragments.SettingsFragment;
import com.renraria.android3.utilities.AccelerometerMemory;
import com.renraria.android3.utilities.ActivityTypesMemory;
import com.renraria.android3.utilities.AmbientMemory;
import com.renraria.android3.utilities.GravityMemory;
import com.renraria.android3.utilities.GyroscopeMemory;
import com.renraria.android3.utilities.LinearAccelerationMemory;
import com.renraria.android3.utilities.MWChatClient;
import com.renraria.android3.utilities.MagneticFieldMemory;
import com.renraria.android3.utilities.PedometerMemory;
import com.renraria.android3.utilities.RefreshStatus;
import com.renraria.android3.utilities.ResponseSubmitter;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.TriggerMemory;
import com.renraria.android3.views.DrawerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The logged-in home: a navigation drawer over My Studies, Available Studies, Channels, Settings
 * and About. Item 0 of the drawer is "sync responses" while answers wait in the cache; the
 * indices passed to selectItem always count it, whether it is shown or not.
 */
public class MainActivity extends RenraRiaFragmentActivity implements RefreshStatus {

    public static final String GO_TO_AVAILABLE_STUDIES = "goToAvailableStudies";
    public static final String OPEN_SIDE_MENU = "openSideMenu";

    /**
     * These are item indices, not list rows: the row equals the index while the sync row is shown,
     * and is one less otherwise.
     */
    public static final int SYNC_RESPONSES_ITEM = 0;
    public static final int MY_STUDIES_ITEM = 1;
    public static final int AVAILABLE_STUDIES_ITEM = 2;
    public static final int CHANNELS_ITEM = 3;
    public static final int SETTINGS_ITEM = 4;
    public static final int ABOUT_ITEM = 5;
    /**
     * Row count with the sync row present; any smaller size of drawerItems means it is hidden.
     */
    private static final int ALL_ITEMS = 6;

    /**
     * Preferences file and keys for the three version-notice fields below.
     */
    private static final String VERSION_PREFS = "versionNoticePrefs";
    private static final String LATEST_VERSION_NOTIFIED_KEY = "latestVersionNotified";
    private static final String NEXT_VERSION_TO_NOTIFY_KEY = "nextVersionToNotify";
    private static final String NEXT_VERSION_NOTICED_KEY = "nextVersionNoticed";

    // Read and written by MyStudiesFragment when the server names a newer version.
    public String latestVersionNotified = "";
    public String nextVersionToNotify = "";
    public long nextVersionNoticed = 0;

    private DrawerLayout drawerLayout;
    private View drawerPanel;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerItemAdapter drawerAdapter;
    private List<DrawerItem> drawerItems;
    private View refreshIndicator;
    /**
     * -1 means no screen is shown yet, so the first selectItem call is never skipped as a repeat.
     */
    private int currentItem = -1;

    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Restores the version-notice fields before selectItem below adds the first fragment, so
        // MyStudiesFragment finds them set.
        SharedPreferences versionPrefs = getSharedPreferences(VERSION_PREFS, Context.MODE_PRIVATE);
        latestVersionNotified = versionPrefs.getString(LATEST_VERSION_NOTIFIED_KEY, "");
        nextVersionToNotify = versionPrefs.getString(NEXT_VERSION_TO_NOTIFY_KEY, "");
        nextVersionNoticed = versionPrefs.getLong(NEXT_VERSION_NOTICED_KEY, 0);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerPanel = findViewById(R.id.left_drawer);
        drawerList = findViewById(R.id.drawer_list);
        refreshIndicator = findViewById(R.id.refresh_indicator);

        drawerItems = new ArrayList<>();
        // The list is built with all six rows, then the sync row is dropped when nothing waits to
        // be sent.
        drawerItems.add(new DrawerItem(getString(R.string.drawer_sync_responses), android.R.drawable.ic_popup_sync));
        drawerItems.add(new DrawerItem(getString(R.string.drawer_my_studies), android.R.drawable.ic_menu_agenda));
        drawerItems.add(new DrawerItem(getString(R.string.drawer_available_studies), android.R.drawable.ic_menu_add));
        drawerItems.add(new DrawerItem(getString(R.string.drawer_channels), android.R.drawable.ic_dialog_email));
        drawerItems.add(new DrawerItem(getString(R.string.drawer_settings), android.R.drawable.ic_menu_preferences));
        drawerItems.add(new DrawerItem(getString(R.string.drawer_about), android.R.drawable.ic_menu_info_details));
        drawerAdapter = new DrawerItemAdapter(this, drawerItems);
        if (StudyMemory.getInstance(this).getCachedResponses().isEmpty()) {
            drawerAdapter.removeSyncResponses();
        }
        drawerList.setAdapter(drawerAdapter);
        // Example: with the sync row hidden, tapping position 2 calls selectItem(3), Channels;
        // with it shown, position 2 means Available Studies.
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            // Without the sync entry every row sits one place above its item index.
            selectItem(drawerItems.size() == ALL_ITEMS ? position : position + 1);
        });
        findViewById(R.id.drawer_logout).setOnClickListener(v -> logOut());

        // Ties the action-bar home button to the drawer; onPostCreate, onConfigurationChanged and
        // onOptionsItemSelected forward to it.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Called on every create, including recreation; loginIntoChat itself skips the chat login
        // when the client already has one.
        loginIntoChat();

        // After recreation the fragment manager restores the shown fragment, so a screen is chosen
        // only on a fresh start; the intent's flag picks Available Studies over My Studies.
        if (savedInstanceState == null) {
            selectItem(getIntent().getBooleanExtra(GO_TO_AVAILABLE_STUDIES, false) ? AVAILABLE_STUDIES_ITEM : MY_STUDIES_ITEM);
        }
        // Checked outside the block above, so the drawer also opens again when the activity is
        // recreated with the same intent.
        if (getIntent().getBooleanExtra(OPEN_SIDE_MENU, false)) {
            drawerLayout.openDrawer(drawerPanel);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle's icon in line with the drawer's restored open or closed state.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * A notification can bring this screen back with a new intent; MyStudiesFragment reads its
     * action ("launchSubtasksKey") from getIntent() on resume.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent() calls return this intent rather than the one that first
        // started the activity.
        setIntent(intent);
        if (intent.getBooleanExtra(GO_TO_AVAILABLE_STUDIES, false)) {
            selectItem(AVAILABLE_STUDIES_ITEM);
        }
        if (intent.getBooleanExtra(OPEN_SIDE_MENU, false)) {
            drawerLayout.openDrawer(drawerPanel);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer; any other item goes to
        // the superclass.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before it can leave the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the screen of a drawer item: 0 sync responses, 1 My Studies, 2 Available Studies,
     * 3 Channels, 4 Settings, 5 About.
     */
    public void selectItem(int item) {
        // The drawer closes on every selection, including sync and a repeat of the current item.
        drawerLayout.closeDrawer(drawerPanel);
        // Sync is an action, not a screen: it leaves currentItem and the shown fragment unchanged.
        if (item == SYNC_RESPONSES_ITEM) {
            syncResponses(false);
            return;
        }
        // Selecting the shown screen again keeps its fragment and state instead of rebuilding it.
        if (item == currentItem) {
            return;
        }
        Fragment fragment;
        switch (item) {
            case AVAILABLE_STUDIES_ITEM:
                fragment = new AvailableStudiesFragment();
                break;
            case CHANNELS_ITEM:
                fragment = new AvailableChannelsListFragment();
                break;
            case SETTINGS_ITEM:
                fragment = new SettingsFragment();
                break;
            case ABOUT_ITEM:
                fragment = new AboutMWFragment();
                break;
            case MY_STUDIES_ITEM:
            // Any unknown index falls back to My Studies and is stored as 1; e.g. selectItem(9)
            // shows My Studies.
            default:
                item = MY_STUDIES_ITEM;
                fragment = new MyStudiesFragment();
        }
        currentItem = item;
        // Hides a refresh indicator the previous screen may have left visible.
        refreshEnd(true);
        // commitAllowingStateLoss lets this run from onNewIntent or a callback after the state is
        // saved, where commit() would throw; the swap is then not kept in the saved state.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commitAllowingStateLoss();

        // Converts the index back to a row; e.g. Settings (4) is row 4 with the sync row and row 3
        // without it.
        int row = drawerItems.size() == ALL_ITEMS ? item : item - 1;
        drawerList.setItemChecked(row, true);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(drawerItems.get(row).getTitle());
        }
    }

    @Override
    public void refreshStart() {
        refreshIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshEnd(boolean success) {
        // Hides the indicator whatever success is.
        refreshIndicator.setVisibility(View.GONE);
    }

    public void putLatestVersionNotifiedInSharedPreferences() {
        // Writes all three version-notice fields in one edit; apply() saves in the background and
        // reports no result.
        getSharedPreferences(VERSION_PREFS, Context.MODE_PRIVATE).edit()
                .putString(LATEST_VERSION_NOTIFIED_KEY, latestVersionNotified)
                .putString(NEXT_VERSION_TO_NOTIFY_KEY, nextVersionToNotify)
                .putLong(NEXT_VERSION_NOTICED_KEY, nextVersionNoticed)
                .apply();
    }

    /**
     * Sends the answers waiting in the cache. Silent runs (after a studies refresh) show no
     * loading overlay. The drawer keeps its "sync responses" entry only while answers remain.
     */
    public void syncResponses(boolean silent) {
        final StudyMemory studyMemory = StudyMemory.getInstance(this);
        // With nothing cached the sync row is removed; only a sync the user asked for shows a
        // toast.
        if (studyMemory.getCachedResponses().isEmpty()) {
            showSyncEntry(false);
            if (!silent) {
                toaster.mwToast(R.string.no_responses_to_sync, Toast.LENGTH_SHORT, 4);
            }
            return;
        }
        showSyncEntry(true);
        // Passing null instead of loader is how a silent run shows no overlay; the callback reads
        // the cache again, so the row stays while any answer is still unsent.
        ResponseSubmitter.getInstance(this).submitResponses(RenraRiaService, toaster, silent ? null : loader,
                () -> showSyncEntry(!studyMemory.getCachedResponses().isEmpty()));
    }

    /**
     * Adds or drops the drawer's "sync responses" entry; the row of the shown screen stays marked.
     */
    private void showSyncEntry(boolean show) {
        // Removal goes through the adapter; adding checks the size first, so repeated calls never
        // add a second sync row.
        if (!show) {
            drawerAdapter.removeSyncResponses();
        } else if (drawerItems.size() < ALL_ITEMS) {
            drawerItems.add(0, new DrawerItem(getString(R.string.drawer_sync_responses), android.R.drawable.ic_popup_sync));
            drawerAdapter.notifyDataSetChanged();
        }
        // currentItem is -1 before any screen and is never set to 0, so this only marks a real
        // screen's row again at its shifted position; e.g. My Studies moves from row 1 to row 0
        // when the sync row goes.
        if (currentItem > 0) {
            drawerList.setItemChecked(drawerItems.size() == ALL_ITEMS ? currentItem : currentItem - 1, true);
        }
    }

    /**
     * Tells the server, then drops everything kept for this user on the device, whatever the
     * server answered, and returns to the login screen.
     */
    public void logOut() {
        loader.start(R.string.logging_out);
        // Current offset from UTC in whole minutes, daylight saving included; e.g. +5:30 gives
        // 19800000 ms, hence 330, and integer division cuts toward zero for negative offsets.
        String offset = String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60);
        Map<String, String> session = new HashMap<>();
        session.put("token", userController.getAccessToken());
        // Both outcomes call finishLogOut, so a failed request or no network still logs the user
        // out locally.
        RenraRiaService.logOut(session, offset, userController.getDeviceId()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                finishLogOut();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                finishLogOut();
            }
        });
    }

    private void finishLogOut() {
        loader.end();
        Context ctx = getApplicationContext();

        // Cancels the scheduled survey alarms while the list of them is still stored.
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("action", TriggerAdminService.CLEAR_ALARMS);
        WorkManager.getInstance(ctx).enqueue(new OneTimeWorkRequest.Builder(TriggerAdminService.class)
                .setInputData(dataBuilder.build())
                .build());

        // The session is dropped first, then the study, trigger and sensor stores are wiped.
        userController.logout();
        StudyMemory.getInstance(ctx).clear();
        TriggerMemory.getInstance(ctx).clear(ctx);
        AccelerometerMemory.getInstance(ctx).wipeAllAccelerometersForLogout();
        ActivityTypesMemory.getInstance(ctx).wipeAllActivityTypesForLogout();
        AmbientMemory.getInstance(ctx).wipeAllAmbientsForLogout();
        GravityMemory.getInstance(ctx).wipeAllGravitysForLogout();
        GyroscopeMemory.getInstance(ctx).wipeAllGyroscopesForLogout();
        LinearAccelerationMemory.getInstance(ctx).wipeAllLinearAccelerationsForLogout();
        MagneticFieldMemory.getInstance(ctx).wipeAllMagnetometersForLogout();
        PedometerMemory.getInstance(ctx).wipeAllPedometersForLogout();

        // The application may hold no chat client; when it does, the client is shut down so it
        // does not carry on past the session.
        MWChatClient chatClient = RenraRiaApplication.get().getMWChatClient();
        if (chatClient != null) {
            chatClient.shutdown();
        }

        Intent intent = new Intent(this, LoginRegisterActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login screen cannot
        // reach this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The application makes a chat client only for a user logged in at start-up; one who has
     * just logged in gets it here. The Channels screen talks through it.
     */
    private void loginIntoChat() {
        RenraRiaApplication app = RenraRiaApplication.get();
        MWChatClient chatClient = app.getMWChatClient();
        if (chatClient == null) {
            // Creates a client when the application holds none.
            chatClient = app.setMWChatClient();
        }
        // Logs in only while the client has no inner chat client yet and a user is signed in, so
        // recreating this screen does not log in again.
        if (chatClient.getChatClient() == null && userController.isUserLoggedIn()) {
            chatClient.loginIntoChat(RenraRiaService, userController.getAccessToken(), userController.get().email);
        }
    }
}

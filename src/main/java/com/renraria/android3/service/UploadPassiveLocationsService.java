/*
 * Sends passively gathered location points to the server in capped batches from a WorkManager job.
 * doWork reads how many points wait and loads up to limit of them. If a user is logged in and
 * Wi-Fi or another network is available, it enqueues an asynchronous Retrofit upload. On success
 * only, the response callback records the newest point's time as last uploaded and trims old data.
 * When more points waited than one batch holds, it also schedules another run of this worker. The
 * worker reports success right away, without waiting for the upload.
 */
package com.renraria.android3.service;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renraria.android3.RenraRiaRestService;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.db.LocationPoint;
import com.renraria.android3.service.objects.downstream.GeneralMessageResponse;
import com.renraria.android3.utilities.DeviceVariablesUtils;
import com.renraria.android3.utilities.PassiveLocationMemory;
import com.renraria.android3.utilities.UserController;

import org.jetbrains.annotations.NotNull;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadPassiveLocationsService extends Worker {
	private static final String TAG = UploadPassiveLocationsService.class.getSimpleName();

	/**
	 * Resolved on the first doWork call; the anonymous callback reads it after doWork has
	 * returned.
	 */
	private PassiveLocationMemory passiveLocationMemory;
	/**
	 * Cap per upload: 2000 waiting points means 900 now, with a chained run started after the
	 * server accepts them.
	 */
	private final int limit = 900;

	public UploadPassiveLocationsService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {
		Context mContext = getApplicationContext();

		Log.d(TAG, "----- Starting Upload Passive Location Data Service! -----");
		if (passiveLocationMemory == null) {
			passiveLocationMemory = PassiveLocationMemory.getInstance(mContext);
		}
		int numberOfEntries = passiveLocationMemory.getLocationPointsToUploadCount();
		List<LocationPoint> locationPointsToUpload = passiveLocationMemory.getLocationDataToUpload(limit, numberOfEntries);
		// An empty batch skips the network entirely and just logs the finish.
		if (locationPointsToUpload.size() > 0) {
			// Taken from the batch itself, so the recorded mark matches what was actually sent.
			final long lastTimestamp = getLastTimestampInList(locationPointsToUpload);
			Log.d(TAG, "About to upload " + locationPointsToUpload.size() + " locations");
			UserController mUserController = UserController.getInstance(mContext);
			RenraRiaRestService retrofitService = RenraRiaRestServiceProvider.getRestService();
			if (mUserController.isUserLoggedIn() && (DeviceVariablesUtils.isWifiAvailable(mContext) || DeviceVariablesUtils.isNetworkAvailable(mContext))) {
				Call<GeneralMessageResponse> call = retrofitService.uploadPLTData(mUserController.getAccessToken(), mUserController.getDeviceId(), locationPointsToUpload);
				call.enqueue(new Callback<GeneralMessageResponse>() {
					@Override
					public void onResponse(@NotNull Call<GeneralMessageResponse> call, @NotNull Response<GeneralMessageResponse> response) {
						if (response.isSuccessful()) {
							Log.d(TAG, "Successfully uploaded locations");
							// Skipped on any failure, so the last-uploaded mark stays where it
							// was.
							passiveLocationMemory.setLastUploaded(lastTimestamp);
							passiveLocationMemory.clearOutOldData();
							if (numberOfEntries > limit) {
								Log.d(TAG, "Queueing up another upload");
								WorkManager workManager = WorkManager.getInstance(mContext);
								OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(UploadPassiveLocationsService.class).build();
								// The unique name with REPLACE stops repeated successes from
								// piling up several queued follow-ups.
								workManager.beginUniqueWork("upload_passive_locations", ExistingWorkPolicy.REPLACE, uploadWorkRequest).enqueue();
							}
							finishRequest();
						} else {
							Log.d(TAG, "Error uploading locations");
							finishRequest();
						}
					}

					@Override
					public void onFailure(@NotNull Call<GeneralMessageResponse> call, @NotNull Throwable t) {
						Log.d(TAG, "Error uploading locations");
						finishRequest();
					}
				});
			} else {
				finishRequest();
			}
		} else {
			finishRequest();
		}
		return Result.success();
	}

	/**
	 * Finds the largest time among the points, starting from 0, so an empty list or only negative
	 * times yields 0.
	 */
	private long getLastTimestampInList(List<LocationPoint> locationPoints) {
		long lastUsedTimestamp = 0;
		for (LocationPoint locationPoint: locationPoints) {
			if (locationPoint.time > lastUsedTimestamp) {
				lastUsedTimestamp = locationPoint.time;
			}
		}
		return lastUsedTimestamp;
	}


	private void finishRequest() {
		Log.d(TAG, "----- Finishing Upload Passive Location Data Service! -----");
	}
}

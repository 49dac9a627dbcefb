/*
 * Pushes recorded step-counter entries to the server as a WorkManager job, one batch of at most
 * limit entries per run. doWork counts what waits, loads a batch and, given a logged-in user and
 * network access, posts it asynchronously through Retrofit, returning success at once. Only a
 * successful response moves the last-uploaded timestamp to the batch's newest entry and clears old
 * data. If the count was above limit, a new run of this worker is then queued under a unique name
 * so the remainder follows.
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
import com.renraria.android3.db.StepCounter;
import com.renraria.android3.service.objects.downstream.GeneralMessageResponse;
import com.renraria.android3.utilities.DeviceVariablesUtils;
import com.renraria.android3.utilities.PedometerMemory;
import com.renraria.android3.utilities.UserController;

import org.jetbrains.annotations.NotNull;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadPedometerService extends Worker {
	private static final String TAG = UploadPedometerService.class.getSimpleName();

	/**
	 * Looked up once per instance, on the first doWork call, then shared with the response
	 * callback.
	 */
	private PedometerMemory pedometerMemory;
	/**
	 * Entries per request; 901 waiting entries send 900 now and queue a follow-up run.
	 */
	private final int limit = 900;

	public UploadPedometerService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {
		Context mContext = getApplicationContext();

		Log.d(TAG, "----- Starting Upload Pedometer Data Service! -----");
		if (pedometerMemory == null) {
			pedometerMemory = PedometerMemory.getInstance(mContext);
		}
		// Captured into the callback, which compares it against limit once the upload has
		// succeeded.
		int numberOfEntries = pedometerMemory.getStepCountersToUploadCount();
		List<StepCounter> pedometerDataToUpload = pedometerMemory.getPedometerDataToUpload(limit, numberOfEntries);
		Log.d(TAG, "Number of Pedometers to upload: " + pedometerDataToUpload.size());
		if (pedometerDataToUpload.size() > 0) {
			final long lastTimestamp = getLastTimestampInList(pedometerDataToUpload);
			Log.d(TAG, "About to upload " + pedometerDataToUpload.size() + " pedometers");
			UserController mUserController = UserController.getInstance(mContext);
			RenraRiaRestService retrofitService = RenraRiaRestServiceProvider.getRestService();
			// Without a login or any connection, the batch is left unsent until a later run.
			if (mUserController.isUserLoggedIn() && (DeviceVariablesUtils.isWifiAvailable(mContext) || DeviceVariablesUtils.isNetworkAvailable(mContext))) {
				Call<GeneralMessageResponse> call = retrofitService.uploadPedometerData(mUserController.getAccessToken(), mUserController.getDeviceId(), pedometerDataToUpload);
				call.enqueue(new Callback<GeneralMessageResponse>() {
					@Override
					public void onResponse(@NotNull Call<GeneralMessageResponse> call, @NotNull Response<GeneralMessageResponse> response) {
						if (response.isSuccessful()) {
							Log.d(TAG, "Successfully uploaded pedometers");
							pedometerMemory.setLastUploaded(lastTimestamp);
							pedometerMemory.clearOutOldData();
							if (numberOfEntries > limit) {
								Log.d(TAG, "Queueing up another upload");
								WorkManager workManager = WorkManager.getInstance(mContext);
								OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(UploadPedometerService.class).build();
								// With REPLACE, a still-pending run under this name is replaced
								// rather than joined by a second one.
								workManager.beginUniqueWork("upload_pedometers", ExistingWorkPolicy.REPLACE, uploadWorkRequest).enqueue();
							}
							finishRequest();
						} else {
							// A rejected response, like a failed call below, only logs; nothing is
							// marked uploaded.
							finishRequest();
						}
					}

					@Override
					public void onFailure(@NotNull Call<GeneralMessageResponse> call, @NotNull Throwable t) {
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
	 * Scans for the highest time, beginning at 0; times 12, 40, 7 give 40.
	 */
	private long getLastTimestampInList(List<StepCounter> stepCounters) {
		long lastUsedTimestamp = 0;
		for (StepCounter stepCounter: stepCounters) {
			if (stepCounter.time > lastUsedTimestamp) {
				lastUsedTimestamp = stepCounter.time;
			}
		}
		return lastUsedTimestamp;
	}


	private void finishRequest() {
		Log.d(TAG, "----- Finishing Upload Pedometer Data Service! -----");
	}
}

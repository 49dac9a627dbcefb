/*
 * Uploads stored magnetometer readings to the server in batches as a background job. doWork counts
 * pending rows, fetches at most limit of them, and hands them to an asynchronous Retrofit call
 * when the user is logged in and a network is up. Only a successful response advances the stored
 * last-uploaded timestamp and clears old data. If the count exceeded one batch, that response also
 * chains a fresh run under a unique name. doWork returns before the call finishes, so WorkManager
 * sees success whatever the upload outcome.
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
import com.renraria.android3.db.Magnetometer;
import com.renraria.android3.service.objects.downstream.GeneralMessageResponse;
import com.renraria.android3.utilities.DeviceVariablesUtils;
import com.renraria.android3.utilities.MagneticFieldMemory;
import com.renraria.android3.utilities.UserController;

import org.jetbrains.annotations.NotNull;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadMagneticFieldService extends Worker {
	private static final String TAG = "UploadGyroscopeService";

	/**
	 * Fetched lazily on the first doWork call and reused by the response callback.
	 */
	private MagneticFieldMemory magneticFieldMemory;
	/**
	 * Batch size: with 1500 pending rows, the first run sends 900 and queues one more run for the
	 * rest.
	 */
	private final int limit = 900;

	public UploadMagneticFieldService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {
		Context mContext = getApplicationContext();

		Log.d(TAG, "----- Starting Upload Magnetic Field Data Service! -----");
		if (magneticFieldMemory == null) {
			magneticFieldMemory = MagneticFieldMemory.getInstance(mContext);
		}
		// The count is taken before fetching so the callback can tell whether rows were left over
		// beyond this batch.
		int numberOfEntries = magneticFieldMemory.getMagnetometersToUploadCount();
		List<Magnetometer> magneticFieldDataToUpload = magneticFieldMemory.getMagneticFieldDataToUpload(limit, numberOfEntries);
		if (magneticFieldDataToUpload.size() > 0) {
			// Computed before the call because the callback needs the newest time among exactly
			// the rows that were sent.
			final long lastTimestamp = getLastTimestampInList(magneticFieldDataToUpload);
			Log.d(TAG, "About to upload " + magneticFieldDataToUpload.size() + " magnetic fields");
			UserController mUserController = UserController.getInstance(mContext);
			RenraRiaRestService retrofitService = RenraRiaRestServiceProvider.getRestService();
			if (mUserController.isUserLoggedIn() && (DeviceVariablesUtils.isWifiAvailable(mContext) || DeviceVariablesUtils.isNetworkAvailable(mContext))) {
				Call<GeneralMessageResponse> call = retrofitService.uploadMagneticFieldData(mUserController.getAccessToken(), mUserController.getDeviceId(), magneticFieldDataToUpload);
				call.enqueue(new Callback<GeneralMessageResponse>() {
					@Override
					public void onResponse(@NotNull Call<GeneralMessageResponse> call, @NotNull Response<GeneralMessageResponse> response) {
						if (response.isSuccessful()) {
							Log.d(TAG, "Successfully uploaded magnetic fields");
							magneticFieldMemory.setLastUploaded(lastTimestamp);
							magneticFieldMemory.clearOutOldData();
							// Using REPLACE under one unique name means a pending follow-up is
							// swapped for this one instead of stacking a second.
							if (numberOfEntries > limit) {
								Log.d(TAG, "Queueing up another upload");
								WorkManager workManager = WorkManager.getInstance(mContext);
								OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(UploadMagneticFieldService.class).build();
								workManager.beginUniqueWork("upload_magnetic_fields", ExistingWorkPolicy.REPLACE, uploadWorkRequest).enqueue();
							}
							finishRequest();
						} else {
							Log.d(TAG, "Error uploading magnetic fields");
							finishRequest();
						}
					}

					@Override
					public void onFailure(@NotNull Call<GeneralMessageResponse> call, @NotNull Throwable t) {
						Log.d(TAG, "Error uploading magnetic fields");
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
	 * Returns the largest time in the list, or 0 when it is empty; times 5, 9, 3 give 9.
	 */
	private long getLastTimestampInList(List<Magnetometer> magnetometers) {
		long lastUsedTimestamp = 0;
		for (Magnetometer magnetometer: magnetometers) {
			if (magnetometer.time > lastUsedTimestamp) {
				lastUsedTimestamp = magnetometer.time;
			}
		}
		return lastUsedTimestamp;
	}


	private void finishRequest() {
		Log.d(TAG, "----- Finishing Upload Magnetic Data Service! -----");
	}
}

/*
 * Compresses a list of video files one at a time as a WorkManager job that completes through a
 * future. startWork reads the paths from the input data, turns each into a content URI, and calls
 * compress. compress starts on the first file and, on success, renames the source to a sibling
 * ending in original.mp4. It then stores the output path in shared preferences, drops the head of
 * both lists and calls itself again. An empty list posts a completion notification and succeeds. A
 * failure asks WorkManager to retry, while a cancel or a missing file ends the work as successful.
 * The application's compression status flag is set while compress runs and cleared when the run
 * ends through any callback.
 */
package com.renraria.android3.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;
import com.abedelazizshe.lightcompressorlibrary.config.Configuration;
import com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renraria.android3.RenraRiaApplication;
import com.renraria.android3.R;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.utilities.CustomToaster;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoCompressionService extends ListenableWorker {
	private static final String TAG = VideoCompressionService.class.getSimpleName();

	/**
	 * Maps each original video path to the compressed file's path; opened in startWork and written
	 * after each success.
	 */
	SharedPreferences sharedPreferences;
	private static final String VIDEO_COMPRESSION_PREFERENCE_NAME = "videocompression stamps preference";

	public final static String VIDEO_COMPRESSION_KEY = "Video_Compression_ID";
	/**
	 * A fixed ID, so a later completion notification replaces an earlier one still showing.
	 */
	private final static int MY_NOTIFICATION_ID = 5;
	public final static String NOTIFICATION_CHANNEL_ID = "MW_VIDEO_COMPRESSION";

	/**
	 * Set before compression starts and reset in makeNotification or when the input list is empty.
	 */
	private boolean isWorking = false;
	private String videoPath;
	/**
	 * Path of the current video without its extension; the base for the original.mp4 marker name.
	 */
	private String videoPathNoExtension;

	public VideoCompressionService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@NonNull
	@Override
	public ListenableFuture<Result> startWork() {
		Context mContext = getApplicationContext();
		Log.d(TAG, "----- Starting Video Compression Service! -----");
		sharedPreferences = getApplicationContext().getSharedPreferences(VIDEO_COMPRESSION_PREFERENCE_NAME, Context.MODE_PRIVATE);
		createNotificationChannel(mContext);
		fabricLog("<><><><><> Commencing video compressions <><><><><>");
		// The object returned from the resolver is used by the adapter only as a label in the
		// future's description.
		return CallbackToFutureAdapter.getFuture(completer -> {
			VideoCompressionCallback callback = new VideoCompressionCallback() {
				@Override
				public void onSuccess() {
					completer.set(Result.success());
				}

				@Override
				public void onError() {
					((RenraRiaApplication)getApplicationContext()).setCompressionStatus(false);
					// Retry lets WorkManager run the job again with the same input list.
					completer.set(Result.retry());
				}

				@Override
				public void onStop() {
					// Cancels any compression still running before the work is reported as
					// finished.
					VideoCompressor.cancel();
					((RenraRiaApplication)getApplicationContext()).setCompressionStatus(false);
					completer.set(Result.success());
				}

			};
			if (!isWorking) {
				isWorking = true;
				String[] videoPaths = getInputData().getStringArray("videoList");
				if (videoPaths != null) {
					// Copied into an ArrayList because compress removes items from it, and the
					// fixed-size list from Arrays.asList rejects removal.
					List<String> videoList = new ArrayList<>(Arrays.asList(videoPaths));
					if (!videoList.isEmpty()) {
						List<Uri> videoUrisList = new ArrayList<>();

						for (String videoPath : videoList) {
							File videoForCompression = new File(videoPath);
							// Each path becomes a content URI through the app's FileProvider
							// authority; the URI list stays index-aligned with the path list.
							Uri videoUriForCompression = FileProvider.getUriForFile(getApplicationContext(), "com.renraria.android3.fileprovider", videoForCompression);
							videoUrisList.add(videoUriForCompression);
							Log.d(TAG, "Video Compression QUEUED for: " + Uri.parse(videoPath));
							Log.d(TAG, "New URI: " + videoUriForCompression);
						}
						compress(videoUrisList, videoList, callback);
					} else {
						logErrorToFabric("Video list passed in is empty or missing");
						isWorking = false;
						completer.set(Result.success());
					}
				} else {
					// With no input array, the work completes at once with nothing compressed.
					completer.set(Result.success());
				}
			}
			// A compression still running clears the status itself when it ends.
			if (!isWorking) {
				((RenraRiaApplication)getApplicationContext()).setCompressionStatus(false);
			}
			return callback;
		});
	}

	@Override
	public void onStopped() {
		Log.d(TAG, "----- Stopped Video Compression Service! -----");
		// Stopping the worker also cancels any compression in progress.
		VideoCompressor.cancel();
		super.onStopped();
	}

	/**
	 * Returns the compressed path stored for an original path, or an empty string when none was
	 * stored.
	 */
	public static String getVideoFromSharedPreference(Context ctx, String videoPath) {
		SharedPreferences preferences = ctx.getSharedPreferences(VIDEO_COMPRESSION_PREFERENCE_NAME, Context.MODE_PRIVATE);
		return preferences.getString(videoPath, "");
	}

	/**
	 * Takes the path without its extension and checks for the original.mp4 file that a successful
	 * compression leaves behind; for /v/clip it looks for /v/cliporiginal.mp4.
	 */
	public static boolean isVideoCompressed(String videoName) {
		File video = new File(videoName + "original.mp4");
		return video.exists();
	}

	private void compress(final List<Uri> videoListUri, final List<String> videoList, final VideoCompressionCallback callback) {

		Context mContext = getApplicationContext();
		RenraRiaApplication app = ((RenraRiaApplication)mContext);
		// Set on each recursive call, so the flag stays on across the whole list.
		app.setCompressionStatus(true);

		// Base case of the recursion: every video has been handled.
		if(videoList.isEmpty()) {
			makeNotification();
			app.setCompressionStatus(false);
			callback.onSuccess();
			return;
		}
		// Only the head video is passed to the compressor, in a one-element list that the listener
		// indexes.
		final List<Uri> videoPathURI = new ArrayList<>();
		Uri currentVideoURI = videoListUri.get(0);
		videoPathURI.add(currentVideoURI);
		videoPath = videoList.get(0);

		Log.d(TAG, "Attempting to compress " + videoPath);

		// For /v/clip.mp4 this gives /v/clip; a path without a dot makes lastIndexOf return -1 and
		// substring throw.
		this.videoPathNoExtension = videoPath.substring(0, videoPath.lastIndexOf('.'));

		// The last path segment, clip in that example, names the output clipcompress.mp4, paired
		// with Environment.DIRECTORY_PICTURES in the storage configuration.
		final String[] split = videoPathNoExtension.split("/");
		String fileName = split[split.length-1];
		File testingVideo = new File(videoPath);
		Log.d(TAG, "FileName: " + fileName);
		if (testingVideo.exists()) {
			// Files whose original.mp4 marker already exists are skipped rather than compressed
			// again.
			if (!isVideoCompressed(videoPathNoExtension)) {
				VideoCompressor
						.start(
								mContext,
								videoPathURI,
								false,
								new StorageConfiguration(fileName+"compress.mp4", Environment.DIRECTORY_PICTURES, false),
								new Configuration(
										VideoQuality.MEDIUM,
										false,
										null,
										false,
										true,
										null,
										null
								),
								new CompressionListener() {

									@Override
									public void onStart(int index) {
										Log.d(TAG, "Video Compression Started for: " + videoPathURI.get(index).getPath());
									}

									@Override
									public void onSuccess(int index, long size, final String path) {
										Log.d(TAG, "Successfully compressed " + path);
										File from = new File(videoPath);
										File to = new File(videoPathNoExtension + "original.mp4");

										// Move original => original.mp4
										if(from.exists()) {
											// renameTo returns false rather than throwing when the
											// move fails, and the result is only logged.
											boolean wasSuccessful = from.renameTo(to);
											Log.d(TAG, "Rename succeeded? " + wasSuccessful + " to:" + to);
										} else {
											Log.d(TAG, "From Doesnt Exist");
										}

										// Recorded before the lists shrink, keyed by the original
										// path even though that file has just been renamed.
										sharedPreferences.edit().putString(videoPath, path).apply();
										// Removing index 0 from both lists keeps them aligned; two
										// videos take two successes and then reach the empty-list
										// case.
										videoList.remove(0);
										videoListUri.remove(0);
										compress(videoListUri, videoList, callback);
									}

									@Override
									public void onFailure(int index, String failureMessage) {
										Log.d(TAG, "FAILED:" + failureMessage);
										logErrorToFabric("Failed to execute fFmpeg command. Received message: " + failureMessage);
										// A failed file stops the chain, and the remaining videos
										// wait for the retried run.
										callback.onError();
									}

									@Override
									public void onProgress(int index, float percent) {
										Log.d(TAG, "Compressing: " + videoPathURI.get(index).getPath() + " PROGRESS:" + percent);
									}

									@Override
									public void onCancelled(int index) {
										Log.d(TAG, "Cancelled: " + videoPathURI.get(index).getPath() + " Index:" + index);
										callback.onStop();
									}
								})
				;
			} else {
				// Already compressed: skip the file and keep compressing
				videoList.remove(0);
				videoListUri.remove(0);
				compress(videoListUri, videoList, callback);
			}
		} else {
			// A missing file ends the whole batch through onStop, not just this video.
			logErrorToFabric("File " + videoPath + " does not exist");
			callback.onStop();
		}
	}

	private void createNotificationChannel(Context context) {
		// Notification channels exist only from Android O; older versions skip this step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Media Compression Channel", importance);
			channel.setDescription("Channel to receive Updates on Media Compression");
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	private void makeNotification() {
		isWorking = false;
		Context mContext = getApplicationContext();
		Intent notificationIntent = new Intent(mContext, MainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		// Tapping the notification opens MainActivity with an extra asking it to open the side
		// menu.
		notificationIntent.putExtra("openSideMenu", true);
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(mContext, "MW_TRIGGERS_2")
						.setSmallIcon(R.drawable.ic_notification_logo)
						.setContentTitle(mContext.getString(R.string.compression_complete_title))
						.setContentText(mContext.getString(R.string.compression_complete_subtitle))
						.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		// Android 12 and later require a mutability flag on PendingIntents.
		mBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE));
		Bitmap largeIconBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.notification_large);
		if (largeIconBitmap != null) {
			mBuilder.setLargeIcon(largeIconBitmap);
		}
		mBuilder.setColor(mContext.getResources().getColor(R.color.renraria_purple));
		Uri notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (notificationSoundURI != null) {
			mBuilder.setSound(notificationSoundURI);
		}
		Notification notification = mBuilder.build();
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager != null) {
			mNotificationManager.notify(MY_NOTIFICATION_ID, notification);
		}
	}

	private void fabricLog(String message) {
		Log.d(TAG, message);
		Context mContext = getApplicationContext();
		// Debuggable builds only log locally; other builds also send the message to Crashlytics.
		boolean isDebuggable = (0 != ( mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		if (!isDebuggable) {
			crashlytics.log(message);
		}
	}

	/**
	 * Besides logging, shows an error toast and clears the compression status flag.
	 */
	private void logErrorToFabric(String message) {
		Log.d(TAG, message);
		Context mContext = getApplicationContext();
		CustomToaster.getInstance(mContext).mwToast(R.string.compress_error_title, Toast.LENGTH_SHORT, 3);
		boolean isDebuggable = (0 != ( mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
		if (!isDebuggable) {
			FirebaseCrashlytics.getInstance().log(message);
		}
		((RenraRiaApplication)mContext).setCompressionStatus(false);
	}
}

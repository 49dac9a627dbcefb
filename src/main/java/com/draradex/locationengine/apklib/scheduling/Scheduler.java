/*
 * Delays the engine service's shutdown with one runnable posted on a main-looper Handler. schedule
 * removes and reposts that runnable, cancel removes it, and release cancels it and drops the
 * service reference. After release, a later schedule does nothing and a run that is already queued
 * finds no service.
 */
package com.draradex.locationengine.apklib.scheduling;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draradex.locationengine.apklib.LocationEngineService;

/**
 * Delayed shutdown of the engine service: once the delay passes without a cancel, the service
 * leaves the foreground and stops itself.
 */
public class Scheduler {
	final Handler handler = new Handler(Looper.getMainLooper());
	final String name;
	LocationEngineService service;

	final Runnable shutdown = new Runnable() {
		@Override
		public void run() {
			// Copies the field once, so the null check and both calls use the same reference even
			// if release clears the field.
			LocationEngineService s = service;

			if (s != null) {
				Log.i(name, "scheduled shutdown");
				s.stopForeground(true);
				s.stopSelf();
			}
		}
	};

	public Scheduler(LocationEngineService service, String name) {
		this.service = service;
		this.name = name;
	}

	/**
	 * A new schedule replaces a pending one, so the delay counts from the last call.
	 */
	public void schedule(long delayMillis) {
		// After release the service is null, so this call posts nothing.
		if (service != null) {
			handler.removeCallbacks(shutdown);
			handler.postDelayed(shutdown, delayMillis);
		}
	}

	public void cancel() {
		handler.removeCallbacks(shutdown);
	}

	public void release() {
		cancel();
		service = null;
	}
}

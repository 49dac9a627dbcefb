/*
 * Delivers Wi-Fi scan results as lists of SSID/BSSID pairs through two BroadcastReceivers
 * listening for SCAN_RESULTS_AVAILABLE_ACTION. handleData must run first to obtain the WifiManager
 * and the error source, since readScanResults needs both. onScanData registers a
 * ContinuousScanReceiver and starts a scan; that receiver passes each batch to notifyCallbacks and
 * starts the next scan. onWakeUp registers a OneShotScanReceiver that passes results, via
 * notifyListeners, from scans it does not start itself. onScanRequest and onWakeUpRequest each
 * unregister the matching receiver, and onRelease unregisters both and clears every reference.
 */
package com.draradex.locationengine.apklib.providers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Process;

import com.draradex.locationengine.apklib.util.EngineUtils;

import app.location.engine.ServiceProvider;
import app.location.data.ErrorDataSource;
import app.location.data.WifiScanService;
import app.location.event.ErrorData;
import app.location.event.StringPair;
import app.location.common.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WifiScanDataService extends WifiScanService<ServiceProvider> {

	Context context;
	WifiManager wifiManager;
	ContinuousScanReceiver scanReceiver;
	OneShotScanReceiver resultReceiver;
	/**
	 * Receives errors from readScanResults, and must be non-null for results to be read at all.
	 */
	ErrorDataSource output;

	public WifiScanDataService(final Context context) {
		this.context = context;
	}

	@Override
	protected void handleData(final ServiceProvider serviceProvider) {
		final Context context = this.context;

		if (context != null) {
			this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			this.output = serviceProvider.getErrorDataService();
		}
	}

	static class ContinuousScanReceiver extends BroadcastReceiver {
		WifiScanDataService owner;

		ContinuousScanReceiver(final WifiScanDataService owner) {
			this.owner = owner;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final WifiScanDataService owner = this.owner;
			final WifiManager wifiManager = owner != null ? owner.wifiManager : null;

			if (owner != null && wifiManager != null) {

				final List<ScanResult> results = owner.readScanResults();
				final int resultsSize = results != null ? results.size() : 0;

				// A new scan starts only after a non-empty batch, so an empty or unreadable result
				// ends the scan chain until onScanData runs again. A missing permission is one
				// cause of an unreadable result.
				if (resultsSize > 0) {
					// Sized to the result count. Each ScanResult becomes one pair, SSID first and
					// BSSID second, in the order the results are listed.
					final ArrayList<StringPair> list = new ArrayList<StringPair>(resultsSize);
					for (int i = 0; i < resultsSize; i++) {

						final ScanResult result = results.get(i);
						final StringPair sample = new StringPair();
						sample.setFirst(result.SSID);
						sample.setSecond(result.BSSID);
						final long timestamp = System.currentTimeMillis();

						list.add(sample);
					}

					owner.notifyCallbacks(list);

					wifiManager.startScan();
				}
			}
		}
	}

	@Override
	protected void onScanData(final Map<String, Object> sourceParams) {
		final Context context = this.context;
		final WifiManager wifiManager = this.wifiManager;

		if (context != null && wifiManager != null) {
			ContinuousScanReceiver scanReceiver = new ContinuousScanReceiver(this);
			this.scanReceiver = scanReceiver;

			// The receiver is registered before startScan, so the broadcast for this first scan is
			// not missed.
			context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

			wifiManager.startScan();
		}
	}

	static class OneShotScanReceiver extends BroadcastReceiver {
		WifiScanDataService owner;

		OneShotScanReceiver(final WifiScanDataService owner) {
			this.owner = owner;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final WifiScanDataService owner = this.owner;

			if (owner != null) {

				final List<ScanResult> results = owner.readScanResults();
				final int resultsSize = results != null ? results.size() : 0;

				if (resultsSize > 0) {
					final ArrayList<StringPair> list = new ArrayList<StringPair>(resultsSize);
					for (int i = 0; i < resultsSize; i++) {

						final ScanResult result = results.get(i);
						final StringPair sample = new StringPair();
						sample.setFirst(result.SSID);
						sample.setSecond(result.BSSID);
						final long timestamp = System.currentTimeMillis();

						list.add(sample);
					}

					owner.notifyListeners(list);
				}
			}
		}
	}

	@Override
	protected void onWakeUp(final Map<String, Object> sourceParams) {
		final Context context = this.context;

		if (context != null) {

			OneShotScanReceiver resultReceiver = new OneShotScanReceiver(this);
			this.resultReceiver = resultReceiver;

			// No scan is started here; this receiver only sees results from scans started
			// elsewhere.
			context.registerReceiver(resultReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
	}

	@Override
	protected void onScanRequest(final Map<String, Object> sourceParams) {
		final Context context = this.context;

		if (context != null) {
			final ContinuousScanReceiver scanReceiver = this.scanReceiver;

			if (scanReceiver != null) {
				EngineUtils.unregisterReceiverSafely("DefaultWifiScanDataService", context, scanReceiver);
				// Detaching owner after unregistering makes a broadcast already handed to this
				// receiver do nothing.
				scanReceiver.owner = null;
				this.scanReceiver = null;
			}
		}
	}

	@Override
	protected void onWakeUpRequest(final Map<String, Object> sourceParams) {
		final Context context = this.context;

		if (context != null) {
			final OneShotScanReceiver resultReceiver = this.resultReceiver;

			if (resultReceiver != null) {
				EngineUtils.unregisterReceiverSafely("DefaultWifiScanDataService", context, resultReceiver);
				resultReceiver.owner = null;
				this.resultReceiver = null;
			}
		}
	}

	@Override
	public boolean isEnabled() {
		final WifiManager wifiManager = this.wifiManager;
		// Scanning counts as available when Wi-Fi is on, or from API 18 when the system allows
		// scans while Wi-Fi is off.
		return wifiManager != null && (wifiManager.isWifiEnabled() || (android.os.Build.VERSION.SDK_INT >= 18 && wifiManager.isScanAlwaysAvailable()));
	}

	@Override
	protected void onRelease() {
		this.output = null;

		ContinuousScanReceiver scanReceiver = this.scanReceiver;

		if (scanReceiver != null) {
			final Context context = this.context;
			if (context != null) {
				// The receiver is unregistered only when a context is still set, but its owner
				// link is cut either way.
				context.unregisterReceiver(scanReceiver);
			}
			scanReceiver.owner = null;
			this.scanReceiver = null;
		}

		OneShotScanReceiver resultReceiver = this.resultReceiver;

		if (resultReceiver != null) {
			final Context context = this.context;
			if (context != null) {
				context.unregisterReceiver(resultReceiver);
			}
			resultReceiver.owner = null;
			this.resultReceiver = null;
		}

		this.wifiManager = null;
		this.context = null;
	}

	List<ScanResult> readScanResults() {
		final Context context = this.context;
		final WifiManager wifiManager = this.wifiManager;
		final ErrorDataSource output = this.output;

		if (context != null && wifiManager != null && output != null) {

			// Results are read only while ACCESS_FINE_LOCATION is granted. Otherwise an error is
			// dispatched and null is returned, which both receivers treat as zero results.
			if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {

				try {
					return wifiManager.getScanResults();
				}
				catch (Exception e) {
					Logger2.logException("DefaultWifiScanDataService", e);
					output.dispatchError(new ErrorData(e));
				}
			}
			else {
				output.dispatchError(new ErrorData("Permission not granted: " + Manifest.permission.ACCESS_FINE_LOCATION));
			}
		}

		// Also reached when the context, the manager or the error source is null, for example
		// before handleData or after onRelease.
		return null;
	}
}

/*
 * Gates SDK requests to LocationEngineService and queues them until the service is bound. The
 * constructor checks credentials through the PreflightChecker, then starts and binds the service
 * and enables the boot receiver. submit dispatches at once when a service is held. Otherwise it
 * queues an InternalHolder and binds, and InternalServiceConnection later passes the bound service
 * to setLocationEngineService, which drains the queue. Subclasses carry out requests in invoke,
 * while the reserved shutdown type unbinds and stops the service, clears the shared state and
 * marks the instance destroyed so later submits throw.
 */
package com.draradex.android.sdk.location;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.android.sdk.preflight.PreflightChecker;
import com.draradex.android.sdk.preflight.RequestPayload;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.ServiceBinder;
import com.draradex.locationengine.apklib.model.Client;
import com.draradex.locationengine.apklib.model.Response2;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class DraradexLocationProviderApiSupport {
	/**
	 * Reserved apiType: dispatch sends it to shutdownLocationEngineService instead of invoke, so
	 * subclasses must not use this value for their own requests.
	 */
	static final int API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE = Integer.MAX_VALUE - 1;
	static final String TAG = DraradexLocationProviderApiSupport.class.getName();
	Context mContext;
	PreflightChecker mAppAuthenticator;
	LocationEngineService mLocationEngineService;
	ConnectivityManager mConnectivityManager;
	/**
	 * Read once in the constructor; when false, authenticate skips the network and authorization
	 * check and passes.
	 */
	boolean mInternetPermission;
	InternalServiceConnection mServiceConnection;
	/**
	 * 0 while live; set to 1 as the last step of shutdownLocationEngineService, after which submit
	 * throws a 500.
	 */
	final AtomicInteger mDestroyed = new AtomicInteger(0);
	/**
	 * Requests waiting for the binding; set to null on shutdown, after which submit and
	 * setLocationEngineService return without action.
	 */
	Queue<InternalHolder> mHolders = new ConcurrentLinkedQueue<InternalHolder>();

	/**
	 * Every failure here, including the 401 for rejected credentials, is rethrown through
	 * throwDraradexSdkRuntimeException.
	 */
	DraradexLocationProviderApiSupport(Context context, PreflightChecker checker, RequestPayload payload) {
		try {
			mContext = context.getApplicationContext();
			mAppAuthenticator = checker;

			// check the supplied credentials
			if (!mAppAuthenticator.configure(payload)) {
				throw new DraradexSdkRuntimeException(401, "Authentication error: invalid clientId and/or apiKey");
			}

			mInternetPermission = (mContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED);
			mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Started as well as bound, so the service's lifetime does not rest only on this
			// binding.
			LocationEngineService.launch(mContext);
			bind();

			// Enabled here and disabled again in shutdownLocationEngineService; DONT_KILL_APP
			// keeps the app process alive while the setting changes.
			ComponentName name = new ComponentName(mContext, DraradexLocationProviderApiBootCompletedReceiver.class);
			mContext.getPackageManager().setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		} catch (Exception exception) {
			DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(exception);
		}
	}

	/**
	 * Returns false after shutdown, since both fields are cleared then. With no active network, or
	 * one neither connected nor connecting, the checker is called with false and decides itself
	 * whether that passes.
	 */
	final boolean authenticate() {
		ConnectivityManager cm = mConnectivityManager;
		PreflightChecker checker = mAppAuthenticator;

		if ((cm == null) || (checker == null)) {
			return false;
		}

		if (mInternetPermission) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			boolean up = ((info != null) && (info.isConnectedOrConnecting()));

			if (!checker.checkAuthorization(up)) {
				Log.e(TAG, "Authentication error: invalid clientId and/or apiKey");

				return false;
			}
		}

		return true;
	}

	/**
	 * Binds only while the instance is live and no service is held; the single
	 * InternalServiceConnection is reused by repeated calls, and BIND_AUTO_CREATE creates the
	 * service if needed.
	 */
	final void bind() {
		Context context = mContext;

		if ((context != null) && (mLocationEngineService == null)) {
			if (mServiceConnection == null) {
				mServiceConnection = new InternalServiceConnection(this);
			}

			Intent serviceIntent = new Intent(context, LocationEngineService.class);
			context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * A null response and every status other than 500 pass without effect. A 500 thrown here
	 * reaches the submit caller, but is only logged when raised while the queue is drained.
	 */
	final void dispatch(LocationEngineService service, Client client, int apiType) {
		if (apiType == API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE) {
			shutdownLocationEngineService(service);
		} else {
			Response2 response = invoke(service, client, apiType);

			if (response != null) {
				// status 500 is reported as DraradexSdkRuntimeException
				int code = response.getStatusCode();

				if (code == 500) {
					throw new DraradexSdkRuntimeException(code, response.getMessage());
				}
			}
		}
	}

	/**
	 * Carries out one request against the bound service; client is null for requests submitted
	 * without one.
	 */
	abstract Response2 invoke(LocationEngineService service, Client client, int apiType);

	protected void onDestroy() {
		// optionally overridden by subclasses
	}

	/**
	 * Called from the connection callbacks, with the bound service or with null on disconnect.
	 */
	synchronized final void setLocationEngineService(LocationEngineService service) {
		Queue<InternalHolder> holders = mHolders;

		if (holders == null) {
			return;
		}

		try {
			if (service != null) {
				synchronized (holders) {
					// service now available, dispatch queued requests
					for (Iterator<InternalHolder> iterator = holders.iterator(); iterator.hasNext();) {
						InternalHolder holder = iterator.next();

						// A holder is removed before its dispatch. If dispatch throws, that
						// request is logged and dropped and the ones after it are still dispatched.
						iterator.remove();
						try {
							dispatch(service, holder.client, holder.apiType);
						} catch (Exception exception) {
							Log.e(TAG, "Queued request failed", exception);
						}
					}
					// Published while still holding the queue lock: a submit that queued before
					// this point had its holder drained above, and one entering the lock
					// afterwards sees the service in its re-check.
					mLocationEngineService = service;
				}
			}

			// Reached with null from onServiceDisconnected, so later submits queue again and
			// rebind.
			mLocationEngineService = service;
		} catch (Exception exception) {
			DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(exception);
		}
	}

	/**
	 * A second call returns at once because context and connection are cleared here. Unbinding
	 * precedes service.shutdown, and queued requests are dropped, never dispatched.
	 */
	final void shutdownLocationEngineService(LocationEngineService service) {
		Context context = mContext;
		InternalServiceConnection connection = mServiceConnection;

		if ((context == null) || (connection == null)) {
			return;
		}

		context.unbindService(connection);
		service.shutdown();
		ComponentName name = new ComponentName(context, DraradexLocationProviderApiBootCompletedReceiver.class);
		context.getPackageManager().setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		mContext = null;
		mAppAuthenticator = null;
		mConnectivityManager = null;
		// Detached so that a late connection callback finds no api and returns.
		connection.mApi = null;
		mServiceConnection = null;
		mLocationEngineService = null;

		Queue<InternalHolder> holders = mHolders;

		if (holders != null) {
			synchronized (holders) {
				for (Iterator<InternalHolder> iterator = holders.iterator(); iterator.hasNext();) {
					iterator.next().client = null;
					iterator.remove();
				}
			}

			mHolders = null;
		}

		onDestroy();
		mDestroyed.set(1);
	}

	final void submit(int apiType, boolean authenticate) {
		// request with unspecified client
		submit(null, apiType, authenticate);
	}

	final void submit(Client client, int apiType, boolean authenticate) {
		if (mDestroyed.get() == 1) {
			throw new DraradexSdkRuntimeException(500, "instance destroyed");
		}

		Queue<InternalHolder> holders = mHolders;

		if (holders == null) {
			return;
		}

		try {
			// A failed check drops the request silently, without an exception.
			if ((authenticate) && (!authenticate())) {
				return;
			}

			LocationEngineService service = mLocationEngineService;

			if (service != null) {
				dispatch(service, client, apiType);
			} else {
				synchronized (holders) {
					// the service may have been published while this thread waited for the lock
					LocationEngineService published = mLocationEngineService;

					if (published != null) {
						dispatch(published, client, apiType);
						return;
					}

					// ignore duplicate queued request
					for (Iterator<InternalHolder> iterator = holders.iterator(); iterator.hasNext();) {
						InternalHolder holder = iterator.next();

						if (apiType == holder.apiType) {
							// Example: with (A, 5) queued, submit(null, 5) and submit(A, 5) are
							// dropped, while submit(B, 5) is queued unless B equals A.
							if ((client == null) || client.equals(holder.client)) {
								return;
							}
						}
					}

					// queue request
					holders.add(new InternalHolder(client, apiType));
				}

				// Called for each queued request; bind itself does nothing once a service is held.
				bind();
			}
		} catch (Exception exception) {
			DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(exception);
		}
	}

	/**
	 * One pending request; client may be null and is cleared on shutdown.
	 */
	static class InternalHolder {
		Client client;
		int apiType;

		InternalHolder(Client client, int apiType) {
			this.client = client;
			this.apiType = apiType;
		}
	}

	static class InternalServiceConnection implements ServiceConnection {
		DraradexLocationProviderApiSupport mApi;

		InternalServiceConnection(DraradexLocationProviderApiSupport api) {
			mApi = api;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			DraradexLocationProviderApiSupport api = mApi;

			if ((api == null) || (api.mLocationEngineService != null)) {
				return;
			}

			// Only a binder from the same process arrives as the ServiceBinder itself and can hand
			// over the service object directly.
			if (binder instanceof ServiceBinder) {
				api.setLocationEngineService(((ServiceBinder) binder).getService());
			} else {
				Log.e(TAG, "Cannot bind to remote process");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			DraradexLocationProviderApiSupport api = mApi;

			if (api != null) {
				api.setLocationEngineService(null);
			}
		}
	}
}

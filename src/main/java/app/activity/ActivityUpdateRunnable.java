package app.activity;

import app.location.data.WakeLockDataService;

/**
 * Takes the wake lock and then asks the service to set up the next collection round. The lock is
 * released in scheduleUpdate.
 */
class ActivityUpdateRunnable implements Runnable {
	final LocationEngineActivityService service;
	
	ActivityUpdateRunnable(LocationEngineActivityService aService) {
		service = aService;
	}

	@Override
	public void run() {
		WakeLockDataService wakeLock = service.wakeLock;

		// After release() the wakeLock is null, so a run that fires late does nothing.
		if (wakeLock != null) { 
			wakeLock.acquire("LocationEngineActivityService");
			service.sendMessage(0);
		}
	}
}

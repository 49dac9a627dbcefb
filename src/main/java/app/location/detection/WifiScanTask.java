/*
 * Forwards Wi-Fi scan results to a parent while registered. WIFI_SCAN_WAKEUP with payload true
 * registers and attaches to the sender; the same tag with false, once attached, unregisters and
 * detaches.
 */
package app.location.detection;

import app.location.engine.ServiceAccessor;
import app.location.base.MessageNode;
import app.location.data.WifiScanService;
import app.location.data.WifiScanService.ScanListener;
import app.location.event.StringPair;

import java.util.List;

public class WifiScanTask extends MessageNode<ServiceAccessor> implements ScanListener {
	WifiScanService scanner;

	public WifiScanTask(ServiceAccessor context) {
		super(context);
		this.scanner = context.getWifiScanDataService();
	}

	@Override
	protected void onForwardedMessage(MessageNode sender, MessageNode receiver, String tag, Object payload) {
		if (tag == "WIFI_SCAN_WAKEUP") {
			WifiScanService scanner = this.scanner;
			// Payload must be a non-null Boolean; a repeated true while attached is ignored.
			if (scanner != null && !((boolean) payload)) {
				scanner.unregisterListener(this);
				attach(null, null);
			}
		}
	}

	@Override
	protected void onMessage(MessageNode sender, String tag, Object payload) {
		if (tag == "WIFI_SCAN_WAKEUP") {
			WifiScanService scanner = this.scanner;
			if (scanner != null && ((boolean) payload)) {
				scanner.registerListener(this);
				attach(sender, tag);
			}
		}
	}

	@Override
	public void onScan(List<StringPair> results) {
		// The result list is posted as is, under the request tag.
		notifyParent(results);
	}

	@Override
	protected final void onDispose() {
		WifiScanService scanner = this.scanner;
		if (scanner != null) {
			scanner.unregisterListener(this);
			this.scanner = null;
		}
	}
}

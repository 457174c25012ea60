/*
 * Checks SIP support with the platform SipManager: no manager means unsupported, Wi-Fi-only is
 * reported as such, otherwise full support; test returns null.
 */
package ec.europa.eu.smartmonitor.imlib.sip;

import android.content.Context;
import android.net.sip.SipManager;

import java.util.Map;

public class ApiSipTester implements SipTester {

	private SipManager sipManager;

	@Override
	public int init(Context context) {

		sipManager = SipManager.newInstance(context);

		if (sipManager == null) {
			return SUPPORTED_NO;
		}

		if (SipManager.isSipWifiOnly(context)) {
			return SUPPORTED_WIFI;
		}

		return SUPPORTED;
	}

	@Override
	public Map<String, Object> test() {
		return null;
	}

}

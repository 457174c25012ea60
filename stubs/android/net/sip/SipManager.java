// Stand-in for android.net.sip.SipManager, absent from the API 35 classes: answers as a device without SIP.
package android.net.sip;

import android.content.Context;

public class SipManager {
    public static SipManager newInstance(Context context) {
        return null;
    }

    public static boolean isSipWifiOnly(Context context) {
        return false;
    }
}

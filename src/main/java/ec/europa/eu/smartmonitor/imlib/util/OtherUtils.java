/*
 * Static helpers plus one instance method. They format byte counts, unescape %uXXXX sequences,
 * check roaming, Wi-Fi, emulator and debug signing, and find IPv4 addresses.
 * logDebugDetailedTestInfo combines the network helpers into one log line. It converts DHCP
 * integers with extractAddressFromDhcpObject and falls back to
 * getDeviceIpAddressByScanningInterfaces when no device address was found.
 */
package ec.europa.eu.smartmonitor.imlib.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import ec.europa.eu.smartmonitor.common.SmartMonitorConstants;
import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;

import java.io.ByteArrayInputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

public class OtherUtils {

    /**
     * Subject name of the Android SDK debug signing certificate; isDebuggable() compares each
     * signing certificate's subject against it.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Uses binary units with strict thresholds: 1536 gives 1.50KB, exactly 1024 stays "1024B" and
     * 1048576 gives 1024.00KB. String.format uses the default locale, so the decimal separator may
     * be a comma.
     */
    public static String formatToBytes(long bytes) {
        String value = null;
        double data = bytes;

        if (data > 1024 * 1024) {
            data = data / 1024 / 1024;
            value = String.format("%.2fMB", data);
        } else if (data > 1024) {
            data = data / 1024;
            value = String.format("%.2fKB", data);
        } else {
            value = bytes + "B";
        }

        return value;
    }

    /**
     * Converts to bits first and uses decimal units. For example, 200 bytes is 1600 bits, giving
     * 1.60Kb, while 125 bytes is exactly 1000 bits and stays "1000b".
     */
    public static String formatToBits(long bytes) {
        String value = null;
        double data = bytes;

        data = data * 8;

        if (data > 1000 * 1000) {
            data = data / 1000 / 1000;
            value = String.format("%.2fMb", data);
        } else if (data > 1000) {
            data = data / 1000;
            value = String.format("%.2fKb", data);
        } else {
            value = (long) data + "b";
        }

        return value;
    }

    /**
     * Returns the first non-loopback address in interface order, which may be IPv6. It returns
     * null when none exists or when listing interfaces throws SocketException.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(OtherUtils.class.toString(), "failed to get ip address", ex);
        }
        return null;
    }

    public static boolean isRoaming(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.isNetworkRoaming();
    }

    public static boolean isWifi(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as not Wi-Fi rather than throwing.
        return info != null ? info.getType() == ConnectivityManager.TYPE_WIFI : false;
    }

    /**
     * Replaces each %u plus four characters with the char of that hex value, so "a%u0041b" becomes
     * "aAb". The pattern also accepts non-hex letters, and a group such as %uZZZZ makes parseInt
     * throw NumberFormatException.
     */
    public static String stringEncoding(String value) {
        Pattern p = Pattern.compile("%u([a-zA-Z0-9]{4})");
        Matcher m = p.matcher(value);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            m.appendReplacement(sb, String.valueOf((char) Integer.parseInt(m.group(1), 16)));
        }

        m.appendTail(sb);

        return sb.toString();
    }

    public static boolean isThisDeviceAnEmulator() {
        // Counts the device as an emulator only when the build fingerprint starts with "generic".
        return Build.FINGERPRINT.startsWith("generic");
    }

    /**
     * Parses each signature as an X.509 certificate and stops at the first whose subject matches
     * DEBUG_DN. An unknown package or a certificate that fails to parse leaves the result false.
     */
    public static boolean isDebuggable(Context ctx) {
        boolean debuggable = false;

        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = pinfo.signatures;

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for (int i = 0; i < signatures.length; i++) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                if (debuggable)
                    break;
            }

        } catch (PackageManager.NameNotFoundException e) {
            //debuggable variable will remain false
        } catch (CertificateException e) {
            //debuggable variable will remain false
        }
        return debuggable;
    }

    /**
     * Builds the line only when logging is enabled. It always includes the connected flag. With an
     * active network it adds extra info, detailed state and reason. For a connected network it
     * also adds mobile or Wi-Fi details and addresses. The line goes to logError with t whatever
     * was gathered.
     */
    public static void logDebugDetailedTestInfo(Context context, String TAG, String test, String message, Throwable t) {
        if (!SmartMonitorConstants.DISABLE_LOG) {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netinfo = conMgr.getActiveNetworkInfo();
            String detailedMessage = message + " - TEST: " + test + " - Network informations: ";
            if (netinfo != null && netinfo.isConnected()) {
                detailedMessage += " CONNECTED ";
            } else {
                detailedMessage += " NOT CONNECTED ";
            }

            if (netinfo != null) {
                String extra = netinfo.getExtraInfo();
                detailedMessage += ", Extra: " + extra + " - STATE: ";
                NetworkInfo.DetailedState state = netinfo.getDetailedState();
                // States not listed here add nothing after "STATE: ".
                switch (state) {
                    case IDLE:
                        detailedMessage += "IDLE";
                        break;
                    case SCANNING:
                        detailedMessage += "SCANNING";
                        break;
                    case CONNECTING:
                        detailedMessage += "CONNECTING";
                        break;
                    case AUTHENTICATING:
                        detailedMessage += "AUTHENTICATING";
                        break;
                    case OBTAINING_IPADDR:
                        detailedMessage += "OBTAINING_IPADDR";
                        break;
                    case CONNECTED:
                        detailedMessage += "CONNECTED";
                        break;
                    case SUSPENDED:
                        detailedMessage += "SUSPENDED";
                        break;
                    case DISCONNECTING:
                        detailedMessage += "DISCONNECTING";
                        break;
                    case DISCONNECTED:
                        detailedMessage += "DISCONNECTED";
                        break;
                    case FAILED:
                        detailedMessage += "FAILED";
                        break;
                    case BLOCKED:
                        detailedMessage += "BLOCKED";
                        break;
                    case VERIFYING_POOR_LINK:
                        detailedMessage += "VERIFYING_POOR_LINK";
                        break;
                    case CAPTIVE_PORTAL_CHECK:
                        detailedMessage += "CAPTIVE_PORTAL_CHECK";
                        break;
                }

                detailedMessage += " - REASON: " + netinfo.getReason();

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // An exception from the queries below is caught here and its message is appended,
                // so this block cannot stop the line from being logged.
                try {
                    int networkType = netinfo.getType();
                    if (netinfo.isConnected()) {
                        String deviceIpAddress = null;
                        // Types other than mobile and Wi-Fi add no type details and go straight to
                        // the interface scan below.
                        switch (networkType) {
                            case ConnectivityManager.TYPE_MOBILE:
                                detailedMessage += " - NET TYPE: MOBILE ";
                                detailedMessage += " - OPERATOR: " + telephonyManager.getNetworkOperator();
                                detailedMessage += " - OPERATOR NAME: " + telephonyManager.getNetworkOperatorName();
                                detailedMessage += " - SIM CODE: " + telephonyManager.getSimOperator();
                                detailedMessage += " - SIM OP NAME: " + telephonyManager.getSimOperatorName();
                                detailedMessage += " - ROAMING: " + telephonyManager.isNetworkRoaming();
                                detailedMessage += " - NETWORK TYPE: " + telephonyManager.getNetworkType();
                                break;
                            case ConnectivityManager.TYPE_WIFI:
                                detailedMessage += " - NET TYPE: WIFI ";
                                WifiInfo wifiConnInfo = wifiManager.getConnectionInfo();
                                String bssid = wifiConnInfo.getBSSID();
                                if (bssid != null) {
                                    detailedMessage += " - BSSID: " + bssid;
                                }
                                String ssid = wifiConnInfo.getSSID();
                                if (ssid != null) {
                                    detailedMessage += " - SSID: " + ssid;
                                }
                                int wifiLinkSpeed = wifiConnInfo.getLinkSpeed();
                                detailedMessage += " - LINKSPEED: " + wifiLinkSpeed;

                                // The first scan result with the same SSID supplies capabilities
                                // and frequency; if none matches, nothing is added.
                                List<ScanResult> lastScanResults = wifiManager.getScanResults();
                                for (ScanResult sr : lastScanResults) {
                                    if (sr.SSID.equals(ssid)) {
                                        detailedMessage += " - CAPABILITIES: " + sr.capabilities;
                                        detailedMessage += " - FREQUENCY: " + sr.frequency;
                                        break;
                                    }
                                }

                                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                                int ipAddress = dhcpInfo.ipAddress;
                                //Sample: 440248768
                                detailedMessage += " - IP: " + ipAddress;
                                // Device and gateway conversions are tried separately, so a
                                // failure in one does not drop the other.
                                try {
                                    deviceIpAddress = extractAddressFromDhcpObject(ipAddress);
                                    detailedMessage += " - DEVICE IP: " + deviceIpAddress;
                                } catch (Exception e) {
                                    //if fails, device ip detected is null
                                }
                                try {
                                    detailedMessage += " - GATEWAY IP: " + extractAddressFromDhcpObject(dhcpInfo.gateway);
                                } catch (Exception e) {
                                    //if fails, gateway ip not detected
                                }
                                break;
                        }
                        //fall back to scanning the network interfaces for the device ip address
                        if (deviceIpAddress == null) {
                            try {
                                deviceIpAddress = getDeviceIpAddressByScanningInterfaces();
                                detailedMessage += " - DEVICE IP: " + deviceIpAddress;
                            } catch (Exception e) {
                                //if fails, device ip detected is null
                            }
                        }
                    }
                } catch (Exception e) {
                    detailedMessage += " - ERROR: Could not fetch network data because of exception with message: " + e.getMessage();
                }
            }

            SmartDebugUtils.logError(TAG, detailedMessage, t);
        }
    }

    /**
     * Takes bytes from lowest to highest as the first to fourth octets. For example, 0x0100007F
     * yields 7F, 00, 00, 01, which gives 127.0.0.1.
     */
    public static String extractAddressFromDhcpObject(int hostAddress) throws UnknownHostException {
        byte[] addressBytes = {(byte) (0xff & hostAddress),
                (byte) (0xff & (hostAddress >> 8)),
                (byte) (0xff & (hostAddress >> 16)),
                (byte) (0xff & (hostAddress >> 24))};
        return InetAddress.getByAddress(addressBytes).getHostAddress();
    }

    /**
     * Keeps the last non-loopback IPv4 address seen across all interfaces. If that last one is all
     * zeros, the array is reset to null even when an earlier address was nonzero. With no such
     * address the array stays null, and the formatting loop throws the declared
     * NullPointerException.
     */
    public static String getDeviceIpAddressByScanningInterfaces() throws SocketException, NullPointerException {
        byte[] ipAddressAsByteA = null;
        boolean isByteArrayJustZeroes = true;
        for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
            NetworkInterface intf = (NetworkInterface) en.nextElement();
            for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                    // Reset for each candidate, so an earlier nonzero address cannot mark this one
                    // as nonzero.
                    isByteArrayJustZeroes = true;

                    ipAddressAsByteA = inetAddress.getAddress();
                    for (int i = 0; i < ipAddressAsByteA.length; i++) {
                        if (ipAddressAsByteA[i] != 0) {
                            isByteArrayJustZeroes = false;
                            break;
                        }
                    }

                    if (isByteArrayJustZeroes) {
                        ipAddressAsByteA = null;
                    }
                }
            }
        }
        String ipAddrStr = "";
        for (int i = 0; i < ipAddressAsByteA.length; i++) {
            if (i > 0) {
                ipAddrStr += ".";
            }
            // Masking turns Java's signed byte into 0 to 255; for example, a byte of -64 is
            // written as 192.
            ipAddrStr += ipAddressAsByteA[i] & 0xFF;
        }
        return ipAddrStr;
    }
}

package ec.europa.eu.smartmonitor.common.helpers;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's own address, read from its interfaces, and the DHCP facts of the Wi-Fi link.
 */
public class NetworkInterfaceInfo {
    private final DhcpInfo dhcp;

    public NetworkInterfaceInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo d = wm != null ? wm.getDhcpInfo() : null;
        dhcp = d != null ? d : new DhcpInfo();
    }

    /**
     * The first non-loopback address of the asked family, or "" when there is none.
     */
    public String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
                        String s = addr.getHostAddress();
                        int zone = s.indexOf('%');
                        return zone < 0 ? s : s.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            // no interface list: no address
        }
        return "";
    }

    public String getGateway() { return toAddress(dhcp.gateway); }

    /**
     * Null when the link reports no netmask.
     */
    public String getNetMask() { return dhcp.netmask == 0 ? null : toAddress(dhcp.netmask); }

    public String getDhcpServerAddress() { return toAddress(dhcp.serverAddress); }

    public int getLeaseDuration() { return dhcp.leaseDuration; }

    public String getNativeDNS1() { return toAddress(dhcp.dns1); }

    public String getNativeDNS2() { return toAddress(dhcp.dns2); }

    /**
     * DhcpInfo holds IPv4 addresses as little-endian ints.
     */
    static String toAddress(int a) {
        return (a & 0xff) + "." + (a >> 8 & 0xff) + "." + (a >> 16 & 0xff) + "." + (a >>> 24);
    }
}

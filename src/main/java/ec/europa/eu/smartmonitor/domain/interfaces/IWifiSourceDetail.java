/*
 * Extends a signal source with Wi-Fi access point details: network id, SSID, BSSID, capabilities
 * string and MAC address.
 */
package ec.europa.eu.smartmonitor.domain.interfaces;

public interface IWifiSourceDetail extends ISignalSource
{
	int 	getNetworkId();
	void	setNetworkId(int networkId);
	
	String 	getSsid();
	void	setSsid(String ssid);
	
	String 	getCapabilities();
	void	setCapabilities(String capabilities);
	
	String 	getBssid();
	void	setBssid(String bssid);
	
	String 	getMacAddress();
	void	setMacAddress(String macAddress);
}

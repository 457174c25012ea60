package ec.europa.eu.smartmonitor.imlib.net;

/**
 * The list of supported network discovery methods
 * 
 * 
 */
public enum NetworkDiscoveryMethods {

	/**
	 * Currently supported network discovery method
	 */
	IpDscovery,
	/**
	 * Currently unsupported discovery method
	 */
	DnsDiscovery
}

package ec.europa.eu.smartmonitor.imlib.config;

/**
 * This class represents a target of a test.
 *
 */
public class QSTestTarget {
	
	public int testTimeout;
	
	public String name;
	public String description;
	/**
	 * The url and hostNameOrIp fields are independent, and nothing in this class keeps them
	 * consistent.
	 */
	public String url;
	public String knownHash;
	
	/**
	 * It can be either hostname or ip address.
	 */
	public String hostNameOrIp;

}

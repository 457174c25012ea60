package ec.europa.eu.smartmonitor.imlib.net;

/**
 * This class provides configuration used by classes which implements
 * {@link NetworkDiscoveryService}
 * 
 * 
 */
public class NetworkDiscoveryConfig {

	/**
	 * Resolve names while IP is discovered or not
	 */
	public boolean ResolveName;
	/**
	 * The port from which TCP discovery should start
	 */
	public int PortStart;
	/**
	 * Last port for the TCP scan
	 */
	public int PortEnd;
	/**
	 * The highest allowed value for {@link #PortEnd}
	 */
	public int PortEndMax;
	/**
	 * SSH user name
	 */
	public String SSHUserName;
	/**
	 * SSH user password
	 */
	public String SSHUserPassword;
	/**
	 * How many threads will be running for the TCP port scan
	 */
	public int Threads;
	/**
	 * Currently we are supporting single discovery mode
	 */
	public int NicDB;
	/**
	 * The discovery method to be used for network discovery
	 */
	public NetworkDiscoveryMethods DiscoveryMethod;
	/**
	 * For the IP discovery force timeout
	 */
	public boolean ForceTimeout;
	/**
	 * The timeout for TCP port scan
	 */
	public int PortscanTimeout;
	/**
	 * The timeout for DNS discovery
	 */
	public int DiscoverTimeout;
	/**
	 * Alllow mobile connection. The application currently only supports WiFi
	 * discovery
	 */
	public boolean AllowMobile;

	/**
	 * The networking interface to use. It is platform specific
	 */
	public String ForceInterface;

	/**
	 * The beginning of IP discovery
	 */
	public String IpStart;

	/**
	 * The end of IP discovery
	 */
	public String IpEnd;

	/**
	 * User can manually insert IP that needs to be scanned
	 */
	public String CustomIp;

	/**
	 * IP is identified by its mask. Supported values are 1-32
	 */
	public int Cidr;

	/**
	 * Defaults that callers override field by field before discovery.
	 */
	public NetworkDiscoveryConfig() {

		ResolveName = true;
		PortStart = 1;
		// Default TCP scan covers ports 1 to 1024, i.e. 1024 ports.
		PortEnd = 1024;
		// 65535 is the largest TCP port number.
		PortEndMax = 65535;
		SSHUserName = "root";
		SSHUserPassword = "";
		Threads = 8;
		NicDB = 1;
		// Defaults to the discovery method documented as supported.
		DiscoveryMethod = NetworkDiscoveryMethods.IpDscovery;
		ForceTimeout = false;
		PortscanTimeout = 500;
		DiscoverTimeout = 500;
		AllowMobile = true;
		// A null interface or custom IP means none is set.
		ForceInterface = null;
		IpStart = "0.0.0.0";
		IpEnd = "0.0.0.0";
		CustomIp = null;
		// A /24 prefix leaves 8 host bits, 2^8 = 256 addresses.
		Cidr = 24; // default 255.255.255.0
	}

}

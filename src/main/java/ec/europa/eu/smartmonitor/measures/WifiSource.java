/*
 * A Wi-Fi access point as a signal source, identified by its BSSID alone. The constructor sets
 * BSSID, SSID and capabilities. updateSourceInfo later merges SSID, MAC address and network id
 * from another source, then clears the sent flag and stores this source when any of them changed.
 */
package ec.europa.eu.smartmonitor.measures;

import android.location.Location;

import ec.europa.eu.smartmonitor.domain.interfaces.IMeasure;
import ec.europa.eu.smartmonitor.domain.interfaces.ISessionDataSource;
import ec.europa.eu.smartmonitor.domain.interfaces.ISignalSource;
import ec.europa.eu.smartmonitor.domain.interfaces.IWifiSourceDetail;

public class WifiSource extends SignalSource implements ISignalSource, IWifiSourceDetail
{
	public static final String TYPE = "WIFI";
	
	private String bssid; 
	private String ssid;
	private String capabilities; 
	private int networkId = -1;
	private String macAddress;
	
	public WifiSource(
			Location loc, 
			long timeDifference,
			Long session, 
			long sourceId, 
			ISessionDataSource dataSource,
			String theBssid,
			String theSsid,
			String theCapabilities)
	{
		super(loc, timeDifference, session, sourceId, dataSource);
		
		setBssid(theBssid);
		setSsid(theSsid);
		setCapabilities(theCapabilities);
	}
	
	@Override
	public void addMeasure(IMeasure m)
		throws Exception
	{
		// Failures from the base addMeasure are printed and passed on to the caller.
		try
		{
			// Delegates to the inherited two-argument overload with this source's own sourceId,
			// without checking the measure's strength type.
			addMeasure(m, sourceId);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
	}
	
	@Override
	/**
	 * Network Id and MAC might change so, ignore them !
	 */
	public String getUniqueId()
	{
		return generateUniqueId(bssid);
	}
	
	public static String generateUniqueId(String theBssid)
	{
		// Two sources with the same BSSID get the same id whatever their SSID. A null BSSID still
		// yields a non-null string through concatenation.
		return "WIFI-"+theBssid;
	}
	
	
	@Override
	public String getBssid()
	{
		return bssid;
	}

	@Override
	public void setBssid(String bssid)
	{
		this.bssid = bssid;
	}

	@Override
	public String getSsid()
	{
		return ssid;
	}

	@Override
	public void setSsid(String ssid)
	{
		this.ssid = ssid;
	}

	@Override
	public String getCapabilities()
	{
		return capabilities;
	}

	@Override
	public void setCapabilities(String capabilities)
	{
		this.capabilities = capabilities;
	}

	@Override
	public String getMacAddress()
	{
		return macAddress;
	}

	@Override
	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}
	
	@Override
	public int getNetworkId()
	{
		return networkId;
	}

	@Override
	public void setNetworkId(int networkId)
	{
		this.networkId = networkId;
	}
	
	@Override
	public String getType()
	{
		return TYPE;
	}
	
	@Override
	public boolean updateSourceInfo(ISignalSource source)
		throws Exception
	{
		boolean isModified = false;
		// Any other kind of source is refused with an exception before any field changes.
		if ( !(source instanceof IWifiSourceDetail ) )
			throw new Exception("Trying to adding/updating a non wifi measure to telephone source");
		
		IWifiSourceDetail wifiSource = (IWifiSourceDetail) source;
		// A null incoming SSID never clears the stored one; a differing non-null SSID replaces it.
		// The MAC address below follows the same rule.
		if (wifiSource.getSsid() != null && (ssid == null ||  wifiSource.getSsid().compareTo(ssid) != 0))
		{
			ssid = wifiSource.getSsid();
			isModified = true;
		}
		if (wifiSource.getMacAddress() != null && (macAddress == null || wifiSource.getMacAddress().compareTo(macAddress) != 0))
		{
			macAddress = wifiSource.getMacAddress();
			isModified = true;
		}
		// Network id has no such guard, so an incoming -1 replaces a stored id.
		if (wifiSource.getNetworkId() != networkId)
		{
			networkId = wifiSource.getNetworkId();
			isModified = true;
		}
		
		// Clearing the sent flag before the write leaves the changed source marked as not yet
		// sent. With no change, nothing is written and false is returned.
		if (isModified)
		{
			// Mark dirty
			setSended(false);
			dataSource.updateSource(this);
		}
		
		return isModified;
	}
}

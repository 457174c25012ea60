package ec.europa.eu.smartmonitor.measures;

import android.location.Location;

import ec.europa.eu.smartmonitor.domain.interfaces.IMeasure;
import ec.europa.eu.smartmonitor.domain.interfaces.ISignalSource;

import java.util.List;

/**
 * Shared state for signal sources: selection, sent flag, server id, discovery time and GPS time
 * offset. The measure list comes from getMeasures and the identity from getUniqueId, both supplied
 * by subclasses.
 */
public abstract class SignalSourceCommon implements ISignalSource
{
	private boolean selected = false;
	private boolean isSended = false;
	private Location location = null;
	private long serverId;
	private long timeFound;
	
	private long gpsTimeDifference = 0;
	private boolean hasGpsTimeDifference = false;
	
	public SignalSourceCommon(Location loc, long timeDifference)
	{
		location = loc;
		// Long.MAX_VALUE means no time difference is known. Any other value, including a negative
		// one, is stored and flagged as present.
		if (timeDifference < Long.MAX_VALUE)
		{
			gpsTimeDifference = timeDifference;
			hasGpsTimeDifference = true;
		}
		else
		{
			gpsTimeDifference = 0;
			hasGpsTimeDifference = false;
		}
	}
	
	/**
	 * @return the selected
	 */
	@Override
	public boolean isSelected() 
	{
		return selected;
	}
	/**
	 * @param selected the selected to set
	 */
	@Override
	public void setSelected(boolean selected) 
	{
		this.selected = selected;
	}
	
	@Override
	public double[] measureToArray()
	{
		// One dBm value per measure, in list order. An empty list, or none when the measures
		// could not be read, gives an empty array.
		List<IMeasure> measures = getMeasures();
		if (measures == null)
			return new double[0];
		double[] ret = new double[measures.size()];
		for (int i = 0; i < measures.size(); i++)
		{
			ret[i] = measures.get(i).getStrengh().getStrenghtInDBm();
		}
		
		return ret;
	}
	
	@Override
	public double[] timeToArray()
	{
		List<IMeasure> measures = getMeasures();
		if (measures == null)
			return new double[0];
		double[] ret = new double[measures.size()];
		for (int i = 0; i < measures.size(); i++)
		{
			ret[i] = measures.get(i).getTime();
		}
		
		return ret;
	}
	
	/**
	 * Get last item of measure. Return null if there are no measures.
	 * @return
	 */
	@Override
	public IMeasure getLastMeasure()
		throws Exception
	{
		List<IMeasure> measures = getMeasures();
		
		// The list comes newest first, so its first element is the latest measure. A null or empty
		// list returns null.
		return (measures != null && measures.size() > 0) ? measures.get(0) : null;
	}
	
	@Override
	public long getServerId()
	{
		return serverId;
	}
	
	@Override
	public void setServerId(long serverId)
	{
		this.serverId = serverId;
	}
	
	@Override
	public boolean isSended()
	{
		return isSended;
	}
	
	@Override
	public void setSended(boolean value)
	{
		isSended = value;
	}
	
	public long getTimeFound()
	{
		return timeFound;
	}
	
	public void setTimeFound(long timeFound)
	{
		this.timeFound = timeFound;
	}
	
	@Override
	public boolean hasGpsTimeDifference()
	{
		return hasGpsTimeDifference;
	}
	
	@Override
	public void setHasGpsTimeDifference(boolean value)
	{
		this.hasGpsTimeDifference = value;
	}
	
	@Override
	public long getGpsTimeDifference()
	{
		return gpsTimeDifference;
	}
	@Override
	public void setGpsTimeDifference(long gpsTimeDifference)
	{
		this.gpsTimeDifference = gpsTimeDifference;
	}
	
	public Location getLocation()
	{
		return location;
	}

	public void setLocation(Location location)
	{
		this.location = location;
	}
	
	@Override
	public abstract String getUniqueId();
}

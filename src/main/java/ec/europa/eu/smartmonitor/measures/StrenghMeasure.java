/*
 * Holds a signal strength in dBm plus an optional forced bar level; once forceStrenghBarLevel sets
 * the flag, it stays set and the forced value is used instead of a computed bar.
 */
package ec.europa.eu.smartmonitor.measures;

import ec.europa.eu.smartmonitor.domain.interfaces.IStrenghMeasure;

public abstract class StrenghMeasure implements IStrenghMeasure
{

	protected int strenghtInDBm;
	
	protected boolean useForcedBarLevel = false;
	protected int forcedBarLevel;
	
	@Override
	public int getStrenghtInDBm()
	{
		return strenghtInDBm;
	}
	
	@Override
	public void setStrenghtInDBm(int strenghtInDBm)
	{
		this.strenghtInDBm = strenghtInDBm;
	}
	
	public int getStrenghGsmSignalBar()
	{
		// Without a forced level this returns 0, never a computed bar.
		return (useForcedBarLevel ? forcedBarLevel : 0);
	}
	
	@Override
	public void forceStrenghBarLevel(int barLevel)
	{
		useForcedBarLevel = true;
		forcedBarLevel = barLevel;
	}
}

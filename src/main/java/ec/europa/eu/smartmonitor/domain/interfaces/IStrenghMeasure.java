/*
 * Declares a signal strength reading in dBm with a bar level that can be forced.
 */
package ec.europa.eu.smartmonitor.domain.interfaces;

public interface IStrenghMeasure
{

	String getType();
	
	int		getStrenghtInDBm();
	void	setStrenghtInDBm(int strenghtInDBm);

	int		getStrenghtBarLevel();
	void	forceStrenghBarLevel(int forcedLevel);
}

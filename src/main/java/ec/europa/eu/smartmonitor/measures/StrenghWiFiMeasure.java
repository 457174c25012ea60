/*
 * A Wi-Fi strength sample whose RSSI also serves as its dBm value. The bar level comes from the
 * stored RSSI unless a level was forced.
 */
package ec.europa.eu.smartmonitor.measures;

import android.annotation.SuppressLint;
import android.net.wifi.WifiManager;
import android.os.Build;

public class StrenghWiFiMeasure extends StrenghMeasure
{
	public static String TYPE = "WIFI";
	
	private int linkSpeed = -1;
	
	private int frequency = -1;
	
	private int rssi;
	
	
	
	/**
	 * @return the linkSpeed
	 */
	public int getLinkSpeed() {
		return linkSpeed;
	}

	/**
	 * @param linkSpeed the linkSpeed to set
	 */
	public void setLinkSpeed(int linkSpeed) {
		this.linkSpeed = linkSpeed;
	}
	
	/**
	 * Both fields get the same value. Calling setStrenghtInDBm alone leaves rssi at 0, and rssi is
	 * what drives the bar level.
	 */
	public void setStrenghtInRssi(int rssiStrenght)
	{
		rssi = rssiStrenght;
		setStrenghtInDBm(rssi);
	}
	
	@Override
	public String getType()
	{
		return TYPE;
	}
	/**
	 * @return the frequency
	 */
	public int getFrequency() {
		return frequency;
	}
	/**
	 * @param frequency the frequency to set
	 */
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}
	
	@SuppressLint("NewApi")
	@Override
	public int getStrenghtBarLevel()
	{
		// Stays -1 only when nothing is forced and the platform is older than Ice Cream Sandwich.
		// Otherwise calculateSignalLevel with 5 levels gives 0 to 4.
		int barLevel = -1;
		if (useForcedBarLevel)
			barLevel = forcedBarLevel;
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			barLevel = WifiManager.calculateSignalLevel(rssi, 5);

		return barLevel;
	}

}

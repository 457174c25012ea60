package ec.europa.eu.smartmonitor.beans;

/**
 * What the home-screen widget shows: two text lines, a signal level and a power in dBm.
 */
public class WidgetDisplayInfo {
	private String infoOne;
	private String infoTwo;
	private int level;
	private int power;

	public String getInfoOne() { return infoOne; }
	public void setInfoOne(String infoOne) { this.infoOne = infoOne; }
	public String getInfoTwo() { return infoTwo; }
	public void setInfoTwo(String infoTwo) { this.infoTwo = infoTwo; }
	public int getLevel() { return level; }
	public void setLevel(int level) { this.level = level; }
	public int getPower() { return power; }
	public void setPower(int power) { this.power = power; }
}

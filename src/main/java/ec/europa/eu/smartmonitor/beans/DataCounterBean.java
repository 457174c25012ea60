package ec.europa.eu.smartmonitor.beans;

/**
 * Holds six int counters: local totals and still-to-send totals for wifi measurements, cell
 * measurements and speed tests.
 */
public class DataCounterBean {
	private int localWifiMeasurements;
	private int localWifiMeasurementsToSend;
	private int localCellMeasurements;
	private int localCellMeasurementsToSend;
	private int localSpeedTest;
	private int localSpeedTestToSend;
}

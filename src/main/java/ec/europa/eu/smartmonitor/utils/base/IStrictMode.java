/*
 * Contract for turning on Android StrictMode checks in the app.
 */
package ec.europa.eu.smartmonitor.utils.base;

public interface IStrictMode {
	/**
	 * Enable StrictMode
	 */
	public void enableStrictMode();
}

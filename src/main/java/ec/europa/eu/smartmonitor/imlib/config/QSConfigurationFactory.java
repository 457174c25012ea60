package ec.europa.eu.smartmonitor.imlib.config;

import ec.europa.eu.smartmonitor.rest.gson.ConfigurationStructure;

/**
 * Helper class for creating a QSTestInfo
 * from a ConfigurationStructure.
 *
 */
public class QSConfigurationFactory {
	
	/**
	 * Returns a new, empty QSTestInfo; the given configuration is not read.
	 */
	static public QSTestInfo createQSTestInfoFromTarget(ConfigurationStructure conf) {
		// No field is set, so strings and targets stay null and the success threshold stays zero.
		return new QSTestInfo();
	}
	
}

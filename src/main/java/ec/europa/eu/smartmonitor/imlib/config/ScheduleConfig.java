package ec.europa.eu.smartmonitor.imlib.config;

import java.util.List;
import java.util.Map;

/**
 * The tests a suite can run and the hosts they may target.
 */
public class ScheduleConfig {
	public String version;
	public Map<String, String> hosts;
	public List<TestDescription> tests;
	public List<String> initTestTypes;

	/**
	 * The first test of the given type, or null when none is configured.
	 */
	public TestDescription findTestForType(String type) {
		for (TestDescription td : tests) {
			if (td.type.equalsIgnoreCase(type)) {
				return td;
			}
		}
		return null;
	}
}

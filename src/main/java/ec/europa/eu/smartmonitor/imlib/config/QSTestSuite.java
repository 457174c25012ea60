package ec.europa.eu.smartmonitor.imlib.config;

import java.util.List;

public class QSTestSuite {
	
	public String name;
	public String description;
	/**
	 * This has no initializer, so a new suite holds null here until a list is assigned.
	 */
	public List<QSTestInfo> tests;
	
	/**
	 * executes the test suite in background
	 * or immediately.
	 */
	public boolean scheduleInBackGround;
}

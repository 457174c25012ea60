/*
 * Holds one test's info, its start and end times, and its per-target results.
 */
package ec.europa.eu.smartmonitor.imlib.results;

import ec.europa.eu.smartmonitor.imlib.config.QSTestInfo;

import java.util.Date;
import java.util.List;

public class QSTestResult {

	public QSTestInfo info;

	public Date start;
	public Date end;

	public List<QSTestResultOnTarget> resultsOnTargets;
}

/*
 * Records one target's outcome: success flag, start and end times, extra information and failure
 * reason.
 */
package ec.europa.eu.smartmonitor.imlib.results;

import ec.europa.eu.smartmonitor.imlib.config.QSTestTarget;

import java.util.Date;

public class QSTestResultOnTarget {

	public QSTestTarget target;

	public boolean succeded;

	public Date start;
	public Date end;

	public String extraInfo;

	public String failureReason;
}

/*
 * Declares no fields or methods, so a suite result carries no data here.
 */
package ec.europa.eu.smartmonitor.imlib.results;

public class QSTestSuiteResult {
}

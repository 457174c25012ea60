/*
 * Carries one history row: the int testId that identifies the stored suite, and date, technology,
 * info, ping, downstream and upstream, already as text. Nothing here parses or formats, so the
 * code that fills it decides how values and units read. Each getter returns the last value set, or
 * null or 0 before that.
 */
package ec.europa.eu.smartmonitor.beans;

/**
 * One row of the test history list: the stored suite's id and its values as shown.
 */
public class TestHistorySummaryBean {

	private int testId;
	private String date;
	private String technology;
	private String info;
	private String ping;
	private String downstream;
	private String upstream;

	public int getTestId() { return testId; }

	public void setTestId(int testId) { this.testId = testId; }

	public String getDate() { return date; }

	public void setDate(String date) { this.date = date; }

	public String getTechnology() { return technology; }

	public void setTechnology(String technology) { this.technology = technology; }

	public String getInfo() { return info; }

	public void setInfo(String info) { this.info = info; }

	public String getPing() { return ping; }

	public void setPing(String ping) { this.ping = ping; }

	public String getDownstream() { return downstream; }

	public void setDownstream(String downstream) { this.downstream = downstream; }

	public String getUpstream() { return upstream; }

	public void setUpstream(String upstream) { this.upstream = upstream; }
}

/*
 * Base fields for records synchronised with a server: a local id, a sent flag and the server's
 * record id, starting at 0, false and 0.
 */
package ec.europa.eu.smartmonitor.beans;

public class SynchedObjectBean {
	
	private long id;
	/**
	 * Stays false until setSended(true) is called.
	 */
	private boolean sended;
	private long serverRecordId;
	
	public long getServerRecordId() {
		return serverRecordId;
	}
	public void setServerRecordId(long value) {
		this.serverRecordId = value;
	}
	public boolean isSended() {
		return sended;
	}
	public void setSended(boolean sended) {
		this.sended = sended;
	}
	public long getId() {
		return id;
	}
	public void setId(long value) {
		this.id = value;
	}	
	

}

/*
 * Declares a list item contract whose clickable flag can be read and set.
 */
package ec.europa.eu.smartmonitor.glib.model;

public interface ITableViewListItem {
	boolean isClickable();
	void setClickable(boolean value);
}

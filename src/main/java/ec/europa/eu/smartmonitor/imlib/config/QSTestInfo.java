/*
 * Holds one test's settings, filled by Gson from JSON keys of the same names, together with the
 * list of targets the test runs against.
 */
package ec.europa.eu.smartmonitor.imlib.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QSTestInfo {
	
	@SerializedName("name")
	public String name;
	
	@SerializedName("description")
	public String description;
	
	@SerializedName("code")
	public String code;
	
	@SerializedName("protocol")
	public String protocol;
	
	/**
	 * success threshold of the test.
	 */
	@SerializedName("success")
	public float success;
	

	/**
	 * Stays null when the JSON has no targets key.
	 */
	@SerializedName("targets")
	public List<QSTestTarget> targets;
	

}

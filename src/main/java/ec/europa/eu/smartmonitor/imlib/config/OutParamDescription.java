package ec.europa.eu.smartmonitor.imlib.config;

import java.io.Serializable;

public class OutParamDescription implements Serializable {

	/**
	 * Fixed serial version; changing it stops previously serialized instances from being read
	 * back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Output parameter index.
	 */
	public int idx;
	
	/**
	 * Output parameter name.
	 */
	public String name;
	
	
}

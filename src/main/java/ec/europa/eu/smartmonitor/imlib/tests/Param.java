package ec.europa.eu.smartmonitor.imlib.tests;

/**
 * A named test parameter; TestFactory passes it to the test's setter of the same name.
 */
public class Param {

	private String name;
	private String value;

	public Param(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public boolean isName(String name) {
		return this.name.equalsIgnoreCase(name);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}

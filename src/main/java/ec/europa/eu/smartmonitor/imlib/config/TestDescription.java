package ec.europa.eu.smartmonitor.imlib.config;

import ec.europa.eu.smartmonitor.imlib.tests.Param;

import java.util.List;

/**
 * One configured test: its type, as TestFactory knows it, and its parameters.
 */
public class TestDescription {
	public int id;
	public String type;
	public String displayName;
	public String conditionGroupId;
	public boolean isPrimary;
	public long maxUsageBytes;
	public List<Param> params;
	public List<Param> failoverParams;
	public List<OutParamDescription> outParamsDescription;
}

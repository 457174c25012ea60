package ec.europa.eu.smartmonitor.imlib.tests;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Builds the test of a configured type and hands each param to the test's setter of that name
 * (case ignored; String or int). A neutrality test takes its "target" as destination address.
 */
public class TestFactory {

	public static BaseTest create(String type, List<Param> params, Context ctx) throws Exception {
		BaseTest test;
		if (type.equalsIgnoreCase("ping")) test = new PingTest(ctx);
		else if (type.equalsIgnoreCase("closesttargetping")) test = new ClosestTargetPingTest(ctx);
		else if (type.equalsIgnoreCase("downstreamthroughput")) test = new HttpTest(ctx, true);
		else if (type.equalsIgnoreCase("upstreamthroughput")) test = new HttpTest(ctx, false);
		else if (type.equalsIgnoreCase("neutralitygeneral")) test = new NeutralityTestGeneral(ctx);
		else throw new Exception("Unknown test type " + type);

		for (Param p : params) {
			String name = p.isName("target") && test instanceof NeutralityTestGeneral ? "destinationAddress" : p.getName();
			for (Method m : test.getClass().getMethods()) {
				if (m.getName().equalsIgnoreCase("set" + name) && m.getParameterTypes().length == 1) {
					Class<?> t = m.getParameterTypes()[0];
					if (t == String.class) m.invoke(test, p.getValue());
					else if (t == int.class) m.invoke(test, Integer.parseInt(p.getValue()));
					else continue;
					break;
				}
			}
		}
		return test;
	}
}

/*
 * Static helpers that check whether a given service class is running and attach a message receiver
 * to the ServiceManager held by a bound application object.
 */
package ec.europa.eu.smartmonitor.common.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import ec.europa.eu.smartmonitor.common.service.IApplicationBindedToService;
import ec.europa.eu.smartmonitor.common.service.ServiceManager;

public class ServiceHelper {

	/**
	 * Matches by class name string, so any running service whose component class name equals
	 * serviceClass.getName() counts. Passing Integer.MAX_VALUE asks for the whole list rather than
	 * a capped number.
	 */
	public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Binds only when the manager reports it is not yet bound, then registers the receiver, so
	 * repeated calls reuse one binding. On a null manager or a failed cast it logs under className
	 * and returns null, which callers must check.
	 */
	public static ServiceManager connectToService(IApplicationBindedToService binded,
			ServiceManager.IServiceMessagesReceiver receiver, String className) {
		try {
			ServiceManager serviceManager = binded.getServiceManager();
			if (!serviceManager.isServiceBinded())
				serviceManager.bind();
			serviceManager.addServiceMessagesReceiver(receiver);
			return serviceManager;
		} catch (ClassCastException ce) {
			Log.e(className,
					"Activity is not implementing IActivityBindedToService : no connection to service available");
		} catch (NullPointerException ne) {
			Log.e(className,
					"Activity does not have a service binded : no connection to service available");
		}
		return null;
	}

}

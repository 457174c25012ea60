/*
 * Background task typed to publish HostParcellable progress; its background step does nothing.
 */
package ec.europa.eu.smartmonitor.imlib.net;

import android.os.AsyncTask;

public class NetworkDiscoveryAbstract extends AsyncTask<Void, HostParcellable, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

}

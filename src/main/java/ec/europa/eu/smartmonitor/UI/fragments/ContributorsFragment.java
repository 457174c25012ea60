/*
 * Supplies the address of the contributors page, which AbstractWebViewFragment loads, along with
 * its layout. The address is the configured web server host plus "/Contributors/mobile". A fixed
 * host is used instead when no web server configuration is available.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.common.helpers.ConfigurationHelper;
import ec.europa.eu.smartmonitor.rest.Functional;
import ec.europa.eu.smartmonitor.rest.gson.ServerConfiguration;

public class ContributorsFragment extends AbstractWebViewFragment {

    @Override
    public String getUrl() {
        String s;
        ServerConfiguration conf = Functional.Instance(getActivity()).getConfiguration().getWebServer();
        if (conf != null)
            s= conf.host + "/Contributors/mobile";
        else {
            if (ConfigurationHelper.isApplicationRunningInTest(getActivity()))
                s= "http://webportal.example" + "/Contributors/mobile";
            else
                s= "http://webportal.example" + "/Contributors/mobile";
        }
        return s;
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_contributors;
    }
}

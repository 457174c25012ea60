/*
 * Builds an About screen from two UITableView lists: contact rows that open links, an email
 * chooser or the disclaimer URL when tapped, and app-info rows showing the version with build time
 * and the device id. onCreateView fills both tables through createLists, commits them, and hooks a
 * hidden gesture on the logo: seven quick taps open a dialog offering to switch between the test
 * and production servers. onActivityCreated reports a custom "About" event carrying the device id
 * to Answers. The build time comes from VerUtils, which reads the timestamp of the classes.dex
 * entry inside the installed APK.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.common.helpers.ConfigurationHelper;
import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.db.SessionDataSource;
import ec.europa.eu.smartmonitor.glib.UITableView;
import ec.europa.eu.smartmonitor.rest.DeviceAuthParameters;
import ec.europa.eu.smartmonitor.rest.Functional;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AboutFragment extends Fragment
{
    private UITableView tableViewContact;
    private UITableView tableViewAppInfo;
    /**
     * Number of consecutive logo taps, each within MILLISEC_CLICK_TIMEOUT of the previous one; it
     * restarts at 1 when the gap is longer.
     */
    private int countClick = 0;
    /**
     * Wall-clock time in milliseconds of the last logo tap; starting at 0 makes the first tap
     * always begin a fresh series.
     */
    private long lastClickTimeOut = 0;
    private static final int MILLISEC_CLICK_TIMEOUT = 1*1000;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {  
        View v = inflater.inflate(R.layout.fragment_about, container, false);
        tableViewContact = (UITableView)v.findViewById(R.id.table_view_contact);

        tableViewAppInfo = (UITableView)v.findViewById(R.id.table_view_appinfo);

        // Set datasource and click listener and refresh the table
        createLists();
        tableViewContact.commit();
        tableViewAppInfo.commit();
        
        ImageView logoImage = (ImageView)v.findViewById(R.id.logo_image);
        // The logo view is optional in the layout; without it the server-switch gesture is not
        // available.
        if (logoImage != null)
        {
            logoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // A tap within one second of the previous one extends the series. Example:
                    // taps at 0, 0.5 and 1.2 s count 1, 2 and 3; a tap at 2.5 s is 1.3 s after the
                    // last one, so the count restarts at 1.
                    if (lastClickTimeOut+MILLISEC_CLICK_TIMEOUT >= System.currentTimeMillis())
                    {
                        countClick++;
                    }
                    else
                    {
                        countClick = 1;
                    }
                    lastClickTimeOut = System.currentTimeMillis();
                    
                    // The dialog opens on the seventh quick tap; the count is not reset here, so
                    // every further quick tap opens it again.
                    if (countClick>6)
                    {
                        selectServer();
                    }
                }
            });
        }
        
        return v;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);

        DeviceAuthParameters devParams = new DeviceAuthParameters(getActivity());
        Answers.getInstance().logCustom(new CustomEvent("About")
                .putCustomAttribute("InstanceId", devParams.getDeviceId()));
    }
    
    /**
     * Shows a dialog naming the server now in use and offering the other one; confirming passes
     * the opposite of the current test flag to SwitchSrmServer, and cancel does nothing. Nothing
     * happens when the fragment is detached, and any exception while building or showing the
     * dialog is logged rather than thrown.
     */
    private void selectServer() 
    {
        FragmentActivity activity = getActivity();
        try
        {
            if (activity != null)
            {
                final boolean useTestServer = ConfigurationHelper.isApplicationRunningInTest(getActivity());
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // The message formats in the current server name while the OK label below formats
                // in the other one, so the two always name opposite servers.
                String message = String.format(getString(R.string.about_change_server_message),
                        useTestServer ? 
                                getString(R.string.about_change_server_test) : 
                                getString(R.string.about_change_server_prod));
                builder.setTitle(R.string.about_change_server_title)
                    .setMessage(message);
                
                String okButton = String.format(getString(R.string.about_change_server_button_ok),
                        useTestServer ? 
                                getString(R.string.about_change_server_prod) : 
                                getString(R.string.about_change_server_test));

                builder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // useTestServer is captured when the dialog is built, so confirming
                        // switches to the opposite of the state read at that moment.
                        SessionDataSource.getInstance().SwitchSrmServer(!useTestServer);
                    }
                });
                builder.setNegativeButton(R.string.about_change_server_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        catch (Exception ex)
        {
            SmartDebugUtils.logError("AboutFragment", "Error showing dialog!", ex);
        }
    }
    
    /**
     * Fills both tables. The order of the contact rows defines the indexes that
     * ContactClickListener switches on, so adding or reordering rows requires changing both
     * places.
     */
    private void createLists() 
    {		
		// setup a custom click listener - see custom listener class below
    	ContactClickListener contacttListener = new ContactClickListener();
		tableViewContact.setClickListener(contacttListener);
		
		// setup table
		tableViewContact.addBasicItem(getString(R.string.about_moreinfo_title),getString(R.string.about_moreinfo_content));
		tableViewContact.addBasicItem(getString(R.string.about_website_title),   getString(R.string.about_website_content));
		tableViewContact.addBasicItem(getString(R.string.about_email_title), getString(R.string.about_email_content));
		tableViewContact.addBasicItem(getString(R.string.about_legal_title), getString(R.string.about_legal_content));
        // The row shows the disclaimer URL from the configuration held by Functional; index 4
        // reads the same value again when tapped.
        tableViewContact.addBasicItem(getString(R.string.about_disclaimer_title), 
                Functional.Instance(getActivity()).getConfiguration().disclaimerUrl);

        // setup a custom click listener - see custom listener class below
        AppInfoClickListener appInfotListener = new AppInfoClickListener();
        tableViewAppInfo.setClickListener(appInfotListener);

        // Stays empty when reading or formatting the build time throws, leaving only the version
        // in the row.
        String verinfo = "";
        try
        {
            // Formatted as year/month/day hour:minute using the device's default locale and time
            // zone.
            String appBuildDate = VerUtils.getDate("yyyy/MM/dd hh:mm", VerUtils.getBuildDate(getActivity()));
            verinfo = " - build:"+appBuildDate;
        }
        catch(Exception ex)
        {
            // do not add date info
        }
        
        DeviceAuthParameters deviceParameters = new DeviceAuthParameters(getActivity());
        // setup table
        tableViewAppInfo.addBasicItem(getString(R.string.about_version_title),deviceParameters.getApplicationVersion()+verinfo,false);
        tableViewAppInfo.addBasicItem(getString(R.string.about_instance_title),deviceParameters.getDeviceId(),false);
    }
    
    /**
     * Taps on the app-info rows do nothing.
     */
    private class AppInfoClickListener implements UITableView.ClickListener {
        @Override
        public void onClick(int index) {
        }
    }
    
	/**
	 * Maps a tapped contact row index to an action: indexes 0, 1, 3 and 4 open a URL through
	 * openUri, index 2 opens an email chooser, and any other index does nothing.
	 */
	private class ContactClickListener implements UITableView.ClickListener {

		@Override
		public void onClick(int index) {
		    switch (index)
		    {
		    case 0:
		        openUri(getActivity().getString(R.string.about_moreinfo_content));
		        break;
		    case 1:
		        openUri(getActivity().getString(R.string.about_website_content));
		        break;
		    case 2:
		        try 
		        {
		            // ACTION_SEND with the address in EXTRA_EMAIL pre-fills the recipient; the
		            // chooser lets the user pick an app that handles text/html.
		            Intent intentEMail = new Intent(Intent.ACTION_SEND);
		            intentEMail.setType("text/html");
		            intentEMail.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.about_email_content) });
		            AboutFragment.this.startActivity(Intent.createChooser(intentEMail, "Send Email"));
		        } 
		        catch (Exception ex) 
		        {
		            // A failure is reported to Crashlytics as a non-fatal exception instead of
		            // crashing the screen.
		            Crashlytics.logException(new Exception("Managed crash event in About Fragment sending mail", ex));		            
		        }		        
		        break;
		    case 3:
		        openUri(getActivity().getString(R.string.about_legal_content));
		        break;
		    case 4:
		        openUri(Functional.Instance(getActivity()).getConfiguration().disclaimerUrl);
		        break;
		    }
		}
		
		/**
		 * Opens the string with ACTION_VIEW in an app that handles its scheme; errors, such as an
		 * ActivityNotFoundException when no app can handle it, are logged to Crashlytics with the
		 * URI attached.
		 */
		private void openUri(String uri) 
		{
	        try 
	        {
	            Intent theIntent = new Intent(Intent.ACTION_VIEW);
	            Uri theUri = Uri.parse(uri);
	            theIntent.setData(theUri);
	            startActivity(theIntent);
	        } 
	        catch (Exception ex) 
	        {
	            Crashlytics.logException(new Exception("Managed crash event in About Fragment click. Uri: "+uri, ex));
	        }
		}
	}
	
	private static class VerUtils {

	    /**
	     * Formats an epoch-milliseconds value with the given pattern in the default locale.
	     */
	    public static String getDate(String dateFormat, long currenttimemillis){
	        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
	        return formatter.format(currenttimemillis);
	    }

	    /**
	     * Returns the modification time stored for the classes.dex entry of the APK at sourceDir,
	     * in epoch milliseconds; any failure, including a missing entry, yields 0.
	     */
	    public static long getBuildDate(Context ctx) {
	        long time = 0;
	        try {
	            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
	            ZipFile zf = new ZipFile(ai.sourceDir);
	            ZipEntry ze = zf.getEntry("classes.dex");
	            time = ze.getTime();
	            zf.close();
	        } catch (Exception e) { //default value = 0
	        }
	        return time;
	    }
	}
}

/*
 * Builds the home-screen widget's views from the current connection and pushes them to every
 * instance of WidgetProvider. updateWidget reads the network state and fills a WidgetDisplayInfo.
 * On Wi-Fi it uses the SSID, link speed and RSSI; on mobile it uses the operator, network type and
 * cell signal; with no internet it uses the no-connection text. updateWidgetView turns that info
 * into a RemoteViews. updateWidgetStatusIcon replaces only the status icon through a partial
 * update and records it in a static field, so any later full update redraws the same icon. Both
 * public methods do nothing while WidgetProvider reports the widget inactive.
 */
package ec.europa.eu.smartmonitor.utils;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;
import android.telephony.CellSignalStrength;
import android.util.Log;
import android.widget.RemoteViews;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.UI.SplashActivity;
import ec.europa.eu.smartmonitor.beans.WidgetDisplayInfo;
import ec.europa.eu.smartmonitor.common.helpers.CompleteCellularInfo;
import ec.europa.eu.smartmonitor.common.helpers.NetworkHelper;
import ec.europa.eu.smartmonitor.common.helpers.TelephonyHelper;

public class WidgetHelper {

	private static String LOG_TAG = WidgetHelper.class.getName();
	ICallbackListener listener;
	Context context;
	private ConnectivityManager conMgr;
	private WifiManager mainWifi;
	/**
	 * The last status icon set by updateWidgetStatusIcon, 0 when none; every full update keeps it.
	 */
	private static int statusIconId;

	public interface ICallbackListener {
		public void sendMessage(Message msg);
	}

	/**
	 * The context must provide the connectivity and Wi-Fi system services; both managers are
	 * looked up once here and reused on every updateWidget call.
	 */
	public WidgetHelper(Context context, ICallbackListener listener) {
		super();
		this.listener = listener;
		this.context = context;
		conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mainWifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Any exception while reading network state is logged and swallowed, and the finally block
	 * still sends a layout. If no branch built views, the widget gets the bare layout plus the
	 * status icon and tap action. The update targets the provider's component name, so all of its
	 * instances receive the same views.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void updateWidget(AppWidgetManager appWidgetManager, int widgetId) {
		if (!WidgetProvider.isWidgetActive(context)) {
			return;
		}
		RemoteViews remoteViews = null;
		try {

			NetworkInfo netinfo = conMgr.getActiveNetworkInfo();

			WidgetDisplayInfo info = new WidgetDisplayInfo();

			if (NetworkHelper.isConnectedToInternet(context)) {
				// If the active network is null or neither Wi-Fi nor mobile, no view is built here
				// and the finally block supplies the bare layout.
				if (netinfo != null && netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
					WifiInfo wifiInfo = mainWifi.getConnectionInfo();
					// Building is skipped only when Wi-Fi is enabled and the SSID is null; the
					// SSID's surrounding quotes are stripped before display.
					if (!(mainWifi.isWifiEnabled() && wifiInfo.getSSID() == null)) {
						Log.i(LOG_TAG, "Found wifi bssid");
						info.setInfoOne(wifiInfo.getSSID().replace("\"", ""));
						info.setInfoTwo(wifiInfo.getLinkSpeed() + " Mb/s");
						// Maps RSSI to a bar index by 16 dB steps, e.g. -60 dBm gives (50)/16 = 3,
						// shown as level4. Integer division truncates toward zero, so -120 still
						// gives 0, -126 gives -1 (disconnected), and -30 or more gives 5, shown as
						// level5 like 4.
						info.setLevel((wifiInfo.getRssi() + 110) / 16);
						info.setPower(wifiInfo.getRssi());

						remoteViews = updateWidgetView(info);
					}
				} else if (netinfo != null && netinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					CompleteCellularInfo cinfo = new CompleteCellularInfo(context);

					// When the helper returns no signal strength, nothing is built and the bare
					// layout is sent. The level is taken as is from CellSignalStrength, whose 0 to
					// 4 range maps to level1 through level5.
					CellSignalStrength cellStrength = TelephonyHelper.getNewApiSignalStrength(context.getApplicationContext());
					if (cellStrength != null) {
						info.setPower(cellStrength.getDbm());
						info.setLevel(cellStrength.getLevel());
						info.setInfoOne(cinfo.getNetworkOperatorName());
						info.setInfoTwo(TelephonyHelper.getAlphaNetworkTypes(
								context, cinfo.getNetworkType(), true));
						remoteViews = updateWidgetView(info);
					}
				}
			} else {
				// Power 0 clears the dBm text, since only negative values are printed, and level
				// -1 selects the disconnected image.
				info.setPower(0);
				info.setLevel(-1);
				info.setInfoOne(context.getString(R.string.connection_info_noconneciton));
				info.setInfoTwo("");
				remoteViews = updateWidgetView(info);
			}

		} catch (Exception ex) {
			Log.e(LOG_TAG, "error in updateWidget: " + ex.getMessage(), ex);
			ex.printStackTrace();
		} finally {
			if (remoteViews == null) {remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);}
			// A full update replaces the whole view, so the remembered status icon is applied
			// again here.
			if (statusIconId != 0) {remoteViews.setImageViewResource(R.id.icon_image, statusIconId);}
			Log.i(LOG_TAG, "run updateAppWidget");

			if (appWidgetManager == null) {appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());}
			Intent infoActivity = new Intent(context, SplashActivity.class);
			// Request code 0 with FLAG_UPDATE_CURRENT yields one PendingIntent, shared by the
			// strength image and the whole widget area.
			PendingIntent pendingInfoActivity = PendingIntent.getActivity(context, 0, infoActivity, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.strength_image, pendingInfoActivity);
			remoteViews.setOnClickPendingIntent(R.id.widget_all_layout, pendingInfoActivity);
			appWidgetManager.updateAppWidget(new ComponentName("ec.europa.eu.smartmonitor",
					"ec.europa.eu.smartmonitor.utils.WidgetProvider"), remoteViews);

		}
	}

	/**
	 * Builds a fresh layout each time. Levels outside -1 to 5 match no case, so the strength image
	 * keeps the layout's default.
	 */
	private RemoteViews updateWidgetView(WidgetDisplayInfo info) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

		remoteViews.setTextViewText(R.id.appwidget_info_one, info.getInfoOne());
		remoteViews.setTextViewText(R.id.appwidget_info_two, info.getInfoTwo());
		// For example, -67 shows "-67 dBm"; zero or a positive value is treated as unknown and
		// blanked.
		if (info.getPower() < 0) {
			remoteViews.setTextViewText(R.id.appwidget_power,
					String.valueOf(info.getPower()) + " dBm");
		} else {
			remoteViews.setTextViewText(R.id.appwidget_power, "");
		}

		switch (info.getLevel()) {
		case -1:
			remoteViews.setImageViewResource(R.id.strength_image,
					R.drawable.disconnected);
			break;
		case 0:
			remoteViews.setImageViewResource(R.id.strength_image,
					R.drawable.level1);
			break;
		case 1:
			remoteViews.setImageViewResource(R.id.strength_image,
					R.drawable.level2);
			break;
		case 2:
			remoteViews.setImageViewResource(R.id.strength_image,
					R.drawable.level3);
			break;
		case 3:
			remoteViews.setImageViewResource(R.id.strength_image,
					R.drawable.level4);
			break;
		case 4:
		case 5:
			remoteViews.setImageViewResource(R.id.strength_image,
					R.drawable.level5);
			break;
		}
		return remoteViews;
	}

	/**
	 * imageId must be a drawable resource id. Passing 0 resets the remembered icon, so later full
	 * updates leave the layout's own icon.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void updateWidgetStatusIcon(AppWidgetManager appWidgetManager, int imageId){
		if (!WidgetProvider.isWidgetActive(context)) {
			return;
		}
		RemoteViews remoteViews = null;
		try {
			// Sent as a partial update, so the text and strength image already shown stay.
			remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout);
			remoteViews.setImageViewResource(R.id.icon_image,
					imageId);
			// Recorded only after the view call succeeds, so a failed attempt leaves the previous
			// icon remembered.
			statusIconId = imageId;
		} catch (Exception ex) {
			Log.e(LOG_TAG, "error in updateWidget: " + ex.getMessage(), ex);
			ex.printStackTrace();
		} finally {
			if (remoteViews == null) {
				remoteViews = new RemoteViews(context.getPackageName(),
						R.layout.widget_layout);
			}
			Log.i(LOG_TAG, "run updateAppWidget");

			if (appWidgetManager == null) {
				appWidgetManager = AppWidgetManager.getInstance(context
						.getApplicationContext());
			}
			Intent infoActivity = new Intent(context, SplashActivity.class);
			PendingIntent pendingInfoActivity = PendingIntent.getActivity(
					context, 0, infoActivity, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.strength_image, pendingInfoActivity);
			remoteViews.setOnClickPendingIntent(R.id.widget_all_layout,
					pendingInfoActivity);
			// The tap actions are set again because they are part of these views, and the change
			// is applied to every widget id of the provider.
			appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName("ec.europa.eu.smartmonitor",
					"ec.europa.eu.smartmonitor.utils.WidgetProvider")),
					remoteViews);

		}
	}
}

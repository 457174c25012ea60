/*
 * Hosts the app's main screen: a toolbar, a side drawer with two menu lists, and one content area
 * (main_scene) whose fragment changes with each menu choice or status-screen callback. Drawer
 * clicks, the avatar header and the toolbar menu all feed onOptionsItemSelected, which picks a
 * fragment and swaps it in through transitToFragment or manageFragmentTransition. Those methods
 * keep actualIdSelected in step with the back stack, so repeating a choice does nothing and back
 * returns to the base test screen. Service messages update whether an internet test has finished,
 * and each resume pulls pending push messages and shows them as notifications that open
 * MessageActivity.
 */
package ec.europa.eu.smartmonitor.UI;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.SmartMonitorApplication;
import ec.europa.eu.smartmonitor.UI.fragments.AboutFragment;
import ec.europa.eu.smartmonitor.UI.fragments.AvatarFragmentBase;
import ec.europa.eu.smartmonitor.UI.fragments.AvatarFragmentDrawer;
import ec.europa.eu.smartmonitor.UI.fragments.AvatarFragmentMain;
import ec.europa.eu.smartmonitor.UI.fragments.CellDetailInfoMain;
import ec.europa.eu.smartmonitor.UI.fragments.ConnectionDetailInfoMain;
import ec.europa.eu.smartmonitor.UI.fragments.ContributorsFragment;
import ec.europa.eu.smartmonitor.UI.fragments.DataManagementFragment;
import ec.europa.eu.smartmonitor.UI.fragments.ExtremeTestSettingFragment;
import ec.europa.eu.smartmonitor.UI.fragments.HistoryFragment;
import ec.europa.eu.smartmonitor.UI.fragments.MainStatusFragment;
import ec.europa.eu.smartmonitor.UI.fragments.NearestWifiFragment;
import ec.europa.eu.smartmonitor.UI.fragments.TestSpeedDetailsFragment;
import ec.europa.eu.smartmonitor.UI.fragments.WifiGraphFragment;
import ec.europa.eu.smartmonitor.adapters.MenuDrawerAdapter;
import ec.europa.eu.smartmonitor.common.helpers.ServiceHelper;
import ec.europa.eu.smartmonitor.common.service.IApplicationBindedToService;
import ec.europa.eu.smartmonitor.common.service.ServiceManager;
import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.rest.Functional;
import ec.europa.eu.smartmonitor.rest.gson.AvatarInfoResponse;
import ec.europa.eu.smartmonitor.rest.gson.PushMessageResponse;
import ec.europa.eu.smartmonitor.services.ISignalMonitoringMessages;
import ec.europa.eu.smartmonitor.utils.Avatar;
import ec.europa.eu.smartmonitor.utils.ModeratorManagerSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("ShowToast")
@SuppressWarnings("unchecked")
public class MainUIActivity extends AppCompatActivity implements MainStatusFragment.OnMainStatusFragmentInteractions,
		ServiceManager.IServiceMessagesReceiver,
		AvatarFragmentDrawer.IAvatarDrawerListener,
		ActionBar.OnNavigationListener {
	public static final String LOG_TAG = "Main";

	/**
	 * Holds the activity title as read when the menus are built.
	 */
	private CharSequence drawerTitle;
	/**
	 * The drawer panel that holds both menu lists; it is the view passed to every open check and
	 * close call on drawerLayout.
	 */
	private LinearLayout drawerLinearLayout;

	private DrawerLayout drawerLayout;

	private ActionBarDrawerToggle drawerToggle;

	private Toolbar toolbar;

	/**
	 * Kept as a field so onAvatarClick can fetch a top-menu item by position after setup.
	 */
	private MenuDrawerAdapter topAdapter;

	/**
	 * Menu item id of the screen now in main_scene, or -1 for detail screens opened from the
	 * status screen; it starts at 0. transitToFragment skips a swap whose id equals this value.
	 */
	private int actualIdSelected;

	/**
	 * Set by onMessageReceived from the test suite status; read when the speed details screen is
	 * built to decide whether its gauge starts hidden.
	 */
	private boolean isIternetTestFinished = false;

	/**
	 * Created when the activity is instantiated, so it posts to the main thread's looper; used to
	 * run fragment changes after a permission callback returns.
	 */
	private Handler handler = new Handler();

	@SuppressWarnings({"deprecation", "ConstantConditions"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((IApplicationBindedToService) this.getApplication()).initiateConnectionToService();

		View contentView = View.inflate(this, R.layout.mainactivity_layout, null);

		// The layout must be in place before the fragment transaction below and before
		// initAllMenus, since both look up views by id.
		this.setContentView(contentView);

		// Registers this activity under its class name; onMessageReceived then gets the service's
		// messages, and onDestroy removes the registration when finishing.
		ServiceHelper.connectToService((IApplicationBindedToService) this.getApplication(), this, MainUIActivity.class.getName());

		MainStatusFragment mainStatusFragment = new MainStatusFragment();

		// Added without a back stack entry, so this status screen is the base that every back
		// press eventually returns to.
		this.getSupportFragmentManager().beginTransaction().replace(R.id.main_scene, mainStatusFragment).commit();

		this.initAllMenus();
	}

	/**
	 * Wires the two drawer lists to their menu resources, installs the toolbar as the support
	 * action bar and links the drawer toggle to it. toolbar is assigned here, so this must run
	 * before any setTitle call.
	 */
	protected void initAllMenus() {
		drawerTitle = getTitle();

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);


		// Initialize drawer
		ListView drawerList = (ListView) findViewById(R.id.top_menu);

		drawerLinearLayout = (LinearLayout) findViewById(R.id.left_drawer);

		ListView drawerListBottom = (ListView) findViewById(R.id.bottom_menu);

		// Initialize adapter for drawer list
		topAdapter = new MenuDrawerAdapter(this, R.menu.srm_drawer_top_menu);
		drawerList.setAdapter(topAdapter);

		MenuDrawerAdapter bottomAdapter = new MenuDrawerAdapter(this, R.menu.srm_drawer_bottom_menu);
		drawerListBottom.setAdapter(bottomAdapter);

		// Casts a shadow along the drawer's start edge, the side it slides in from.
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// Each list gets its own listener bound to its own adapter, so a clicked position resolves
		// to an item of the right menu.
		drawerList.setOnItemClickListener(new DrawerItemClickListener(topAdapter, drawerList));

		drawerListBottom.setOnItemClickListener(new DrawerItemClickListener(bottomAdapter, drawerListBottom));

		// getActionBar is the platform action bar, separate from the support toolbar installed
		// just below; the block only runs when one exists.
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The toggle draws the drawer button in the toolbar and opens or closes the drawer; the
		// string ids are its accessibility descriptions for each state.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open,
				R.string.drawer_close);
		// Registering the toggle as drawer listener keeps its icon animation in step with the
		// drawer's slide.
		drawerLayout.setDrawerListener(drawerToggle);

		final FragmentManager mgr = getSupportFragmentManager();
		if (mgr != null) {
			// The avatar fragment is declared in the layout, so it is looked up rather than
			// created; when it is present this activity becomes its listener and receives
			// onAvatarClick.
			AvatarFragmentDrawer frag = (AvatarFragmentDrawer) mgr.findFragmentById(R.id.avatar_fragment_drawer);
			if (frag != null) {
				frag.setListener(this);
			}
		}
	}

	/**
	 * Treats a tap on the drawer's avatar header as a choice of the top-menu item at
	 * AVATAR_MENU_POSITION, then closes the drawer.
	 */
	@Override
	public void onAvatarClick() {
		MenuItem it = (MenuItem) topAdapter.getItem(AVATAR_MENU_POSITION);
		if (it != null) {
			this.onOptionsItemSelected(it);
		}
		drawerLayout.closeDrawer(drawerLinearLayout);
	}

	/**
	 * Marks the tapped row as checked, sets the toolbar title from the item, then dispatches the
	 * item. The title is set first so handlers that set their own title, such as the connection
	 * info screen, override it.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void selectItem(MenuDrawerAdapter adapter, final ListView listView, int position) {
		listView.setItemChecked(position, true);

		MenuItem it = (MenuItem) adapter.getItem(position);
		if (it != null) {
			setTitle(it.getTitle());
			this.onOptionsItemSelected(it);
		}

		// Close drawer
		if (drawerLayout.isDrawerOpen(drawerLinearLayout)) {
			drawerLayout.closeDrawer(drawerLinearLayout);
		}
	}

	/**
	 * Routes titles to the toolbar rather than the window; Activity.setTitle(int) resolves the
	 * text and calls this method, so both overloads end here.
	 */
	@Override
	public void setTitle(CharSequence title) {
		toolbar.setTitle(title);
	}

	/**
	 * After state restore the drawer may already be open, so the toggle's icon is synced here once
	 * the layout is ready.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	/**
	 * Forwards configuration changes so the toggle can reload its resources, for example after a
	 * rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Reports the app as visible, checks for push messages and, for a logged-in user whose avatar
	 * data is not yet loaded, fetches it. onPause reports the opposite, so visibility follows the
	 * foreground state.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		ModeratorManagerSingleton.Instance(this, false, false).applicationChangeVisibility(true);

		queryForPushMessages();

		final Avatar av = Avatar.getInstance(this);

		// The fetch runs only once per load: after loadAvatarInfo the avatar counts as loaded and
		// later resumes skip it.
		if (av.isLoggedIn && !av.avatarIsLoaded) {
			Functional.Instance(this).AvatarGetInfoAsync(av.avatarUserName, av.avatarPassword, null, true, true, new Response.Listener<AvatarInfoResponse>() {
				@Override
				public void onResponse(AvatarInfoResponse avatarInfoResponse) {
					av.setAvatarIcon(avatarInfoResponse.getImage());
					av.isLoggedIn = true;
					av.loadAvatarInfo(avatarInfoResponse);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					// A failed fetch leaves the avatar unloaded, so the next resume tries again.
					SmartDebugUtils.printMessage(MainUIActivity.this, "Error retreiving avatar info");
				}
			});
		}

		setTitle(R.string.mb_test);
	}

	/**
	 * Asks the server for messages newer than the last stored PUSH_HASH, posts one notification
	 * per message with text, and saves the hash of the last one posted. On the first run no hash
	 * is stored, so null is sent.
	 */
	protected void managePushMessages() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String lastHash = sharedPrefs.getString("PUSH_HASH", null);
		Functional.Instance(this).GetPushMessageAsync(lastHash, 1, new Response.Listener<PushMessageResponse>() {
			@Override
			public void onResponse(PushMessageResponse response) {
				// With an empty response the stored hash is left unchanged, so the same point is
				// queried next time.
				if (response.messages.length > 0) {

					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// Only messages with non-empty text update this value; if none qualify, an
					// empty string is stored as PUSH_HASH.
					String lastHash = "";

					for (int i = 0; i < response.messages.length; i++)
						if ((response.messages[i].text != null) && (response.messages[i].text.length() > 0)) {
							// "title:text" messages are split at the first colon, others get a default title
							String[] parts = response.messages[i].text.split(":", 2);
							String title;
							String text;
							// Example: "Update:New version" gives title "Update" and text "New
							// version"; "Hello" has no colon and keeps the default title with its
							// whole text.
							if (parts.length > 1) {
								title = parts[0];
								text = parts[1];
							} else {
								title = "Smart Radio Monitor Message";
								text = response.messages[i].text;
							}


							NotificationCompat.Builder mBuilder =
									new NotificationCompat.Builder(MainUIActivity.this)
											.setSmallIcon(R.drawable.srm_icon)
											.setContentTitle(title)
											.setContentText(text);

							Intent intent = new Intent(MainUIActivity.this, MessageActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("title", title);
							bundle.putString("text", text);
							intent.putExtras(bundle);
							// With these flags an open MessageActivity is reused and any
							// activities above it are cleared, rather than a new copy being
							// stacked.
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// The request code comes from the message hash, so messages with
							// different hashes get separate PendingIntents; with flags 0, intents
							// that differ only in extras and share a code would return the same
							// PendingIntent with the first message's title and text.
							PendingIntent pendingIntent = PendingIntent.getActivity(MainUIActivity.this, response.messages[i].hash.hashCode(), intent, 0);
							mBuilder.setContentIntent(pendingIntent);

							lastHash = response.messages[i].hash;

							Notification notification = mBuilder.build();
							// Sound and vibration are added to whatever defaults the builder set,
							// not in place of them.
							notification.defaults |= Notification.DEFAULT_SOUND;
							notification.defaults |= Notification.DEFAULT_VIBRATE;

							// The hash serves as the notification tag, and the id mixes the
							// current time with the loop index, so messages posted in one pass do
							// not replace each other.
							mNotificationManager.notify(lastHash,
									(int) System.currentTimeMillis() + i, notification);

						}

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainUIActivity.this);
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putString("PUSH_HASH", lastHash);
					prefsEditor.apply();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("SMR MainUIActivity", "call to push message error: " + error.getMessage());
			}
		});

	}

	/**
	 * Push messages are requested only after an authentication token has been obtained, through
	 * the callback passed here.
	 */
	protected void queryForPushMessages() {
		Functional.Instance(this).retrieveAuthenticationToken(new Runnable() {
			@Override
			public void run() {
				managePushMessages();
			}
		}, null);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the visible report in onResume.
		ModeratorManagerSingleton.Instance(this, false, false).applicationChangeVisibility(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mnuInflater = getMenuInflater();
		mnuInflater.inflate(R.menu.main_activity_actions, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("DefaultLocale")
	@Override
	protected void onDestroy() {

		// Every fragment still attached is removed in one transaction. commitAllowingStateLoss is
		// used because the state may already be saved at this point, where a plain commit would
		// throw.
		FragmentTransaction ftr = this.getSupportFragmentManager().beginTransaction();
		List<Fragment> allFrags = this.getSupportFragmentManager().getFragments();
		for (Fragment f : allFrags) {
			if (f != null) {
				ftr.remove(f);
			}
		}
		ftr.commitAllowingStateLoss();

		// The receiver is removed only when the activity is really finishing; any exception from
		// the lookup or removal is ignored so teardown continues.
		if (this.isFinishing()) {
			try {
				ServiceManager serviceManager = ((IApplicationBindedToService) this.getApplicationContext())
						.getServiceManager();

				serviceManager.removeServiceMessagesReceiver(this);
			} catch (Exception e) {
			}
		}


		// Ends the whole app process, including anything else running in it.
		android.os.Process.killProcess(android.os.Process.myPid());

		super.onDestroy();
	}

	/**
	 * Opens the full-size 2.4 GHz Wi-Fi graph on top of the current screen with a back stack
	 * entry, so back returns here. actualIdSelected is not changed, since this does not go through
	 * transitToFragment.
	 */
	@Override
	public void onWifi2p4GClicked() {

		FragmentTransaction ftr = this.getSupportFragmentManager().beginTransaction();

		final WifiGraphFragment detail2p4GWifi = new WifiGraphFragment();
		detail2p4GWifi.setFullMode(true);
		// The listener captures the fragment itself, hence final, and hands a tapped SSID back to
		// it; a tap on the whole graph does nothing in this mode.
		detail2p4GWifi.setEventsListener(new WifiGraphFragment.WifiGraphFragmentEventsListener() {

			@Override
			public void onSSSIDSelected(String ssid, Map<String, ScanResult> knownResults) {
				Log.i(LOG_TAG, "2p4G click on: " + ssid);
				detail2p4GWifi.manageRequestForPickingWifi(ssid);
			}

			@Override
			public void onEntireGraphClicked() {

			}
		});
		detail2p4GWifi.setBandMode(WifiGraphFragment.BandMode.GHz2p4);

		ftr.setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit);
		ftr.replace(R.id.main_scene, detail2p4GWifi);
		ftr.addToBackStack(null);
		ftr.commit();

		setTitle(R.string.mb_wifi_24_detail);
	}

	/**
	 * Same flow as the 2.4 GHz detail, with the graph set to the 5 GHz band and its own title.
	 */
	@Override
	public void onWifi5GClicked() {

		FragmentTransaction ftr = this.getSupportFragmentManager().beginTransaction();

		final WifiGraphFragment detail5GWifi = new WifiGraphFragment();
		detail5GWifi.setFullMode(true);
		detail5GWifi.setEventsListener(new WifiGraphFragment.WifiGraphFragmentEventsListener() {

			@Override
			public void onSSSIDSelected(String ssid, Map<String, ScanResult> knownResults) {
				Log.i(LOG_TAG, "5G click on: " + ssid);
				detail5GWifi.manageRequestForPickingWifi(ssid);
			}

			@Override
			public void onEntireGraphClicked() {

			}
		});
		detail5GWifi.setBandMode(WifiGraphFragment.BandMode.GHz5);

		ftr.setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit);
		ftr.replace(R.id.main_scene, detail5GWifi);
		ftr.addToBackStack(null);
		ftr.commit();

		setTitle(R.string.mb_wifi_5_detail);
	}

	/**
	 * Pops every back stack entry synchronously, leaving the base fragment in place.
	 */
	private void clearFragmentsBackStack() {
		// clear back stack
		this.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Pops one entry at a time until at most to entries remain. popBackStackImmediate runs at
	 * once, so the count is fresh on each check; with 0 already it does nothing.
	 */
	private void clearFragmentsBackStack(int to) {
		while (this.getSupportFragmentManager().getBackStackEntryCount() > to) {
			this.getSupportFragmentManager().popBackStackImmediate();
		}
	}

	/**
	 * Swaps fragment into main_scene with the shared animations and records newSelection. A call
	 * whose selection equals actualIdSelected returns before building a transaction.
	 */
	private void transitToFragment(Fragment fragment, boolean hasToAddToBackStack, int newSelection) {
		if (this.actualIdSelected == newSelection) {
			return;
		}

		FragmentTransaction ftr = this.getSupportFragmentManager().beginTransaction();
		ftr.setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit);

		// Replace whatever is in the fragment_container view with this
		// fragment,
		// and add the transaction to the back stack if needed
		ftr.replace(R.id.main_scene, fragment);

		// Without a back stack entry the new fragment becomes the base screen, and back will offer
		// to exit instead of returning.
		if (hasToAddToBackStack) {
			ftr.addToBackStack(null);
		}
		this.actualIdSelected = newSelection;

		// Commit the transaction
		ftr.commit();
	}

	/**
	 * Opens the speed details over the status screen; if the last reported test has finished, the
	 * gauge is hidden from the start.
	 */
	@Override
	public void showDetailedSpeedMeasurements() {
		TestSpeedDetailsFragment detail = new TestSpeedDetailsFragment();
		if (isIternetTestFinished) {
			detail.hideGaugeOnCreate();
		}
		this.transitToFragment(detail, true, -1);
		setTitle(R.string.mb_testspeed_detail);
	}

	/**
	 * Request code for the phone-state permission asked for by the connection info screen;
	 * distinct from PERMISSIONS_REQUEST_CELL so onRequestPermissionsResult can tell which screen
	 * to open.
	 */
	private static final int PERMISSIONS_REQUEST = 32;

	/**
	 * Opens the connection info screen when READ_PHONE_STATE is granted; if not, explains why in a
	 * dialog and requests it, and the screen opens from onRequestPermissionsResult once granted.
	 */
	@Override
	public void showDetailConnectionInfo() {

		List<String> permissionsNeeded = new ArrayList<>();

		final List<String> permissionsList = new ArrayList<>();
		addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE);

		// The phone label is added in every case, so whenever the permission is missing the dialog
		// below is shown.
		permissionsNeeded.add(getResources().getString(R.string.permission_phone));

		if (permissionsList.size() > 0) {
			if (permissionsNeeded.size() > 0) {
				// The message is the explanation text followed by the needed labels joined with ",
				// "; with one label it is the explanation plus "phone" label text.
				String message = getResources().getString(R.string.permission_connection_info)+ permissionsNeeded.get(0);

				for (int i = 1; i < permissionsNeeded.size(); i++)
					message = message + ", " + permissionsNeeded.get(i);

				showMessageOKCancel(getResources().getString(R.string.permission_title),
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(MainUIActivity.this, permissionsList.toArray(new String[permissionsList.size()]),
										PERMISSIONS_REQUEST);
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Toast.makeText(MainUIActivity.this, getResources().getString(R.string.permission_connection_info_denied),
										Toast.LENGTH_SHORT).show();
							}
						});
				return;
			}
		} else {
			ConnectionDetailInfoMain detail = new ConnectionDetailInfoMain();
			// Goes through manageFragmentTransition so this screen replaces any other menu screen
			// over the base; choosing it while it is already shown does nothing.
			this.manageFragmentTransition(detail, R.id.action_connection_info, this.actualIdSelected);

			setTitle(R.string.mb_connection_info);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {

			// Each request asks for a single permission, so grantResults[0] is its result; an
			// interrupted request delivers no result and counts as denied. The fragment change is
			// posted to the handler so it runs after this callback has returned.
			case PERMISSIONS_REQUEST_CELL: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							CellDetailInfoMain info = new CellDetailInfoMain();

							MainUIActivity.this.transitToFragment(info, true, -1);

							setTitle(R.string.mb_connection_cell_info);
						}
					});
				} else
					Toast.makeText(this, getResources().getString(R.string.permission_connection_info_denied),
							Toast.LENGTH_SHORT).show();
				break;
			}

			case PERMISSIONS_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							ConnectionDetailInfoMain detail = new ConnectionDetailInfoMain();
							MainUIActivity.this.manageFragmentTransition(detail, R.id.action_connection_info, MainUIActivity.this.actualIdSelected);

							setTitle(R.string.mb_connection_info);
						}
					});
				} else
					Toast.makeText(this, getResources().getString(R.string.permission_connection_info_denied),
							Toast.LENGTH_SHORT).show();
				break;
			}
			// Codes this activity did not issue, such as those from fragments, are passed on.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Builds a dialog that cannot be dismissed by back or an outside tap, so the user must choose
	 * OK or Cancel and one of the two listeners runs.
	 */
	public void showMessageOKCancel(String title, String message, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainUIActivity.this);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.generalOk), listener)
				.setNegativeButton(getResources().getString(R.string.generalCancel), cancelListener);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Adds permission to the list when it is not granted. Returns false only when it is missing
	 * and the system reports no rationale should be shown, which includes before the first
	 * request; returns true otherwise.
	 */
	private boolean addPermission(List<String> permissionsList, String permission) {
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			// Check for Rationale Option
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
				return false;
		}
		return true;
	}

	/**
	 * Request code for the permission asked for by the cell info screen.
	 */
	private static final int PERMISSIONS_REQUEST_CELL = 16;

	/**
	 * Opens the cell info screen, first explaining and requesting READ_PHONE_STATE when
	 * addPermission reports false. In every other case the screen opens directly, passing -1 as
	 * its selection.
	 */
	@SuppressLint("NewApi")
	@Override
	public void showCellInfo() {

		List<String> permissionsNeeded = new ArrayList<>();

		final List<String> permissionsList = new ArrayList<>();
		// The label is only added on a false result, so the dialog condition below depends on
		// addPermission's return value, not only on whether the permission is missing.
		if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
			permissionsNeeded.add(getResources().getString(R.string.permission_phone));

		if (permissionsList.size() > 0 && permissionsNeeded.size() > 0) {
			String message = getResources().getString(R.string.permission_connection_info) + permissionsNeeded.get(0);
			for (int i = 1; i < permissionsNeeded.size(); i++)
				message = message + ", " + permissionsNeeded.get(i);
			showMessageOKCancel(getResources().getString(R.string.permission_title),
					message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(MainUIActivity.this, permissionsList.toArray(new String[permissionsList.size()]),
									PERMISSIONS_REQUEST_CELL);
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(MainUIActivity.this, getResources().getString(R.string.permission_connection_info_denied),
									Toast.LENGTH_SHORT).show();
						}
					});
		} else {
			CellDetailInfoMain info = new CellDetailInfoMain();

			this.transitToFragment(info, true, -1);

			setTitle(R.string.mb_connection_cell_info);
		}
	}

	@Override
	public void onBackPressed() {
		// A pop back to the base screen resets the selection and title to the test screen. With an
		// empty back stack, the user confirms before finishing instead.
		if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
			super.onBackPressed();
			if (this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
				actualIdSelected = R.id.action_test;
				setTitle(R.string.mb_test);
			}
		} else {
			// Uses the platform dialog builder, not the support one. Every % in the message is
			// replaced with the app name.
			final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.exitDialogMessage).replace("%", getString(R.string.app_name)))
					.setCancelable(true)
					.setNegativeButton(R.string.exitDialogYes, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							MainUIActivity.this.finish();
						}
					})
					.setPositiveButton(R.string.exitDialogNo, null);
			builder.show();
		}

		// Close drawer
		if (drawerLayout.isDrawerOpen(drawerLinearLayout)) {
			drawerLayout.closeDrawer(drawerLinearLayout);
		}
	}


	/**
	 * Brings in a top-level menu screen: every back stack entry is popped, then fragment is added
	 * with one entry, so back always leads to the base screen. Example: from History with one
	 * entry, choosing About pops History and pushes About, leaving one entry.
	 */
	private void manageFragmentTransition(Fragment fragment, int itemId, int oldItemId) {
		if (oldItemId != itemId) {
			clearFragmentsBackStack(0);

			transitToFragment(fragment, true, itemId);
		}
	}

	/**
	 * Position of the item in the top drawer menu that onAvatarClick dispatches.
	 */
	private static final int AVATAR_MENU_POSITION = 6;

	/**
	 * Central dispatcher for toolbar, drawer and avatar choices; every item id, known or not, is
	 * reported as handled by returning true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_connection_info:
				showDetailConnectionInfo();
				break;
			case R.id.action_settings:
				Intent i = new Intent(this, SettingsActivity.class);
				// Started with request code 1, the same value onActivityResult forwards to the
				// current fragment.
				startActivityForResult(i, 1);
				break;
			case R.id.action_about:
				manageFragmentTransition(new AboutFragment(), item.getItemId(), this.actualIdSelected);
				break;
			// Returning to the test screen pops the whole back stack and installs a fresh status
			// fragment as the base, with no entry, so back from it offers to exit.
			case R.id.action_test:
				if (actualIdSelected != item.getItemId()) {
					clearFragmentsBackStack();

					this.transitToFragment(new MainStatusFragment(), false, item.getItemId());
				}
				break;
			case R.id.action_extreme_test:
				manageFragmentTransition(new ExtremeTestSettingFragment(), item.getItemId(), this.actualIdSelected);
				break;
			case R.id.action_history:
				manageFragmentTransition(new HistoryFragment(), item.getItemId(), this.actualIdSelected);
				break;
			case R.id.action_nearest_wifi:
				manageFragmentTransition(new NearestWifiFragment(), item.getItemId(), this.actualIdSelected);
				break;
			case R.id.action_export:
				manageFragmentTransition(new DataManagementFragment(), item.getItemId(), this.actualIdSelected);
				break;
			case R.id.action_contributors:
				manageFragmentTransition(new ContributorsFragment(), item.getItemId(), this.actualIdSelected);
				break;
			case R.id.action_avatar:
				manageFragmentTransition(new AvatarFragmentMain(), item.getItemId(), this.actualIdSelected);
				break;
		}

		return true;
	}

	/**
	 * Navigation list callbacks are accepted without any action.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return true;
	}

	@Override
	public void onMessageReceived(Message msg) {
		// Only tracks whether an internet test is running. A failed start also counts as finished,
		// so the details screen hides its gauge.
		switch (msg.what) {
			// internet test command
			case ISignalMonitoringMessages.MSG_INTERNET_GET_TESTSUITE_STATUS: {

				// Both stopped and started mean no finished result is available, so the flag is
				// cleared in either case.
				switch (msg.arg1) {
					case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STOPPED:
					case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STARTED:
						isIternetTestFinished = false;
						break;
					case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_FINISHED:
						isIternetTestFinished = true;
						break;
				}
			}
			break;
			// internet test finished with error
			case ISignalMonitoringMessages.MSG_INTERNET_TESTSUITE_START_FAILED:
				isIternetTestFinished = true;
				// A failed start is also shown to the user through the application's error dialog.
				SmartMonitorApplication.interpretErrorAndShowDialog(this, msg);
				break;
		}

	}

	/**
	 * Logs every result code; only the avatar codes are passed on.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("Image", "onActivityResult called" + String.valueOf(requestCode));
		// The avatar screen's codes (1 to 3) are forwarded to the fragment currently in main_scene.
		// Settings is started with code 1, so its result reaches that fragment too.
		if (requestCode == AvatarFragmentBase.IMAGE_PICKER_SELECT || requestCode == AvatarFragmentBase.REQUEST_IMAGE_CAPTURE
				|| requestCode == AvatarFragmentBase.REQUEST_CROP_ICON) {
			// Looks up whatever fragment currently fills main_scene; with none, the result is
			// dropped.
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_scene);
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Binds one drawer list to its adapter so a click position can be turned into that menu's item
	 * and handed to selectItem.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		private MenuDrawerAdapter adapter;

		private ListView listView;

		public DrawerItemClickListener(MenuDrawerAdapter adapter, ListView listView) {
			this.adapter = adapter;
			this.listView = listView;
		}

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			selectItem(adapter, listView, position);
		}
	}
}

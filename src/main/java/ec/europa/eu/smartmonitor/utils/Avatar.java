/*
 * Keeps one process-wide avatar profile: the username, password, past-association flag and
 * logged-in state are stored in the default SharedPreferences, and two bitmaps are stored as PNG
 * files in app-private storage. Data comes in through loadAvatarInfo (a server response) or
 * setAvatarIcon (a pending image). save writes it, reload restores it and delete wipes it, and
 * each of these three then notifies the registered observers. In test mode every key and file name
 * gets a "test." prefix, so test data stays apart from real data. getDeviceList and getStatDevices
 * turn the last loaded response into display rows.
 */
package ec.europa.eu.smartmonitor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.common.helpers.ConfigurationHelper;
import ec.europa.eu.smartmonitor.common.helpers.ISO8601;
import ec.europa.eu.smartmonitor.rest.gson.AvatarDevice;
import ec.europa.eu.smartmonitor.rest.gson.AvatarInfoResponse;
import ec.europa.eu.smartmonitor.rest.gson.AvatarLink;
import ec.europa.eu.smartmonitor.rest.gson.AvatarStat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Avatar {

	//SharedPreferences preference keys
	private static final String PREF_USERNAME = "avatar.username";
	/**
	 * These keys always pass through getPreferenceString, so in test mode they become, for
	 * example, "test.avatar.username".
	 */
	private static final String PREF_PASSWORD = "avatar.password";
	private static final String PREF_ANONYMOUS = "avatar.anonymous";
	private static final String PREFS_IS_LOGGED_IN = "preferences.isloggedin";

	//Local storage preference keys
	private static final String AVATAR_SAVED_IMAGE = "avatar_saved.png";
	/**
	 * The saved file holds the confirmed icon, the curr file holds the pending icon written by
	 * setAvatarIcon, and the temp name is used in the public Pictures directory.
	 */
	private static final String AVATAR_CURRENT_IMAGE = "avatar_curr.png";
	private static final String AVATAR_TEMPORARY_IMAGE = "avatar_temp.png";

	/**
	 * Created lazily by getInstance; the context of the first caller is the one kept.
	 */
	protected static Avatar instance;

	public String avatarUserName;
	public String avatarPassword;
	public boolean avatarAssociatePast;
	/**
	 * Becomes true only when loadAvatarInfo accepts a response; delete resets it.
	 */
	public boolean avatarIsLoaded = false;
	public boolean isLoggedIn;

	private Context context;
	/**
	 * avatarIcon is the confirmed icon backed by the saved file, and avatarCurrentIcon is the
	 * pending one that save promotes.
	 */
	private Bitmap avatarIcon;
	private Bitmap avatarCurrentIcon;
	private AvatarInfoResponse info;

	/**
	 * Guards only the observers list.
	 */
	private final Object MUTEX = new Object();
	private List<IAvatarObserver> observers;


	private Avatar(Context context) {
		this.context = context;
		this.observers = new ArrayList<>();

		// Runs reload so the fields match stored preferences as soon as the singleton exists.
		reload();
	}

	/**
	 * Gets the reference
	 *
	 * @param context Any context
	 * @return The reference
	 */
	public static Avatar getInstance(Context context) {
		// Later calls ignore their context argument and return the existing instance.
		if (instance == null)
			instance = new Avatar(context);

		return instance;
	}

	/**
	 * Loads an {@link AvatarInfoResponse} into to the reference
	 * @param info The avatar info
	 */
	public void loadAvatarInfo(AvatarInfoResponse info) {
		// A response without a username is ignored entirely: no field changes, no save and no
		// notification.
		if (info.username == null || info.username.isEmpty())
			return;

		avatarUserName = info.username.trim();
		avatarIcon = info.getImage();
		// Setting the pending icon makes the following save write this image to the saved file.
		avatarCurrentIcon = info.getImage();
		this.info = info;
		isLoggedIn = true;
		avatarIsLoaded = true;

		save();
	}

	/**
	 * Save the configuration params stored in the reference
	 */
	public void save() {
		//Get the preferences editor
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();

		boolean isTest = ConfigurationHelper.isApplicationRunningInTest(context);

		editor.putString(getPreferenceString(PREF_USERNAME, isTest), avatarUserName.trim());
		editor.putString(getPreferenceString(PREF_PASSWORD, isTest), avatarPassword.trim());
		editor.putBoolean(getPreferenceString(PREF_ANONYMOUS, isTest), avatarAssociatePast);
		editor.putBoolean(getPreferenceString(PREFS_IS_LOGGED_IN, isTest), isLoggedIn);

		// Only a pending icon triggers image work: it becomes the confirmed icon, is written to
		// the saved file, and the curr file is deleted. The pending reference itself stays set, so
		// getAvatarIcon(true) still returns it.
		if (avatarCurrentIcon != null) {
			avatarIcon = avatarCurrentIcon;

			//Save the image
			savePrivateImage(avatarIcon, getPreferenceString(AVATAR_SAVED_IMAGE, isTest));

			//Remove the old one
			context.deleteFile(getPreferenceString(AVATAR_CURRENT_IMAGE, isTest));
		}

		//Save
		editor.apply();

		//Notify our callbacks
		notifyObservers();
	}

	/**
	 * Deletes the configuration params stored in the reference
	 */
	public void delete() {
		//Get the preferences editor
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();

		boolean isTest = ConfigurationHelper.isApplicationRunningInTest(context);

		avatarUserName = "";
		avatarPassword = "";
		avatarIsLoaded = false;
		isLoggedIn = false;

		editor.remove(getPreferenceString(PREF_USERNAME, isTest));
		editor.remove(getPreferenceString(PREF_PASSWORD, isTest));
		editor.remove(getPreferenceString(PREF_ANONYMOUS, isTest));
		editor.remove(getPreferenceString(PREFS_IS_LOGGED_IN, isTest));

		// Each image file is deleted only if its bitmap is currently held in memory.
		if (avatarCurrentIcon != null) {
			avatarCurrentIcon = null;

			//Remove the image file
			context.deleteFile(getPreferenceString(AVATAR_CURRENT_IMAGE, isTest));
		}

		if (avatarIcon != null) {
			avatarIcon = null;

			//Remove the image file
			context.deleteFile(getPreferenceString(AVATAR_SAVED_IMAGE, isTest));
		}
		//Save
		editor.apply();

		//Notify our callbacks
		notifyObservers();
	}

	/**
	 * Reload the configuration params stored in the reference
	 */
	public void reload() {
		//Get the preferences
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		boolean isTest = ConfigurationHelper.isApplicationRunningInTest(context);

		// When the keys are missing, for example on first launch, these default to false and "".
		isLoggedIn = settings.getBoolean(getPreferenceString(PREFS_IS_LOGGED_IN, isTest), false);
		avatarUserName = settings.getString(getPreferenceString(PREF_USERNAME, isTest), "");

		//Try and remove the temporary file, just to make sure
		context.deleteFile(getPreferenceString(AVATAR_CURRENT_IMAGE, isTest));
		//Try and load that file into  the current bitmap
		avatarCurrentIcon = loadBitmap(getPreferenceString(AVATAR_CURRENT_IMAGE, isTest));

		// Only a logged-in state restores the password, flag and confirmed icon; otherwise the
		// saved image file is removed.
		if (isLoggedIn) {
			avatarIcon = loadBitmap(getPreferenceString(AVATAR_SAVED_IMAGE, isTest));
			avatarPassword = settings.getString(getPreferenceString(PREF_PASSWORD, isTest), "");
			avatarAssociatePast = settings.getBoolean(getPreferenceString(PREF_ANONYMOUS, isTest), false);
		} else
			//Remove any saved files
			context.deleteFile(getPreferenceString(AVATAR_SAVED_IMAGE, isTest));

		//Notify our callbacks
		notifyObservers();
	}

	/**
	 * Gets the avatar icon. Falls back to the default avatar background
	 * when no icon is available.
	 *
	 * @return The current avatar icon
	 */
	public Bitmap getAvatarIcon(boolean preferCurrent) {
		// Order of choice: the pending icon if preferCurrent is set and one exists, then the
		// confirmed icon, then the decoded default drawable, or null if decoding throws. For
		// example, preferCurrent false with only a pending icon gives the default background.
		Bitmap ret;

		if (preferCurrent && avatarCurrentIcon != null)
			ret = avatarCurrentIcon;
		else if (avatarIcon != null)
			return avatarIcon;
		else {
			ret = null;
			try{
				ret = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_background);
			} catch (Exception ex) {

			}
		}

		return ret;
	}

	/**
	 * Set the current avatar icon (bitmap)
	 *
	 * @param icon The new avatar icon
	 */
	public void setAvatarIcon(Bitmap icon) {
		// Writes the pending file and keeps the bitmap; preferences are untouched and observers
		// are not told until save runs.
		boolean isTest = ConfigurationHelper.isApplicationRunningInTest(context);
		savePrivateImage(icon, getPreferenceString(AVATAR_CURRENT_IMAGE, isTest));
		avatarCurrentIcon = icon;
	}

	/**
	 * Writes a PNG at quality 100 to the public Pictures file; an IOException is printed and
	 * otherwise swallowed.
	 */
	public void savePublicImage(Bitmap image) {

		try {
			File pictureFile = getPublicImageFile();
			FileOutputStream fos = new FileOutputStream(pictureFile);
			image.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the same public file; the result of delete is ignored.
	 */
	public void deleteTemporaryImage() {
		File file = getPublicImageFile();
		file.delete();
	}

	public File getPublicImageFile() {
		boolean isTest = ConfigurationHelper.isApplicationRunningInTest(context);

		File path = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES);
		// The file lives in the shared external Pictures directory under the possibly prefixed
		// temp name.
		return new File(path, getPreferenceString(AVATAR_TEMPORARY_IMAGE, isTest));
	}

	/**
	 * Returns null when the private file is missing, since openFileInput throws
	 * FileNotFoundException, an IOException, or when decodeStream cannot decode it.
	 */
	public Bitmap loadBitmap(String picName) {
		Bitmap b = null;
		try {
			FileInputStream fis = context.openFileInput(picName);
			b = BitmapFactory.decodeStream(fis);
			fis.close();

		}
		catch (IOException e) { }
		return b;
	}

	private void savePrivateImage(Bitmap bitmap, String picName) {
		// A null bitmap writes nothing; otherwise the private file is overwritten, and write
		// errors are ignored.
		if (bitmap != null) {
			try {
				FileOutputStream fos = context.openFileOutput(picName, Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (IOException e) { }
		}
	}

	/**
	 * Gives one row per link, in link order, or an empty list before any response is loaded.
	 */
	public List<DeviceListItem> getDeviceList() {
		List<DeviceListItem> ret = new ArrayList<>();

		if (this.info == null)
			return ret;

		for (AvatarLink link : this.info.links) {

			DeviceListItem item = findDevice(link.deviceid, link.devicehash);
			item.deviceName = link.devicename;

			// A start or end time that fails to parse leaves since or to as null.
			try {
				item.since = ISO8601.toDate(link.starttime);
			} catch (ParseException ex) {
				item.since = null;
			}

			try {
				item.to = ISO8601.toDate(link.endtime);
			} catch (ParseException ex) {
				item.to = null;
			}

			ret.add(item);
		}
		return ret;
	}

	/**
	 * Flattens the stats into sections: an "all devices" separator followed by the account-wide
	 * stats, then, for each link, a separator with the device name followed by that device's
	 * stats. Two links give three separators.
	 */
	public List<StatListItem> getStatDevices(Context appContext) {
		List<StatListItem> ret = new ArrayList<>();

		if (this.info == null)
			return ret;

		{
			//Add the All Devices and generated stats
			StatListItem statAll = new StatListItem();
			statAll.deviceDisplayName = appContext.getString(R.string.fragment_avatar_data_tab_stats_alldevice);
			statAll.isSeparator = true;
			ret.add(statAll);
			ret.addAll(getStatList(null, appContext));
		}

		for (AvatarLink link : this.info.links) {
			//Add the device and generated stats
			StatListItem statDev = new StatListItem();
			statDev.deviceDisplayName = link.devicename;
			statDev.isSeparator = true;
			ret.add(statDev);
			ret.addAll(getStatList(link.devicehash, appContext));
		}
		return ret;
	}

	public List<StatListItem> getStatList(String deviceHash, Context appContext) {
		List<StatListItem> ret = new ArrayList<>();

		if (this.info == null)
			return ret;

		for (AvatarStat stat : this.info.stats) {
			// A null deviceHash selects only stats without a device hash; otherwise the hash must
			// match exactly.
			if ( (stat.devicehash == null && deviceHash == null) ||
			     (stat.devicehash != null && stat.devicehash.equals(deviceHash))) {

				StatListItem item = new StatListItem();

				// A missing or empty mode means all-time; an unrecognised mode leaves statName
				// null.
				if (stat.mode != null && !stat.mode.isEmpty()) {
					switch (stat.mode.toUpperCase(Locale.getDefault())) {
						case "YEAR":
							item.statName = appContext.getString(R.string.fragment_avatar_data_tab_stats_lastYear);
							break;
						case "MONTH":
							item.statName = appContext.getString(R.string.fragment_avatar_data_tab_stats_lastMonth);
							break;
						case "WEEK":
							item.statName = appContext.getString(R.string.fragment_avatar_data_tab_stats_lastWeek);
							break;
						case "DAY":
							item.statName = appContext.getString(R.string.fragment_avatar_data_tab_stats_lastDay);
							break;
						default:
							break;
					}
				} else {
					item.statName = appContext.getString(R.string.fragment_avatar_data_tab_stats_allTime);
				}

				// The measure count is cell plus wifi: cell 3, wifi 4, tests 2 and points 50 give
				// "7 measure, 2 test, 50pts".
				item.valueInString = String.format("%d measure, %d test, %dpts",
					stat.cell + stat.wifi, stat.tests, stat.points);

				ret.add(item);
			}
		}

		return ret;
	}

	/**
	 * Always returns an item carrying deviceId. Hardware fields stay null when no device matches,
	 * and if several match, the last one wins. Needs info to be non-null, which its caller checks.
	 */
	private DeviceListItem findDevice(int deviceId, String deviceHash) {
		DeviceListItem item = new DeviceListItem();
		item.deviceId = deviceId;

		for (AvatarDevice device : this.info.devices) {
			if (device.hash.equals(deviceHash)) {
				item.osVersion = device.osversion;
				item.osName = device.osname;
				item.model = device.model;
				item.hardware = device.hardware;
			}
		}
		return item;
	}

	private String getPreferenceString(String prefName, boolean useTest) {
		// For example, "avatar_saved.png" becomes "test.avatar_saved.png" in test mode.
		return useTest ? "test." + prefName : prefName;
	}

	// Observer design pattern
	public void register(IAvatarObserver obj) {
		// A null observer is rejected; an observer already present (by equals) is not added twice.
		if (obj == null) {
			throw new NullPointerException("Null Observer");
		} synchronized (this.MUTEX) {
			if (!this.observers.contains(obj)) {
				this.observers.add(obj);
			}
		}
	}

	public void unRegister(IAvatarObserver obj) {
		if (obj == null) {
			throw new NullPointerException("Null Observer");
		}
		synchronized (this.MUTEX) {
			this.observers.remove(obj);
		}
	}

	public void notifyObservers() {
		List<IAvatarObserver> observersLocal;

		// Callbacks run on a snapshot outside the lock, so an observer may register or unregister
		// during onAvatarChanged without disturbing this loop; they run on the caller's thread.
		synchronized (this.MUTEX) {
			observersLocal = new ArrayList<>(this.observers);
		}
		for (IAvatarObserver obj : observersLocal) {
			obj.onAvatarChanged(this);
		}
	}

	public interface IAvatarObserver {
		void onAvatarChanged(Avatar avatar);
	}

	/**
	 * A non-static inner class, so each instance is tied to an Avatar; rows are filled by
	 * getDeviceList.
	 */
	public class DeviceListItem {
		public String deviceName;
		public String osVersion;
		public String osName;
		public String model;
		public String hardware;
		public int deviceId;
		public Date since;
		public Date to;
	}

	/**
	 * Separator rows set deviceDisplayName and isSeparator, while stat rows set statName and
	 * valueInString.
	 */
	public class StatListItem {
		public String deviceDisplayName;
		public String statName;
		public String valueInString;
		public boolean isSeparator;
	}
}

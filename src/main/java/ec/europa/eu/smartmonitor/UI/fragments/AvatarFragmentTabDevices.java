/*
 * Shows the avatar's linked devices in a two-line list: the device name on top, then model, OS
 * name and version and the linked period in the locale's medium date format. The layout is
 * inflated in onCreateView and filled in onActivityCreated from
 * Avatar.getInstance(activity).getDeviceList().
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.utils.Avatar;

import java.text.DateFormat;
import java.util.Date;

/**
 * Lists the devices linked to the avatar: name, then model, system and the linked period.
 */
public class AvatarFragmentTabDevices extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_avatar_tab_devices, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View v = this.getView();
		Activity activity = this.getActivity();

		// Without a view or an activity the list is left empty.
		if (v != null && activity != null) {
			ListView listView = (ListView) v.findViewById(R.id.device_listview);
			listView.setAdapter(new ArrayAdapter<Avatar.DeviceListItem>(activity, android.R.layout.simple_list_item_2,
					android.R.id.text1, Avatar.getInstance(activity).getDeviceList()) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// super.getView reuses or inflates the row and writes the item's toString into
					// text1; the next lines overwrite that text.
					View row = super.getView(position, convertView, parent);
					Avatar.DeviceListItem item = getItem(position);
					((TextView) row.findViewById(android.R.id.text1)).setText(item.deviceName);
					((TextView) row.findViewById(android.R.id.text2)).setText(item.model + " - " + item.osName + " "
							+ item.osVersion + " (" + format(item.since) + " - " + format(item.to) + ")");
					return row;
				}
			});
		}
	}

	/**
	 * A null date gives empty text, so a device with no end date shows as "(<since> - )".
	 */
	private static String format(Date date) {
		return date == null ? "" : DateFormat.getDateInstance().format(date);
	}
}

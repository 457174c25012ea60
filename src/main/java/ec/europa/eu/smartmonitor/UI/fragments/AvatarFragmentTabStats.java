/*
 * Lists avatar statistics, grouped by device, in a ListView. Once the activity exists, the
 * fragment asks the Avatar singleton for a flat list of StatListItem entries and binds them
 * through a private adapter. Entries marked as separators become header rows with the device's
 * display name. Every other entry becomes a row with a statistic name and its value, already
 * formatted as text.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.utils.Avatar;

import java.util.List;

public class AvatarFragmentTabStats extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_avatar_tab_stats, container, false);
				
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		View v = this.getView();
		Activity activity = this.getActivity();
		
		// Both are needed: the view holds the list, and the activity is passed to the Avatar
		// lookup and to the adapter.
		if(v != null && activity != null){
			ListView listView = (ListView) this.getView().findViewById(R.id.stat_listview);
			
			// The statistics are read once, when the activity is created.
			List<Avatar.StatListItem> list = Avatar.getInstance(activity).getStatDevices(activity);
			
			AvatarStatAdapter adapter = new AvatarStatAdapter(activity, list);
			
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Keeps the given list reference and an activity whose layout inflater builds each row.
	 */
	private class AvatarStatAdapter extends BaseAdapter {
		
		private List<Avatar.StatListItem> items; 
		private Activity activity;

		public AvatarStatAdapter(Activity activity, List<Avatar.StatListItem> list){
			this.activity = activity;
			this.items = list;
		}
	
		@Override
		public int getCount() {
			// items must not be null; an empty list gives an empty ListView.
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// it has no real id's. it requires the position
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = activity.getLayoutInflater();

			Avatar.StatListItem item = items.get(position);
			View view = null;

			// isSeparator decides the layout: separator rows show only deviceDisplayName, and stat
			// rows show statName and valueInString.
			if(item.isSeparator){
				view = inflater.inflate(R.layout.fragment_avatar_tab_stat_separator, parent, false);
			
				TextView titleText = (TextView) view.findViewById(R.id.stat_separator_text);
				
				if (titleText != null) {
					titleText.setText(item.deviceDisplayName);
				}
			}else{
				view = inflater.inflate(R.layout.fragment_avatar_tab_stat_item, parent, false);
				
				TextView nameText = (TextView) view.findViewById(R.id.stat_name);
				if (nameText != null) {
					nameText.setText(item.statName);
				}
				TextView valueText = (TextView) view.findViewById(R.id.stat_value);
				if (valueText != null) {
					valueText.setText(item.valueInString);
				}
				
			}
			
			return view;
		}
		
	}
}

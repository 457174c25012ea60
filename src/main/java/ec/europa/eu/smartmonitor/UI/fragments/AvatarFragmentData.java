/*
 * Inflates the avatar data layout and gives its pager an AvatarViewPagesAdapter built with two tab
 * titles taken from string resources and their count. The child fragment manager is passed, so the
 * tab fragments belong to this fragment and not to the activity.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.adapters.AvatarViewPagesAdapter;

/**
 * The data part of the logged-in avatar screen: a pager with the devices and the stats tabs.
 */
public class AvatarFragmentData extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_avatar_data, container, false);

		CharSequence[] titles = { getString(R.string.avatar_data_tab_devices), getString(R.string.avatar_data_tab_stats) };
		ViewPager pager = (ViewPager) v.findViewById(R.id.avatar_data_pager);
		// The count passed is titles.length, which is 2, so adding a title here also adds a page.
		pager.setAdapter(new AvatarViewPagesAdapter(getChildFragmentManager(), titles, titles.length));

		return v;
	}
}

package ec.europa.eu.smartmonitor.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ec.europa.eu.smartmonitor.UI.fragments.AvatarFragmentTabDevices;
import ec.europa.eu.smartmonitor.UI.fragments.AvatarFragmentTabStats;

/**
 * This view pager represents the two avatar tabs: devices and stats
 */
public class AvatarViewPagesAdapter extends FragmentStatePagerAdapter {
	
	//Titles for the tabs
	CharSequence Titles[]; 
	
	int NumbOfTabs;
	
	/**
	 * Titles needs at least mNumbOfTabsumb entries, because getPageTitle indexes it for every
	 * position below getCount.
	 */
	public AvatarViewPagesAdapter(FragmentManager fm,CharSequence mTitles[], int mNumbOfTabsumb) {
		super(fm);
		this.Titles = mTitles;
		this.NumbOfTabs = mNumbOfTabsumb;
	}

	@Override
	public Fragment getItem(int position) {
		
		// Only position 0 gives the devices tab. Every other position gets a new stats fragment,
		// so a count above two repeats the stats tab.
		Fragment fragment = null;
		
		if(position == 0) // if the current page is 0 we'll return the AvatarFragmentTabDevices class
		{
			fragment = new AvatarFragmentTabDevices();
		}
		else
		{
			fragment = new AvatarFragmentTabStats();
		}

		return fragment;
	}
	
	// This method return the titles for the Tabs in the Tab Strip
	@Override
	public CharSequence getPageTitle(int position) {
		return Titles[position];
	}
	
	// This function returns the number of tabs
	@Override
	public int getCount() {
		return NumbOfTabs;
	}

}

/*
 * Hosts a login tab and an account-creation tab in a FragmentTabHost and gives both child
 * fragments the listener set on this fragment. The tab host creates the child fragments itself, so
 * the listener is handed over later. After resume and after each tab change, a delayed task looks
 * the children up by their tab tags and calls setListener on each one it finds.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import ec.europa.eu.smartmonitor.R;

public class AvatarFragmentTabs extends Fragment implements TabHost.OnTabChangeListener {
	
	IAvatarFragmentStateListener listener;
	
	public void setListener(IAvatarFragmentStateListener listener){
		this.listener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		FragmentTabHost tabHost = new FragmentTabHost(getActivity());
		// Inflating into tabHost attaches the layout and returns tabHost itself, so v is the host.
		View v = inflater.inflate(R.layout.fragment_avatar_tabs, tabHost);
		
		tabHost.setup(this.getActivity(), this.getChildFragmentManager(), R.id.realtabcontent);
		
		// The same string serves as tab tag and label; setSubListeners relies on this tag to find
		// the fragment.
		TabHost.TabSpec tablogin = tabHost.newTabSpec(getString(R.string.fragment_avatar_tab_login)).setIndicator(getString(R.string.fragment_avatar_tab_login));
	    tabHost.addTab(tablogin, AvatarFragmentLogin.class, null);
	    
		TabHost.TabSpec tabcreate = tabHost.newTabSpec(getString(R.string.fragment_avatar_tab_create)).setIndicator(getString(R.string.fragment_avatar_tab_create));
	    tabHost.addTab(tabcreate, AvatarFragmentCreate.class, null);

	    tabHost.setOnTabChangedListener(this);
	    
	    return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume(){
		super.onResume();

		// Flushes pending child transactions so the tab fragments exist before the lookup.
		getChildFragmentManager().executePendingTransactions();
		
		delaySetSubListeners();
	}
	
	private void setSubListeners(){
		// A tab that has never been shown has no fragment yet and is skipped; it gets its listener
		// after a later tab change.
		AvatarFragmentLogin loginFrag = (AvatarFragmentLogin) getChildFragmentManager().findFragmentByTag(getString(R.string.fragment_avatar_tab_login));
		if(loginFrag != null)
			loginFrag.setListener(listener);
		AvatarFragmentCreate createFrag = (AvatarFragmentCreate) getChildFragmentManager().findFragmentByTag(getString(R.string.fragment_avatar_tab_create));
		if(createFrag != null)
			createFrag.setListener(listener);
	}
	
	/**
	 * Makes two attempts at most: one after 500 ms, and if the fragment is not yet added, one more
	 * 500 ms later (1000 ms in total); after that it stops.
	 */
	private void delaySetSubListeners(){
		final Handler h = new Handler();

		h.postDelayed(new Runnable() {
		    public void run() {
		    	if(AvatarFragmentTabs.this.isAdded())
		    		setSubListeners();
		    	else
		    		h.postDelayed(new Runnable() {
			    	    public void run() {
			    	    	if(AvatarFragmentTabs.this.isAdded())
			    	    		setSubListeners();
			    	    }
			    	}, 500); // not added yet, try once more
		    }
		}, 500); // 0.5s
	}
	
	@Override
	public void onTabChanged(String tabId) {
		delaySetSubListeners();
	}
}

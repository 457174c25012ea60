package ec.europa.eu.smartmonitor.UI.fragments;

import android.support.v4.app.Fragment;

/**
 * A page of NeutralityFragmentPageAdapter, which no screen shows.
 */
public class NeutralityPageFragment extends Fragment {

	public static NeutralityPageFragment newInstance(int page) {
		return new NeutralityPageFragment();
	}
}

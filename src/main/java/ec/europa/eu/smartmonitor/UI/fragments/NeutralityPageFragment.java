package ec.europa.eu.smartmonitor.UI.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * One page of NeutralityFragmentPageAdapter; the page number (from 1) is kept in its arguments.
 */
public class NeutralityPageFragment extends Fragment {

	public static NeutralityPageFragment newInstance(int page) {
		Bundle args = new Bundle();
		args.putInt("page", page);
		NeutralityPageFragment fragment = new NeutralityPageFragment();
		fragment.setArguments(args);
		return fragment;
	}
}

/*
 * Shows the list of past test suites. onCreateView starts a TaskLoader that reads every stored
 * suite id, builds one summary bean per suite off the main thread and, after a one-second pause,
 * shows the list through an ExtremeTestListAdapter in place of the progress layout. Tapping an
 * item reads that suite again, fills a TestSpeedHistoryDetail with it and replaces main_scene with
 * it on the back stack. The list field is written by the background thread and read by
 * onPostExecute and the click handler.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.adapters.ExtremeTestListAdapter;
import ec.europa.eu.smartmonitor.beans.TestHistorySummaryBean;
import ec.europa.eu.smartmonitor.common.helpers.ConfigurationHelper;
import ec.europa.eu.smartmonitor.imlib.db.MeasurementsSqlHelper;
import ec.europa.eu.smartmonitor.imlib.db.dao.TestResultDataSource;
import ec.europa.eu.smartmonitor.imlib.tests.TestSuite;
import ec.europa.eu.smartmonitor.utils.TestHelper;

import java.util.ArrayList;

/**
 * This is the fragment for the test history tab. It shows the list of past tests.
 */
public class HistoryFragment extends Fragment{

	private static final String TAG = HistoryFragment.class.getName();

	private ListView listview;
	private LinearLayout layout;

	/**
	 * Null until the background load calls populateList, which replaces it with a new list.
	 */
	private ArrayList<TestHistorySummaryBean> list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_history, container, false);

		layout = (LinearLayout) v.findViewById(R.id.progressbar_view);
		listview = (ListView) v.findViewById(R.id.history_listview);

		// Load the history in the background
		new TaskLoader().execute(new String[]{});

		// Listener for clicks on the history summaries list items
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

				// Position indexes the same list the adapter was built from.
				if (position >= 0) {
					TestHistorySummaryBean summary = list.get(position);
					if(summary!=null) {
						int suiteId = summary.getTestId();

						// A new data source is opened per tap; the flag from ConfigurationHelper
						// is passed to the helper as it stands.
						TestResultDataSource internetDS = new TestResultDataSource(
								new MeasurementsSqlHelper(getActivity(), ConfigurationHelper.isApplicationRunningInTest(getActivity())));
						TestSuite suite = internetDS.readTestSuite(suiteId);

						TestSpeedHistoryDetail fragment = new TestSpeedHistoryDetail();
						// The activity is passed in because the new fragment is not attached yet.
						fragment.fillResultsWithSuite(suite, getActivity());

						FragmentTransaction ftr = getActivity().getSupportFragmentManager().beginTransaction();

						ftr.setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit,
								R.anim.frag_pop_enter, R.anim.frag_pop_exit);

						ftr.replace(R.id.main_scene, fragment);

						// Puts the list on the back stack so Back returns to it.
						ftr.addToBackStack(null);

						ftr.commit();
					}
				}
            }
        });

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	private void populateList() {
		// A fresh list on each load, so an adapter built earlier keeps the old one.
		list = new ArrayList<TestHistorySummaryBean>();

		loadHistorySummaries();
	}

	private void loadHistorySummaries() {
		// We need a TestResultDataSource, it can be one with any context
		TestResultDataSource internetDS = new TestResultDataSource(
				new MeasurementsSqlHelper(getActivity(), ConfigurationHelper.isApplicationRunningInTest(getActivity())));

		// Clear the list
		list.clear();

		// A null result leaves the list empty.
		long[] tsIds = internetDS.getTestSuiteIdsHistory();
		// Data correctly retrieved
		if(tsIds != null){
			// For each id
			for(long id : tsIds){
				try {
					// Stops early once the fragment is detached, keeping the summaries built so
					// far.
					if(getActivity() == null) {
						return;
					}
					// Retrieve TestSuite object
					TestSuite ts = internetDS.readTestSuite(id);
					// Build a summary of the test suite
					TestHistorySummaryBean hs = TestHelper.buildTestHistorySummaryBean(id, ts, getActivity());
					// Add it to the list
					list.add(hs);
				} catch (Exception e) {
					// A suite that fails to load is logged and skipped, and the loop goes on with
					// the next id.
					Log.e(TAG, "TestSuite with db id " + id + " failed to load.");
				}
			}
		}
	}

	// Loads the history in the background while showing the circular "loading" progress bar
	class TaskLoader extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before loading, hiding the list behind the progress layout.
			layout.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			layout.setVisibility(View.GONE);
			// Built here on the main thread after the list is filled; the result argument is not
			// used.
			ExtremeTestListAdapter adapter = new ExtremeTestListAdapter(getActivity(), list, true);
			listview.setAdapter(adapter);
			listview.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			populateList();
			try {
				// Short pause before the list is shown
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The return value is not read by onPostExecute.
			return null;
		}

	}

}

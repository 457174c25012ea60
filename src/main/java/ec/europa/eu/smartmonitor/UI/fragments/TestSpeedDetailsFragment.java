/*
 * Builds the detailed speed screen from four child fragments: the start/stop control, a speed
 * graph in detail mode, a large speed display and a result list in detail mode with the default
 * rows. This fragment sets nothing up itself and takes no action on service messages.
 * TestControlFragment and TestResultsFragment connect to the service on their own.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.services.ISignalMonitoringMessages;

import java.util.List;

public class TestSpeedDetailsFragment extends ServiceConnectedFragment {

	@Override
	protected void initializeFragmentContents(View parent, Activity activity) {

	}

	@Override
	protected String identifyThis() {
		return this.getClass().getName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_testspeed_detail, container,
				false);
	}

	@Override
	public void onMessageReceived(Message msg) {
		switch (msg.what) {

		case ISignalMonitoringMessages.MSG_INTERNET_GET_TESTSUITE_STATUS:
			int testStatus = msg.arg1;
			break;
		default:
			break;
		}
	}

	public void hideGaugeOnCreate() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Children are added each time the view is created. onDestroyView removes them so that
		// recreating the view doesn't stack duplicates, and replace drops the ones the manager
		// restored after the activity was recreated.
		FragmentTransaction fragTransaction = getChildFragmentManager()
				.beginTransaction();
		// añado el testcontrolfragment
		fragTransaction.replace(R.id.tsd_testcontrol_placeholder,
				new TestControlFragment());
		// añado el gráfico de velocidad en modo detalle
		GraphSpeedFragment gauge = new GraphSpeedFragment();
		gauge.setIsDetail(true);
		fragTransaction.replace(R.id.tsd_gaugefragment_placeholder, gauge);

		TestSpeedFragment tsf = new TestSpeedFragment();
		tsf.setLargeMode(true);
		fragTransaction.replace(R.id.tsd_testSpeed_placeholder, tsf);

		TestResultsFragment testResult = new TestResultsFragment();
		// Rows are registered before the child is attached, so its initialization can show them as
		// defaults; the host activity is passed because the child has none yet.
		testResult.registerDefaultDataToBeShown(getActivity());
		// Detail mode keeps the result list from opening this same screen again on click.
		testResult.setIsDetail(true);
		fragTransaction.replace(R.id.tsd_testResults_placeholder, testResult);

		fragTransaction.commit();

	}

	@Override
	public void onDestroyView() {
		FragmentTransaction ftr = getChildFragmentManager().beginTransaction();
		List<Fragment> allFrags = getChildFragmentManager().getFragments();
		for (Fragment f : allFrags) {
			ftr.remove(f);
		}
		// commitAllowingStateLoss lets the removal go through even after the activity has saved
		// its state, where commit would throw.
		ftr.commitAllowingStateLoss();
		super.onDestroyView();
	}
	

}

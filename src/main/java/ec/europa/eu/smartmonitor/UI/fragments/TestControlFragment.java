/*
 * Drives the single start/stop button. testStatus holds the last suite status from the service,
 * and each click reads it to decide whether to request a start or a stop. On a click the button is
 * disabled with a starting or stopping label. It is re-enabled only when a started, stopped or
 * finished status or a start failure arrives, so no second request can be clicked meanwhile.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.services.ISignalMonitoringMessages;

public class TestControlFragment extends ServiceConnectedFragment {

	private Button btnStartStop;
	private View view;
	/**
	 * Starting at IT_TESTSUITE_STATUS_STOPPED means a click before any status arrives sends
	 * MSG_INTERNET_START_TESTSUITE.
	 */
	private int testStatus = ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STOPPED;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_testcontrol, container, false);
		return view;
	}

	@Override
	public void onMessageReceived(Message msg) {
		switch (msg.what) {
		case ISignalMonitoringMessages.MSG_INTERNET_GET_TESTSUITE_STATUS:
			// Stored before the UI switch, so a later click acts on the newest status even when it
			// matched no case here.
			testStatus = msg.arg1;
			switch (testStatus) {
			case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STOPPED:
			case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_FINISHED:
				prepareUIforTestStopped();
				break;
			case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STARTED:
				prepareUIforTestStarted();
				break;
			case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STARTING:
				prepareUIforStartingTest();
				break;
			case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STOPPING:
				prepareUIforStoppingTest();
				break;
			default:
				break;
			}
			break;
		case ISignalMonitoringMessages.MSG_INTERNET_TESTSUITE_START_FAILED:
			// A failed start brings the button back to its start label and enabled state, so the
			// next click retries.
			testStatus = ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STOPPED;
			prepareUIforTestStopped();
		default:
			break;
		}
	}

	@Override
	protected void initializeFragmentContents(View view, final Activity activity) {
		sendMessageToService(Message.obtain(null, ISignalMonitoringMessages.MSG_INTERNET_GET_TESTSUITE_STATUS, null));

		btnStartStop = (Button) view.findViewById(R.id.extreme_start_test);
		btnStartStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// STOPPING and any unknown status fall to default, so a click then sends nothing.
				switch (testStatus) {
				// detenido
				case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STOPPED:
				case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_FINISHED:
					prepareUIforStartingTest();
					sendMessageToService(Message.obtain(null, ISignalMonitoringMessages.MSG_INTERNET_START_TESTSUITE, null));

					break;
				// en marcha o preparando
				case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STARTED:
				case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STARTING:
					prepareUIforStoppingTest();
					sendMessageToService(Message.obtain(null, ISignalMonitoringMessages.MSG_INTERNET_STOP_TESTSUITE, null));
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	protected String identifyThis() {
		// toString puts the word class before the class name, unlike getName used by the sibling
		// fragments.
		return this.getClass().toString();
	}

	void prepareUIforStoppingTest() {
		btnStartStop.setText(R.string.testcontrol_stopping_test);
		btnStartStop.setEnabled(false);
	}

	void prepareUIforStartingTest() {
		btnStartStop.setText(R.string.testcontrol_starting_test);
		btnStartStop.setEnabled(false);
	}

	void prepareUIforTestStopped() {
		btnStartStop.setEnabled(true);
		btnStartStop.setText(R.string.testcontrol_start_test);
	}

	void prepareUIforTestStarted() {
		btnStartStop.setEnabled(true);
		btnStartStop.setText(R.string.testcontrol_stop_test);
	}

	@Override
	public void onDestroyView() {
		// Clears every child of the container holding the inflated view, not only this view.
		if (view != null) {
			ViewGroup parentViewGroup = (ViewGroup) view.getParent();
			if (parentViewGroup != null) {
				parentViewGroup.removeAllViews();
			}
		}
		btnStartStop = null;
		super.onDestroyView();
	}

}

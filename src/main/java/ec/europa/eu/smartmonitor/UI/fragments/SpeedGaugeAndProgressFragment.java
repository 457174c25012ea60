/*
 * Shows the live speed gauge and progress bar for throughput tests. Suite status messages set the
 * test type, swap the direction icons and grey the area out unless the current test is an upload
 * or download throughput test. Progress messages then feed the bar and the gauge, but only while
 * such a test is current. Stopped, finished and failed-start messages all reset the bar and the
 * gauge to zero.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.app.Activity;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.glib.SpeedGauge;
import ec.europa.eu.smartmonitor.imlib.tests.HttpTest;
import ec.europa.eu.smartmonitor.services.ISignalMonitoringMessages;

import java.util.Map;

public class SpeedGaugeAndProgressFragment extends ServiceConnectedFragment {

	/**
	 * Last test type reported with a started or starting status; isInterestedInProgressInfo
	 * compares it case-insensitively.
	 */
	private String currentTestType;
	private SpeedGauge speedGauge;
	private ImageView leftIcon, rightIcon;
	private ProgressBar progressBar;
	private final Paint greyscalePaint = new Paint();
	/**
	 * SRC_ATOP with an opaque light grey repaints every visible pixel of the icons and bar in that
	 * grey while keeping transparent parts, which gives the inactive look.
	 */
	private final PorterDuffColorFilter greyFilter = new PorterDuffColorFilter(
			0xFFCCCCCC, PorterDuff.Mode.SRC_ATOP);

	private void initVisuals() {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		greyscalePaint.setColorFilter(new ColorMatrixColorFilter(cm));
	}

	private void setProgressAreaActiveStatus(boolean isTestStillOngoing) {
		if (isTestStillOngoing) {
			leftIcon.setColorFilter(null);
			rightIcon.setColorFilter(null);
			progressBar.getProgressDrawable().setColorFilter(null);
		} else {
			leftIcon.setColorFilter(greyFilter);
			rightIcon.setColorFilter(greyFilter);
			progressBar.getProgressDrawable().setColorFilter(greyFilter);
		}
	}

	/**
	 * Upload puts the user icon on the left and the world on the right, and download the reverse,
	 * so the icons show the data's direction. Any other type keeps the previous icons but still
	 * replaces currentTestType.
	 */
	private void typeOfTestChanged(String testType) {
		currentTestType = testType;
		if (testType != null) {
			if (testType.equalsIgnoreCase("upstreamthroughput")) {
				leftIcon.setImageResource(R.drawable.user_black);
				rightIcon.setImageResource(R.drawable.world_black);
			} else if (testType.equalsIgnoreCase("downstreamthroughput")) {
				leftIcon.setImageResource(R.drawable.world_black);
				rightIcon.setImageResource(R.drawable.user_black);
			}
		}
	}

	private boolean isInterestedInProgressInfo() {
		return currentTestType != null
				&& (currentTestType
						.equalsIgnoreCase("upstreamthroughput") || currentTestType
						.equalsIgnoreCase("downstreamthroughput"));
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_speedgauge, container, false);
	}

	@Override
	public void onMessageReceived(Message msg) {
		// The stopped, stopping and finished statuses and a failed start all reset the area to idle,
		// with zero progress and zero speed.
		switch (msg.what) {
		case ISignalMonitoringMessages.MSG_INTERNET_GET_TESTSUITE_STATUS:
			int testStatus = msg.arg1;
			switch (testStatus) {
			case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STOPPED:
			case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STOPPING:
			case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_FINISHED:
				setProgressAreaActiveStatus(false);
				progressBar.setProgress(0);
				speedGauge.setSpeed(0);
				break;
			case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STARTED:
			case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STARTING:
				// For these two statuses, msg.obj must be the test type String, or the cast throws.
				typeOfTestChanged((String) msg.obj);
				if (isInterestedInProgressInfo()) {
					setProgressAreaActiveStatus(true);
				} else {
					setProgressAreaActiveStatus(false);
				}
				break;
			default:
				break;
			}
			break;
		case ISignalMonitoringMessages.MSG_INTERNET_TESTSUITE_START_FAILED:
			setProgressAreaActiveStatus(false);
			progressBar.setProgress(0);
			speedGauge.setSpeed(0);
			break;
		case ISignalMonitoringMessages.MSG_INTERNET_GET_PROGRESS:

			if (isInterestedInProgressInfo()) {
				int progress = msg.arg1;

				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> obj = (Map<String, Object>) msg.obj;
					// The key comes from HttpTest.buildResultMapKey with a flag that is true only
					// for downstream. A missing key unboxes null and throws, and the empty catch
					// swallows it, leaving the gauge at its last speed while the bar still
					// advances.
					int bytesPerSecond = (Integer) obj
							.get(HttpTest.buildResultMapKey("bytes_sec", currentTestType
									.equalsIgnoreCase("downstreamthroughput")));
					speedGauge.setSpeed(bytesPerSecond);
				} catch (Exception ex) {

				}
				// arg1 is taken as a percentage, matching the bar's max of 100 set at
				// initialization; 50 fills half the bar.
				progressBar.setProgress(progress);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void initializeFragmentContents(View view, Activity activity) {
		// Asks for the current status and progress so a run already under way is shown once the
		// replies arrive.
		sendMessageToService(Message.obtain(null, ISignalMonitoringMessages.MSG_INTERNET_GET_TESTSUITE_STATUS, null));
		sendMessageToService(Message.obtain(null, ISignalMonitoringMessages.MSG_INTERNET_GET_PROGRESS, null));
		// configuro speedgauge
		initVisuals();
		speedGauge = (SpeedGauge) view.findViewById(R.id.sg_speedGauge);
		speedGauge.setMaxSpeed(4000000); // 4 M

		// mis iconos
		leftIcon = (ImageView) view.findViewById(R.id.sg_left_icon);
		rightIcon = (ImageView) view.findViewById(R.id.sg_right_icon);
		progressBar = (ProgressBar) view.findViewById(R.id.sg_progress);
		progressBar.setMax(100);

		// Starts greyed out until a status reply names a throughput test.
		setProgressAreaActiveStatus(false);
	}

	@Override
	protected String identifyThis() {
		return this.getClass().getName();
	}



}

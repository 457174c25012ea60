/*
 * Shows download and upload throughput in Mbps, fed either live by service messages or once from a
 * stored test suite in history mode. initializeFragmentContents binds the views, asks the service
 * for status and progress, and shows initial values. onMessageReceived then updates the numbers,
 * blinks the label of the running throughput test and animates its number when it ends, all keyed
 * on currentTestType. fillResultsWithSuite and setLargeMode only set fields that
 * initializeFragmentContents reads, so they take effect only if called before the views are built.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.imlib.results.TestResult;
import ec.europa.eu.smartmonitor.imlib.tests.HttpTest;
import ec.europa.eu.smartmonitor.imlib.tests.TestSuite;
import ec.europa.eu.smartmonitor.services.ISignalMonitoringMessages;

import java.text.DecimalFormat;
import java.util.Map;

public class TestSpeedFragment extends ServiceConnectedFragment {

    private String currentTestType;
    private TextView downloadSpeed;
    private TextView uploadSpeed;
    private boolean isLargeMode;

    private MainStatusFragment.OnMainStatusFragmentInteractions listener;
    /**
     * Rounds to at most two fraction digits, e.g. 12.3456 Mbps is shown as "12.35".
     */
    private DecimalFormat speedBeautifier = new DecimalFormat("##.##");

    private BlinkingBackgroundRunnable downloadBlink;
    private BlinkingBackgroundRunnable uploadBlink;
    /**
     * Result map keys for download and upload bytes per second, set in onCreateView and used to
     * read progress messages.
     */
    private String dwKey;
    private String upKey;
    /**
     * Starting at -1 means the first call with a real speed, such as 0, differs from the stored
     * value and so writes the text.
     */
    private int lastUploadBytesPerSecond = -1;
    private int lastDownloadBytesPerSecond = -1;

    /**
     * When set by fillResultsWithSuite, the fragment shows the two stored speeds below and ignores
     * live service messages.
     */
    private boolean isHistory = false;
    private int dwHistorySpeedInBps;
    private int upHistorySpeedInBps;

    /**
     * Binds the views, enlarges the text if large mode was set, asks the service for the current
     * state, shows the starting speeds and makes a click on the whole view open the detailed
     * measurements through the hosting activity.
     */
    @Override
    protected void initializeFragmentContents(View fragmentView, Activity context) {

        TextView downloadUnit = (TextView) fragmentView.findViewById(R.id.ts_download_unit);
        TextView uploadUnit = (TextView) fragmentView.findViewById(R.id.ts_upload_unit);
        downloadSpeed = (TextView) fragmentView.findViewById(R.id.ts_download_speed);
        uploadSpeed = (TextView) fragmentView.findViewById(R.id.ts_upload_speed);
        TextView downloadText = (TextView) fragmentView.findViewById(R.id.ts_download_text);
        TextView uploadText = (TextView) fragmentView.findViewById(R.id.ts_upload_text);

        downloadUnit.setText(R.string.testspeed_units_mbps);
        uploadUnit.setText(R.string.testspeed_units_mbps);

        // Keep a reference to the text views in order to be able to change the background
        // color
        downloadBlink = new BlinkingBackgroundRunnable(downloadText, R.color.menubar_idle_color);
        uploadBlink = new BlinkingBackgroundRunnable(uploadText, R.color.menubar_idle_color);

        // Enlarge the texts in large mode
        if(isLargeMode) {
            downloadText.setTextSize(getResources().getDimension(R.dimen.testspeed_texts_big_size));
            uploadText.setTextSize(getResources().getDimension(R.dimen.testspeed_texts_big_size));
            downloadUnit.setTextSize(getResources().getDimension(R.dimen.testspeed_texts_big_size));
            uploadUnit.setTextSize(getResources().getDimension(R.dimen.testspeed_texts_big_size));
            downloadSpeed.setTextSize(getResources().getDimension(R.dimen.testspeed_speedindication_big_size));
            uploadSpeed.setTextSize(getResources().getDimension(R.dimen.testspeed_speedindication_big_size));
        }

        // Ask the service for the current status and the current results
        sendMessageToService(Message.obtain(null, ISignalMonitoringMessages.MSG_INTERNET_GET_TESTSUITE_STATUS, null));
        sendMessageToService(Message.obtain(null, ISignalMonitoringMessages.MSG_INTERNET_GET_PROGRESS, null));

        // Shows the stored history speeds, or 0 for live mode; because the last-speed fields start
        // at -1, both texts are written here.
        setDownloadSpeed(isHistory ? dwHistorySpeedInBps : 0);
        setUploadSpeed(isHistory ? upHistorySpeedInBps : 0);

        // Set the listener of the activity
        try {
            listener = (MainStatusFragment.OnMainStatusFragmentInteractions) getActivity();
        } catch (ClassCastException e) {
            Log.e("Main_SCF", "Main activity must implement OnMainStatusFragmentInteractions");
        }

        fragmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showDetailedSpeedMeasurements();
            }
        });
    }

    @Override
    protected String identifyThis() {
        return getClass().getName();
    }

    /**
     * Computes the download and upload result keys before inflating, so progress messages can be
     * matched against them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        dwKey = HttpTest.buildResultMapKey("bytes_sec", true);
        upKey = HttpTest.buildResultMapKey("bytes_sec", false);

        View contentView = inflater.inflate(
                R.layout.fragment_test_speeds,
                container,
                false);

        return contentView;
    }

    /**
     * stopBlinkingCurrentTest must run before the blinkers are nulled, because it calls stopBlink
     * on them; this also removes their pending callbacks from the views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        downloadSpeed = null;
        uploadSpeed = null;

        // Stop the blinkers
        stopBlinkingCurrentTest();

        downloadBlink = null;
        uploadBlink = null;
    }

    @Override
    public void onMessageReceived(Message msg) {
        // In history mode the stored values must not be overwritten by a test that is running now.
        if(isHistory) return;

        switch(msg.what) {
            // Status report: arg1 is the test status, arg2 the subtest status
            case ISignalMonitoringMessages.MSG_INTERNET_GET_TESTSUITE_STATUS:
                int currentStatus = msg.arg1;
                int subtestStatus = msg.arg2;
                // The test type sent with the status decides which label blinks and which number
                // is animated.
                currentTestType = (String) msg.obj;

                // arg1 is checked for completion, which ends the current test's blink and plays
                // its animation; a suite that is starting resets both speeds to 0.
                switch (currentStatus){
                    case ISignalMonitoringMessages.IT_TEST_STATUS_COMPLETED:
                        stopBlinkingCurrentTest();
                        playEndTestAnimation();
                        break;

                    case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STARTING:
                        setDownloadSpeed(0);
                        setUploadSpeed(0);
                        break;

                    default:
                        break;
                }

                // Handle everything concerning tests' blinking
                switch(subtestStatus) {
                    // A cancelled subtest resets both speeds, stops the blink and still plays the
                    // end animation for that test.
                    case ISignalMonitoringMessages.IT_TEST_STATUS_CANCELED:
                        setDownloadSpeed(0);
                        setUploadSpeed(0);
                        stopBlinkingCurrentTest();
                        playEndTestAnimation();
                        break;

                    case ISignalMonitoringMessages.IT_TEST_STATUS_STARTED:
                        // Both speeds are reset when either throughput test starts, so an old
                        // download value is not shown beside a new upload run.
                        if(currentTestType != null) {
                            if(currentTestType.equalsIgnoreCase("downstreamthroughput") ||
                                    currentTestType.equalsIgnoreCase("upstreamthroughput")) {
                                setDownloadSpeed(0);
                                setUploadSpeed(0);
                            }
                        }
                        startBlinkingCurrentTest();
                        break;

                    default:
                        break;
                }

                break;

            // Intermediate results of the running test
            case ISignalMonitoringMessages.MSG_INTERNET_GET_PROGRESS:
                try {
                    // Either key may be missing, and only the speeds present are updated; values
                    // must be Integer bytes per second, and a message whose payload is not such a
                    // map is dropped by the catch.
                    Map<String, Object> results = (Map<String, Object>) msg.obj;

                    if(results.containsKey(dwKey)) {
                        int bytesPerSecond = (Integer) results.get(dwKey);
                        setDownloadSpeed(bytesPerSecond);
                    }

                    if(results.containsKey(upKey)) {
                        int bytesPerSecond = (Integer) results.get(upKey);
                        setUploadSpeed(bytesPerSecond);
                    }
                } catch(Exception e) {}
                break;
        }
    }

    /**
     * Skips the view update when the speed has not changed; e.g. 1,250,000 B/s × 8 / 1,000,000 =
     * 10.0 Mbps, shown as "10".
     */
    private void setUploadSpeed(int speedInBps) {
        if(lastUploadBytesPerSecond != speedInBps) {
            lastUploadBytesPerSecond = speedInBps;
            // Assume an 8-bit byte, that is 1 MB = 8,000,000 bits
            double speedInMbps = speedInBps * 8.0 / 1000000.0;
            uploadSpeed.setText(speedBeautifier.format(speedInMbps));
        }
    }

    /**
     * Same conversion and change check as setUploadSpeed, applied to the download number.
     */
    private void setDownloadSpeed(int speedInBps) {
        if(lastDownloadBytesPerSecond != speedInBps) {
            lastDownloadBytesPerSecond = speedInBps;
            // Assume an 8-bit byte, that is 1 MB = 8,000,000 bits
            double speedInMbps = speedInBps * 8.0 / 1000000.0;
            downloadSpeed.setText(speedBeautifier.format(speedInMbps));
        }
    }

    /**
     * Only the two throughput test types map to a label; any other type, or null, does nothing.
     */
    private void startBlinkingCurrentTest() {
        if(currentTestType != null) {
            if(currentTestType.equalsIgnoreCase("downstreamthroughput")) {
                downloadBlink.startBlink();
            } else if(currentTestType.equalsIgnoreCase("upstreamthroughput")) {
                uploadBlink.startBlink();
            }
        }
    }

    private void stopBlinkingCurrentTest() {
        if(currentTestType != null) {
            if(currentTestType.equalsIgnoreCase("downstreamthroughput")) {
                downloadBlink.stopBlink();
            } else if(currentTestType.equalsIgnoreCase("upstreamthroughput")) {
                uploadBlink.stopBlink();
            }
        }
    }

    /**
     * Runs the zoom animation on the number of the throughput test that just finished; other test
     * types are ignored.
     */
    private void playEndTestAnimation() {
        if(currentTestType != null) {
            if(currentTestType.equalsIgnoreCase("downstreamthroughput")) {
                Animation zinout = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_and_out);
                downloadSpeed.startAnimation(zinout);
            } else if(currentTestType.equalsIgnoreCase("upstreamthroughput")) {
                Animation zinout = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_and_out);
                uploadSpeed.startAnimation(zinout);
            }
        }
    }

    /** Enable the history mode and build the history results */
    public void fillResultsWithSuite(TestSuite suite) {
        // Builds the keys itself rather than reading dwKey and upKey, which are only set in
        // onCreateView; a missing result leaves that speed at 0.
        isHistory = true;
        TestResult downstreamResult = suite.collectedResults.get("downstreamthroughput");
        if(downstreamResult != null) {
            try {
                dwHistorySpeedInBps = (Integer) downstreamResult.results.get(HttpTest.buildResultMapKey("bytes_sec", true));
            } catch (Exception e) { }
        }

        TestResult upstreamResult = suite.collectedResults.get("upstreamthroughput");
        if(upstreamResult != null) {
            try {
                upHistorySpeedInBps = (Integer) upstreamResult.results.get(HttpTest.buildResultMapKey("bytes_sec", false));
            } catch (Exception e) { }
        }
    }

    public void setLargeMode(boolean hasToEnable) {
        isLargeMode = hasToEnable;
    }

    /**
     * Blinks a view's background by reposting itself on the view every DELAY ms and alternating
     * between the color and no background. startBlink sets the flag so the first run paints the
     * color; stopBlink cancels pending runs and clears the background.
     */
    private static class BlinkingBackgroundRunnable implements Runnable {

        /**
         * Milliseconds between toggles, so one full on-and-off cycle lasts 1200 ms.
         */
        private static final long DELAY = 600;

        private View parent;
        private int colorBlink;
        private boolean hasToBlink;

        public BlinkingBackgroundRunnable(View parentWithBackground, int colorResId) {
            parent = parentWithBackground;
            // The color is resolved from its resource id once, at construction.
            colorBlink = parentWithBackground.getResources().getColor(colorResId);
        }

        /** NOT callable from within the blink loop! */
        public void stopBlink() {
            parent.removeCallbacks(this);
            parent.setBackgroundDrawable(null);
            hasToBlink = false;
        }

        public void startBlink() {
            parent.postDelayed(this, DELAY);
            hasToBlink = true;
        }

        @Override
        public void run() {
            if(hasToBlink) {
                parent.setBackgroundColor(colorBlink);
            } else {
                parent.setBackgroundDrawable(null);
            }
            // Flipping before reposting gives the sequence color, clear, color, and so on, until
            // stopBlink removes the callback.
            hasToBlink = !hasToBlink;
            parent.postDelayed(this, DELAY);
        }
    }
}

/*
 * Draws a live chart of downstream and upstream speed on a GraphView, fed either by progress
 * messages from the monitoring service or by the history strings of a stored test suite.
 * onMessageReceived routes status messages to reset and setStarting and progress messages to
 * setProgress, which adds points to the series held by a SingletonGraphViewSeries picked once from
 * graphType. setupGraphView posts work to the view so sizes are known: it fixes the viewport,
 * resizes the graph, then paints a cached background bitmap and attaches both series. Call
 * setType, setIsDetail, setShowDetail and setHeightfactor before the view is initialized.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.imlib.results.TestResult;
import ec.europa.eu.smartmonitor.imlib.tests.HttpTest;
import ec.europa.eu.smartmonitor.imlib.tests.TestSuite;
import ec.europa.eu.smartmonitor.services.ISignalMonitoringMessages;
import ec.europa.eu.smartmonitor.utils.SingletonGraphViewSeries;

import java.lang.reflect.Constructor;
import java.text.NumberFormat;
import java.util.Map;

public class GraphSpeedFragment extends ServiceConnectedFragment {

    /**
     * Graph widget found by getSpeedGraph; null until the first lookup with a view and again after
     * onDestroyView.
     */
    private GraphView graphViewDwWdg;

    /**
     * Drawn once, on the first drawBackground call that sees a positive size, then reused on later
     * calls and across views, since onDestroyView does not clear it.
     */
    private Bitmap background;

    private ProgressBar spinner;

    /**
     * Host activity cast in initializeFragmentContents when not in detail mode; it stays null in
     * detail mode or when the cast fails.
     */
    private MainStatusFragment.OnMainStatusFragmentInteractions listener;

    /**
     * Result-map keys for the partial byte rates, with true giving the downstream key and false
     * the upstream one; set in setupGraphView and read by getResultPartialSpeed.
     */
    private String dwKey;
    private String upKey;

    /**
     * Created on first use by seriesManager(Activity) and kept, so a later change of graphType
     * does not switch the holder.
     */
    SingletonGraphViewSeries seriesManagerInstance = null;

    /**
     * When true, initializeFragmentContents sets neither the listener nor the click handler.
     */
    private boolean isDetail = false;

    /**
     * History strings taken from a stored suite by fillResultsWithSuite; either stays null when
     * the suite lacks that subtest.
     */
    String historyDw = null;
    String historyUp = null;

    private boolean showDetail = true;
    /**
     * Graph height is width divided by this; a 1080 px wide graph becomes (int) (1080 / 1.618) =
     * 667 px tall.
     */
    private double heightfactor = 1.618;

    /**
     * Picks the series holder; History also reloads the stored series in setupGraphView and leaves
     * the graph without a click handler.
     */
    public enum GraphType {ManualTest, ContinuousTest, History};
    private GraphType graphType = GraphType.ManualTest;

    /**
     * 1 while downstream runs and 2 while upstream runs; any other value makes
     * getResultPartialSpeed return null, so setProgress adds nothing.
     */
    private int currentTest = 0;

    public GraphSpeedFragment() {
        super();
    }

    /**
     * Must run before seriesManager is first called, because the holder is chosen only once.
     */
    public void setType(GraphType type) {
        graphType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_graph_speed, container, false);

        // The spinner starts hidden, and getSpinner caches it from the inflated view for later
        // calls.
        ProgressBar lspinner = getSpinner(v);
        if (lspinner != null) {
            lspinner.setVisibility(View.GONE);
        }

        return v;
    }

    public void setIsDetail(boolean value) {
        isDetail = value;
    }

    /**
     * Forces History mode before the holder is created, reads the per-subtest
     * "partial_bytes_sec_hist" strings and loads them at once. The activity is a parameter so this
     * can run before the fragment is attached, as HistoryFragment does.
     */
    public void fillResultsWithSuite(TestSuite suite, Activity act) {
        graphType = GraphType.History;
        TestResult tr = suite.collectedResults.get("downstreamthroughput");
        if (tr != null) {
            historyDw = (String) tr.results.get(HttpTest.buildResultMapKey("partial_bytes_sec_hist", true));
        }

        TestResult tr1 = suite.collectedResults.get("upstreamthroughput");
        if (tr1 != null) {
            historyUp = (String) tr1.results.get(HttpTest.buildResultMapKey("partial_bytes_sec_hist", false));
        }

        seriesManager(act).loadSeriesFromHistory(historyDw, historyUp);
    }

    private void setupGraphView(View v) {
        dwKey = HttpTest.buildResultMapKey("partial_bytes_sec", true);
        upKey = HttpTest.buildResultMapKey("partial_bytes_sec", false);

        NumberFormat nfdec = NumberFormat.getInstance();
        nfdec.setMinimumFractionDigits(1);
        nfdec.setMinimumIntegerDigits(1);
        nfdec.setMaximumFractionDigits(0);
        NumberFormat nfint = NumberFormat.getInstance();
        nfint.setMinimumFractionDigits(0);
        nfint.setMinimumIntegerDigits(1);
        nfint.setMaximumFractionDigits(0);

        // Deferred until the view is laid out, so getWidth returns the real width rather than 0.
        v.post(new Runnable() {
            public void run() {
                View v = getView();

                if (v != null) {
                    final GraphView graphViewDw = getSpeedGraph(getView());

                    if (graphViewDw != null) {
                        graphViewDw.getGridLabelRenderer().setHorizontalLabelsVisible(false);
                        graphViewDw.getGridLabelRenderer().setVerticalLabelsVisible(false);
                        graphViewDw.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.NONE);
                        graphViewDw.getGridLabelRenderer().reloadStyles();

                        // X is fixed to 0..100, the range of the progress values and of the setup
                        // line; Y is fixed to 0..1000.
                        graphViewDw.getViewport().setYAxisBoundsManual(true);
                        graphViewDw.getViewport().setMinX(0);
                        graphViewDw.getViewport().setMaxX(100);
                        graphViewDw.getViewport().setXAxisBoundsManual(true);
                        graphViewDw.getViewport().setMinY(0);
                        graphViewDw.getViewport().setMaxY(1000);
                    }

                    // The holder is reloaded here too because a new view brings a new, empty
                    // graph.
                    if (graphType == GraphType.History) {
                        seriesManager().loadSeriesFromHistory(historyDw, historyUp);
                    }

                    if (graphViewDw != null) {
                        int height = (int) (graphViewDw.getWidth() / heightfactor);
                        resizeView(graphViewDw, graphViewDw.getWidth(), height);

                        // A second post lets the new layout size take effect, so drawBackground
                        // reads the resized height.
                        graphViewDw.post(new Runnable() {
                            @Override
                            public void run() {
                                drawBackground(getView());

                                final GraphView graphViewDw = getSpeedGraph(getView());

                                if (graphViewDw != null) {
                                    // The setup line is added only to a graph that has no series
                                    // yet; the two data series are attached on each run.
                                    if (graphViewDw.getSeries().isEmpty()) {
                                        addSetupPoints();
                                    }
                                    graphViewDw.addSeries(seriesManager().getDwSerie());
                                    graphViewDw.addSeries(seriesManager().getUpSerie());
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The API 16 target covers setBackground, which is reached only behind the SDK check below.
     */
    @TargetApi(16)
    private void drawBackground(View v) {
        GraphView graphViewDw = getSpeedGraph(v);
        if (graphViewDw != null) {
            int width = graphViewDw.getWidth();
            int height = graphViewDw.getHeight();
            float scale = this.getResources().getDisplayMetrics().density;

            // Fixed pixel insets, not scaled by density; 36 in the grid formula below is twice
            // paddingy.
            int paddingx = 12;
            int paddingy = 18;
            // With a zero size nothing is drawn and background stays null, so a later call tries
            // again.
            if ((width > 0) && (height > 0)) {
                if (background == null) {
                    background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(background);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(this.getResources().getColor(R.color.graph_background));
                    paint.setStyle(Paint.Style.FILL);

                    canvas.drawRect(paddingx, paddingy, width - paddingx, height - paddingy, paint);

                    Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint1.setColor(this.getResources().getColor(R.color.graph_grid));
                    paint1.setStrokeWidth(1.0f * scale);
                    paint1.setStyle(Paint.Style.STROKE);

                    canvas.drawRect(paddingx, paddingy, width - paddingx, height - paddingy, paint1);

                    for (int i = 0; i < 3; i++) {
                        // Lines sit at quarters of the inner height, bottom to top; for height
                        // 667, (667 - 36) / 4 = 157 gives y = 489, 332 and 175 after adding
                        // paddingy.
                        int starty = (height - 36) / 4 * (3 - i);
                        canvas.drawLine(paddingx, starty + paddingy, width - paddingx, starty + paddingy, paint1);

                        String text = "";
                        switch (i) {
                            case 0:
                                text = "1Mb/s"; break;
                            case 1:
                                text = "10Mb/s"; break;
                            case 2:
                                text = "100Mb/s"; break;
                        }
                        writeLabel(text, i, canvas,  background.getHeight(), scale, paddingy);
                    }
                }
                // A new drawable wraps the same cached bitmap on every call.
                BitmapDrawable drw = new BitmapDrawable(background);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    graphViewDw.setBackground(drw);
                } else {
                    graphViewDw.setBackgroundDrawable(drw);
                }
            }
        }
    }

    /**
     * Uses the same quarter spacing as the grid lines, shifted up 4 dp so the text sits just above
     * its line at a fixed x of 20 px; for height 667 and density 2, level 0 gives 471 - 8 + 18 =
     * 481.
     */
    private void writeLabel(String text, int level, Canvas canvas, int bmpHeight, float scale, int paddingy) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(10 * scale);
            paint.setColor(this.getResources().getColor(R.color.graph_grid));
            paint.setShadowLayer(1, 0, 1, Color.WHITE);
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            int x = 20;
            int y = (bmpHeight - (paddingy * 2)) / 4 * (3 - level) - (int) (4 * scale) + paddingy;
            canvas.drawText(text, x, y, paint);
    }

    /**
     * Builds new params of the same runtime class through its (int, int) constructor so the
     * parent's params type is kept; only width and height carry over. On any failure the error is
     * printed and the size is left as it was.
     */
    void resizeView(View view, int newWidth, int newHeight) {
        try {
            Constructor<? extends ViewGroup.LayoutParams> ctor = view.getLayoutParams().getClass().getDeclaredConstructor(int.class, int.class);
            view.setLayoutParams(ctor.newInstance(newWidth, newHeight));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a thin reference line across the whole X range at the projected value of 1050.0; any
     * failure is printed and the graph keeps no setup line.
     */
    private void addSetupPoints() {
        try {
            LineGraphSeries<DataPoint> stDwSeries = new LineGraphSeries<DataPoint>(new DataPoint[]{
                    new DataPoint(0, SingletonGraphViewSeries.projectValues(1050.0)),
                    new DataPoint(100, SingletonGraphViewSeries.projectValues(1050.0))});
            stDwSeries.setColor(this.getResources().getColor(R.color.graph_setup_line));
            stDwSeries.setThickness(1);

            GraphView graphViewDw = getSpeedGraph(getView());
            if (graphViewDw != null) {
                graphViewDw.addSeries(stDwSeries);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initializeFragmentContents(View parent, Activity activity) {
        // Runs first in every mode; the listener and click handler below are only for the
        // non-detail view.
        setupGraphView(parent);
        if (!isDetail) {
            try {
                listener = (MainStatusFragment.OnMainStatusFragmentInteractions) getActivity();
            } catch (ClassCastException e) {
                Log.e("Main_SCF", "Main activity must implement OnMainStatusFragmentInteractions");
            }

            final GraphView graphViewDw = getSpeedGraph(parent);
            // No click handler in History mode, so a tap does not open the detailed view.
            if (graphViewDw != null && graphType != GraphType.History) {
                graphViewDw.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (showDetail) {
                            listener.showDetailedSpeedMeasurements();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected String identifyThis() {
        return null;
    }

    /**
     * Every reset restarts X. Only test 1, the downstream subtest, also clears data and hides the
     * spinner, so downstream points stay visible while upstream runs.
     */
    public void reset(int currentTest) {
        try {
            this.currentTest = currentTest;
            seriesManager().resetX();
            if (currentTest == 1) {
                seriesManager().resetData();
                ProgressBar lspinner = getSpinner(getView());
                if (lspinner != null) {
                    lspinner.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the spinner and clears old data; any failure is printed and ignored.
     */
    public void setStarting() {
        try {
            ProgressBar lspinner = getSpinner(getView());
            if (lspinner != null) {
                lspinner.setVisibility(View.VISIBLE);
            }
            seriesManager().resetData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a test number other than 1 or 2, or when the key is absent.
     */
    private Integer getResultPartialSpeed(Map<String, Object> results, int currentTest) {
        if (currentTest == 1) {
            return (Integer) results.get(dwKey);
        } else if (currentTest == 2) {
            return (Integer) results.get(upKey);
        }
        return null;
    }

    public void setProgress(int currentTest, double xvalue, Map<String, Object> results) {
        Integer partialSpeed = results != null ? getResultPartialSpeed(results, currentTest) : null;

        // Null results, a negative X or a missing speed add no point.
        if (results != null && (xvalue >= 0) && (partialSpeed != null)) {
            try {
                if (currentTest == 2) {
                    // The first point of a series is only accepted below 50; if the first progress
                    // arrives at x = 60, it and later points are skipped while the series stays
                    // empty.
                    if (seriesManager().getUpSerie().isEmpty() && xvalue >= 50) {
                        // Skip points while the series is still empty after 50%
                        return;
                    }
                    seriesManager().addUpPoint(partialSpeed, xvalue);
                } else if (currentTest == 1) {
                    if (seriesManager().getDwSerie().isEmpty() && xvalue >= 50) {
                        // Skip points while the series is still empty after 50%
                        return;
                    }
                    seriesManager().addDwPoint(partialSpeed, xvalue);
                }

                Thread.yield();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Thread.yield();
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Progress messages carry arg1 as x and obj as the result map. Status messages carry the
        // suite status in arg1, the subtest status in arg2 and the subtest name in obj. Stopping
        // resets for downstream and starting shows the spinner. A started subtest picks the test by
        // name, and a cancelled one restarts X for the current test.
        switch (msg.what) {
            case ISignalMonitoringMessages.MSG_INTERNET_GET_PROGRESS: {
                setProgress(currentTest, msg.arg1, (Map<String, Object>) msg.obj);
            } break;
            case ISignalMonitoringMessages.MSG_INTERNET_GET_TESTSUITE_STATUS: {
                int status = msg.arg1;
                int subtestStatus = msg.arg2;
                String currentTestType = (String) msg.obj;

                // Suite status is handled before subtest status on the same message; a STARTING
                // suite with a STARTED downstream subtest clears data and shows the spinner, then
                // reset(1) clears again and hides it.
                switch (status) {
                    case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STOPPING: {
                        reset(1);
                    } break;
                    case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STARTING: {
                        setStarting();
                    } break;
                }

                switch (subtestStatus) {
                    case ISignalMonitoringMessages.IT_TEST_STATUS_STARTED: {
                        // The passed object is the name of the current Subtest
                        if (currentTestType != null) {
                            if (currentTestType.equals("downstreamthroughput")) {
                                reset(1);
                            } else if (currentTestType.equals("upstreamthroughput")) {
                                reset(2);

                            }
                        }
                    } break;
                    case ISignalMonitoringMessages.IT_TEST_STATUS_CANCELED: {
                        // Restarts X for the test that was running; data is cleared only when that
                        // test is 1.
                        reset(currentTest);
                    } break;
                }
            } break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that getSpeedGraph and getSpinner look up the widgets again in the next view.
        graphViewDwWdg = null;
        spinner = null;
    }

    protected SingletonGraphViewSeries seriesManager() {
        // Passes the current activity, which is null while the fragment is detached.
        return seriesManager(getActivity());
    }

    protected SingletonGraphViewSeries seriesManager(Activity act) {
        // The switch runs only on the first call, so graphType must be set before then.
        if (seriesManagerInstance == null) {
            switch (graphType) {
                case History:
                    seriesManagerInstance = SingletonGraphViewSeries.historyInstance(act); break;
                case ManualTest:
                    seriesManagerInstance = SingletonGraphViewSeries.actualTestInstance(act); break;
                case ContinuousTest:
                    seriesManagerInstance = SingletonGraphViewSeries.continuousTestInstance(act); break;
            }
        }
        return seriesManagerInstance;
    }

    protected GraphView getSpeedGraph(View v) {
        // A null view returns the cached widget or null, without caching anything.
        if (graphViewDwWdg == null && v != null) {
            graphViewDwWdg = (GraphView) v.findViewById(R.id.graph_speed_dw);
        }
        return graphViewDwWdg;
    }

    protected ProgressBar getSpinner(View v) {
        // Same cached lookup as getSpeedGraph, for the start spinner.
        if (spinner == null && v != null) {
            spinner = (ProgressBar) v.findViewById(R.id.teststart_spinner);
        }
        return spinner;
    }

    /**
     * When false, taps on the graph do nothing even with a listener set.
     */
    public void setShowDetail(boolean showDetail) {
        this.showDetail = showDetail;
    }

    public void setHeightfactor(double heightfactor) {
        this.heightfactor = heightfactor;
    }
}

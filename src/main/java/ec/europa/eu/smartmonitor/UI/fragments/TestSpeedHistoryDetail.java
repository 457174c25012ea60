/*
 * Shows one stored test suite by combining three child fragments: a history-type speed gauge, a
 * large-mode speed fragment and a results list. The constructor creates and configures the
 * children, onActivityCreated puts them into layout placeholders, and onDestroyView removes every
 * child. fillResultsWithSuite passes the suite on to each child; the speed fragment shows it only
 * if this runs before that child's views are built.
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
import ec.europa.eu.smartmonitor.imlib.tests.TestSuite;

import java.util.List;

public class TestSpeedHistoryDetail extends ServiceConnectedFragment {

    private GraphSpeedFragment speedGaugeFrag;
    private TestSpeedFragment speedResult;
    private TestResultsFragment testResult;

    /**
     * The children are created here, so fillResultsWithSuite can reach them before they are
     * attached.
     */
    public TestSpeedHistoryDetail() {
        speedGaugeFrag = new GraphSpeedFragment();
        speedGaugeFrag.setType(GraphSpeedFragment.GraphType.History);

        speedResult = new TestSpeedFragment();
        speedResult.setLargeMode(true);

        testResult = new TestResultsFragment();
    }

    @Override
    protected void initializeFragmentContents(View fragmentView, Activity context) { }

    @Override
    protected String identifyThis() {
        return getClass().getName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(
                R.layout.fragment_history_detail,
                container,
                false);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        testResult.registerDefaultDataToBeShown(getActivity());

        // All three placeholders are filled in one transaction.
        FragmentTransaction fragTransaction = getChildFragmentManager().beginTransaction();
        fragTransaction.replace(R.id.tsd_gaugefragment_placeholder, speedGaugeFrag);
        fragTransaction.replace(R.id.tsd_testSpeed_placeholder, speedResult);
        fragTransaction.replace(R.id.tsd_testResults_placeholder, testResult);
        fragTransaction.commit();
    }

    @Override
    public void onDestroyView() {
        // Remove the old fragments inside this one
        FragmentTransaction ftr = getChildFragmentManager().beginTransaction();
        List<Fragment> allFrags = getChildFragmentManager().getFragments();
        for(Fragment f : allFrags) {
            ftr.remove(f);
        }
        // commitAllowingStateLoss lets the removal go ahead even after the activity has saved its
        // state, where a plain commit would throw.
        ftr.commitAllowingStateLoss();
        super.onDestroyView();
    }

    /**
     * This container ignores service messages; its children handle their own.
     */
    @Override
    public void onMessageReceived(Message msg) { }

    /**
     * Delegates the results creation of the 3 fragment that compose this SCF
     * */
    public void fillResultsWithSuite(TestSuite suite, Activity act) {
        speedGaugeFrag.fillResultsWithSuite(suite, act);
        testResult.setCurrentTestSuite(suite);
        speedResult.fillResultsWithSuite(suite);
    }
}

/*
 * Fills an ItemsPseudoList with network details and test result rows. Callers register result ids
 * with display names, defaults and optional converters, and each incoming result map then updates
 * the rows whose ids it holds. In live mode, status messages reset rows to defaults and animate
 * the ICMP or SIP row for the running test, and target-found messages fill the network rows from
 * the Wi-Fi or cellular environment. In history mode, set by setCurrentTestSuite, service messages
 * are ignored and rows come once from a stored suite.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.common.helpers.TelephonyHelper;
import ec.europa.eu.smartmonitor.glib.ItemsPseudoList;
import ec.europa.eu.smartmonitor.imlib.environment.collectors.EnvironmentVariable;
import ec.europa.eu.smartmonitor.imlib.results.TestResult;
import ec.europa.eu.smartmonitor.imlib.tests.TestSuite;
import ec.europa.eu.smartmonitor.services.ISignalMonitoringMessages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TestResultsFragment extends ServiceConnectedFragment {

	private Activity activity;
	/**
	 * Serves as the fragment's whole view and is kept across view recreations; onCreateView only
	 * builds it when absent.
	 */
	private ItemsPseudoList list;
	/**
	 * Registration order is kept, so rows are laid out in that order; registering an id again
	 * replaces its entry without moving it.
	 */
	private LinkedHashMap<String, RegistrationContainer> registratedResults = new LinkedHashMap<String, RegistrationContainer>();
	private TestSuite currentTestSuite;
	private boolean isHistory = false;
	private boolean isDetail = false;
	private MainStatusFragment.OnMainStatusFragmentInteractions listener;

	public void setCurrentTestSuite(TestSuite suite) {
		currentTestSuite = suite;
		// Must be called before the view is initialized for the stored suite to be shown, since
		// initializeFragmentContents reads it only once.
		isHistory = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (list == null) {
			list = new ItemsPseudoList(container.getContext());
		}

		return list;
	}

	@Override
	public void onMessageReceived(Message msg) {

		// In history mode live messages are skipped, so they cannot overwrite the stored suite's
		// rows.
		if (!isHistory) {
			switch (msg.what) {
			case ISignalMonitoringMessages.MSG_INTERNET_GET_PROGRESS:
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> partialResults = (Map<String, Object>) msg.obj;

					populateList(partialResults);
				} catch (Exception ex) {

				}
				break;
			// Messages whose what is 110 carry a result map like progress messages and also stop
			// both row animations.
			case 110:
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> partialResults = (Map<String, Object>) msg.obj;

					populateList(partialResults);
					// lo ideal sería mirar que test estoy corriendo
					clearAllAnimation();
				} catch (Exception ex) {

				}
				break;
			case ISignalMonitoringMessages.MSG_INTERNET_TARGET_FOUND:
				// obj must be a TestResult; an environment holding an ssid variable counts as
				// Wi-Fi.
				TestResult irr = (TestResult) msg.obj;
				if (isWifi(irr.environment)) {
					fillWifiEnvironment(irr.environment);
				} else {
					fillCellularEnvironment(irr.environment);
				}
				break;
			case ISignalMonitoringMessages.MSG_INTERNET_GET_TESTSUITE_STATUS:
				// A test's start comes as arg2, with the suite status in arg1.
				int testStatus = msg.arg2 == ISignalMonitoringMessages.IT_TEST_STATUS_STARTED ? msg.arg2 : msg.arg1;
				// Suite and single-test status constants share this switch, so their values are
				// all distinct, as Java forbids duplicate case labels.
				switch (testStatus) {
				case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STOPPED:
					clearAllAnimation();
					break;
				case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STARTED:
					// An arg2 of -1 clears the animations before the rows reset to defaults.
					if (msg.arg2 == -1) {
						clearAllAnimation();
					}
					populateListWithDefaultValues();
					break;
				case ISignalMonitoringMessages.IT_TESTSUITE_STATUS_STARTING:
					populateListWithDefaultValues();
					break;
				case ISignalMonitoringMessages.IT_TEST_STATUS_STARTED:
					// obj must be non-null here, because its text names the test to animate.
					animateItem(msg.obj.toString());
					break;
				case ISignalMonitoringMessages.IT_TEST_STATUS_COMPLETED:
					clearAllAnimation();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	private void clearAllAnimation() {
		list.animateItem("ICMP", false);
		list.animateItem("SIP", false);

	}

	private void animateItem(String testType) {
		// Ping maps to the ICMP row and neutralitygeneral to the SIP row, ignoring case; any other
		// test type animates nothing.
		if (testType.compareToIgnoreCase("ping") == 0) {
			list.animateItem("ICMP", true);

		} else if (testType.compareToIgnoreCase("neutralitygeneral") == 0) {
			list.animateItem("SIP", true);
		}

	}

	private void fillWifiEnvironment(List<EnvironmentVariable> env) {
		if (activity != null) {
			if (list == null) {
				list = new ItemsPseudoList(activity);
			}

			// Each variable is handled in its own try, so a bad value is printed and the loop goes
			// on; a linkspeed of 54 shows as WiFi 54 Mbps.
			for (EnvironmentVariable v : env) {
				try {
					if (v.getName().equalsIgnoreCase("ssid")) {
						list.setItem(activity.getString(
										R.string.test_results_network_info_label,
										false), v.getValue().toString(),
								false, false, false);
					} else if (v.getName().equalsIgnoreCase("linkspeed")) {
						list.setItem(activity.getString(R.string.test_results_network_label),
								"Wi" + "Fi " + v.getValue().toString()
										+ " Mbps", true, true, false);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		}
	}

	private void fillCellularEnvironment(List<EnvironmentVariable> env) {
		// Unlike the Wi-Fi path, this needs the list already built and does nothing otherwise.
		if ((activity != null) && (list != null)) {
			for (EnvironmentVariable v : env) {
				if (v.getName().equalsIgnoreCase("mobile_op_name")) {
					list.setItem(activity.getString(R.string.test_results_network_info_label),
							v.getValue().toString(), false, false, false);
				} else if (v.getName().equalsIgnoreCase("celltype")) {
					try {
						// celltype must hold an Integer network type, which TelephonyHelper turns
						// into display text; on failure the exception is printed and the row keeps
						// its old value.
						String nttype = TelephonyHelper.getAlphaNetworkTypes(
								getActivity(), (Integer) v.getValue(), true);
						list.setItem(activity.getString(R.string.test_results_network_label),
								nttype, true, true, false);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	private boolean isWifi(List<EnvironmentVariable> env) {
		for (EnvironmentVariable v : env) {
			if (v.getName().equalsIgnoreCase("ssid")) {
				return true;
			}
		}
		return false;
	}

	public void populateListWithDefaultValues() {
		if (activity != null) {
			if (list == null) {
				list = new ItemsPseudoList(activity);
			}
			// Both network rows and every registered row are reset, the latter to their registered
			// defaults, which are null for the neutrality rows.
			list.setItem(activity.getString(R.string.test_results_network_info_label), "-", true, true, false);
			list.setItem(activity.getString(R.string.test_results_network_label), "-", true, true, false);
			for (RegistrationContainer rc : registratedResults.values()) {
				list.setItem(rc.displayName, rc.defaultResultValue,
						rc.hasToHighlight, true, rc.hasIcon);
			}

		}
	}

	@Override
	protected void initializeFragmentContents(View view, final Activity activity) {
		this.activity = activity;

		list.configureColorsWithColorsIds(
				R.color.itemspseudolist_highlight_background2,
				R.color.itemspseudolist_highlight_font,
				R.color.itemspseudolist_idle_background,
				R.color.itemspseudolist_idle_font);

		populateListWithDefaultValues();

		// Defaults are written first, so rows missing from the stored suite still show their
		// placeholder.
		if (isHistory && (currentTestSuite != null)) {
			fillResultsWithSuite(currentTestSuite);
		}
		try {
			if (!isHistory) {
				// If the cast fails, the listener stays null and only the log records it.
				listener = (MainStatusFragment.OnMainStatusFragmentInteractions) activity;
			}
		} catch (ClassCastException e) {
			Log.e(LOG_TAG,
					"Main activity must implement OnMainStatusFragmentInteractions");
		}

		list.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the live, non-detail list opens the detailed speed view on click.
				if (!isDetail && !isHistory) {
					TestResultsFragment.this.listener.showDetailedSpeedMeasurements();
				}
			}
		});
	}

	@Override
	protected String identifyThis() {
		return null;
	}

	public void registerResultToBeShown(
			final String resultId,
			final String displayName,
			final String defaultResultValue,
			final ResultsConverter resultConverter, boolean hasToHighlight,
			boolean hasIcon) {
		RegistrationContainer rc = new RegistrationContainer();
		rc.resultId = resultId;
		rc.displayName = displayName;
		rc.resultConverter = resultConverter;
		rc.defaultResultValue = defaultResultValue;
		rc.hasToHighlight = hasToHighlight;
		rc.hasIcon = hasIcon;

		// An id registered after initialization gets its row only when a result for it or a reset
		// to defaults arrives.
		registratedResults.put(resultId, rc);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * This may run before onAttach, so it keeps the given activity for its string lookups.
	 */
	public void registerDefaultDataToBeShown(Activity activity) {
		if (this.activity == null) {
			this.activity = activity;
		}
		if (activity != null) {
			registerResultToBeShown("external_ipaddress",
					activity.getString(R.string.test_results_myIP), "-", null, true,
					false);
			registerResultToBeShown("target_ipaddress",
					activity.getString(R.string.test_results_test_server),
					"-", null, true, false);
			registerResultToBeShown("ping_avg_ms",
					activity.getString(R.string.test_results_latency),
					"-", new ResultsConverter() {
						@Override
						public String convertResult(Object result) {
							// A non-Integer result throws ClassCastException here; 37 becomes 37
							// ms and any negative value a dash.
							int pingMs = (Integer) result;

							return (pingMs < 0) ? "-" : (result + " ms");
						}
					},
					true, false);
			// Neutrality rows are registered with hasIcon set, no highlight and no default text.
			registerResultToBeShown("neutrality_icmp_success",
					activity.getString(R.string.test_results_neutrality_icmp),
					null, null, false, true);
			registerResultToBeShown("neutrality_success",
					activity.getString(R.string.test_results_neutrality_simplesip),
					null, null, false, true);
		}
	}

	private void fillResultsWithSuite(TestSuite suite) {
		List<TestResult> resultsToBeDisplayed = new ArrayList<TestResult>();

		TestResult pingResult = null;

		// Only ping, downstreamthroughput and neutralitygeneral results are shown, in that order,
		// each only if the suite holds it.
		TestResult pingFromSuite = suite.collectedResults.get("ping");
		if (pingFromSuite != null) {
			pingResult = pingFromSuite;
			try{
				resultsToBeDisplayed.add(pingResult);
			}catch(Exception ex){

			}
			
		}

		TestResult downstreamFromSuite = suite.collectedResults
				.get("downstreamthroughput");
		if (downstreamFromSuite != null) {
			try{
				resultsToBeDisplayed.add(downstreamFromSuite);
				
			}catch(Exception ex){
				
			}
		
		}

		TestResult neutralityFromSuite = suite.collectedResults
				.get("neutralitygeneral");
		if (neutralityFromSuite != null) {
			try{
				resultsToBeDisplayed.add(neutralityFromSuite);
			}catch(Exception ex){
				
			}
			
		}

		// el entorno se toma del resultado de ping
		populateListWithHistoryDetail((pingResult != null) ? pingResult.environment
				: null,
				resultsToBeDisplayed);

	}

	/**
	 * A null environment skips the network rows, so a suite without a ping result keeps their dash
	 * defaults. Results are applied in list order, so a later one overwrites rows that share an
	 * id.
	 */
	private void populateListWithHistoryDetail(
			List<EnvironmentVariable> environment,
			List<TestResult> results) {
		if (environment != null) {
			if (isWifi(environment)) {
				fillWifiEnvironment(environment);
			} else {
				fillCellularEnvironment(environment);
			}
		}
		for (TestResult result : results) {
			populateList(result.results);
		}
	}

	private void populateList(Map<String, Object> collectedResults) {
		if (list != null) {

			// Walks the registered ids rather than the map, so unregistered keys are ignored and
			// ids that are absent or mapped to null leave their rows untouched; a null map throws.
			for (String resultId : registratedResults.keySet()) {
				Object resultAsObject = collectedResults.get(resultId);
				if (resultAsObject != null) {

					RegistrationContainer rc = registratedResults
							.get(resultId);
					if (rc != null) {
						// lo que cambia es el valor que en realidad estaba
						// bajo "results" del protocolo
						if (rc.resultConverter != null) {
							list.setItem(rc.displayName,
									rc.resultConverter
											.convertResult(resultAsObject),
									rc.hasToHighlight, true, rc.hasIcon);
						} else {
							list.setItem(rc.displayName, resultAsObject,
									rc.hasToHighlight, true, rc.hasIcon);
						}
					}
				}
			}
		}
	}

	private static class RegistrationContainer {
		public String displayName;
		public String resultId;
		public ResultsConverter resultConverter;
		public String defaultResultValue;
		public boolean hasToHighlight;
		public boolean hasIcon;
	}

	public interface ResultsConverter {
		public String convertResult(Object result);
	}

	@Override
	public void onDestroyView() {

		if (list != null) {
			ViewGroup parentViewGroup = (ViewGroup) list.getParent();
			if (parentViewGroup != null) {
				// An Android view can have only one parent, so the kept list is detached from its
				// old container before onCreateView returns it again.
				parentViewGroup.removeAllViews();
			}
		}

		super.onDestroyView();

	}

	/**
	 * Detail mode turns off the click-through to the detailed speed view.
	 */
	public void setIsDetail(boolean isDetail) {
		this.isDetail = isDetail;
	}

}

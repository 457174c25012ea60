/*
 * Backs a list view of test history rows, one TestHistorySummaryBean per row. New results from
 * addTestSuite go to the front of the list, so the latest test shows first. getView fills a
 * recycled or newly inflated row from the bean at that position. Each text or icon is set only
 * when both its view and its value are present; when the view exists but the value is missing, an
 * error is logged and the view keeps whatever a recycled row last showed. The date column is shown
 * only when the flag given at construction is true.
 */
package ec.europa.eu.smartmonitor.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.beans.TestHistorySummaryBean;
import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.imlib.tests.TestSuite;
import ec.europa.eu.smartmonitor.utils.TestHelper;

import java.util.ArrayList;
import java.util.List;

public class ExtremeTestListAdapter extends BaseAdapter{
	
	private List<TestHistorySummaryBean> testList;
	/**
	 * Fixed for the adapter's lifetime; only the three-argument constructor can set it to true.
	 */
	private boolean showDate = false;
	
	private Activity activity;
	
	public ExtremeTestListAdapter(Activity activity){
		super();
		testList = new ArrayList<TestHistorySummaryBean>();
		this.activity = activity;
	}
	
	/**
	 * The given list is kept by reference, not copied, so addTestSuite also inserts into the
	 * caller's list.
	 */
	public ExtremeTestListAdapter(Activity activity,List<TestHistorySummaryBean> list,boolean showDate){
		super();
		testList = list;
		this.showDate = showDate;
		this.activity = activity;
	}

	@Override
	public int getCount() {

		return testList.size();
	}

	/**
	 * Inserting at index 0 shifts every existing row down by one; nothing here calls
	 * notifyDataSetChanged, so the list view refreshes only when that is called.
	 */
	public void addTestSuite(int id, TestSuite ts){
		TestHistorySummaryBean tsum = TestHelper.buildTestHistorySummaryBean(id, ts, activity);		
		testList.add(0,tsum);		
	}
	
	@Override
	public Object getItem(int position) {
		return testList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The row id is the bean's test id, not the position, so ids stay stable as new tests are
		// prepended.
		return testList.get(position).getTestId();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
       
		// A recycled row is reused as is, so any field skipped below keeps its old content.
		if (convertView == null) { // no view to re-use, create new
			convertView = activity.getLayoutInflater().inflate(R.layout.extreme_test_history_row, null);
		} 
		
		TestHistorySummaryBean tsum = testList.get(position);
		
		ImageView icon = ((ImageView)convertView
				.findViewById(R.id.nettype_icon));
		
		if(icon!=null){
			if(tsum!=null && tsum.getTechnology()!=null){
				// Compared in lower case, so "WiFi" and "WIFI" both get the wifi icon; any other
				// technology, such as "LTE", gets the cell icon.
				if (tsum.getTechnology().toLowerCase().equals("wifi")) {
					icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_wifi));		
				}else{
					icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_cell));		
				}
			}else{
				SmartDebugUtils.logError("ADAPTER_GETVIEW", "error on TestHistorySummaryBean.getTechnology()", null);
			}
		}
		
		TextView pingtext =((TextView)convertView
				.findViewById(R.id.history_row_ping));
		if(pingtext!=null){
			if(tsum!=null && tsum.getPing()!=null){	
				// Only the exact text "-1 ms" is shown as a timeout; any other ping text is shown
				// unchanged.
				if (tsum.getPing().equals("-1 ms")) {
					pingtext.setText(activity.getString(R.string.extreme_ping_timeout));
				}else{
					pingtext.setText(tsum.getPing());	
				}
			}else{
				SmartDebugUtils.logError("ADAPTER_GETVIEW", "error on TestHistorySummaryBean.getPing()", null);
			}
		}
		
		TextView dwtext =((TextView)convertView
				.findViewById(R.id.history_row_download));		
		if(dwtext!=null){
			if(tsum!=null && tsum.getDownstream()!=null){				
				// The unit string is appended directly, so any spacing must come from the
				// resource.
				dwtext.setText(tsum.getDownstream() + activity.getString(R.string.testspeed_units_mBps));
			}else{
				SmartDebugUtils.logError("ADAPTER_GETVIEW", "error on TestHistorySummaryBean.getDownstream()", null);
			}
		}

		TextView uptext = ((TextView)convertView
				.findViewById(R.id.history_row_upload));
		if(uptext!=null){
			if(tsum!=null && tsum.getUpstream()!=null){			
				uptext.setText(tsum.getUpstream() + activity.getString(R.string.testspeed_units_mBps));
			}else{
				SmartDebugUtils.logError("ADAPTER_GETVIEW", "error on TestHistorySummaryBean.getUpstream()", null);
			}
		}
		
		TextView infotext = ((TextView)convertView
				.findViewById(R.id.history_row_conninfo));
		if(infotext!=null){
			if(tsum!=null && tsum.getInfo()!=null){	
				infotext.setText(tsum.getInfo());
			}else{
				SmartDebugUtils.logError("ADAPTER_GETVIEW", "error on TestHistorySummaryBean.getInfo()", null);
			}
		}
		
		TextView dateText = ((TextView)convertView.findViewById(R.id.history_row_date));
		if(dateText!=null){
			if(showDate){
				if(tsum!=null && tsum.getDate()!=null){	
					dateText.setVisibility(View.VISIBLE);
					dateText.setText(tsum.getDate());
				}else{
					SmartDebugUtils.logError("ADAPTER_GETVIEW", "error on TestHistorySummaryBean.getInfo()", null);
				}				
			}else{
				// INVISIBLE rather than GONE keeps the column's space, so rows keep the same
				// layout with or without dates.
				dateText.setVisibility(View.INVISIBLE );
			}
		}
		
		return convertView;
	}

}

/*
 * Keeps three lazily created instances, for the actual test, history and continuous test, and each
 * one owns a download and an upload line series for GraphView. Speeds come in through addDwPoint
 * and addUpPoint, are converted to Mbps and passed through a logarithmic projection before they
 * are appended. Each direction remembers its last accepted x-value and drops points that do not
 * move past it. loadSeriesFromHistory clears everything and replays encoded history strings
 * through the same add methods.
 */
package ec.europa.eu.smartmonitor.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import ec.europa.eu.smartmonitor.R;

/**
 * Initialises the graphView series to be shared
 */
public class SingletonGraphViewSeries{
	
	/**
	 * Each accessor builds its instance on first call from the Activity it is given; later calls
	 * ignore their argument and return the same object.
	 */
	private static SingletonGraphViewSeries _actualTestInstance = null;
	private static SingletonGraphViewSeries _historyTestInstance = null;
	private static SingletonGraphViewSeries _continuousTestInstance = null;
	
	private LineGraphSeries<DataPoint> dwseries;
     
	private LineGraphSeries<DataPoint> upseries;
     
     /**
      * Both cut-offs start at 1, so a point is drawn only once its x-value is greater than 1.
      */
     private double graphDwLastXValue = 1;
     private double graphUpLastXValue = 1;
	
	protected SingletonGraphViewSeries(Activity parentActivity) {
        this.initialize(parentActivity);
    }

    
    //initialize all elements
    private void initialize(Activity activity) {
    	
        //create a line series for download and one for upload,
        //with the line thickness chosen by screen density
    	DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int thickness;
		// For example, a densityDpi of 480 fails the first test and passes the second, which gives
		// a thickness of 5.
		if (metrics.densityDpi < 400.0){
			thickness = 2;
		}
		else if (metrics.densityDpi < 560.0){
			thickness = 5;
		}
		else{
			thickness = 7;
		}
    	this.dwseries = new LineGraphSeries<DataPoint>();
    	dwseries.setTitle("Download");
    	dwseries.setColor(activity.getResources().getColor(R.color.graph_line_download));
    	dwseries.setDrawDataPoints(false);
    	dwseries.setThickness(thickness);
 
    	this.upseries = new LineGraphSeries<DataPoint>();
        upseries.setTitle("Upload");
        upseries.setColor(activity.getResources().getColor(R.color.graph_line_upload));
        upseries.setDrawDataPoints(false);
        upseries.setThickness(thickness);        

	}    
    
    public static SingletonGraphViewSeries actualTestInstance(Activity parentActivity) {
        if (_actualTestInstance == null) {
        	_actualTestInstance = new SingletonGraphViewSeries(parentActivity);
        }
        return _actualTestInstance;
    }
    
    public static SingletonGraphViewSeries historyInstance(Activity parentActivity) {
        if (_historyTestInstance == null) {
        	_historyTestInstance = new SingletonGraphViewSeries(parentActivity);
        }
        return _historyTestInstance;
    }
    
    public static SingletonGraphViewSeries continuousTestInstance(Activity parentActivity) {
        if (_continuousTestInstance == null) {
        	_continuousTestInstance = new SingletonGraphViewSeries(parentActivity);
        }
        return _continuousTestInstance;
    }
    
    //PUBLIC METHODS
    
    /**
    * Adds a new point to the Upload Graph.
    */
    public synchronized void addUpPoint(int dSpeed, double xvalue) {
    	//Only draw a point if the x-value has advanced
    	if (xvalue != 100 && xvalue > graphUpLastXValue) {
    		graphUpLastXValue = xvalue;
    		// A negative speed is clamped to 0, so it plots at the bottom of the graph.
    		int ySpeed = (dSpeed <0) ? 0 : dSpeed;
    		// For example, 1,250,000 times 8 divided by 1,000,000 gives 10.0.
    		double  yValue = ((((double) ySpeed) * 8.0) / 1000000.0); //Mbps
    		
    		// The true flag scrolls the view to the new point, and the series keeps at most 100
    		// points.
    		this.upseries.appendData(new DataPoint(xvalue, projectValues(yValue)), true, 100);
    	}
    }
    
    /**
     * Adds a new point to the Download Graph.
     */
     public synchronized void addDwPoint(int dSpeed, double xvalue) {
    	//Only draw a point if the x-value has advanced
        if (xvalue != 100 && xvalue > graphDwLastXValue) {
        	// An x-value of exactly 100 never reaches this line, because the condition above
        	// rejects it.
        	graphDwLastXValue = xvalue;
            int ySpeed = (dSpeed < 0) ? 0 : dSpeed;
            double yValue = ((((double)ySpeed) * 8.0) / 1000000.0); //Mbps

            this.dwseries.appendData(new DataPoint(xvalue, projectValues(yValue)), true, 100);            
        }
     }
     
    /**
     * Maps Mbps to 250 times log10(10 times speed plus 1): 0.9 gives 250, 9.9 gives 500 and 99.9
     * gives 750.
     */
    public static double projectValues(double speed) {
		if (speed <= 0){
			return 0;
		}else{
			return (1000.0/4.0)*Math.log10(10*speed+1);
        }
    }      
     
    
    public void loadSeriesFromHistory(String historyDw, String historyUp) {
    	this.resetData();
    	this.loadSeries(historyDw, true);
    	this.loadSeries(historyUp, false);
    }
    
    /**
     * Parses entries of the form "speed,x" separated by ';', for example "1250000,5;2500000,10".
     * Entries that do not split into exactly two parts are skipped, and parse errors are
     * swallowed.
     */
    private void loadSeries(String codedSerie, boolean isDownload) {
    	int xval;
    	int yval;
    	int nMin = 0;
    	if (codedSerie != null) {
    		String[] measures = codedSerie.split(";");
    		for ( int i = 0; i < measures.length; ++i) {
    			String[] mes = measures[i].split(",");
    			try {
    				if (mes.length == 2) {
    					// The second component is the x-value and the first is the speed.
    					xval = Integer.parseInt(mes[1]);
    					yval = Integer.parseInt(mes[0]);
    					if (xval > nMin) {
    						if (isDownload) {
    							this.addDwPoint(yval, xval);
    						}
    						else {
    							this.addUpPoint(yval, xval);
    						}
    						// nMin advances even if the add method then drops the point, for
    						// example when x is 100.
    						nMin = xval;
    					}
    				}    				
    			}
    			catch(Exception ex) {}
    		}
    	}
    }
     
    
    public LineGraphSeries<DataPoint> getDwSerie() {
    	return this.dwseries;
    }
    
    public LineGraphSeries<DataPoint> getUpSerie() {
    	return this.upseries;
    }
    
    /**
     * Resets the data in all series.
     */
    public void resetData(){
    	// The x cut-offs are reset first, so points added after clearing are accepted again from x
    	// greater than 1.
    	this.resetX();
    	try {
    		// Passing empty arrays leaves both series with no points.
    		dwseries.resetData(new DataPoint[] {});
    		upseries.resetData(new DataPoint[] {});
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    public void resetX() {    	
    	this.graphDwLastXValue = 1;
    	this.graphUpLastXValue = 1;
    }
}

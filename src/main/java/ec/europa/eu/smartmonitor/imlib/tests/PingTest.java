/*
 * Runs the system ping command against a target with a packet count and parses its text output
 * into best and average round-trip times, the resolved address and an error string. execute calls
 * start, submits this object to a single-thread executor, waits up to the timeout, then calls
 * finish. run launches the process and hands successful output to processPingStats.
 * populateResults copies these fields into resultsMap; isSuccessful is true only when a best time
 * above zero was parsed.
 */
package ec.europa.eu.smartmonitor.imlib.tests;

import android.content.Context;

import ec.europa.eu.smartmonitor.imlib.util.OtherUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Implementation of Ping (ICMP) test.
 * Executes the ping command against the target and based on its output
 * decides whether the test was successful or not.
 *  
 */

public class PingTest extends BaseTest {
	public static final String JSON_SUCCESS = "neutrality_icmp_success";
	public static final String JSON_PING_COUNT = "ping_count";
	public static final String JSON_PING_BEST_VALUE_MS = "ping_best_ms";
	public static final String JSON_PING_VALUE_MS_AVG = "ping_avg_ms";
	public static final String JSON_PING_ERROR = "ping_error";
	public static final String JSON_PING_TYPE = "ping_type";
	public static final String JSON_PING_NEUTRALITY_SUCCESS_DISPLAY = "neutrality_icmp_success_display";

	private int totalPingCount;
	private int pingBestTime;
	private int pingAvg;
	private String pingError;
	private int timeoutMicroseconds;
	private String target_address;
	private String target;

	private boolean pingOpened;
	private String pingTestType;

	
	
	/**
	 * Create an instance of the Ping test class.
	 * @param context instance of Context 
	 */
	public PingTest(Context context) {
		super(context);
		target_address = "";
		// Both times start at -1 so isSuccessful stays false unless statistics are actually parsed
		// from the output.
		pingBestTime = -1;
		pingAvg = pingBestTime;
		totalPingCount = 1;
		// Counted in microseconds: 3 × 1,000,000 µs is 3 seconds.
		timeoutMicroseconds = 3 * 1000000; // 3 seconds
		// Starts as OPEN; only output containing "100% packet loss" turns it false, so an unknown
		// host or a timeout still reports OPEN.
		pingOpened = true;
		pingTestType = "ICMP";
	}
	
	/**
	 * Set number of ping packets to be sent out
	 * @param pingCount number of ping packetst to be sent
	 */
	public void setCount(int pingCount) {
		totalPingCount = pingCount;
	}

	/**
	 * Set destination host for ICMP test. IP address or hostname can be used
	 * @param target test destination
	 */
	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * Set test timeout in microseconds
	 * @param timeoutMicroseconds timeout for the test
	 */
	public void setTimeout(int timeoutMicroseconds) {
		this.timeoutMicroseconds = timeoutMicroseconds ;
	}

	public void execute() {
		start();
		ExecutorService ex = Executors.newSingleThreadExecutor();
		Future<?> computePingWithTimeout = ex.submit(this);
		// The worker thread ends once run() returns.
		ex.shutdown();
		try {
			// On timeout the error text is recorded and finish still runs; the submitted task is
			// not cancelled, so the ping process keeps running in the worker thread.
			computePingWithTimeout.get(timeoutMicroseconds, TimeUnit.MICROSECONDS);
		} catch (InterruptedException e1) {
			pingError = "timeout expired";
			e1.printStackTrace();
		} catch (ExecutionException e1) {
			pingError = "execution exception";
			e1.printStackTrace();
		} catch (TimeoutException e1) {
			pingError = "timeout exception";
			e1.printStackTrace();
		}
		finish();
	}
	@Override
	public boolean atteptToStop() {
		return false;
	}
	
    @Override
    public boolean isSuccessful() {
    	return (pingBestTime > 0);
    }

	@Override
	public void run() {
		StringBuffer echo = new StringBuffer();
	    Runtime runtime = Runtime.getRuntime();
	    try
	    {
	      // Passing an argument array runs ping directly without a shell; waitFor blocks until
	      // ping exits, and only then is its output read.
	      Process  proc = runtime.exec(new String[] { "ping", "-c", String.valueOf(totalPingCount), target });proc.waitFor();
	        int exit = proc.exitValue();InputStreamReader reader = new InputStreamReader(proc.getInputStream());BufferedReader buffer = new BufferedReader(reader);String line = "";
	         while ((line = buffer.readLine()) != null) {echo.append(line + "\n");}
	        // A zero exit code means statistics can be parsed; any other exit recognises only the
	        // total-loss text and leaves the times at -1.
	        if(exit == 0) processPingStats(echo.toString());
	        else
	        {	
	        	if(echo.length() > 0 && echo.toString().contains("100% packet loss"))
	        	{
	        		pingError = "100% packet loss";
	        		pingOpened = false;
	        	}
	        }
	     }
	     catch (Exception e){
	     	// Any failure launching, waiting for or reading the process records the error key
	     	// through setError instead of propagating.
	     	setError(JSON_PING_ERROR);OtherUtils.logDebugDetailedTestInfo(context, "TEST_RUNNER", "PING", "END", null);
	     	}
	}	
	
    public void processPingStats(String output) {		
		int start;
		int end;
		if(output.contains("100% packet loss")){pingError = "100% packet loss";pingOpened = false;}
		else if(output.contains("% packet loss"))
		{
			// Example: for "rtt min/avg/max/mdev = 10.4/12.9/15.1/1.2 ms", adding 8 skips the
			// "/mdev = " marker, the substring ends before " ms", and splitting on "/" gives min
			// 10 and avg 12 after truncation to int.
			start = output.indexOf("/mdev = ");
			
			end = output.indexOf(" ms", start);
			String[] stats = output.substring(start + 8, end).split("/");
			pingBestTime = (int)Double.parseDouble(stats[0]);
			pingAvg = (int)Double.parseDouble(stats[1]);
		}
		else if(output.contains("unknown host")){pingError = "unknown host";} 
		else{pingError = "unknown error in getPingStats";}
	
		try{
		// Takes the text between the first '(' and the first ')', normally the resolved address in
		// ping's header line; if either is missing, substring throws and target_address keeps its
		// previous value.
		end = output.indexOf('(');
	     target_address = output.substring(end + 1, output.indexOf(')'));}
		catch(IndexOutOfBoundsException e){}

	}

	@Override
	public boolean isProgressAvailable() {
		return false;
	}

	@Override
	public int getProgress() {
		return 0;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public int getNetUsage() {
		return 0;
	}

	@Override
	protected void populateResults(boolean isTestFinished) {
		resultsMap.put("target", target);
		resultsMap.put("target_ipaddress", target_address == null ? target : target_address);
		resultsMap.put(JSON_PING_ERROR, pingError == null ? "" : pingError);
		resultsMap.put(JSON_PING_BEST_VALUE_MS, pingBestTime);
		resultsMap.put(JSON_PING_VALUE_MS_AVG, pingAvg);
		resultsMap.put(JSON_PING_COUNT, totalPingCount);
		// The open/blocked verdict, success flag and type are added only once the test is
		// finished.
		if(isTestFinished) {
			resultsMap.put(JSON_PING_NEUTRALITY_SUCCESS_DISPLAY, pingOpened ? "OPEN" : "BLOCKED");
			resultsMap.put(JSON_SUCCESS, pingOpened);
			resultsMap.put(JSON_PING_TYPE, pingTestType);
		}
	}

}

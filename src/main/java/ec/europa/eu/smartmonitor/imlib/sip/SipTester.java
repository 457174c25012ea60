package ec.europa.eu.smartmonitor.imlib.sip;

import android.content.Context;

import java.util.Map;

/**
 * This interface provides abstraction for the SIP test. The interface force the
 * implementation of two methods {@link #test()} and {@link #init(Context)} where
 * the number of differences regarding different APIs are addressed.
 * 
 * 
 */
public interface SipTester {
	/**
	 * Status codes from init; only SUPPORTED_NO is zero, and the three values differ.
	 */
	public static final int SUPPORTED = 0x21;
	public static final int SUPPORTED_WIFI = 0x16;
	public static final int SUPPORTED_NO = 0;

	public int init(Context context);

	public Map<String, Object> test();

}

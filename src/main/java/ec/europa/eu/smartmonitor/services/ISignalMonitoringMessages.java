package ec.europa.eu.smartmonitor.services;

/**
 * Codes are matched by value in the receivers' switch on msg.what, so a new code must not reuse a
 * value that the same receiver already handles.
 */
public interface ISignalMonitoringMessages {

    int MSG_SERVICE_REGISTER_MEASURE = 300;
    int MSG_SERVICE_REGISTER_TEL = 301;
    int MSG_SERVICE_REGISTER_WIFI = 302;

    int MSG_WIFI_INFO = 1;
    int MSG_WIFI_STATE = 2;
    int MSG_TELEPHONY_STRENGTH = 3;
    int MSG_TELEPHONY_STATE = 4;
    int MSG_TELEPHONY_CELL = 5;
    int MSG_BT_STATE = 6;
    int MSG_BT_DEVICES = 7;
    /**
     * Sent by MeasureUploaderService around each upload.
     */
    int MSG_UPLOADING_START = 8;
    int MSG_UPLOADING_END = 9;


    /**
     * To Internet Monitor Service - used to ask the internet monitor service to start its activities and provide
     * progress notifications
     */
    int MSG_INTERNET_START_TESTSUITE = 105;
    int MSG_INTERNET_STOP_TESTSUITE = 110;
    int MSG_INTERNET_GET_TESTSUITE_STATUS = 115;

    /**
     * Internet testsuite message statuses
     */
    int IT_TESTSUITE_STATUS_STOPPED = 1;
    /**
     * Statuses are not a contiguous range; compare them for equality, not by order.
     */
    int IT_TESTSUITE_STATUS_STOPPING = 2;
    int IT_TESTSUITE_STATUS_STARTED = 4;
    int IT_TESTSUITE_STATUS_FINISHED = 5;
    int IT_TESTSUITE_STATUS_STARTING = 30;

    /**
     * From Internet Monitor Service - used to notify the client about testsuite progress
     */

    int MSG_INTERNET_GET_PROGRESS = 100;

    int IT_TEST_STATUS_STARTED = 101;
    int IT_TEST_STATUS_COMPLETED = 102;
    int IT_TEST_STATUS_CANCELED = 103;

    int MSG_INTERNET_TESTSUITE_START_FAILED = 120;

    int MSG_INTERNET_TARGET_FOUND = 125;

    /**
     * Integer.MIN_VALUE lies outside the range of adapter state values, so it cannot be confused
     * with a real state.
     */
    int BT_STATE_NO_BT_ADAPTER = Integer.MIN_VALUE;

    /**
     * useful for some debug tests
     */
    int MSG_INTERNET_FOR_DEBUG = 999;

    int MSG_WIFI_SCAN = 2001;
}

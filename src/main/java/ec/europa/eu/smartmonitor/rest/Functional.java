/*
 * Sends the app's requests to one REST server through a single Volley queue: device
 * authentication, configuration retrieval, disclaimer loading, uploads of measurements, cell, wifi
 * and speed-test data, and avatar, message and push-message calls. State shared by these calls
 * lives in fields loaded from SharedPreferences when the singleton is built: the configuration and
 * the token, each stored as JSON, and the last accepted disclaimer URL. Each server endpoint URL
 * is built from the SRM server of backupConf, and most requests carry a bearer header made from
 * the current token. Asynchronous methods hand results to Volley listeners. Blocking methods wait
 * on a RequestFuture for a bounded time and report failure as false or null.
 */
package ec.europa.eu.smartmonitor.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import ec.europa.eu.smartmonitor.common.helpers.ConfigurationHelper;
import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.rest.gson.AuthenticationRequest;
import ec.europa.eu.smartmonitor.rest.gson.AuthenticationResponse;
import ec.europa.eu.smartmonitor.rest.gson.AvatarCheckUsernameRequest;
import ec.europa.eu.smartmonitor.rest.gson.AvatarCheckUsernameResponse;
import ec.europa.eu.smartmonitor.rest.gson.AvatarGetRequest;
import ec.europa.eu.smartmonitor.rest.gson.AvatarInfoResponse;
import ec.europa.eu.smartmonitor.rest.gson.AvatarLoginRequest;
import ec.europa.eu.smartmonitor.rest.gson.AvatarLogoutRequest;
import ec.europa.eu.smartmonitor.rest.gson.AvatarUpdateRequest;
import ec.europa.eu.smartmonitor.rest.gson.CellInfoRequest;
import ec.europa.eu.smartmonitor.rest.gson.ConfigurationInfoRequest;
import ec.europa.eu.smartmonitor.rest.gson.ConfigurationInfoResponse;
import ec.europa.eu.smartmonitor.rest.gson.ConfigurationStructure;
import ec.europa.eu.smartmonitor.rest.gson.GetMeasurementsRequest;
import ec.europa.eu.smartmonitor.rest.gson.GetMeasurementsResponse;
import ec.europa.eu.smartmonitor.rest.gson.GetNetworkInformationResponse;
import ec.europa.eu.smartmonitor.rest.gson.GsonRequest;
import ec.europa.eu.smartmonitor.rest.gson.MessageRequest;
import ec.europa.eu.smartmonitor.rest.gson.PushMessageRequest;
import ec.europa.eu.smartmonitor.rest.gson.PushMessageResponse;
import ec.europa.eu.smartmonitor.rest.gson.ServerConfiguration;
import ec.europa.eu.smartmonitor.rest.gson.StrengthMeasurementsRequest;
import ec.europa.eu.smartmonitor.rest.gson.TestConfiguration;
import ec.europa.eu.smartmonitor.rest.gson.TestSuiteRequest;
import ec.europa.eu.smartmonitor.rest.gson.WifiInfoRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Functional {

    public static final String REQUEST_TAG = "VolleyBlockingRequestActivity";
    /**
     * First-attempt timeout of authentication and avatar requests, and the whole wait of the
     * blocking avatar calls. With AUTH_RETRIES of 4, an authentication request can run 3500 * 31 =
     * 108500 ms over all its attempts.
     */
    private static final int AUTH_TIMEOUT_MS = 3500;
    private static final int AUTH_RETRIES = 4;
    /**
     * With MEASUREMENTS_RETRIES of 2, a measurement upload can run 12000 + 24000 + 48000 = 84000
     * ms over all its attempts, and that is how long the blocking upload waits.
     */
    private static final int MEASUREMENTS_TIMEOUT_MS = 12000;
    /**
     * Used for the cell, wifi and message uploads with SIGNAL_INFO_RETRIES. It is also the single,
     * unretried wait of the blocking network-information call.
     */
    private static final int SIGNAL_INFO_TIMEOUT_MS = 6000;
    private static final int SIGNAL_INFO_RETRIES = 4;
    private static final int MEASUREMENTS_RETRIES = 2;
    /**
     * Used as a retry-policy timeout and as the wait of the blocking network-information call; with
     * 3 retries a call can take 40000 + 80000 + 160000 + 320000 = 600000 ms.
     */
    private static final int WEBAPI_CALL_TIMEOUT = 40000;
    private static final int WEBAPI_CALL_RETRIES = 3;

    /**
     * How long a blocking upload waits for its answer: every attempt of its retry policy, each one
     * twice as long as the one before (DEFAULT_BACKOFF_MULT), e.g. 6000 ms and 4 retries give
     * 6000 + 12000 + 24000 + 48000 + 96000 = 186000 ms. A shorter wait reports a failure while a
     * retry may still go through.
     */
    private static long allAttemptsMs(int timeoutMs, int retries) {
        // The 1L shift keeps the arithmetic in long, so a large timeout or retry count cannot
        // overflow int. The factor 2^(retries+1) - 1 sums the doubling timeouts of retries + 1
        // attempts: for 12000 ms and 2 retries it is 7, giving 84000 ms.
        return timeoutMs * ((1L << (retries + 1)) - 1);
    }
    /**
     * Created by the first call to Instance and kept for the life of the process, together with
     * the context passed on that first call.
     */
    private static Functional instance = null;
    private static final String PREFS_KEY_CONFIG = "rest_config";
    private static final String PREFS_KEY_TOKEN = "auth_token";
    private static final String PREFS_KEY_DISCLAIMER = "last_accepted_disclaimer_url";
    /**
     * The configuration either stored in preferences or received from the server. It is returned
     * by getConfiguration and supplies the disclaimer URL, but it is not used to build request
     * URLs.
     */
    private ConfigurationStructure configuration;
    /**
     * Null until a token is read back from preferences or received from the server. Only
     * updateInternalToken replaces it.
     */
    private AuthenticationResponse token;
    private SharedPreferences prefs;
    /**
     * One parser serves both writing and reading preferences, so stored JSON is read back with the
     * same rules it was written with.
     */
    private Gson gsonHelperForPrefs = GsonRequest.buildGsonParser();
    private Context currentContext;
    private RequestQueue queue;
    /**
     * Always parsed from the bundled backup default with forcing on, never from the stored
     * preference. Every endpoint URL uses its SRM server, and its hash is what configuration
     * requests send.
     */
    private ConfigurationStructure backupConf;
    /**
     * Only stored and returned here; no method of this class reads it.
     */
    private boolean isTestRunning = false;
    /**
     * Set by updateConfiguration, with the latest call replacing any earlier listener. Both
     * configuration callbacks notify it.
     */
    private OnConfigurationUpdated configurationUpdatedListener;
    /**
     * Read from preferences only in loadConfiguration, defaulting to an empty string, so the
     * comparison in loadDisclaimerAsync always has a non-null receiver.
     */
    private String lastAcceptedDisclaimerUrl;
    private AssetManager assetManager;
    private String defaultDisclaimerKeyword;
    private String defaultDisclaimerFilenameAssets;
    private DeviceAuthParameters deviceParameters;
    /**
     * Becomes true only on the success paths of configurationInfoResponse; nothing here sets it
     * back to false.
     */
    private boolean configurationLoaded = false;
    /**
     * The remote disclaimer URL last checked by loadDisclaimerAsync; setDisclaimerAccepted
     * persists it. It stays null until the URL branch of loadDisclaimerAsync has run.
     */
    private String lastDisclaimerUrl;
    /**
     * Constructor, please use Functional.Instance(ctx) unless unit testing
     * @param context the current activity context.
     */
    protected Functional(Context context){
        // loadConfiguration sends nothing, so it can run before the queue exists. Every request
        // method needs the queue created on the next line.
        currentContext = context;
        loadConfiguration();
        queue = Volley.newRequestQueue(context);
    }

    /**
     * Handles the server's configuration answer. When a reload is asked for, it installs and
     * persists the new configuration and compares hashes. Equal hashes end the update with
     * success; different ones trigger authentication, which runs at once when the token is still
     * valid, and then a new configuration request. This cycle repeats until an answer needs no
     * reload, the hashes match, or an error reaches genericErrorListener.
     */
    private final Response.Listener<ConfigurationInfoResponse> configurationInfoResponse = new Response.Listener<ConfigurationInfoResponse>() {
        @Override
        public void onResponse(ConfigurationInfoResponse configurationInfo) {
            Log.i("Functional", "configurationInfoResponse: Calling to configuration success..." + configurationInfo.toString());

            // With no reload requested, the current configuration is kept as it is and the update
            // counts as successful.
            if (configurationInfo.hasToReload) {
                ConfigurationStructure oldConfig = updateInternalConfiguration(configurationInfo.configuration);
                // oldConfig is the configuration replaced a moment ago and configuration is the
                // new one. For example, an old hash "a" and a new hash "a" end here, while "a"
                // against "b" goes on to request the configuration again.
                if (oldConfig.hash.equals(configuration.hash)) {
                    configurationUpdatedListener.configurationUpdated(true);
                    configurationLoaded = true;
                }
                else retrieveAuthenticationToken(new Runnable() {
                    @Override
                    public void run() {
                        retrieveConfigurationInfo(configurationInfoResponse, genericErrorListener);
                    }
                }, genericErrorListener);
            } else {
                configurationUpdatedListener.configurationUpdated(true);
                configurationLoaded = true;
            }
        }
    };

    /**
     * Shared failure path for configuration requests and for the authentication started by
     * executeRestOperation. The null check matters because executeRestOperation can fail before
     * any updateConfiguration call has set a listener.
     */
    private final Response.ErrorListener genericErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError errorResponse) {
            SmartDebugUtils.logError("Functional.configurationInfoResponse","Calling to configuration error: " + errorResponse.toString(), null);
            if (configurationUpdatedListener != null) {
                configurationUpdatedListener.configurationUpdated(false);
            }
        }
    };



    /**
     * Returns the singleton instance
     * @param context the current activity context
     * @return the instance
     */
    public static Functional Instance(Context context){
        // Lazy creation: later calls return the existing instance and ignore the context they
        // pass.
        if (instance == null){
            instance = new Functional(context);
        }

        return instance;
    }

    /**
     * returns the current token, accessible by the REST Helpers.
     * @return the current token.
     */
    public AuthenticationResponse getToken(){
        return token;
    }

    /**
     * Returns the current Authentication Parameters.
     * @return The device authentication parameters.
     */
    public DeviceAuthParameters getAuthParameters(){
        return deviceParameters;
    }

    /**
     * Replaces the saved configuration with the default one and reloads it.
     */
    public void invalidateSavedConfiguration(boolean mTestConfig) {
        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // loadConfiguration call below already reads the new default string.
        prefs = PreferenceManager.getDefaultSharedPreferences(currentContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_KEY_CONFIG, ConfigurationHelper.getFunctionalConfiguration(currentContext, R.string.rest_default_config_internal, mTestConfig));
        editor.apply();
        loadConfiguration();

    }
    /**
     * Loads the configuration, the token and the disclaimer settings from the shared preferences.
     */
    protected void loadConfiguration(){
        prefs = PreferenceManager.getDefaultSharedPreferences(currentContext);

        // Uses the stored configuration JSON, falling back to the bundled internal default when
        // nothing is stored. A stored string that fails to parse yields null.
        configuration = readGSONstructureFromPrefs(PREFS_KEY_CONFIG, ConfigurationStructure.class,ConfigurationHelper.getFunctionalConfiguration(currentContext, R.string.rest_default_config_internal),false);
        // Forcing ignores the stored value, so backupConf always comes from the bundled backup
        // default, whatever the server has sent.
        backupConf = readGSONstructureFromPrefs(PREFS_KEY_CONFIG, ConfigurationStructure.class,ConfigurationHelper.getFunctionalConfiguration(currentContext, R.string.rest_default_config_internal_backup),true);

        // backward compatibility setup
        if((configuration.getSRMServer() == null) || (configuration.getSpeedServer() == null))
        {
            // If the loaded configuration lacks either the SRM or the speed server, the bundled
            // backup replaces it in memory. The stored preference itself is left unchanged.
            configuration = readGSONstructureFromPrefs(PREFS_KEY_CONFIG, ConfigurationStructure.class, ConfigurationHelper.getFunctionalConfiguration(currentContext, R.string.rest_default_config_internal_backup),true);
        }
        // Must run after both configuration and backupConf are set, because it writes test
        // definitions into both.
        checkAndCompleteConfiguration(configuration);
        // With no stored token the default is null, and Gson returns null for null input, so token
        // stays null until the first authentication.
        token = readGSONstructureFromPrefs(PREFS_KEY_TOKEN, AuthenticationResponse.class,null,false);
        lastAcceptedDisclaimerUrl = prefs.getString(PREFS_KEY_DISCLAIMER,"");
        Log.i("Functional.Ctr","Disclaimer loaded from preferences:" +lastAcceptedDisclaimerUrl);
        defaultDisclaimerKeyword = currentContext.getString(R.string.rest_default_disclaimer_keyword);
        assetManager = currentContext.getAssets();
        defaultDisclaimerFilenameAssets = currentContext.getString(R.string.rest_default_disclaimer_filename_in_assets);
        // initialize the device parameters
        deviceParameters = new DeviceAuthParameters(currentContext);
    }


    /**
     * Checks whether the current authentication Token is valid
     * @return true if it is valid, false otherwise
     */
    public boolean isTokenValid() {
        // Checks for null first, so a device that has never authenticated counts as having an
        // invalid token.
        return (token != null) && token.isValid();
    }

    /**
     * Returns the status of the speed test
     * @return true if the test is running, false otherwise
     */
    public boolean isTestRunning(){
        return isTestRunning;
    }

    /**
     * Sets the current test status isRunning = true
     * @param v current test status
     */
    public void setTestRunning(boolean v){
        isTestRunning = v;
    }

    private void updateInternalToken(AuthenticationResponse newTokenValue){
        // register the new token
        token = newTokenValue;
        // expiresIn is added to currentTimeMillis, so it is treated as milliseconds, and only 90%
        // of it is kept. For example, 3600000 gives an expiry 3240000 ms from now, 360000 ms
        // earlier than the full lifetime.
        token.computedDateExpiration = new Date(System.currentTimeMillis() + (long)(0.9* token.expiresIn));
        // Persisting the token lets loadConfiguration restore it after a restart, so a new process
        // can skip authentication while it is still valid.
        writeGSONstructureToPrefs(PREFS_KEY_TOKEN, token);
    }

    private void writeGSONstructureToPrefs(String prefsKey, Object gsonObject){
        // Serialized with the shared parser and saved with apply(), so the disk write finishes
        // after this method returns.
        String jsonSerialized = gsonHelperForPrefs.toJson(gsonObject);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(prefsKey, jsonSerialized);
        prefsEditor.apply();
    }

    private<T> T readGSONstructureFromPrefs(String prefsKey, Class<T> classOfStructure,String defaultStructureString, boolean bmForce){
        String jsonSerialized;
        // When forcing, the stored value is never read, and the given default string is parsed
        // instead.
        if (bmForce) jsonSerialized = defaultStructureString;
            else jsonSerialized = prefs.getString(prefsKey, defaultStructureString);
        T returnStructure;
        try {
            // Any parse failure becomes null instead of an exception, so callers receive null both
            // for missing data and for broken data.
            returnStructure= gsonHelperForPrefs.fromJson(jsonSerialized, classOfStructure);
        } catch (Exception e){
            e.printStackTrace();
            returnStructure = null;
        }
        return returnStructure;
    }

    private<T> T readGSONstructureFromString(Class<T> classOfStructure,String StructureString){
        T returnStructure;
        try {
            returnStructure = gsonHelperForPrefs.fromJson(StructureString, classOfStructure);
        } catch (Exception e){
            e.printStackTrace();
            returnStructure = null;
        }
        return returnStructure;
    }


    /**
     * Returns the replaced configuration so the caller can compare hashes. Test definitions are
     * filled in before the write, so the stored JSON contains them too.
     */
    private ConfigurationStructure updateInternalConfiguration(ConfigurationStructure newConfigurationInfo){
        ConfigurationStructure oldCs = configuration;
        // register the new configuration
        this.configuration = newConfigurationInfo;
        checkAndCompleteConfiguration(configuration);
        writeGSONstructureToPrefs(PREFS_KEY_CONFIG, newConfigurationInfo);
        return oldCs;
    }

    /**
     * Parses the bundled test definitions. If that fails, both configurations keep their current
     * tests. On success, both receive one shared fixed-size list backed by the same array, so
     * changing an element through either is seen by both. The parameter is not read; the fields
     * are changed directly.
     */
    private void checkAndCompleteConfiguration(ConfigurationStructure newConfigurationInfo){
        TestConfiguration[] tests;
        try {
            tests = gsonHelperForPrefs.fromJson(currentContext.getString(R.string.rest_default_test_config), TestConfiguration[].class);
        } catch (Exception e){
            return;
        }
        configuration.tests = Arrays.asList(tests);
        backupConf.tests = Arrays.asList(tests);
    }

    /**
     * Immediately tries to obtain an authentication token and then executes a run after the token has been assigned.
     * In case the token was already present, this method will simply execute the runnable immediately.
     */
    public void retrieveAuthenticationToken(final Runnable runAfterTokenIsReceived, final com.android.volley.Response.ErrorListener authenticationErrorListener){
        // A valid token runs the runnable at once. Otherwise a request is sent, even while another
        // one is in flight, so the runnable never runs with a missing or expired token.
        if ((token!=null) && token.isValid()){
            runAfterTokenIsReceived.run();
        } else {
        // The authentication URL comes from backupConf, not from the configuration received from
        // the server.
        ServerConfiguration currentSRMserver = backupConf.getSRMServer();
            GsonRequest<AuthenticationResponse> request = new GsonRequest<>(Request.Method.POST,
                    currentSRMserver.buildURL("/public/srm/authenticate"), AuthenticationResponse.class, buildAuthenticationRequest(), null,
                    new Response.Listener<AuthenticationResponse>() {
                        @Override
                        public void onResponse(AuthenticationResponse response) {
                            updateInternalToken(response);
                            runAfterTokenIsReceived.run();
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (authenticationErrorListener!= null) {
                        authenticationErrorListener.onErrorResponse(error);
                    }
                }
            });
            // Four retries at 3500 ms, doubling each time, give up to 108500 ms before the error
            // listener runs.
            request.setRetryPolicy(new DefaultRetryPolicy(AUTH_TIMEOUT_MS, AUTH_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // On success the token is stored before the runnable runs, so work done in the
            // runnable already sees the new bearer header.
            queue.add(request);
        }
    }

    /**
     * Tries to obtain an authentication token asynchronously.
     * @param runok what to run if the token has been successfully renewed
     * @param runerr what to run if the token has NOT been successfully renewed
     * @return always true
     * @throws TimeoutException
     */
    public boolean retrieveAuthenticationTokenAndBlockAsync(final Runnable runok,final com.android.volley.Response.ErrorListener runerr) throws TimeoutException {
        // Only forwards the call. The outcome arrives through runok or runerr, never through the
        // return value.
        retrieveAuthenticationToken(runok,runerr);
        return true;
    }

    /**
     * Immediately tries to obtain an authentication token, synchronously blocking for answer.
     * @return true if successfully renewed the token
     * @throws TimeoutException
     */
    public boolean retrieveAuthenticationTokenAndBlock() throws TimeoutException {
        boolean res;
        // Unlike retrieveAuthenticationToken, this always sends a request, even while the current
        // token is still valid.
        RequestFuture<AuthenticationResponse> futureRequest =  RequestFuture.newFuture();

        ServerConfiguration currentSRMserver = backupConf.getSRMServer();
        // No retry policy is set, so Volley's default one applies to this request.
        GsonRequest<AuthenticationResponse> request = new GsonRequest<>(Request.Method.POST,
                currentSRMserver.buildURL("/public/srm/authenticate"),
                AuthenticationResponse.class,
                buildAuthenticationRequest(),
                null,
                futureRequest,
                futureRequest);

        // Linking the future to the queued request lets cancelling the future cancel the request
        // as well.
        futureRequest.setRequest(queue.add(request));
        try {
            // Waits up to 40000 ms. A TimeoutException is passed to the caller, while interruption
            // or a server error returns false and leaves the token unchanged. Volley delivers
            // results on the main thread by default, so calling this there makes it wait out the
            // full timeout.
            AuthenticationResponse responseSynch = futureRequest.get(WEBAPI_CALL_TIMEOUT, TimeUnit.MILLISECONDS);
            updateInternalToken(responseSynch);
            res = true;

        } catch (InterruptedException | ExecutionException e) {
            res = false;
        }
        return res;
    }

    /**
     * Built fresh from deviceParameters on each authentication, including the secret. The object
     * is sent as the POST body.
     */
    public AuthenticationRequest buildAuthenticationRequest() {
        AuthenticationRequest authReq = new AuthenticationRequest();
        authReq.appname = deviceParameters.getApplicationName();
        authReq.appversion = deviceParameters.getApplicationVersion();
        authReq.brand = deviceParameters.getBrand();
        authReq.board = deviceParameters.getBoard();
        authReq.codename = deviceParameters.getCodename();
        authReq.hardware = deviceParameters.getHardware();
        authReq.instanceid = deviceParameters.getDeviceId();
        authReq.secret = deviceParameters.getSecret();
        authReq.osname = deviceParameters.getOSName();
        authReq.manufacturer = deviceParameters.getManufacturer();
        authReq.model = deviceParameters.getModel();
        authReq.osversion = deviceParameters.getOSversion();
        authReq.product = deviceParameters.getProduct();
        authReq.sdk = deviceParameters.getSdk();

        return authReq;
    }

    /**
     * Gets the configruation info from the specified server.
     * @param getConfigurationResponse what to execute if properly parsing answer
     * @param getConfigurationErrorListener what to execute if not parsing answer
     */
    public void retrieveConfigurationInfo(final com.android.volley.Response.Listener<ConfigurationInfoResponse> getConfigurationResponse, Response.ErrorListener getConfigurationErrorListener) {
        // When backupConf is null, nothing is sent and neither listener is ever called.
        if (backupConf != null) {
            ServerConfiguration currentSRMserver = backupConf.getSRMServer();

            GsonRequest<ConfigurationInfoResponse> request = new GsonRequest<>(Request.Method.POST,
                    currentSRMserver.buildURL("/public/srm/getconfigurationinfo"),
                    ConfigurationInfoResponse.class,
                    buildGetInfoRequest(),
                    populateAuthHeaders(),
                    getConfigurationResponse,
                    getConfigurationErrorListener);

            // Uses Volley's default retry policy, and carries the headers of the token held when
            // the request was built.
            queue.add(request);
        }
    }

    public ConfigurationInfoRequest buildGetInfoRequest(){
        ConfigurationInfoRequest req = new ConfigurationInfoRequest();
        if (backupConf != null) {
            // Sends the hash of backupConf, which comes from the bundled backup default, not the
            // hash of the last received configuration.
            req.hash = backupConf.hash;
        }
        return req;
    }

    public GsonRequest<GetMeasurementsResponse> retrieveNearestWifiInfo(double lat, double lon, double latmin, double lonmin, double latmax, double lonmax,final com.android.volley.Response.Listener<GetMeasurementsResponse> measurementsResponse, Response.ErrorListener errorListener) {
        ServerConfiguration currentSRMserver = backupConf.getSRMServer();

        GsonRequest<GetMeasurementsResponse> request = new GsonRequest<>(Request.Method.POST,
                currentSRMserver.buildURL("/public/srm/getmeasures"),
                GetMeasurementsResponse.class,
                buildGetMeasurementsRequest(lat, lon, latmin, lonmin, latmax, lonmax),
                populateAuthHeaders(),
                measurementsResponse,
                errorListener);
        // This is a query that may take quite some time, so we need bigger timeout
        request.setRetryPolicy(new DefaultRetryPolicy(WEBAPI_CALL_TIMEOUT, WEBAPI_CALL_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);

        // The request is returned so the caller can keep it, for example to cancel it.
        return request;

    }

    private GetMeasurementsRequest buildGetMeasurementsRequest(double lat, double lon, double latmin, double lonmin, double latmax, double lonmax) {
        GetMeasurementsRequest req = new GetMeasurementsRequest();
        // Count, type, row limit and filter are fixed; only the point and the bounding box come
        // from the caller.
        req.count = 50;
        req.type = "wifi";
        req.maxrows = 10000;
        req.filter = "bssid,cluster(50,10000)";

        req.lat = lat;
        req.lon = lon;
        req.minlat = latmin;
        req.minlon = lonmin;
        req.maxlat = latmax;
        req.maxlon = lonmax;
        req.opened = true;      // meaning, requesting only opened networks

        return req;
    }


    public java.util.Map<String, String> populateAuthHeaders(){
        Map<String, String> requestHeader = new HashMap<>();
        // With no token, or a token without a string, no Authorization header is sent. Validity is
        // not checked here, so an expired token string is still attached.
        if (token != null) {
            if (token.tokenString != null) {
                requestHeader.put("Authorization", "Bearer " + token.tokenString);
            }
        }
        return requestHeader;
    }

    /**
     * Tries executing a function which needs the device to be authenticated.
     * The function returns immediately and no 'feedback' is given on whether it actually runs properly.
     * In case the token is valid, just execute it quickly,
     * otherwise first authenticate and then execute it.
     * @param op what to execute
     */
    public void executeRestOperation(Runnable op){
        // With a valid token, op runs synchronously on the caller's thread. Otherwise it runs
        // later from the authentication response, and a failure goes only to genericErrorListener.
        if (isTokenValid()){
            op.run();
        } else {
            retrieveAuthenticationToken(op, genericErrorListener);
        }
    }


    /**
     * Checks whether the current authentication Token is valid.
     * In case it is NOT valid, authenticate using the current Auth Parameters.
     * This is synchronous blocking.
     * @return true if it is valid, false otherwise
     */
    public boolean checkTokenValidityAndRequestWithBlockANewOneIfNeeded() throws TimeoutException {
        // Returns at once without any network use while the token is valid; otherwise blocks as
        // retrieveAuthenticationTokenAndBlock does.
        if (isTokenValid()) return true;
        return retrieveAuthenticationTokenAndBlock();
    }

    /**
     * Checks whether the current authentication Token is valid.
     * In case it is NOT valid, authenticate asynchronously using the current Auth Parameters.
     * @return true if it is valid or a new token has been requested
     */
    public boolean checkTokenValidityAndRequestWithBlockANewOneIfNeededAsync(final Runnable ok,final com.android.volley.Response.ErrorListener err) throws TimeoutException {
        // Both branches end with true, so the result never reports failure; the outcome arrives
        // only through ok or err.
        boolean res = false;
        if (isTokenValid()) {
            if (ok!=null) ok.run();
            res = true;
        } else {
            res = retrieveAuthenticationTokenAndBlockAsync(ok,err);
        }
        return res;
    }

    /**
     * Issues an asynchronous configuration update request; the result is reported to the given listener.
     * @param delegateFn listener notified when the update has finished
     */
    public void updateConfiguration(OnConfigurationUpdated delegateFn) {
        // Stored before the request starts, so both callbacks report to this listener, including
        // when authentication fails.
        configurationUpdatedListener = delegateFn;
        Log.i("Functional","Updating configuration...");
        executeRestOperation(new Runnable() {
            @Override
            public void run() {
                retrieveConfigurationInfo(configurationInfoResponse, genericErrorListener);
            }
        });
    }

    public ConfigurationStructure getConfiguration() {
        return configuration;
    }


    /**
     * updateConfiguration callers implement this. It receives true from the success paths of
     * configurationInfoResponse and false from genericErrorListener.
     */
    public interface OnConfigurationUpdated {
        /**
         * Async callback to acknowledge that the configuration has been updated (at least has finished trying)
         * @param result return true if it has managed to update the configuration
         */
        void configurationUpdated(boolean result);

    }

    /**
     * Callback interface to load the disclaimer HTML asynchronously
     */
    public interface DisclaimerLoadingListener {
        /**
         * Load the disclaimer from a String, either form RestAPI or local resources
         * @param disclaimerHtml the String containing the HTML disclaimer view
         */
        void disclaimerHtmlAvailableAsString(String disclaimerHtml);
        /**
         * Called if there is an error during the downloading of the disclaimer from the internet
         */
        void errorDownloadingNewDisclaimer();
        /**
         * The user has already agreed to disclaimer
         */
        void noNeedToShowDisclaimer();
    }


    /**
     * Asynchronously loads a disclaimer from the configuration.
     * @param listener makes callback listener which gets executed after loading is complete with the results of the loading
     */
    public void loadDisclaimerAsync(final DisclaimerLoadingListener listener) {
        //means default resource
        if (configuration.disclaimerUrl.equalsIgnoreCase(defaultDisclaimerKeyword)){
            // In the keyword branch, comparing case-insensitively, the bundled asset is read and
            // delivered synchronously on the caller's thread. The accepted URL is not checked
            // here, so the bundled disclaimer is delivered on every call.
            InputStream is = null;
            try {
                is = assetManager.open(defaultDisclaimerFilenameAssets);
                String disclaimerHtml = readFromIs(is);
                listener.disclaimerHtmlAvailableAsString(disclaimerHtml);
                Log.i("Functional","Load from local configuration");
            } catch (IOException e) {
                // A failure to open or read the asset is reported through the same callback as a
                // failed download.
                listener.errorDownloadingNewDisclaimer();
            } finally {
                try {
                    // Closed in finally so the stream is released on success and on failure alike.
                    // A close error is only printed.
                    if (is != null) is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
        //refers to an URL

            lastDisclaimerUrl = configuration.disclaimerUrl;
            // The comparison ignores case. Since the accepted URL defaults to an empty string, a
            // never-accepted disclaimer always leads to a download.
            if (lastAcceptedDisclaimerUrl.equalsIgnoreCase(lastDisclaimerUrl)) {
                listener.noNeedToShowDisclaimer();
            } else {
                // A StringRequest built from a URL alone is a GET. The response text is passed to
                // the listener unchanged as the HTML.
                StringRequest request = new StringRequest(lastDisclaimerUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.disclaimerHtmlAvailableAsString(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.errorDownloadingNewDisclaimer();
                    }
                });
                queue.add(request);
            }
        }

    }

    private String readFromIs(InputStream is) throws IOException {
        // Uses the platform default charset. readLine drops line terminators, so the lines are
        // joined without any newline between them.
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        StringBuilder total = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            total.append(line);
        }
        return total.toString();
    }

    public void setDisclaimerAccepted(){
        // commit() writes synchronously. If lastDisclaimerUrl is still null, putString with null
        // removes the key. The in-memory lastAcceptedDisclaimerUrl changes only when
        // loadConfiguration runs again.
        prefs.edit().putString(PREFS_KEY_DISCLAIMER, lastDisclaimerUrl).commit();
    }


    /* Send results */

    /* result sending methods */
    public boolean sendMeasurementsAndBlockForResponse(StrengthMeasurementsRequest measurements) throws TimeoutException {
        // May block twice: up to 40000 ms for a token, then 84000 ms for the upload. A
        // TimeoutException from either wait propagates to the caller.
        boolean status = checkTokenValidityAndRequestWithBlockANewOneIfNeeded();
        if (status){
            // The upload runs only when a valid token exists or one was just obtained; otherwise
            // the false from the token check is returned.
            ServerConfiguration currentSRMserver = backupConf.getSRMServer();
            RequestFuture<StrengthMeasurementsRequest> futureRequest = RequestFuture.newFuture();
            GsonRequest<StrengthMeasurementsRequest> request = new GsonRequest<>(Request.Method.POST,
                    currentSRMserver.buildURL("/public/srm/sendmeasures"),
                    StrengthMeasurementsRequest.class,
                    measurements,
                    populateAuthHeaders(),
                    futureRequest,
                    futureRequest);

            // Two retries of 12000 ms, doubling each time; the wait below covers all three
            // attempts.
            request.setRetryPolicy(new DefaultRetryPolicy(MEASUREMENTS_TIMEOUT_MS, MEASUREMENTS_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            futureRequest.setRequest(queue.add(request));
            try {
                futureRequest.get(allAttemptsMs(MEASUREMENTS_TIMEOUT_MS, MEASUREMENTS_RETRIES), TimeUnit.MILLISECONDS);
                // The response body is ignored; any successful answer counts as delivered.
                status = true;
            } catch (InterruptedException | ExecutionException e) {
                // A server error, a parse error or an interruption gives false, while a
                // TimeoutException is passed to the caller.
                status = false;
            }
        }
        return status;
    }


    /**
     * Unlike the measurement upload, a timeout while waiting for a token or for the upload is
     * caught here and returned as false.
     */
    public boolean sendCellSourceAndBlockForResponse(CellInfoRequest cellinfo){
        boolean status = false;
        try {
            status = checkTokenValidityAndRequestWithBlockANewOneIfNeeded();
            if (status){
                ServerConfiguration currentSRMserver = backupConf.getSRMServer();
                RequestFuture<CellInfoRequest> futureRequest = RequestFuture.newFuture();
                GsonRequest<CellInfoRequest> request = new GsonRequest<>(Request.Method.POST,
                        currentSRMserver.buildURL("/public/srm/sendcellinfo"),
                        CellInfoRequest.class,
                        cellinfo,
                        populateAuthHeaders(),
                        futureRequest,
                        futureRequest);

                // Four retries starting at 6000 ms, doubling each time. The wait below spans all
                // five attempts, so a late retry that succeeds still counts.
                request.setRetryPolicy(new DefaultRetryPolicy(SIGNAL_INFO_TIMEOUT_MS, SIGNAL_INFO_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                futureRequest.setRequest(queue.add(request));
                try {
                    futureRequest.get(allAttemptsMs(SIGNAL_INFO_TIMEOUT_MS, SIGNAL_INFO_RETRIES), TimeUnit.MILLISECONDS);
                    status = true;
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    status = false;
                }
            }
        } catch (TimeoutException e){
            status = false;
        }
        return status;
    }

    /**
     * Same flow as sendCellSourceAndBlockForResponse, posting a wifi description instead of a cell
     * one.
     */
    public boolean sendWifiSourceAndBlockForResponse(WifiInfoRequest wifiInfoRequest){
        boolean status = false;
        try {
            status = checkTokenValidityAndRequestWithBlockANewOneIfNeeded();
            if (status){
                ServerConfiguration currentSRMserver = backupConf.getSRMServer();
                RequestFuture<WifiInfoRequest> futureRequest = RequestFuture.newFuture();
                GsonRequest<WifiInfoRequest> request = new GsonRequest<>(Request.Method.POST,
                        currentSRMserver.buildURL("/public/srm/sendwifiinfo"),
                        WifiInfoRequest.class,
                        wifiInfoRequest,
                        populateAuthHeaders(),
                        futureRequest,
                        futureRequest);

                // Uses the same retry settings and total wait as the cell upload.
                request.setRetryPolicy(new DefaultRetryPolicy(SIGNAL_INFO_TIMEOUT_MS, SIGNAL_INFO_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                futureRequest.setRequest(queue.add(request));
                try {
                    futureRequest.get(allAttemptsMs(SIGNAL_INFO_TIMEOUT_MS, SIGNAL_INFO_RETRIES), TimeUnit.MILLISECONDS);
                    status = true;
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    status = false;
                }
            }
        } catch (TimeoutException e){
            status = false;
        }
        return status;
    }


    public boolean sendTestSuiteAndBlockForResponse(TestSuiteRequest testSuite) {
        // The initial true is always overwritten by the token check before it is used.
        boolean status = true;
        try {
            status = checkTokenValidityAndRequestWithBlockANewOneIfNeeded();
            if (status){
                ServerConfiguration currentSRMserver = backupConf.getSRMServer();
                RequestFuture<TestSuiteRequest> futureRequest = RequestFuture.newFuture();

                GsonRequest<TestSuiteRequest> request = new GsonRequest<>(Request.Method.POST,
                        currentSRMserver.buildURL("/public/srm/sendspeedtest"),
                        TestSuiteRequest.class,
                        testSuite,
                        populateAuthHeaders(),
                        futureRequest,
                        futureRequest);
                // This is a query that may take quite some time, so we need bigger timeout
                request.setRetryPolicy(new DefaultRetryPolicy(WEBAPI_CALL_TIMEOUT, WEBAPI_CALL_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Waits for the answer to the speed-test upload.
                futureRequest.setRequest(queue.add(request));
                try {
                    // Waits for every attempt, up to 600000 ms, after a token wait of up to
                    // 40000 ms.
                    futureRequest.get(allAttemptsMs(WEBAPI_CALL_TIMEOUT, WEBAPI_CALL_RETRIES), TimeUnit.MILLISECONDS);
                    status = true;
                } catch (InterruptedException e) {
                    // Each failure kind is printed and then reported as false.
                    e.printStackTrace();
                    status = false;
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    status = false;
                } catch (TimeoutException e) {
                    e.printStackTrace();
                    status = false;
                }
            }
        } catch (TimeoutException e){
            // Reached when the token wait times out; the upload is then never sent.
            status = false;
        }

        return status;
    }

    public boolean isConfigurationLoaded() {
        return configurationLoaded;
    }

    public GetNetworkInformationResponse GetNetworkInformation() {
        // Sends no headers and no body and uses the default retry policy. The blocking wait below
        // is 6000 ms.
        ServerConfiguration currentSRMserver = backupConf.getSRMServer();
        RequestFuture<GetNetworkInformationResponse> future = RequestFuture.newFuture();
        // Todo - add header outselves
        GsonRequest<GetNetworkInformationResponse> request = new GsonRequest<>(Request.Method.GET,
                currentSRMserver.buildURL("/public/srm/networkinfo"),
                GetNetworkInformationResponse.class,
                null,
                null,
                future,
                future);

        future.setRequest(queue.add(request));
        GetNetworkInformationResponse response = null;
        try {
            // Any failure, including a timeout, leaves response null, so null is the only failure
            // signal for callers.
            response = future.get(SIGNAL_INFO_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {}

        return response;

    }

    public GsonRequest<GetNetworkInformationResponse> GetNetworkInformationResponseAsync(final Response.Listener<GetNetworkInformationResponse> infoResponse,
                                                               final Response.ErrorListener errorListener) {
        ServerConfiguration currentSRMserver = backupConf.getSRMServer();
        // Unlike the blocking variant, this sends auth headers and allows three retries starting
        // at 40000 ms.
        GsonRequest<GetNetworkInformationResponse> request = new GsonRequest<>(Request.Method.GET,
                currentSRMserver.buildURL("/public/srm/networkinfo"),
                GetNetworkInformationResponse.class,
                null,
                populateAuthHeaders(),
                infoResponse,
                errorListener);
        // This is a query that may take quite some time, so we need bigger timeout
        request.setRetryPolicy(new DefaultRetryPolicy(WEBAPI_CALL_TIMEOUT, WEBAPI_CALL_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
        return request;
    }

    /* Avatar*/
    public GsonRequest<AvatarInfoResponse> AvatarGetInfoAsync(String userName, String password, String token, boolean onlyActive, boolean onlyLastDeviceInfo,
                                                              final Response.Listener<AvatarInfoResponse> infoResponse,
                                                              final Response.ErrorListener errorListener)
    {
        // Three retries starting at 3500 ms give up to 3500 * 15 = 52500 ms before the error
        // listener runs.
        AvatarGetRequest avatarRequest = buildAvatarGetRequest(userName, password, token, onlyActive, onlyLastDeviceInfo);
        GsonRequest<AvatarInfoResponse> request = getGsonRequestForGetAvatar(avatarRequest, infoResponse, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(AUTH_TIMEOUT_MS, 3,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
        return request;
    }

    public AvatarInfoResponse AvatarGetnfo(String userName, String password, String token, boolean onlyActive, boolean onlyLastDeviceInfo) {
        RequestFuture<AvatarInfoResponse> futureRequest =  RequestFuture.newFuture();
        AvatarGetRequest avatarRequest = buildAvatarGetRequest(userName, password, token, onlyActive, onlyLastDeviceInfo);
        // No retry policy is set, so the default one applies.
        GsonRequest<AvatarInfoResponse> request = getGsonRequestForGetAvatar(avatarRequest, futureRequest, futureRequest);
        futureRequest.setRequest(queue.add(request));
        AvatarInfoResponse response = null;
        try {
            // Waits only 3500 ms in total, and returns null on any failure.
            response = futureRequest.get(AUTH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {}
        return response;
    }

    public AvatarCheckUsernameResponse AvatarCheckUserName(String userName) {
        RequestFuture<AvatarCheckUsernameResponse> futureRequest =  RequestFuture.newFuture();
        // Sends the username only, with whatever token headers are current.
        GsonRequest<AvatarCheckUsernameResponse> request = getGsonRequestForCheckUser(userName, futureRequest, futureRequest);
        futureRequest.setRequest(queue.add(request));
        AvatarCheckUsernameResponse response = null;
        try {
            response = futureRequest.get(AUTH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException e) {

        } catch (TimeoutException e) {
            e.printStackTrace();
            // A timeout is printed; every failure returns null.
            response = null;
        }
        return response;
    }

    public GsonRequest<AvatarCheckUsernameResponse> AvatarCheckUserNameAsync(String userName,final Response.Listener<AvatarCheckUsernameResponse> infoResponse,final Response.ErrorListener errorListener) {

        GsonRequest<AvatarCheckUsernameResponse> request = getGsonRequestForCheckUser(userName, infoResponse, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(AUTH_TIMEOUT_MS, 3,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
        return request;
    }

    public AvatarInfoResponse AvatarUpdate(String username, String currentPassword, String newPassword, Bitmap image,
                                           boolean withAnonymous, boolean linkToDevice, boolean onlyActive, boolean onlyLastDeviceInfo, String deviceName)
    {
        RequestFuture<AvatarInfoResponse> futureRequest =  RequestFuture.newFuture();
        // Blocking variant: the default retry policy applies and the wait is 3500 ms, with null
        // returned on failure.
        GsonRequest<AvatarInfoResponse> request = getGsonRequestForUpdate(username, currentPassword, newPassword, image, withAnonymous, linkToDevice, onlyActive, onlyLastDeviceInfo, deviceName, futureRequest, futureRequest);
        futureRequest.setRequest(queue.add(request));
        AvatarInfoResponse response = null;
        try {
            response = futureRequest.get(AUTH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {}
        return response;
    }

    public GsonRequest<AvatarInfoResponse> AvatarUpdateAsync(String username, String currentPassword, String newPassword, Bitmap image,
                                                             boolean withAnonymous, boolean linkToDevice, boolean onlyActive, boolean onlyLastDeviceInfo, String deviceName,
                                                             final Response.Listener<AvatarInfoResponse> infoResponse,
                                                             final Response.ErrorListener errorListener)
    {
        GsonRequest<AvatarInfoResponse> request = getGsonRequestForUpdate(username, currentPassword, newPassword, image, withAnonymous,
                linkToDevice, onlyActive, onlyLastDeviceInfo, deviceName, infoResponse, errorListener);
        // Same retry schedule as the other asynchronous avatar calls, up to 52500 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(AUTH_TIMEOUT_MS, 3,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
        return request;
    }

    public AvatarInfoResponse AvatarLogin(String username, String currentPassword, String token,  boolean withAnonymous, boolean onlyActive,
                                          boolean onlyLastDeviceInfo, String deviceName)
    {
        RequestFuture<AvatarInfoResponse> futureRequest =  RequestFuture.newFuture();

        // The caller's token parameter shadows the token field and is sent in the body; the field
        // still supplies the headers.
        GsonRequest<AvatarInfoResponse> request = getGsonRequestForLogin(username, currentPassword, token,  withAnonymous, onlyActive,
                        onlyLastDeviceInfo, deviceName, futureRequest, futureRequest);
        futureRequest.setRequest(queue.add(request));
        AvatarInfoResponse response = null;
        try {
            // Any failure, including the 3500 ms timeout, returns null.
            response = futureRequest.get(AUTH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {}
        return response;
    }

    public GsonRequest<AvatarInfoResponse> AvatarLoginAsync(String username, String currentPassword, String token,  boolean withAnonymous, boolean onlyActive,
                                                            boolean onlyLastDeviceInfo, String deviceName,
                                                            final Response.Listener<AvatarInfoResponse> infoResponse,
                                                            final Response.ErrorListener errorListener)
    {
        GsonRequest<AvatarInfoResponse> request = getGsonRequestForLogin(username, currentPassword, token, withAnonymous, onlyActive,
                onlyLastDeviceInfo, deviceName, infoResponse, errorListener);
        // Three retries starting at 3500 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(AUTH_TIMEOUT_MS, 3,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
        return request;
    }

    public boolean Logout(String username)
    {
        // Stays true unless the wait fails; the response body is never read.
        boolean result = true;
        RequestFuture<AvatarLogoutRequest> futureRequest =  RequestFuture.newFuture();
        AvatarLogoutRequest postRequest = new AvatarLogoutRequest();
        postRequest.username = username;
        ServerConfiguration currentSRMserver = backupConf.getSRMServer();
        GsonRequest<AvatarLogoutRequest> request = new GsonRequest<>(Request.Method.POST,
                currentSRMserver.buildURL("/public/srm/avatar/logout"),
                AvatarLogoutRequest.class,
                postRequest,
                populateAuthHeaders(),
                futureRequest,
                futureRequest);
        futureRequest.setRequest(queue.add(request));
        try {
            // The default retry policy applies, and the wait is 3500 ms.
            futureRequest.get(AUTH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            result = false;
        }
        return result;
    }

    public GsonRequest<AvatarLogoutRequest> AvatarLogoutAsync(String username,
                                                              final Response.Listener<AvatarLogoutRequest> infoResponse,
                                                              final Response.ErrorListener errorListener)
    {
        GsonRequest<AvatarLogoutRequest> request = getGsonRequestForLogout(username, infoResponse, errorListener);
        // Three retries starting at 3500 ms, as for the other asynchronous avatar calls.
        request.setRetryPolicy(new DefaultRetryPolicy(AUTH_TIMEOUT_MS, 3,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
        return request;
    }


    private AvatarGetRequest buildAvatarGetRequest(String userName, String password, String token, boolean onlyActive, boolean onlyLastDeviceInfo)
    {
        // Copies the arguments into the request body unchanged, including the password and token
        // strings.
        AvatarGetRequest avatarRequest = new AvatarGetRequest();
        avatarRequest.username = userName;
        avatarRequest.currentpassword = password;
        avatarRequest.token = token;
        avatarRequest.onlyactive = onlyActive;
        avatarRequest.onlylastdeviceinfo = onlyLastDeviceInfo;

        return avatarRequest;
    }

    private GsonRequest<AvatarInfoResponse> getGsonRequestForGetAvatar(AvatarGetRequest avatarRequest,
                                                                 final Response.Listener<AvatarInfoResponse> infoResponse,
                                                                 final Response.ErrorListener errorListener)
    {
        // Every avatar request carries the headers of the current token, but none of them first
        // makes sure the token is valid.
        ServerConfiguration currentSRMserver = backupConf.getSRMServer();
        return new GsonRequest<>(Request.Method.POST,
                currentSRMserver.buildURL("/public/srm/avatar/get"),
                AvatarInfoResponse.class,
                avatarRequest,
                populateAuthHeaders(),
                infoResponse,
                errorListener);
    }

    private GsonRequest<AvatarCheckUsernameResponse> getGsonRequestForCheckUser(String userName,
                                                                      final Response.Listener<AvatarCheckUsernameResponse> listener,
                                                                      final Response.ErrorListener errorListener) {
        ServerConfiguration currentSRMserver = backupConf.getSRMServer();
        AvatarCheckUsernameRequest postRequest = new AvatarCheckUsernameRequest();
        postRequest.username = userName;
        return new GsonRequest<>(Request.Method.POST,
                currentSRMserver.buildURL("/public/srm/avatar/checkusername"),
                AvatarCheckUsernameResponse.class,
                postRequest,
                populateAuthHeaders(),
                listener,
                errorListener);
    }

    private GsonRequest<AvatarInfoResponse> getGsonRequestForUpdate(String username, String currentPassword, String newPassword, Bitmap image,
                                                                    boolean withAnonymous, boolean linkToDevice, boolean onlyActive, boolean onlyLastDeviceInfo, String deviceName,
                                                                    final Response.Listener<AvatarInfoResponse> listener,
                                                                    final Response.ErrorListener errorListener)
    {
        ServerConfiguration currentSRMserver = backupConf.getSRMServer();
        // The request body collects the account fields, the image and the device options; setImage
        // receives the bitmap as passed.
        AvatarUpdateRequest postRequest = new AvatarUpdateRequest();
        postRequest.username = username;
        postRequest.currentpassword = currentPassword;
        postRequest.newpassword = newPassword;
        postRequest.setImage(image);
        postRequest.withanonymous = withAnonymous;
        postRequest.linktodevice = linkToDevice;
        postRequest.onlyactive = onlyActive;
        postRequest.devicename = deviceName;
        postRequest.onlylastdeviceinfo = onlyLastDeviceInfo;
        return new GsonRequest<>(Request.Method.POST,
                currentSRMserver.buildURL("/public/srm/avatar/update"),
                AvatarInfoResponse.class,
                postRequest,
                populateAuthHeaders(),
                listener,
                errorListener);
    }

    private GsonRequest<AvatarInfoResponse> getGsonRequestForLogin(String username, String currentPassword, String token, boolean withAnonymous,
                                                                    boolean onlyActive, boolean onlyLastDeviceInfo, String deviceName,
                                                                    final Response.Listener<AvatarInfoResponse> listener,
                                                                    final Response.ErrorListener errorListener)
    {
        ServerConfiguration currentSRMserver = backupConf.getSRMServer();
        // The token argument goes into the body, while the Authorization header still comes from
        // the token field.
        AvatarLoginRequest postRequest = new AvatarLoginRequest();
        postRequest.username = username;
        postRequest.currentpassword = currentPassword;
        postRequest.withanonymous = withAnonymous;
        postRequest.onlyactive = onlyActive;
        postRequest.devicename = deviceName;
        postRequest.onlylastdeviceinfo = onlyLastDeviceInfo;
        postRequest.token = token;

        return new GsonRequest<>(Request.Method.POST,
                currentSRMserver.buildURL("/public/srm/avatar/login"),
                AvatarInfoResponse.class,
                postRequest,
                populateAuthHeaders(),
                listener,
                errorListener);
    }

    private GsonRequest<AvatarLogoutRequest> getGsonRequestForLogout(String username,
                                                               final Response.Listener<AvatarLogoutRequest> listener,
                                                               final Response.ErrorListener errorListener)
    {
        ServerConfiguration currentSRMserver = backupConf.getSRMServer();
        // The same body type is used for the request and for the parsed response.
        AvatarLogoutRequest postRequest = new AvatarLogoutRequest();
        postRequest.username = username;

        return new GsonRequest<>(Request.Method.POST,
                currentSRMserver.buildURL("/public/srm/avatar/logout"),
                AvatarLogoutRequest.class,
                postRequest,
                populateAuthHeaders(),
                listener,
                errorListener);
    }

    /*  Messages to REST    */
    public boolean SendMessages(MessageRequest messages) {
        // Waits for every attempt of the retry policy.
        boolean status = true;

        // No token check is made; the headers reflect whatever token is held when the request is
        // built.
        RequestFuture<MessageRequest> futureRequest = RequestFuture.newFuture();

        ServerConfiguration currentSRMserver = backupConf.getSRMServer();

        GsonRequest<MessageRequest> request = new GsonRequest<>(Request.Method.POST,
                currentSRMserver.buildURL("/public/SRM/messages"),
                MessageRequest.class,
                messages,
                populateAuthHeaders(),
                futureRequest,
                futureRequest);

        // Four retries starting at 6000 ms; the wait below covers all five attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(SIGNAL_INFO_TIMEOUT_MS, SIGNAL_INFO_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        futureRequest.setRequest(queue.add(request));

        try {
            // The response body is ignored; errors, interruption and timeout all return false, and
            // only a timeout is printed.
            futureRequest.get(allAttemptsMs(SIGNAL_INFO_TIMEOUT_MS, SIGNAL_INFO_RETRIES), TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException e) {
            status = false;
        } catch (TimeoutException e) {
            e.printStackTrace();
            status = false;
        }
        return status;
    }

    /* Push messages methods */
    public void GetPushMessageAsync( String lastMessageHash, int count,
                                                 final Response.Listener<PushMessageResponse> infoResponse, final Response.ErrorListener errorListener){
        // Returns nothing, so the caller cannot cancel this request through a returned reference.
        ServerConfiguration currentSRMserver = backupConf.getSRMServer();

        PushMessageRequest pushrequest = new PushMessageRequest();
        pushrequest.count = count;
        // The count and the last message hash are passed to the server unchanged.
        pushrequest.hash = lastMessageHash;

        GsonRequest<PushMessageResponse> request = new GsonRequest<>(Request.Method.POST,
                currentSRMserver.buildURL("/public/srm/getpushmessages"),
                PushMessageResponse.class,
                pushrequest,
                populateAuthHeaders(),
                infoResponse,
                errorListener);
        // This is a query that may take quite some time, so we need bigger timeout
        request.setRetryPolicy(new DefaultRetryPolicy(WEBAPI_CALL_TIMEOUT, WEBAPI_CALL_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Three retries starting at 40000 ms, so the error listener may wait up to 600000 ms.
        queue.add(request);
    }

}

/*
 * When sending, Volley calls getHeaders, getBodyContentType and getBody. When the answer arrives
 * it calls parseNetworkResponse on a worker thread, then deliverResponse with the parsed object,
 * which goes to the listener. Failures, parse errors included, go to the error listener handed to
 * the superclass. Every serialization and every parse builds a new Gson with the same date
 * pattern, so dates are written and read in one format.
 */
package ec.europa.eu.smartmonitor.rest.gson;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

/**
 * Volley request that sends an object as a JSON body and parses the JSON answer into responseClass.
 */
public class GsonRequest<T> extends Request<T> {

    /** Date format of every JSON date, on the device and on the server. */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private final Class<T> responseClass;
    private final Object body;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;

    public GsonRequest(int method, String url, Class<T> responseClass, Object body, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.responseClass = responseClass;
        this.body = body;
        this.headers = headers;
        this.listener = listener;
    }

    /**
     * Pattern letter Z writes the zone offset, such as +0100, so parsed dates keep their zone.
     */
    public static Gson buildGsonParser() {
        return new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    }

    @Override
    public Map<String, String> getHeaders() {
        // A request without headers reports an empty map instead of null.
        return headers != null ? headers : Collections.<String, String>emptyMap();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body sends no body. The JSON is encoded as UTF-8, matching the charset declared
        // in getBodyContentType.
        return body == null ? null : buildGsonParser().toJson(body).getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset named in the Content-Type header, or UTF-8 when the header names
            // none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // Cache headers are taken from the response, so Volley's cache can store it by the
            // server's rules.
            return Response.success(buildGsonParser().fromJson(json, responseClass), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // A ParseError sends the failure to the error listener instead of throwing on the
            // worker thread.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}

package ec.europa.eu.smartmonitor.common.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ISO8601 {
    private static final Pattern FORMAT = Pattern.compile(
        "(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)(\\.\\d+)?(Z|([+-]\\d\\d):?(\\d\\d))?");

    /**
     * Parses "yyyy-MM-ddTHH:mm:ss" with optional fraction and a "Z" or +-hh[:]mm offset; without an
     * offset the time is UTC. Null or other text throws ParseException.
     */
    public static Date toDate(String iso) throws ParseException {
        Matcher m = FORMAT.matcher(iso == null ? "" : iso.trim());
        if (!m.matches()) throw new ParseException("Not an ISO 8601 time: " + iso, 0);
        String zone = m.group(4) == null ? "+0000" : m.group(4) + m.group(5);
        Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(m.group(1) + zone);
        String frac = m.group(2);
        return frac == null ? d : new Date(d.getTime() + Math.round(Double.parseDouble("0" + frac) * 1000));
    }
}

package ec.europa.eu.smartmonitor.common.helpers;

import java.util.StringTokenizer;

/**
 * Base of the collectors: each value goes to a ValueReceiver with its key and a CollectorStatus.
 */
public class BasicCollectorHelper {

    public enum CollectorStatus { CorrectValue, UnavailableValue, Failure }

    public interface ValueReceiver {
        void receiveValue(String name, Object value, CollectorStatus status);
    }

    public interface Extractor {
        String extract(String line);
    }

    /**
     * Gives the trimmed text after the first ':' of the line, or null.
     */
    public static class defaultExtractor implements Extractor {
        @Override
        public String extract(String line) {
            int i = line == null ? -1 : line.indexOf(':');
            return i < 0 ? null : line.substring(i + 1).trim();
        }
    }

    /**
     * The last token of the line split on any of the delimiters, trimmed; null when there is none.
     * For example "CPU implementer\t: 0x41" with ": \tx" gives "41".
     */
    protected static String extractValue(String line, String delimiters) {
        String last = null;
        StringTokenizer tok = new StringTokenizer(line, delimiters);
        while (tok.hasMoreTokens()) last = tok.nextToken().trim();
        return last == null || last.length() == 0 ? null : last;
    }

    /**
     * Sends the extracted value as CorrectValue, a null result as UnavailableValue and an extractor
     * failure as Failure with a null value.
     */
    protected static void updateValues(String key, String line, Extractor extractor, ValueReceiver receiver) {
        String value;
        try {
            value = extractor.extract(line);
        } catch (Exception e) {
            receiver.receiveValue(key, null, CollectorStatus.Failure);
            return;
        }
        receiver.receiveValue(key, value, value != null ? CollectorStatus.CorrectValue : CollectorStatus.UnavailableValue);
    }
}

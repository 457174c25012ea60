/*
 * Checks that ISO8601.toDate maps one instant written in several forms to the same epoch
 * milliseconds, and rejects anything that is not a full date-time.
 */
package ec.europa.eu.smartmonitor.common.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.text.ParseException;

/** Server times on the account statistics: UTC, offsets and fractions read alike; bad text is a ParseException. */
public class ISO8601Test {
    private static final long T = 1462270530000L; // 2016-05-03T10:15:30Z

    @Test
    public void readsUtcOffsetsAndFractions() throws Exception {
        assertEquals(T, ISO8601.toDate("2016-05-03T10:15:30Z").getTime());
        // An offset of +02:00 means local 12:15 is 10:15 UTC. The -0500 form without a colon is
        // read the same way.
        assertEquals(T, ISO8601.toDate("2016-05-03T12:15:30+02:00").getTime());
        assertEquals(T, ISO8601.toDate("2016-05-03T05:15:30-0500").getTime());
        // The fraction .25 counts as 250 ms.
        assertEquals(T + 250, ISO8601.toDate("2016-05-03T10:15:30.25Z").getTime());
        // Text with no zone is expected to read as UTC.
        assertEquals(T, ISO8601.toDate("2016-05-03T10:15:30").getTime());
    }

    @Test
    public void nullOrOtherTextThrowsParseException() {
        for (String s : new String[]{null, "", "03/05/2016", "2016-05-03"}) {
            try {
                ISO8601.toDate(s);
                // This line is reached only when no exception was thrown, and the failure message
                // names the input that got through.
                fail(s);
            } catch (ParseException expected) {
            }
        }
    }
}

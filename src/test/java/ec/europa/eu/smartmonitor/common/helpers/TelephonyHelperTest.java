package ec.europa.eu.smartmonitor.common.helpers;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Cell ids, which stored and uploaded sources are keyed on: distinct cells get distinct ids. */
public class TelephonyHelperTest {
    @Test
    public void cellsWhoseNumbersJoinAlikeGetDistinctIds() {
        assertNotEquals(TelephonyHelper.generateUniqueId("UMTS:", 1, 23, 4), TelephonyHelper.generateUniqueId("UMTS:", 12, 3, 4));
        assertNotEquals(TelephonyHelper.generateUniqueId("UMTS:", 1, 2, 34), TelephonyHelper.generateUniqueId("UMTS:", 1, 23, 4));
    }
}

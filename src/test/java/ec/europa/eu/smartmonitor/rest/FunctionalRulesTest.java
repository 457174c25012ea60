package ec.europa.eu.smartmonitor.rest;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ec.europa.eu.smartmonitor.LocalServer;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The token and configuration rules every server call rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FunctionalRulesTest {
    private Context ctx;
    private StandInServer server;
    private final List<Boolean> updates = new ArrayList<>();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        server = LocalServer.start(ctx);
    }

    private void update(Functional f) {
        int before = updates.size();
        f.updateConfiguration(updates::add);
        LocalServer.until(() -> updates.size() > before);
    }

    @Test
    public void tokenIsKeptAcrossRestartsAndRenewedOnceExpired() throws Exception {
        server.tokenLifetimeMs = 2500;
        try {
            Functional f = Functional.Instance(ctx);
            update(f);
            String first = f.getToken().tokenString;
            // a restart reads the stored token back, still valid, and uses it without a new authentication
            Functional restarted = new Functional(ctx);
            assertTrue(restarted.isTokenValid());
            assertEquals(first, restarted.getToken().tokenString);
            Thread.sleep(2300);
            update(f);
            assertEquals(true, updates.get(1));
            assertNotEquals(first, f.getToken().tokenString);
            assertTrue(f.isTokenValid());
        } finally {
            server.tokenLifetimeMs = 3600000;
        }
    }

    @Test
    public void changedConfigurationIsLoadedAndStored() {
        Functional f = Functional.Instance(ctx);
        assertEquals("http://webportal.example", f.getConfiguration().getWebServer().host);
        update(f);
        assertEquals(true, updates.get(0));
        assertEquals(server.url(), f.getConfiguration().getWebServer().host);
        assertEquals(server.url(), f.getConfiguration().getSpeedServer().buildURL(null));
        String firstDisclaimer = f.getConfiguration().disclaimerUrl;
        String oldDisclaimer = server.disclaimer;
        server.disclaimer = "<html><body>Changed terms</body></html>";
        try {
            update(f);
        } finally {
            server.disclaimer = oldDisclaimer;
        }
        assertEquals(2, updates.size());
        assertNotEquals(firstDisclaimer, f.getConfiguration().disclaimerUrl);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getString("rest_config", "").contains(f.getConfiguration().hash));
        assertTrue(f.getConfiguration().tests.size() > 0);
    }
}

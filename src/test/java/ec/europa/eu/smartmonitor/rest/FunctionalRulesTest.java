/*
 * Runs Functional, the client for the server's REST calls, against the local server started before
 * each test. The update helper issues updateConfiguration and waits until its callback has added a
 * result to updates. Tests that change server settings such as token lifetime, handlers or
 * disclaimer restore them in finally, so later tests see the defaults.
 */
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

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import ec.europa.eu.smartmonitor.LocalServer;
import ec.europa.eu.smartmonitor.rest.gson.CellInfoRequest;
import ec.europa.eu.smartmonitor.rest.gson.MessageRequest;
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
    /**
     * Holds the Boolean passed to each updateConfiguration callback, in arrival order.
     */
    private final List<Boolean> updates = new ArrayList<>();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        server = LocalServer.start(ctx);
    }

    private void update(Functional f) {
        // The size is read first so the wait also works on the second and later calls.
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
            // By now 2300 ms of the 2500 ms lifetime have passed, so the token runs out around the
            // time of the two calls below.
            Thread.sleep(2300);
            // the second operation starts while the renewal is in flight and waits for it too
            f.updateConfiguration(updates::add);
            f.updateConfiguration(updates::add);
            // Three results are expected: one from the first update and one from each of the two
            // calls.
            LocalServer.until(() -> updates.size() == 3);
            assertEquals(Arrays.asList(true, true, true), updates);
            assertNotEquals(first, f.getToken().tokenString);
            assertTrue(f.isTokenValid());
        } finally {
            server.tokenLifetimeMs = 3600000;
        }
    }

    /** An upload that the server answers late, or only on a retry, counts as sent, so it is not sent again. */
    @Test
    public void slowUploadsAreReportedSent() {
        AtomicInteger cellCalls = new AtomicInteger();
        // The first cell upload is answered only after 6.5 s, and any later attempt is answered at
        // once.
        server.http().createContext("/public/srm/sendcellinfo", ex -> answerAfter(ex, cellCalls.getAndIncrement() == 0 ? 6500 : 0));
        // Every messages call is answered after 4 s.
        server.http().createContext("/public/SRM/messages", ex -> answerAfter(ex, 4000));
        try {
            Functional f = Functional.Instance(ctx);
            assertTrue(inBackground(() -> f.sendCellSourceAndBlockForResponse(new CellInfoRequest())));
            assertTrue(inBackground(() -> f.SendMessages(new MessageRequest())));
        } finally {
            server.http().removeContext("/public/srm/sendcellinfo");
            server.http().removeContext("/public/SRM/messages");
        }
    }

    /**
     * Sleeps, then answers 200 with the two-byte body "{}", whose length matches the declared
     * content length. If interrupted, it returns without answering.
     */
    private static void answerAfter(HttpExchange ex, long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            return;
        }
        ex.sendResponseHeaders(200, 2);
        try (OutputStream os = ex.getResponseBody()) {
            os.write("{}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A blocking call runs off the main looper, where volley delivers its answer. */
    private static boolean inBackground(BooleanSupplier call) {
        AtomicReference<Boolean> result = new AtomicReference<>();
        // The reference stays null until the call returns, which is what the wait polls for.
        new Thread(() -> result.set(call.getAsBoolean())).start();
        LocalServer.until(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void changedConfigurationIsLoadedAndStored() {
        Functional f = Functional.Instance(ctx);
        // Before any update, the built-in default host is in use.
        assertEquals("http://webportal.example", f.getConfiguration().getWebServer().host);
        update(f);
        assertEquals(true, updates.get(0));
        // After the update, the web server and the speed server both point at the local server.
        assertEquals(server.url(), f.getConfiguration().getWebServer().host);
        assertEquals(server.url(), f.getConfiguration().getSpeedServer().buildURL(null));
        String firstDisclaimer = f.getConfiguration().disclaimerUrl;
        String oldDisclaimer = server.disclaimer;
        // Changing the disclaimer on the server must change the configuration, so the second
        // update has to load it and replace the stored copy.
        server.disclaimer = "<html><body>Changed terms</body></html>";
        try {
            update(f);
        } finally {
            server.disclaimer = oldDisclaimer;
        }
        assertEquals(2, updates.size());
        assertNotEquals(firstDisclaimer, f.getConfiguration().disclaimerUrl);
        // The stored configuration text must hold the current hash, which shows the new
        // configuration was also persisted.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getString("rest_config", "").contains(f.getConfiguration().hash));
        assertTrue(f.getConfiguration().tests.size() > 0);
    }
}

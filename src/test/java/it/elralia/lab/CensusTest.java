package it.elralia.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static stubs.Start.text;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.SSLException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Start;

/** The screen, the diagnostic and the signed send, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class CensusTest {
    private Context app;
    private KeyStore keys;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, but the server and its CA come up only once per process:
        // CensusServer.start returns at once when census.testRoot is already set, and Security
        // ignores a second provider with the same name.
        Start.install();
        app = RuntimeEnvironment.getApplication();
        keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        for (String alias : Collections.list(keys.aliases())) keys.deleteEntry(alias);
    }

    @Test
    public void opensItsScreenAndStartsTheDiagnostic() throws Exception {
        final Activity activity = Robolectric.buildActivity(CensusActivity.class).setup().get();
        assertEquals("ELRALIA | CENSIMENTO B005", text(activity, 0, -1));
        assertEquals("1  RIPETI DIAGNOSTICA", text(activity, 1, 0));
        assertEquals("2  RIPROVA INVIO", text(activity, 1, 1));
        // The run button stays disabled while the diagnostic started by setup is running, and
        // Start.idle waits for exactly this.
        assertFalse(Start.view(activity, 1, 0).isEnabled());
        assertTrue(text(activity, 2, -1), text(activity, 2, -1).matches("[12]/3 — .*"));
        // Waits up to two minutes for the run to end, so no diagnostic is still running when the
        // test finishes.
        Start.idle(activity);
    }

    @Test
    public void diagnosticChecksTlsThenSendsAndResends() throws Exception {
        final Activity activity = Start.idle(Robolectric.buildActivity(CensusActivity.class).setup().get());
        final String device = app.getSharedPreferences("dl-census-b003", 0).getString("device", "");
        final String first = text(activity, 2, -1);
        assertTrue(Start.screen(activity), first.matches("CENSIMENTO RICEVUTO — [0-9a-f]{24}\nProfilo: unclassified\n.*"));
        assertTrue(text(activity, 4, 0).contains("Receiver UPDATE_APK: 0\n"));
        assertTrue(text(activity, 4, 0).contains("TLS moderno: NON VERIFICATO: IOException\n"));
        assertTrue(Start.screen(activity).contains("Progress: 3/3\n"));

        // Presses RIPROVA INVIO; every receipt carries a new random ticket, so the status must
        // change while the stored device id stays the same.
        Start.view(activity, 1, 1).performClick();
        Start.idle(activity);
        assertNotEquals(first, text(activity, 2, -1));
        assertTrue(text(activity, 2, -1).startsWith("CENSIMENTO RICEVUTO — "));
        assertEquals(device, app.getSharedPreferences("dl-census-b003", 0).getString("device", ""));
    }

    @Test
    public void sendReturnsTicketAndTheProfileOfTheBuild() throws Exception {
        assertTrue(CensusTransport.send(app, "{\"build\":\"KTU84Q\"}", new CensusTrace())
            .matches("[0-9a-f]{24}\nProfilo: kitkat43-ktu84q\nAbbinamento player non ancora attivo."));
    }

    @Test
    public void probeStopsAtTheSizeAndHashCheck() throws Exception {
        try {
            ModernTls.probe(app);
            fail();
        } catch (IOException e) {
            assertEquals("A001 hash/dimensione non corrispondenti", e.getMessage());
        }
    }

    @Test
    public void identityKeepsItsDeviceAndKeyAndRefusesMismatches() throws Exception {
        final CensusIdentity.Envelope first = CensusIdentity.create(app, "{}", new CensusTrace());
        final CensusIdentity.Envelope second = CensusIdentity.create(app, "{}", new CensusTrace());
        assertEquals(first.device, second.device);
        assertNotEquals(first.request, second.request);
        assertEquals(new org.json.JSONObject(first.json).getString("publicKey"),
            new org.json.JSONObject(second.json).getString("publicKey"));

        assertRefused(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "it.elralia.other";
            }
        }, "CENSUS_SCOPE");
        keys.deleteEntry("dl-census-b003-v1");
        assertRefused(app, "KEY_MISSING");
        // With no key and no preferences, create makes a new key; clearing the preferences again
        // leaves that key with no stored device, which gives ORPHAN_KEY.
        app.getSharedPreferences("dl-census-b003", 0).edit().clear().commit();
        CensusIdentity.create(app, "{}", new CensusTrace());
        app.getSharedPreferences("dl-census-b003", 0).edit().clear().commit();
        assertRefused(app, "ORPHAN_KEY");
    }

    @Test
    public void safeErrorShowsOnlyItsCodesAndLabels() {
        for (String code : new String[] {"HTTP_400", "REPORT_SIZE", "RESPONSE_SIZE", "RECEIPT_INVALID", "ENCODING"}) {
            assertEquals(code, CensusTransport.safeError(new IOException(code)));
        }
        // Any other message is replaced by the exception's class name, so the host name in this
        // message does not show.
        assertEquals("IOException", CensusTransport.safeError(new IOException("census.example refused")));
        assertEquals("TLS / certificato", CensusTransport.safeError(new SSLException("bad certificate")));
        assertEquals("timeout rete", CensusTransport.safeError(new SocketTimeoutException("read")));
    }

    @Test
    public void traceNamesStageCauseAndFrame() {
        final CensusTrace trace = new CensusTrace();
        trace.step("POST_STATUS");
        // The frame comes from where the outer exception was made, so it names this test method.
        assertTrue(trace.describe(new IOException(new SocketTimeoutException()))
            .startsWith("POST_STATUS / IOException / causa: SocketTimeoutException / CensusTest.traceNamesStageCauseAndFrame:"));
    }

    private static void assertRefused(final Context context, final String code) throws Exception {
        try {
            CensusIdentity.create(context, "{}", new CensusTrace());
            fail(code);
        } catch (IOException e) {
            assertEquals(code, e.getMessage());
        }
    }
}

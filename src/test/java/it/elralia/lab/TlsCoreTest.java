/*
 * Checks the refusals of TlsCore.factory and TlsCore.contentFactory over the app's PEM assets,
 * passed whole, cut to their first certificate, or with a self-made non-CA certificate appended.
 * Production mode must refuse the content roots, a partial ISRG bundle, a single intermediate and
 * a non-CA intermediate. Test mode must accept a single root and refuse the whole ISRG bundle.
 * Each refusal is a SecurityException whose message is compared exactly.
 */
package it.elralia.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CensusServer;

/** TlsCore's rules as ModernTls meets them, over the app's own bundles. */
@RunWith(RobolectricTestRunner.class)
public class TlsCoreTest {
    private static final String END = "-----END CERTIFICATE-----\n";

    @Test
    public void productionBundlesGiveFactories() throws Exception {
        // The property is cleared so that ModernTls takes its production branch. It is restored
        // afterwards because CensusServer.start would otherwise try to bind port 443 a second time
        // in this process.
        final String testRoot = System.clearProperty("census.testRoot");
        try {
            assertNotNull(ModernTls.contentFactory(RuntimeEnvironment.getApplication()));
            assertNotNull(TlsCore.factory(ModernTls.loader(), asset("isrg-roots"), asset("intermediates"), true));
        } finally {
            if (testRoot != null) System.setProperty("census.testRoot", testRoot);
        }
    }

    @Test
    public void productionModeWantsExactlyItsRoots() throws Exception {
        assertRefused("root non autorizzata", asset("content-roots"), asset("intermediates"), true);
        assertRefused("bundle X1/X2 incompleto", first("isrg-roots"), asset("intermediates"), true);
        try {
            // contentFactory also refuses the ISRG bundle, with the incomplete-bundle message.
            TlsCore.contentFactory(ModernTls.loader(), asset("isrg-roots"), asset("intermediates"));
            fail();
        } catch (SecurityException e) {
            assertEquals("bundle X1/X2 incompleto", e.getMessage());
        }
    }

    @Test
    public void productionModeWantsTwoToTenCaIntermediates() throws Exception {
        assertRefused("bundle intermedi inatteso", asset("isrg-roots"), first("intermediates"), true);
        final KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        final X500Principal name = new X500Principal("CN=not a CA");
        // A self-signed certificate with no basicConstraints, valid for one day. Appended after
        // the first intermediate, it brings the count to two, so the count check passes and the CA
        // check is the one that fails.
        final byte[] leaf = CensusServer.certificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
            new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic()), pair).getEncoded();
        final String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(leaf) + "\n" + END;
        assertRefused("intermedio non CA", asset("isrg-roots"),
            new SequenceInputStream(first("intermediates"), new ByteArrayInputStream(pem.getBytes("US-ASCII"))), true);
    }

    @Test
    public void providerMustBeDefinedByTheGivenLoader() throws Exception {
        try {
            // The child loader delegates to ModernTls.loader(), so the provider classes are found
            // but are defined by the parent, not by the loader passed in.
            TlsCore.factory(new URLClassLoader(new URL[0], ModernTls.loader()), asset("isrg-roots"), asset("intermediates"), true);
            fail();
        } catch (SecurityException e) {
            assertEquals("provider non isolato", e.getMessage());
        }
    }

    @Test
    public void testModeTakesExactlyOneRootOfAnyFingerprint() throws Exception {
        // A single intermediate serves as the test root, since test mode does not check the
        // fingerprint.
        assertNotNull(TlsCore.factory(ModernTls.loader(), first("intermediates"), null, false));
        assertRefused("CA test negativa inattesa", asset("isrg-roots"), null, false);
    }

    private static void assertRefused(final String message, final InputStream roots,
                                      final InputStream intermediates, final boolean production) throws Exception {
        try {
            TlsCore.factory(ModernTls.loader(), roots, intermediates, production);
            fail(message);
        } catch (SecurityException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static InputStream asset(final String name) throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().open("tls/" + name + ".pem");
    }

    private static String text(final String name) throws Exception {
        return new String(asset(name).readAllBytes(), "US-ASCII");
    }

    /** The bundle's first certificate alone. */
    private static InputStream first(final String name) throws Exception {
        // The text before the first END marker is the first certificate, and the marker is added
        // back. This relies on every certificate ending with exactly END and a newline.
        return new ByteArrayInputStream((text(name).split(END)[0] + END).getBytes("US-ASCII"));
    }
}

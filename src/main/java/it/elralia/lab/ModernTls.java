/*
 * Builds the TLS factories of the diagnostic and of the census send through TlsCore. BouncyCastle
 * is loaded by a class loader of this class's own, whose parent is the bootstrap loader alone, so
 * the loader itself defines the provider classes as TlsCore requires. The pinned bundles are the
 * assets under tls/. When the system property census.testRoot names a PEM file with one CA
 * certificate, both methods use TlsCore's test mode with that root instead.
 */
package it.elralia.lab;

import android.content.Context;

import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;

import javax.net.ssl.SSLSocketFactory;

final class ModernTls {
    private static ClassLoader loader;

    private ModernTls() {
    }

    /** Downloads A001 over the ISRG roots and returns the line shown after "TLS moderno:". */
    static String probe(final Context context) throws Exception {
        final String testRoot = System.getProperty("census.testRoot");
        if (testRoot != null) return TlsCore.probe(TlsCore.factory(loader(), new FileInputStream(testRoot), null, false));
        return TlsCore.probe(TlsCore.factory(loader(), context.getAssets().open("tls/isrg-roots.pem"),
            context.getAssets().open("tls/intermediates.pem"), true));
    }

    /** The factory for the census POST, trusting the six content roots. */
    static SSLSocketFactory contentFactory(final Context context) throws Exception {
        final String testRoot = System.getProperty("census.testRoot");
        if (testRoot != null) return TlsCore.factory(loader(), new FileInputStream(testRoot), null, false);
        return TlsCore.contentFactory(loader(), context.getAssets().open("tls/content-roots.pem"),
            context.getAssets().open("tls/intermediates.pem"));
    }

    /** One loader over the bcprov, bcutil and bctls jars, made on first use. */
    static synchronized ClassLoader loader() throws Exception {
        if (loader == null) {
            loader = new URLClassLoader(new URL[] {
                jar("org/bouncycastle/jce/provider/BouncyCastleProvider.class"),
                jar("org/bouncycastle/asn1/cmc/BodyPartID.class"),
                jar("org/bouncycastle/jsse/provider/BouncyCastleJsseProvider.class")
            }, null);
        }
        return loader;
    }

    /** The jar on the class path that holds the given class file. */
    private static URL jar(final String resource) throws Exception {
        final String url = ModernTls.class.getClassLoader().getResource(resource).toString();
        return new URL(url.substring("jar:".length(), url.indexOf("!/")));
    }
}

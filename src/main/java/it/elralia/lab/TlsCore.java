/*
 * Builds an SSLSocketFactory that uses a BouncyCastle JSSE provider loaded through a
 * caller-supplied class loader, trusts only root certificates checked against fixed SHA-256
 * fingerprints, and limits every socket to TLS 1.2 with a short list of ECDHE AEAD suites.
 * factoryInternal loads and checks the providers, fills a keystore from the anchor bundle, adds
 * intermediates as a certificate store in production mode, then asks the provider which listed
 * suites it supports. StrictFactory wraps the resulting factory so that every socket creation path
 * applies those limits. probe uses such a factory to download one file and checks the status,
 * suite, encoding, exact size and digest.
 */
package it.elralia.lab;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class TlsCore {

    /**
     * Download location fetched by probe; it goes straight to the host, because probe opens it
     * with Proxy.NO_PROXY.
     */
    static final String URL_A001 =
            "https://downloads.example/a001.apk";

    /**
     * Expected SHA-256 of the downloaded body, in the lowercase hex form that hex produces, so a
     * plain string comparison works.
     */
    static final String HASH_A001 =
            "6eeca7c5cf73511d2ed227c566d5c85a"
                    + "1be6b8b6a924a5804e7534af22e92ff1";

    /**
     * SHA-256 fingerprint of a root certificate's DER encoding, compared against hex output for
     * each anchor in the bundle.
     */
    public static final String ROOT_X1_SHA =
            "96bcec06264976f374607"
                    + "79acf28c5a7cfe8a3c0aae1"
                    + "1a8ffcee05c0bddf08c6";

    public static final String ROOT_X2_SHA =
            "69729b8e15a86efc177a5"
                    + "7afb7171dfc64add28c"
                    + "2fca8cf1507e34453ccb1470";

    /**
     * Allow-list of suites; factoryInternal keeps the ones the provider supports, in this order,
     * and probe rejects any negotiated suite not listed here.
     */
    static final String[] SUITES = {
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256"
    };

    /**
     * Each byte is masked to 0..255 before formatting, so a byte of -1 becomes "ff" instead of a
     * sign-extended value, and 10 becomes "0a"; an empty array gives "". Locale.US keeps the
     * digits ASCII.
     */
    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();

        for (byte b : value) {
            out.append(String.format(
                    Locale.US,
                    "%02x",
                    b & 0xff));
        }

        return out.toString();
    }

    /**
     * Public entry point; content roots are never added here, so in production mode the bundle
     * must contain exactly the two fixed roots.
     */
    public static SSLSocketFactory factory(
            final ClassLoader apkLoader,
            final InputStream rootBundle,
            final InputStream intermediateBundle,
            final boolean productionMode) throws Exception {

        return factoryInternal(
                apkLoader,
                rootBundle,
                intermediateBundle,
                productionMode,
                false);
    }

    /**
     * Always runs in production mode with the extra roots, so the anchor bundle must contain all
     * six expected fingerprints and an intermediate bundle is required.
     */
    static SSLSocketFactory contentFactory(
            final ClassLoader apkLoader,
            final InputStream rootBundle,
            final InputStream intermediateBundle) throws Exception {

        return factoryInternal(
                apkLoader,
                rootBundle,
                intermediateBundle,
                true,
                true);
    }

    private static SSLSocketFactory factoryInternal(
            final ClassLoader apkLoader,
            final InputStream anchors,
            final InputStream intermediates,
            final boolean productionMode,
            final boolean includeContentRoots)
            throws Exception {

        // A mutable copy, because the content-root branch adds to it. In production mode it must
        // match the fingerprints found in the bundle exactly.
        final Set<String> expectedAnchors =
                new HashSet<String>(Arrays.asList(
                        ROOT_X1_SHA,
                        ROOT_X2_SHA));

        // Additional root fingerprints that must be present for content downloads.
        if (includeContentRoots) {
            expectedAnchors.addAll(Arrays.asList(
                    "d947432abde7b7fa90fc2e6b591"
                            + "01b1280e0e1c7e4e40fa"
                            + "3c6887fff57a7f4cf",
                    "8d25cd97229dbf70356bda4"
                            + "eb3cc734031e24cf00f"
                            + "afcfd32dc76eb5841c7ea8",
                    "34d8a73ee208d9bcdb0d956"
                            + "520934b4e40e69482596"
                            + "e8b6f73c8426b010a6f48",
                    "349dfa4058c5e263123b398"
                            + "ae795573c4e1313c83f"
                            + "e68f93556cd5e8031b3c7d"));
        }

        final String bcName =
                "org.bouncycastle.jce.provider."
                        + "BouncyCastleProvider";

        final String jsseName =
                "org.bouncycastle.jsse.provider."
                        + "BouncyCastleJsseProvider";

        // The true argument runs static initialisers while loading through apkLoader.
        Class<?> providerType = Class.forName(
                bcName,
                true,
                apkLoader);

        Class<?> jsseType = Class.forName(
                jsseName,
                true,
                apkLoader);

        // The class must be defined by apkLoader itself. If the loader delegated to a parent that
        // already had the class, the defining loader differs and the factory is refused.
        if (providerType.getClassLoader() != apkLoader
                || jsseType.getClassLoader() != apkLoader) {

            throw new SecurityException(
                    "provider non isolato");
        }

        Provider bc =
                (Provider) providerType
                        .getConstructor()
                        .newInstance();

        Provider provider =
                (Provider) jsseType
                        .getConstructor(Provider.class)
                        .newInstance(bc);

        // Checks the names reported by the new instances, after the class-loader check, before any
        // of them is used.
        if (!"BC".equals(bc.getName())
                || !"BCJSSE".equals(
                provider.getName())) {

            throw new SecurityException(
                    "provider inatteso");
        }

        CertificateFactory cf =
                CertificateFactory.getInstance(
                        "X.509",
                        bc);

        Collection<? extends Certificate> roots;

        // The anchor stream is closed even when parsing fails, so ownership of the stream passes
        // to this method.
        try {
            roots =
                    cf.generateCertificates(anchors);

        } finally {
            anchors.close();
        }

        KeyStore trust =
                KeyStore.getInstance(
                        "BKS",
                        bc);

        // An empty keystore must be initialised with load before entries can be added; without it
        // setCertificateEntry throws.
        trust.load(null, null);

        // Holds fingerprints of accepted roots. Identical certificates repeated in the bundle
        // produce the same entry, so duplicates count once.
        Set<String> seen =
                new HashSet<String>();

        for (Certificate raw : roots) {
            X509Certificate root =
                    (X509Certificate) raw;

            String sha =
                    hex(
                            MessageDigest
                                    .getInstance("SHA-256")
                                    .digest(root.getEncoded()));

            // Only production mode limits anchors to the expected fingerprints; test mode accepts
            // any root here.
            if (productionMode
                    && !expectedAnchors.contains(sha)) {

                throw new SecurityException(
                        "root non autorizzata");
            }

            // Applies in both modes: an expired or not-yet-valid anchor aborts with a certificate
            // exception.
            root.checkValidity();

            // getBasicConstraints returns -1 for a certificate that is not a CA, which is
            // rejected.
            if (productionMode
                    && root.getBasicConstraints() < 0) {

                throw new SecurityException(
                        "anchor non CA");
            }

            if (productionMode
                    && !root.getSubjectX500Principal()
                    .equals(root.getIssuerX500Principal())) {

                throw new SecurityException(
                        "anchor non self-issued");
            }

            seen.add(sha);

            // The fingerprint is the alias, so a repeated certificate overwrites its own entry
            // instead of adding one.
            trust.setCertificateEntry(
                    sha,
                    root);
        }

        // Set equality also catches missing roots. With content roots, a bundle holding only the
        // two fixed roots fails here.
        if (productionMode
                && !seen.equals(expectedAnchors)) {

            throw new SecurityException(
                    "bundle X1/X2 incompleto");
        }

        // Test mode needs exactly one distinct root: an empty bundle or two different roots both
        // fail.
        if (!productionMode
                && seen.size() != 1) {

            throw new SecurityException(
                    "CA test negativa inattesa");
        }

        TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(
                        "PKIX",
                        provider);

        // Only production mode reads the intermediate bundle and builds paths through it.
        if (productionMode) {
            Collection<? extends Certificate> inter;

            try {
                inter =
                        cf.generateCertificates(
                                intermediates);

            } finally {
                intermediates.close();
            }

            // Accepts 2 to 10 intermediates inclusive; 1 or 11 certificates throw.
            if (inter.size() < 2
                    || inter.size() > 10) {

                throw new SecurityException(
                        "bundle intermedi inatteso");
            }

            for (Certificate cert : inter) {
                if (((X509Certificate) cert)
                        .getBasicConstraints() < 0) {

                    throw new SecurityException(
                            "intermedio non CA");
                }
            }

            // The empty selector places no extra constraint on the target certificate; anchors
            // come from the trust keystore.
            PKIXBuilderParameters params =
                    new PKIXBuilderParameters(
                            trust,
                            new X509CertSelector());

            // Revocation checking is off, so path building uses only the anchors and the
            // intermediate store.
            params.setRevocationEnabled(false);

            // Intermediates are offered only as a store for building chains; they never become
            // trust anchors.
            params.addCertStore(
                    CertStore.getInstance(
                            "Collection",
                            new CollectionCertStoreParameters(
                                    inter),
                            bc));

            tmf.init(
                    new CertPathTrustManagerParameters(
                            params));

        } else {
            // In test mode the intermediate stream may be null; when one is given, it is closed
            // without being read.
            if (intermediates != null) {
                intermediates.close();
            }

            tmf.init(trust);
        }

        SSLContext context =
                SSLContext.getInstance(
                        "TLS",
                        provider);

        // No key managers, so no client certificate is offered; a null random source lets the
        // provider pick its default.
        context.init(null, tmf.getTrustManagers(), null);

        // An unconnected socket used only to query what the provider supports; it is closed in the
        // finally block.
        SSLSocket probe =
                (SSLSocket) context
                        .getSocketFactory()
                        .createSocket();

        List<String> configured =
                new ArrayList<String>();

        try {
            if (!Arrays.asList(
                    probe.getSupportedProtocols())
                    .contains("TLSv1.2")) {

                throw new SSLException(
                        "TLS1.2 assente");
            }

            // Keeps the SUITES order and drops any suite the provider lacks, so configured is a
            // subset of SUITES.
            for (String suite : SUITES) {
                if (Arrays.asList(
                        probe.getSupportedCipherSuites())
                        .contains(suite)) {

                    configured.add(suite);
                }
            }

        } finally {
            probe.close();
        }

        if (configured.isEmpty()) {
            throw new SSLException(
                    "nessuna suite moderna "
                            + "nel provider BCJSSE");
        }

        return new StrictFactory(
                context.getSocketFactory(),
                configured.toArray(
                        new String[configured.size()]));
    }

    /**
     * Routes every creation method through configure, so no socket leaves this factory with the
     * provider's default protocols or suites.
     */
    private static class StrictFactory
            extends SSLSocketFactory {

        final SSLSocketFactory base;

        final String[] suites;

        StrictFactory(
                final SSLSocketFactory base,
                final String[] suites) {
            this.base = base;
            this.suites = suites;
        }

        private Socket configure(
                final Socket ordinary)
                throws IOException {
            // Closes a socket that is not TLS before throwing, so the caller never gets a socket
            // it would have to close.
            if (!(ordinary instanceof SSLSocket)) {
                ordinary.close();

                throw new SSLException(
                        "socket non TLS");
            }

            SSLSocket socket =
                    (SSLSocket) ordinary;

            // If the provider rejects a protocol or suite with a runtime exception, the socket is
            // closed and the error is rethrown as an SSLException, which callers see as an
            // IOException.
            try {
                socket.setEnabledProtocols(
                        new String[]{"TLSv1.2"});

                socket.setEnabledCipherSuites(
                        suites);

                return socket;

            } catch (RuntimeException rejected) {
                socket.close();

                throw new SSLException(rejected);
            }
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Returns a copy so callers cannot change the array used for every new socket.
            return suites.clone();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return suites.clone();
        }

        @Override
        public Socket createSocket()
                throws IOException {
            return configure(base.createSocket());
        }

        @Override
        public Socket createSocket(
                final Socket socket,
                final String host,
                final int port,
                final boolean autoClose)
                throws IOException {
            // Layers TLS over an existing socket; closing of the underlying socket follows
            // autoClose as passed to the base factory.
            return configure(base.createSocket(
                    socket,
                    host,
                    port,
                    autoClose));
        }

        @Override
        public Socket createSocket(
                final String host,
                final int port)
                throws IOException {
            return configure(base.createSocket(
                    host,
                    port));
        }

        @Override
        public Socket createSocket(
                final String host,
                final int port,
                final InetAddress local,
                final int localPort)
                throws IOException {
            return configure(base.createSocket(
                    host,
                    port,
                    local,
                    localPort));
        }

        @Override
        public Socket createSocket(
                final InetAddress address,
                final int port)
                throws IOException {
            return configure(base.createSocket(
                    address,
                    port));
        }

        @Override
        public Socket createSocket(
                final InetAddress address,
                final int port,
                final InetAddress local,
                final int localPort)
                throws IOException {
            return configure(base.createSocket(
                    address,
                    port,
                    local,
                    localPort));
        }
    }

    public static String probe(
            final SSLSocketFactory factory)
            throws Exception {

        // Proxy.NO_PROXY makes the connection go straight to the host.
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(
                        URL_A001)
                        .openConnection(
                                Proxy.NO_PROXY);

        try {
            connection.setSSLSocketFactory(factory);

            // Redirects are not followed, so any 3xx response fails the status check below.
            connection.setInstanceFollowRedirects(false);

            connection.setConnectTimeout(12000);

            connection.setReadTimeout(12000);

            connection.setUseCaches(false);

            connection.setRequestMethod("GET");

            // Requesting identity encoding keeps the byte count and digest on the raw file. The
            // Content-Encoding header is checked again after the response arrives.
            connection.setRequestProperty(
                    "Accept-Encoding",
                    "identity");

            // This call connects and runs the TLS handshake through the strict factory, so
            // handshake failures surface here.
            int response =
                    connection.getResponseCode();

            if (response != 200) {
                throw new IOException(
                        "HTTP " + response);
            }

            String suite =
                    connection.getCipherSuite();

            // Checks against the full SUITES list, not just the subset configured for the
            // provider.
            if (!Arrays.asList(SUITES)
                    .contains(suite)) {

                throw new SSLHandshakeException(
                        "suite non autorizzata");
            }

            String encoding =
                    connection.getContentEncoding();

            if (encoding != null
                    && !"identity".equalsIgnoreCase(
                    encoding)) {

                throw new IOException(
                        "encoding inatteso");
            }

            MessageDigest digest =
                    MessageDigest.getInstance(
                            "SHA-256");

            long size = 0L;

            InputStream stream =
                    connection.getInputStream();

            try {
                byte[] buffer = new byte[4096];

                // Bytes are counted before they are hashed, so the download stops as soon as it
                // exceeds the expected size. For example, five full 4096-byte reads give 20480,
                // and a read of 486 reaches exactly 20966; one more byte makes 20967 and throws.
                while (true) {
                    int count = stream.read(buffer);

                    if (count == -1) {
                        break;
                    }

                    size += count;

                    if (size > 20966L) {
                        throw new IOException(
                                "dimensione eccessiva");
                    }

                    digest.update(
                            buffer,
                            0,
                            count);
                }

            } finally {
                stream.close();
            }

            // A short body passes the loop but fails the exact-size check here; the digest must
            // also match HASH_A001.
            if (size != 20966L
                    || !HASH_A001.equals(
                    hex(digest.digest()))) {

                throw new IOException(
                        "A001 hash/dimensione "
                                + "non corrispondenti");
            }

            return "TLS MODERNO OK | BCJSSE 1.87 | "
                    + suite
                    + " | A001 20966 byte SHA256 OK | sola lettura";

        } finally {
            // Disconnects on every path, including the exceptions thrown above.
            connection.disconnect();
        }
    }
}

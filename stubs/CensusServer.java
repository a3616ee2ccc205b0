/*
 * Stand-in for census.example and downloads.example: one HTTPS server on 127.0.0.1:443 (TLS 1.2)
 * with a test CA of its own, made at start, and one server certificate naming both hosts. The CA's
 * PEM is written to a file that the system property census.testRoot names, which is ModernTls's
 * setting for this machine. POST /functions/v1/dl-b003-census checks the signed envelope and
 * answers with a receipt; GET /a001.apk serves a stand-in file, not the real A001.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

public final class CensusServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private CensusServer() {
    }

    /** Starts the server once per process and points census.testRoot at its CA. */
    public static synchronized void start() throws Exception {
        if (System.getProperty("census.testRoot") != null) return;
        final KeyPair ca = rsa();
        final KeyPair server = rsa();
        final X500Principal caName = new X500Principal("CN=Census stand-in CA");
        final Date start = new Date(System.currentTimeMillis() - 86400000L);
        final Date end = new Date(System.currentTimeMillis() + 86400000L * 365);
        final X509Certificate caCert = certificate(new JcaX509v3CertificateBuilder(caName, BigInteger.ONE,
            start, end, caName, ca.getPublic())
            .addExtension(Extension.basicConstraints, true, new BasicConstraints(true)), ca);
        final X509Certificate serverCert = certificate(new JcaX509v3CertificateBuilder(caName, BigInteger.TEN,
            start, end, new X500Principal("CN=census.example"), server.getPublic())
            .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.dNSName, "census.example"),
                new GeneralName(GeneralName.dNSName, "downloads.example")})), ca);

        final KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", server.getPrivate(), new char[0],
            new java.security.cert.Certificate[] {serverCert, caCert});
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, new char[0]);
        final SSLContext context = SSLContext.getInstance("TLSv1.2", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);

        final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(final HttpsParameters params) {
                params.setProtocols(new String[] {"TLSv1.2"});
                params.setCipherSuites(new String[] {
                    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"});
            }
        });
        https.createContext("/functions/v1/dl-b003-census", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) {
                census(exchange);
            }
        });
        https.createContext("/a001.apk", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws java.io.IOException {
                answer(exchange, 200, "stand-in A001: not the published file\n".getBytes("UTF-8"));
            }
        });
        https.start();

        final File pem = File.createTempFile("census-ca", ".pem");
        pem.deleteOnExit();
        final OutputStream out = new FileOutputStream(pem);
        try {
            out.write(("-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(caCert.getEncoded())
                + "\n-----END CERTIFICATE-----\n").getBytes("US-ASCII"));
        } finally {
            out.close();
        }
        System.setProperty("census.testRoot", pem.getAbsolutePath());
    }

    /** Verifies the envelope; a good one gets a receipt, anything else 400. */
    private static void census(final HttpExchange exchange) {
        try {
            try {
                if (!"POST".equals(exchange.getRequestMethod())) throw new IllegalArgumentException("method");
                final JSONObject envelope = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                final byte[] payload = Base64.getDecoder().decode(envelope.getString("payload"));
                final byte[] publicKey = Base64.getDecoder().decode(envelope.getString("publicKey"));
                final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
                final Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(key);
                verifier.update(payload);
                final JSONObject body = new JSONObject(new String(payload, "UTF-8"));
                if (!verifier.verify(Base64.getDecoder().decode(envelope.getString("signature")))
                    || body.getInt("schema") != 1
                    || !"DL-B003-CENSUS".equals(body.getString("purpose"))
                    || !hex(MessageDigest.getInstance("SHA-256").digest(publicKey), 64)
                        .equals(body.getString("fingerprint"))) {
                    throw new IllegalArgumentException("envelope");
                }
                final String build = body.getJSONObject("report").optString("build");
                final byte[] ticket = new byte[12];
                RANDOM.nextBytes(ticket);
                final JSONObject receipt = new JSONObject();
                receipt.put("received", true);
                receipt.put("receipt", hex(ticket, 24));
                receipt.put("requestId", body.getString("requestId"));
                receipt.put("deviceId", body.getString("deviceId"));
                receipt.put("profile", build.contains("KTU84Q") ? "kitkat43-ktu84q"
                    : build.contains("FB1104") ? "kitkat43-fb1104" : "unclassified");
                answer(exchange, 200, receipt.toString().getBytes("UTF-8"));
            } catch (Exception e) {
                answer(exchange, 400, "{\"received\":false}".getBytes("UTF-8"));
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    private static void answer(final HttpExchange exchange, final int code, final byte[] body)
        throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String hex(final byte[] value, final int digits) {
        return String.format("%0" + digits + "x", new BigInteger(1, value));
    }

    private static KeyPair rsa() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** The builder's certificate, signed with the given pair's private key. */
    public static X509Certificate certificate(final X509v3CertificateBuilder builder, final KeyPair ca)
        throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
    }
}

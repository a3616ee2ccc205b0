/*
 * Sends one signed census. It builds the envelope through CensusIdentity and posts it as JSON over
 * HTTPS to ENDPOINT, using the socket factory from ModernTls.contentFactory. It then checks the
 * negotiated cipher suite, the content encoding, the HTTP status and a size-capped JSON receipt
 * before returning the ticket and profile. Each stage is named in the trace before it runs, and
 * safeError turns failures into short labels for display.
 */
package it.elralia.lab;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/** Invio HTTPS a una sola funzione; nessun aggiornamento o installazione è contemplato. */
final class CensusTransport {
    static final String ENDPOINT =
        "https://census.example/functions/v1/dl-b003-census";

    static String send(final Context context, final String reportJson,
                       final CensusTrace trace) throws Exception {
        final CensusIdentity.Envelope envelope =
            CensusIdentity.create(context, reportJson, trace);
        final byte[] body = envelope.json.getBytes("UTF-8");
        // Caps the request at 16384 bytes before any connection is opened.
        if (body.length > 16384) throw new IOException("REPORT_SIZE");
        trace.step("TLS_CONTENT_FACTORY");
        final SSLSocketFactory tls = ModernTls.contentFactory(context);
        trace.step("POST_OPEN");
        final HttpsURLConnection connection = open(tls);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Fixed-length streaming sends the body with a Content-Length header and without
            // buffering the whole body first.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            trace.step("POST_CONNECT");
            final OutputStream out = connection.getOutputStream();
            trace.step("POST_WRITE");
            try { out.write(body); } finally { out.close(); }
            trace.step("POST_STATUS");
            // getResponseCode completes the exchange, so the cipher suite can be read afterwards.
            // A suite not listed in TlsCore.SUITES fails as a handshake error even though the
            // server has already answered.
            final int code = connection.getResponseCode();
            trace.step("POST_TRANSPORT_CHECK");
            if (!Arrays.asList(TlsCore.SUITES).contains(connection.getCipherSuite())) {
                throw new SSLHandshakeException("suite non autorizzata");
            }
            final String encoding = connection.getContentEncoding();
            // Only an absent or identity Content-Encoding is accepted, which matches the
            // Accept-Encoding header set in open().
            if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
                throw new IOException("ENCODING");
            }
            trace.step("POST_HTTP_STATUS");
            // Any status other than 200 fails as HTTP_ plus the code, for example HTTP_302.
            // Redirects count as failures here because they are not followed.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP_" + code);
            trace.step("RECEIPT_READ");
            final ByteArrayOutputStream response = new ByteArrayOutputStream();
            final InputStream in = connection.getInputStream();
            try {
                final byte[] buffer = new byte[512];
                for (int n; (n = in.read(buffer)) != -1;) {
                    // Reads in 512-byte chunks and fails once the total would pass 4096 bytes. For
                    // example, after 3840 bytes, another full chunk would make 4352, so it throws.
                    if (response.size() + n > 4096) throw new IOException("RESPONSE_SIZE");
                    response.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            trace.step("RECEIPT_VERIFY");
            final JSONObject receipt = new JSONObject(
                new String(response.toByteArray(), "UTF-8"));
            final String ticket = receipt.optString("receipt", "");
            final String profile = receipt.optString("profile", "");
            // The receipt must say received, carry a 24-character lowercase hex ticket, echo this
            // call's request and device ids, and name one of three profiles. && binds tighter than
            // ||, so the three profile tests form one clause that fails only when the profile
            // matches none of them.
            if (!receipt.optBoolean("received", false) ||
                !ticket.matches("[0-9a-f]{24}") ||
                !envelope.request.equals(receipt.optString("requestId")) ||
                !envelope.device.equals(receipt.optString("deviceId")) ||
                !"kitkat43-ktu84q".equals(profile) &&
                !"kitkat43-fb1104".equals(profile) &&
                !"unclassified".equals(profile)) {
                throw new IOException("RECEIPT_INVALID");
            }
            return ticket + "\nProfilo: " + profile +
                "\nAbbinamento player non ancora attivo.";
        } finally {
            // Disconnects in every case, including when any check above throws.
            connection.disconnect();
        }
    }

    private static HttpsURLConnection open(final SSLSocketFactory tls) throws Exception {
        final HttpsURLConnection connection = (HttpsURLConnection) new URL(ENDPOINT)
            .openConnection(Proxy.NO_PROXY);
        connection.setSSLSocketFactory(tls);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /**
     * Returns the message itself only when it is an HTTP_ or PREFLIGHT_ code with three digits, or
     * one of the four size, receipt or encoding codes, such as HTTP_500. Otherwise it returns a
     * label for TLS errors or timeouts, or else the exception's class name, so other message text
     * is not shown.
     */
    static String safeError(final Exception failure) {
        final String code = failure.getMessage();
        if (code != null && (code.matches("(HTTP|PREFLIGHT)_[0-9]{3}") ||
            code.matches("REPORT_SIZE|RESPONSE_SIZE|RECEIPT_INVALID|ENCODING"))) {
            return code;
        }
        if (failure instanceof SSLException) return "TLS / certificato";
        if (failure instanceof SocketTimeoutException) return "timeout rete";
        return failure.getClass().getSimpleName();
    }
}

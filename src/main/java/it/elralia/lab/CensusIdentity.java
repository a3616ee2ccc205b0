/*
 * Produces a signed envelope around a report, using a device UUID and an RSA key pair in the
 * Android keystore. The UUID and the SHA-256 fingerprint of the public key are kept in private
 * shared preferences. Once stored, they must stay consistent with the keystore, and any mismatch
 * or missing piece throws rather than creating a new identity. Each call signs a fresh payload
 * with its own request UUID and timestamp, checks the signature itself, and returns the Base64
 * envelope with the request and device ids that the receipt must echo back.
 */
package it.elralia.lab;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

final class CensusIdentity {
    /**
     * Keystore alias of the key pair. If the alias changes while a fingerprint is stored, the next
     * call fails with KEY_MISSING.
     */
    private static final String ALIAS = "dl-census-b003-v1";

    /**
     * Result of create(): the JSON text to post, plus the request and device ids the transport
     * matches against the receipt.
     */
    static final class Envelope {
        final String json;
        final String request;
        final String device;
        Envelope(String json, String request, String device) {
            this.json = json;
            this.request = request;
            this.device = device;
        }
    }

    /**
     * Synchronized on the class, so two concurrent sends cannot both create a device id or key
     * pair. Each consistency failure throws an IOException carrying a short code.
     */
    static synchronized Envelope create(Context context, String reportJson, CensusTrace trace) throws Exception {
        trace.step("IDENTITA_SCOPE");
        // Refuses to run under any package name other than the one given here.
        if (!"it.elralia.census".equals(context.getPackageName())) throw new IOException("CENSUS_SCOPE");
        SharedPreferences prefs = context.getSharedPreferences("dl-census-b003", Context.MODE_PRIVATE);
        String device = prefs.getString("device", "");
        String pinnedPublic = prefs.getString("fingerprint", "");

        trace.step("KEYSTORE_OPEN");
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        trace.step("IDENTITA_UUID");
        if (device.isEmpty()) {
            // Chiave o impronta presenti senza DeviceId: identità orfana.
            if (store.containsAlias(ALIAS) || !pinnedPublic.isEmpty()) throw new IOException("ORPHAN_KEY");
            device = UUID.randomUUID().toString();
            // commit() is synchronous and reports failure, so a device id that was not saved is
            // never used.
            if (!prefs.edit().putString("device", device).commit()) throw new IOException("IDENTITY_SAVE");
        }
        // Il DeviceId deve essere un UUID in forma canonica.
        if (!device.equals(UUID.fromString(device).toString())) throw new IOException("IDENTITY_SCOPE");

        trace.step("KEYSTORE_ALIAS");
        // A key is generated only when the alias is absent and no fingerprint is stored. The
        // certificate runs from one day ago to twenty years ahead, so it is already valid when it
        // is created.
        if (!store.containsAlias(ALIAS)) {
            // Se la pinned fingerprint esiste, una chiave deve preesistere.
            // La sua assenza non deve autorizzare una sostituzione dell'identità.
            if (!pinnedPublic.isEmpty()) throw new IOException("KEY_MISSING");
            Calendar start = Calendar.getInstance();
            start.add(Calendar.DAY_OF_YEAR, -1);
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 20);
            trace.step("KEYGEN_PROVIDER");
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            trace.step("KEYGEN_INIT");
            generator.initialize(new KeyPairGeneratorSpec.Builder(context)
                .setAlias(ALIAS)
                .setSubject(new X500Principal("CN=Elralia census"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .setKeySize(2048)
                .build());
            trace.step("KEYGEN_GENERATE");
            generator.generateKeyPair();
            trace.step("KEYSTORE_RELOAD");
            // The store is reloaded after generation, before the key and certificate are read.
            store.load(null);
        }

        trace.step("KEYSTORE_READ");
        Key key = store.getKey(ALIAS, null);
        Certificate certificate = store.getCertificate(ALIAS);
        // A private key and a certificate must both be present; one without the other is rejected.
        if (!(key instanceof PrivateKey) || certificate == null) throw new IOException("KEY_INVALID");

        trace.step("KEY_FINGERPRINT");
        byte[] spki = certificate.getPublicKey().getEncoded();
        // The fingerprint is the hex of the SHA-256 digest, made by TlsCore.hex, over the encoded
        // public key (X.509 SubjectPublicKeyInfo). On later runs it must equal the pinned value.
        String fingerprint = TlsCore.hex(MessageDigest.getInstance("SHA-256").digest(spki));
        if (!pinnedPublic.isEmpty() && !pinnedPublic.equals(fingerprint)) throw new IOException("FINGERPRINT_MISMATCH");

        trace.step("PAYLOAD_BUILD");
        // A new request id for each call ties the receipt to this exact submission.
        String request = UUID.randomUUID().toString();
        JSONObject body = new JSONObject();
        body.put("schema", 1);
        body.put("purpose", "DL-B003-CENSUS");
        body.put("deviceId", device);
        body.put("requestId", request);
        body.put("fingerprint", fingerprint);
        body.put("timestamp", System.currentTimeMillis());
        // The report is parsed back into an object so it nests as JSON rather than as an escaped
        // string. Malformed reportJson throws JSONException here.
        body.put("report", new JSONObject(reportJson));
        // These exact bytes are signed and then Base64-encoded, so the signature covers the
        // payload as sent.
        byte[] payload = body.toString().getBytes("UTF-8");

        trace.step("SIGN_PROVIDER");
        Signature signer = Signature.getInstance("SHA256withRSA");
        trace.step("SIGN_INIT");
        signer.initSign((PrivateKey) key);
        trace.step("SIGN_EXECUTE");
        signer.update(payload);
        byte[] signature = signer.sign();
        trace.step("SIGN_VERIFY");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(payload);
        // The signature is checked with the certificate's public key before anything is pinned. A
        // signature from a 2048-bit RSA key is 256 bytes, so any other length also fails.
        if (!verifier.verify(signature) || signature.length != 256) throw new IOException("SIGN_TEST_FAILED");
        trace.step("PIN_SAVE");
        // The fingerprint is pinned only after a successful signature. If an earlier stage fails,
        // no pin is stored and the next call can retry with the existing key.
        if (pinnedPublic.isEmpty() && !prefs.edit().putString("fingerprint", fingerprint).commit()) {
            throw new IOException("FINGERPRINT_SAVE");
        }

        trace.step("ENVELOPE_BUILD");
        JSONObject envelope = new JSONObject();
        // NO_WRAP keeps each Base64 value on a single line with no line breaks.
        envelope.put("payload", Base64.encodeToString(payload, Base64.NO_WRAP));
        envelope.put("publicKey", Base64.encodeToString(spki, Base64.NO_WRAP));
        envelope.put("signature", Base64.encodeToString(signature, Base64.NO_WRAP));
        return new Envelope(envelope.toString(), request, device);
    }
}

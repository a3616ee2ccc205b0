/*
 * Stand-in for the device's AndroidKeyStore, which does not exist off a device: a JCA provider
 * named "AndroidKeyStore" with KeyStore "AndroidKeyStore" and KeyPairGenerator "RSA". The
 * generator takes an android.security.KeyPairGeneratorSpec and keeps a real RSA pair with a
 * self-signed X.509 certificate under the spec's alias, in memory for the life of the process.
 */
package stubs;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;

public final class AndroidKeyStoreStub extends Provider {
    /** Each alias's private key and certificate. */
    static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<String, Object[]>();

    public AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyPairGeneratorSpec spec;

        @Override
        public void initialize(final AlgorithmParameterSpec params, final SecureRandom random) {
            spec = (KeyPairGeneratorSpec) params;
        }

        @Override
        public void initialize(final int keySize, final SecureRandom random) {
            throw new UnsupportedOperationException("a KeyPairGeneratorSpec is required");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // The pair is made in software and kept only in this process's memory, so it is
                // gone at exit and its private key has an encoded form, unlike the device
                // keystore, which persists keys and whose private keys give no encoding.
                final KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(spec.getKeySize());
                final KeyPair pair = rsa.generateKeyPair();
                final Certificate certificate = CensusServer.certificate(
                    new JcaX509v3CertificateBuilder(spec.getSubjectDN(), spec.getSerialNumber(),
                        spec.getStartDate(), spec.getEndDate(), spec.getSubjectDN(), pair.getPublic()), pair);
                ENTRIES.put(spec.getKeystoreAlias(), new Object[] {pair.getPrivate(), certificate});
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(final String alias, final char[] password) {
            final Object[] entry = ENTRIES.get(alias);
            return entry == null ? null : (Key) entry[0];
        }

        @Override
        public Certificate engineGetCertificate(final String alias) {
            final Object[] entry = ENTRIES.get(alias);
            return entry == null ? null : (Certificate) entry[1];
        }

        @Override
        public Certificate[] engineGetCertificateChain(final String alias) {
            final Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public boolean engineContainsAlias(final String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(final String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(final String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(final String alias) {
            return false;
        }

        @Override
        public void engineLoad(final InputStream stream, final char[] password) {
            // The entries live in memory: there is nothing to read.
        }

        @Override
        public Date engineGetCreationDate(final String alias) {
            // Creation dates are not kept, so this throws, whereas the device keystore returns the
            // date an entry was made.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(final String alias, final Key key, final char[] password,
                                      final Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(final String alias, final Certificate cert) {
            // Trusted certificates cannot be stored here, which is why engineIsCertificateEntry
            // always returns false; the device keystore accepts them.
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(final Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(final OutputStream stream, final char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}

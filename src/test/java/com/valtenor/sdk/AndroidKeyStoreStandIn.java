/*
 * Registers a JCA provider named "AndroidKeyStore", so code that asks for that keystore type, or
 * for an AES KeyGenerator from that provider, works on the test JVM. Generator makes each key with
 * the JDK's own AES generator and files it in the shared KEYS map under the alias taken from the
 * KeyGenParameterSpec. Store answers every lookup from that same map. A key must therefore be
 * generated before Store can find it. Keys stay until they are deleted or the JVM exits, so they
 * carry over from one test to the next.
 */
package com.valtenor.sdk;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stands in for Android's "AndroidKeyStore" JCA provider, which Robolectric 4.18.1 does not have:
 * an AES key made by {@code KeyGenerator.getInstance("AES", "AndroidKeyStore")} with a
 * {@link KeyGenParameterSpec} is kept in memory under the spec's alias (as long as the JVM runs),
 * and {@code KeyStore.getInstance("AndroidKeyStore")} finds it there by alias. Secret keys only;
 * the cipher itself is the JDK's. The test host installs it before each test.
 */
final class AndroidKeyStoreStandIn extends Provider {
    /**
     * One map is shared by every Generator and Store instance the JCA creates, and that sharing is
     * how a key made by one becomes visible to the other. ConcurrentHashMap rejects null aliases.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    static void install() {
        // The check by name means repeated calls add the provider only once. addProvider puts it
        // last in preference order, and callers reach it by naming the provider or the keystore
        // type.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "test stand-in for Android's keystore");
        // The JCA builds these classes by reflection from the registered class names, so Store and
        // Generator must stay public static with a no-argument constructor. The two keys select
        // keystore type AndroidKeyStore and KeyGenerator algorithm AES.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Makes an AES key and keeps it under the alias of the KeyGenParameterSpec it was given. */
    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int size;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other parameter spec fails this cast with a ClassCastException.
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            // An unset key size, reported as zero or below, becomes 256 bits.
            size = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            // Only the spec-based init is accepted, because the alias to store the key under comes
            // from the spec.
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator aes = KeyGenerator.getInstance("AES");
                aes.init(size);
                SecretKey key = aes.generateKey();
                // A key already stored under the same alias is replaced. If init was never called,
                // size is 0, aes.init(0) throws, and the catch turns that into an
                // IllegalStateException. A null alias fails the same way at put.
                KEYS.put(alias, key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The keys made so far, by alias. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = KEYS.get(alias);
            // An unknown alias yields a null entry. The protection parameter, like the password
            // below, is ignored.
            return key != null ? new KeyStore.SecretKeyEntry(key) : null;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every stored entry is a secret key, so the key-entry check and the alias check
            // always agree.
            return KEYS.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // The enumeration walks the live key set of the concurrent map, so keys added
            // meanwhile may or may not appear.
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        /**
         * KeyStore refuses calls until load has run, so this empty load is what lets a caller's
         * load(null) initialise the store. Nothing is read from the stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // No certificates are kept, so every certificate query gives null or false.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Keys only enter the map through Generator, so importing one is refused.
            throw new UnsupportedOperationException("keys are made by the KeyGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("no certificates");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            // The keys have no persistent form, so saving the store is refused.
            throw new UnsupportedOperationException("kept in memory");
        }
    }
}

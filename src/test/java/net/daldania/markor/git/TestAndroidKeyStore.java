/*
 * Registers a JCA Provider named "AndroidKeyStore" that offers a KeyStore and an AES KeyGenerator,
 * both backed by one static alias-to-key map. Code that generates a key with
 * KeyGenerator.getInstance("AES", "AndroidKeyStore") and a spec carrying an alias can later fetch
 * it from KeyStore.getInstance("AndroidKeyStore") by that alias. install has to run before either
 * lookup and adds the provider only once. Keys live only in process memory: load and store do
 * nothing, so entries outlast individual KeyStore objects but not the JVM.
 */
package net.daldania.markor.git;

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
 * Test stand-in for the device's "AndroidKeyStore" provider, which Robolectric lacks: AES keys
 * generated under a KeyGenParameterSpec alias and kept in memory, as the device keeps them in
 * its key store.
 */
public final class TestAndroidKeyStore extends Provider {
    /**
     * Shared by every Generator and Store and kept for the life of the JVM, so keys made in one
     * test remain visible to later ones.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private TestAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory test key store");
        // newInstance is overridden to construct the nested class directly instead of having
        // Provider.Service instantiate it from its class name.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(final Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(final Object parameter) {
                return new Generator();
            }
        });
    }

    /**
     * Synchronized with a lookup by name so that repeated calls from several tests register the
     * provider only once; addProvider appends it at the lowest preference, and callers reach it by
     * naming "AndroidKeyStore".
     */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new TestAndroidKeyStore());
        }
    }

    static final class Generator extends KeyGeneratorSpi {
        /**
         * Set by the spec-based engineInit; engineGenerateKey files the new key under it.
         */
        private String _alias;

        @Override
        protected void engineInit(final SecureRandom random) {
            // Without a spec there is no alias to store the key under, so this form of init is
            // refused.
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(final AlgorithmParameterSpec params, final SecureRandom random) {
            // Read by name: the provider stays registered across test sandboxes, each with its own
            // copy of the Android classes.
            try {
                // The spec's getKeystoreAlias method supplies the map key.
                _alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
            } catch (final ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        protected void engineInit(final int keysize, final SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // The key itself is an ordinary 256-bit AES key from the SunJCE provider;
                // generating again under the same alias replaces the earlier key.
                final KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                aes.init(256);
                final SecretKey key = aes.generateKey();
                KEYS.put(_alias, key);
                return key;
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(final String alias, final char[] password) {
            // The password is ignored; an unknown alias yields null.
            return KEYS.get(alias);
        }

        /**
         * Device key store entries need no password.
         */
        @Override
        public KeyStore.Entry engineGetEntry(final String alias, final KeyStore.ProtectionParameter protection) {
            final SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override
        public Certificate[] engineGetCertificateChain(final String alias) {
            // Only secret keys are held, so there are never certificates, chains or creation dates
            // to return.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(final String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(final String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain) {
            // Only SecretKey instances can be stored; any other key type fails the cast with
            // ClassCastException.
            KEYS.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(final String alias, final Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(final String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Enumerates the live key set of the concurrent map, so concurrent additions or
            // removals may or may not appear.
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(final String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(final String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(final String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(final Certificate cert) {
            return null;
        }

        /**
         * Nothing is persisted, so store and load are no-ops and load accepts the null stream
         * callers pass.
         */
        @Override
        public void engineStore(final OutputStream stream, final char[] password) {
        }

        @Override
        public void engineLoad(final InputStream stream, final char[] password) {
        }
    }
}

/*
 * Stand-in for a phone's "AndroidKeyStore" security provider, a device part that Robolectric
 * lacks. Its key store keeps secret keys in memory; its AES key generator takes a
 * KeyGenParameterSpec and stores the new key under the spec's alias. The host side (the README's
 * start and the tests) registers it with Security.addProvider; the app itself does not.
 */
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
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

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /**
     * Keys live only in this provider object's memory and are lost with it, whereas the device key
     * store keeps them across app restarts.
     */
    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the device key store");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(keys);
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesKeyGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new AesKeyGenerator(keys);
            }
        });
    }

    static final class Store extends KeyStoreSpi {
        private final Map<String, SecretKey> keys;

        Store(Map<String, SecretKey> keys) {
            this.keys = keys;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // The device store needs no stream or password.
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = keys.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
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
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The device key store can import a secret key given with a KeyProtection; this stub
            // refuses every key its generator did not make.
            throw new UnsupportedOperationException("Keys are made by the key generator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by the key generator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("The device store keeps no certificates");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The device store is not written to a stream");
        }
    }

    static final class AesKeyGenerator extends KeyGeneratorSpi {
        private final Map<String, SecretKey> keys;
        private KeyGenParameterSpec spec;

        AesKeyGenerator(Map<String, SecretKey> keys) {
            this.keys = keys;
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is needed");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is needed");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 128;
            byte[] material = new byte[bits / 8];
            new SecureRandom().nextBytes(material);
            // This key is a plain SecretKeySpec whose getEncoded gives the raw bytes, while device
            // key store keys give no key material; the spec's purposes, block modes and paddings
            // are ignored here, though the device store enforces them.
            SecretKey key = new SecretKeySpec(material, "AES");
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}

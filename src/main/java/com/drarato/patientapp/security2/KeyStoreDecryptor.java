/*
 * Decrypts strings with keys kept in the Android key store. decryptData takes raw AES/GCM
 * ciphertext and its IV and looks up the AES key by alias, generating a new one if the alias has
 * none; decryptString takes Base64 text and decrypts it with the RSA private key stored under the
 * alias, using PKCS#1 padding. The key store is loaded in the constructor, and each path reloads
 * it if the field is null. The listed checked failures become a PortalException with a fixed
 * message and no cause; the constructor and decryptString pass exceptions on through sneakyThrow,
 * so callers can get checked exceptions neither declares.
 */
package com.drarato.patientapp.security2;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import com.drarato.patientapp.exceptions.PortalException;

public class KeyStoreDecryptor {
    private static final String TAG = KeyStoreDecryptor.class.getSimpleName();
    /**
     * Null until initKeyStore succeeds; both decrypt paths read entries from it.
     */
    private KeyStore keyStore;

    public KeyStoreDecryptor() {
        try {
            // A failure here leaves the constructor as the original checked exception, unwrapped
            // and undeclared.
            initKeyStore();
        } catch (Exception exp) {
            throw sneakyThrow(exp);
        }
    }

    /*==================================================================================================
    * initKeyStore
    * Calls KeyStore.getInstance, keyStore.load(null) methods
    =================================================================================================*/
    private void initKeyStore() throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        // Loading is required before getEntry can be called on this key store type.
        keyStore.load(null);
    }


    public String decryptData(String alias, byte[] encryptedData, byte[] iv) throws PortalException {
        try {
            if (iv == null) {
                throw new PortalException("Exception occurred in decryptData()");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (cipher != null) {
                // If the alias had no key, the one generated here cannot match the ciphertext, so
                // doFinal below fails and the call ends in PortalException.
                SecretKey key = getOrCreateKey(alias);
                // The 128-bit tag length must match the tag appended at encryption. Altered data
                // or a wrong key fails in doFinal and ends up as PortalException.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
                // The input carries the 16-byte tag at its end, so the output is 16 bytes shorter:
                // 27 bytes of ciphertext give 11 bytes of plain text.
                byte[] bytes = cipher.doFinal(encryptedData);
                if (bytes != null) {
                    return new String(bytes, StandardCharsets.UTF_8);
                } else {
                    throw new PortalException("Exception occurred in decryptData()");
                }
            } else {
                throw new PortalException("Exception occurred in decryptData()");
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | CertificateException | UnrecoverableEntryException | BadPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | PortalException exp) {
            throw new PortalException("Exception occurred in decryptData()");
        }
    }

    private SecretKey getOrCreateKey(String alias) throws PortalException, UnrecoverableEntryException,
            CertificateException {
        try {
            if (keyStore == null) {
                initKeyStore();
            }
            if (keyStore != null) {
                KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
                // A missing entry and an entry without a key both lead to generating a key, which
                // the provider stores under the alias for later calls.
                SecretKey key = entry == null ? null : entry.getSecretKey();
                if (key == null) {
                    key = createSecretKey(alias);
                }
                return key;
            }
            return null;
        } catch (NoSuchAlgorithmException | KeyStoreException | IOException | NoSuchProviderException | InvalidAlgorithmParameterException | PortalException exp) {
            // The message is logged and a new PortalException is thrown, so the original cause is
            // dropped.
            Log.w(TAG, "NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException");
            throw new PortalException("Exception occurred in decryptData()");
        }
    }

    /**
     * The spec matches KeyStoreEncryptor.createAesKey, so a key made by either class works with
     * the other. Randomized encryption is off, which lets the key accept IVs given by the caller.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private SecretKey createSecretKey(String alias) throws PortalException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {

        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        if (generator != null) {
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT).setBlockModes(new String[]{KeyProperties.BLOCK_MODE_GCM}).setEncryptionPaddings(new String[]{KeyProperties.ENCRYPTION_PADDING_NONE}).setRandomizedEncryptionRequired(false).setUserAuthenticationRequired(false).build();
            generator.init(spec);
            return generator.generateKey();
        }
        throw new PortalException("createSecretKey exception occurred");
    }

    /*==================================================================================================
    * decryptString
    * Calls KeyStore.getInstance, keyStore.load(null) methods when the key store is not loaded
    * Throws PortalException when decryption fails
    * Returns String
    =================================================================================================*/
    public String decryptString(String alias, String encryptedText) {
        try {
            if (keyStore == null) {
                initKeyStore();
            }
            if (keyStore == null) {
                return null;
            }
            // The entry must be an RSA private key stored under the alias, as KeyStoreEncryptor
            // makes below API 23; a missing entry becomes PortalException.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            if (privateKeyEntry == null) {
                throw new PortalException("Exception occurred in decryptString()");
            } else {
                RSAPrivateKey key = (RSAPrivateKey) privateKeyEntry.getPrivateKey();
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                cipher.init(Cipher.DECRYPT_MODE, key);
                CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(encryptedText, Base64.DEFAULT)), cipher);
                ArrayList<Byte> byteList = new ArrayList<>();
                int read;
                // Bytes are read one at a time until -1 marks the end, then copied from the boxed
                // list into an array.
                do {
                    read = cipherInputStream.read();
                    if (read == -1) {
                        break;
                    }
                    byteList.add((byte) read);
                } while (true);
                byte decrypted[] = new byte[byteList.size()];
                for (int i = 0; i < decrypted.length; i++) {
                    decrypted[i] = byteList.get(i);
                }

                return new String(decrypted, 0, decrypted.length, StandardCharsets.UTF_8);
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException | IOException | KeyStoreException | UnrecoverableEntryException | CertificateException | PortalException exp) {
            // The method declares no throws clause yet still throws the checked PortalException.
            throw sneakyThrow(new PortalException("Exception occurred in decryptString()"));
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at run time, so the throwable is thrown unchanged,
        // while T is inferred as RuntimeException at the call site, so no throws clause is needed.
        // The return type lets callers write throw sneakyThrow(...) so the compiler sees that path
        // end.
        throw (T) thrown;
    }
}

/*
 * Encrypts strings with keys it generates in the Android key store under a caller-given alias. On
 * API 23 and up, encryptText makes a new AES key and encrypts with GCM, letting the cipher pick
 * the IV and keeping it Base64-encoded for getIv; below that, it makes a new RSA key pair and
 * encrypts with the public key using PKCS#1 padding, leaving the iv field unchanged. The result is
 * raw ciphertext bytes for KeyStoreDecryptor to reverse. getIv must be read after encryptText and
 * before the next call, since each AES call overwrites it.
 */
package com.drarato.patientapp.security2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import com.drarato.patientapp.exceptions.PortalException;

public class KeyStoreEncryptor {
    private static final String TAG = KeyStoreEncryptor.class.getSimpleName();

    /**
     * Used only to build the RSA key pair spec.
     */
    private final Context context;
    /**
     * Holds the ciphertext from the latest call of either path.
     */
    private byte[] encryptedData;
    private String iv;

    public KeyStoreEncryptor(Context context) {
        this.context = context;
    }

    private KeyPair createRsaKeyPair(String alias, Context keyContext)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchProviderException {
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        // The certificate is valid for 30 years from now. The serial number is always 10.
        endDate.add(Calendar.YEAR, 30);

        // The certificate subject is CN= followed by the alias.
        KeyPairGeneratorSpec keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(keyContext).setAlias(alias).setSubject(new X500Principal("CN=" + alias)).setSerialNumber(BigInteger.TEN).setStartDate(startDate.getTime()).setEndDate(endDate.getTime()).build();

        // The provider keeps the private key under the alias, where
        // KeyStoreDecryptor.decryptString reads it as a private key entry.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

        keyPairGenerator.initialize(keyPairGeneratorSpec);
        return keyPairGenerator.generateKeyPair();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private SecretKey createAesKey(String alias)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchProviderException {

        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Same settings as KeyStoreDecryptor.createSecretKey, so keys from either class are
        // interchangeable for the same alias.
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT).setBlockModes(new String[]{KeyProperties.BLOCK_MODE_GCM}).setEncryptionPaddings(new String[]{KeyProperties.ENCRYPTION_PADDING_NONE}).setRandomizedEncryptionRequired(false).setUserAuthenticationRequired(false).build();

        keyGenerator.init(keyGenParameterSpec);
        return keyGenerator.generateKey();
    }

    private byte[] encryptWithRsa(String alias, String plainText)
            throws PortalException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            KeyPair keyPair = createRsaKeyPair(alias, context);
            // PKCS#1 v1.5 padding takes 11 bytes of each block, so the UTF-8 plain text is limited
            // to the key's byte length minus 11, for example 245 bytes with a 2048-bit key.
            cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
            encryptedData = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return encryptedData;
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException | NoSuchProviderException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | IllegalStateException exp) {
            Log.w(TAG, "KeyStoreException | CertificateException | IOException occurred");
            throw new PortalException("encryptText() exception occurred.");
        }
    }

    public byte[] encryptText(String alias, String plainText)
            throws PortalException {
        try {
            // KeyGenParameterSpec needs API 23, hence the split between AES and RSA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                SecretKey secretKey = createAesKey(alias);

                // With no IV supplied, the cipher makes one, and it must be kept via getIv to
                // decrypt later.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                iv = Base64.encodeToString(cipher.getIV(), Base64.DEFAULT);
                // GCM appends a 16-byte tag, so 11 bytes of text give 27 bytes of output.
                encryptedData = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
                if (encryptedData != null) {
                    return encryptedData;
                } else {
                    throw new PortalException("encryptText() exception occurred.");
                }
            }
            return encryptWithRsa(alias, plainText);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | NoSuchProviderException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException exp) {
            throw new PortalException("encryptText() exception occurred.");
        }
    }

    /**
     * The value was encoded with Base64.DEFAULT, so it must be decoded before being passed as the
     * IV to decryptData. It is null until the first AES call.
     */
    public String getIv() {
        return iv;
    }
}

package com.drarato.patientapp.security;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.drarato.patientapp.support.WebViewListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

/**
 * Utility for setting and verifying certificate pins
 */
public class SslPinner {

    private final WebViewListener listener;
    private final boolean isFromLoginScreen;
    private final boolean loadDirectly;
    private boolean networkError = false;
    private String url;

    private SSLContext sslContext;
    private KeyStore keyStore;

    /**
     * Builds the key store and TLS context at once; if that fails, the listener gets
     * onPinCheckFailed from inside this constructor, before the caller holds the instance.
     */
    public SslPinner(WebViewListener listener, boolean isFromLoginScreen, boolean loadDirectly) {
        this.listener = listener;
        this.isFromLoginScreen = isFromLoginScreen;
        this.loadDirectly = loadDirectly;
        initTrustManager();
    }

    /**
     * Add certificates here for pinning
     *
     * @param cf Certificate Factory
     * @throws KeyStoreException  - keystore is not initialized
     * @throws CertificateException - certificate format issue
     */
    private void addPinnedCertificate(CertificateFactory cf) throws KeyStoreException, CertificateException {
        try {
            // Base64.NO_WRAP: the embedded text must have no line breaks.
            byte[] certBytes = Base64.decode("MIIHOzCCBiOgAwIBAgIQJdueuNYBdLfBFV0NPWWPsjANBgkqhkiG9w0BAQsFADCBujELMAkGA1UEBhMCVVMxFjAUBgNVBAoTDUVudHJ1c3QsIEluYy4xKDAmBgNVBAsTH1NlZSB3d3cuZW50cnVzdC5uZXQvbGVnYWwtdGVybXMxOTA3BgNVBAsTMChjKSAyMDEyIEVudHJ1c3QsIEluYy4gLSBmb3IgYXV0aG9yaXplZCB1c2Ugb25seTEuMCwGA1UEAxMlRW50cnVzdCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eSAtIEwxSzAeFw0yMTAyMDMxNDM2MTVaFw0yMjAyMjUxNDM2MTRaMIGCMQswCQYDVQQGEwJVUzEWMBQGA1UECBMNTWFzc2FjaHVzZXR0czESMBAGA1UEBxMJTGV4aW5ndG9uMR8wHQYDVQQKExZGcmVzZW5pdXMgTWVkaWNhbCBDYXJlMSYwJAYDVQQDEx13d3cubXlmcmVzZW5pdXNraWRuZXljYXJlLmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAN72dP55IMTRA8oLaMG6k6s8ZCR7NKuNqf+rQHUZXAgQtGnr9Z7ClVLSOxIw6KEVUfu6BDrNFZsUs7frAci++g74sqXnSTHrTm8aDnsNmm5KQhTq/SYie1oI1VwOgiSBeYXEwe4RBhNvPmfdkeyfiwIsma4zV2eCPqCjV49s54UMWu/jLsOLah8R414EtD01byYPPshxJb1fkbgIbeZTeLsNR5KvS6eE+RsYUqwYGtr/xLz1+Y6D60j5fu2Pt2b9+APxNObho8t+zJzLa9nnSBf1RIRlVs5CYxw/Dei13eacaX6jTMpVY+eDjs1p4nrlYn1uLyfekSxTcfJIo5yjm4cCAwEAAaOCA3EwggNtMAwGA1UdEwEB/wQCMAAwHQYDVR0OBBYEFApzKS7zh0871QKWUW+JiKwCa4T/MB8GA1UdIwQYMBaAFIKicHTdvFM/z3vU981/p2DGCky/MGgGCCsGAQUFBwEBBFwwWjAjBggrBgEFBQcwAYYXaHR0cDovL29jc3AuZW50cnVzdC5uZXQwMwYIKwYBBQUHMAKGJ2h0dHA6Ly9haWEuZW50cnVzdC5uZXQvbDFrLWNoYWluMjU2LmNlcjAzBgNVHR8ELDAqMCigJqAkhiJodHRwOi8vY3JsLmVudHJ1c3QubmV0L2xldmVsMWsuY3JsMH8GA1UdEQR4MHaCHXd3dy5teWZyZXNlbml1c2tpZG5leWNhcmUuY29tghlteWZyZXNlbml1c2tpZG5leWNhcmUuY29tgh53d3cubXlmcmVzZW5pdXNtZWRpY2FsY2FyZS5jb22CGm15ZnJlc2VuaXVzbWVkaWNhbGNhcmUuY29tMA4GA1UdDwEB/wQEAwIFoDAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwTAYDVR0gBEUwQzA3BgpghkgBhvpsCgEFMCkwJwYIKwYBBQUHAgEWG2h0dHBzOi8vd3d3LmVudHJ1c3QubmV0L3JwYTAIBgZngQwBAgIwggF+BgorBgEEAdZ5AgQCBIIBbgSCAWoBaAB1AFYUBpov18Ls0/XhvUSyPsdGdrm8mRFcwO+UmFXWidDdAAABd2hSij0AAAQDAEYwRAIgMAXXcEHRV0OXGjpdpUW0waqoovs9lIH584Md7yty2GICIBtmR4nwCBUakhneV1jS2h/hUWgJKfssLyP2p3rqsLe/AHcA36Veq2iCTx9sre64X04+WurNohKkal6OOxLAIERcKnMAAAF3aFKKSgAABAMASDBGAiEAzz+qXPk4LLSpS+Tai9rDGMjC3LdOzRGQGrPmy8bQH00CIQCFROnmtx7eWIbYG6BFgUYHNRU1DzLyaNwOUHoQNaIxQQB2AEalVet1+pEgMLWiiWn0830RLEF0vv1JuIWr8vxw/m1HAAABd2hSilQAAAQDAEcwRQIhAJzErysemaRsQnI4+N/xIeSfDim64XtV3/dY3obZVNtaAiACbG4ANsofWqFafUTPMZWJZd6+siOtPluJh7ms67WhYzANBgkqhkiG9w0BAQsFAAOCAQEAFvs8wzT9QN9ZrGVdBead1yMs1FiWQWHFflRT5U+aY+BgYDL87CCV512hlWE4KmXXQjvrpva4Cfi9fEzF7r1iavxe+BBWn8ix5VjrEmb2MC5ovtlGiphaZVOjFDE7mV/06aWXRgFvGBxnp3L/89t8WSGjoKyypMnlLHvhoT19LAOfHqoS2vbXvSgq4wEC6xHghZa6xlVWoREZEXOzwy4a/MNXo0QDhh7RT8DprPbbmGK5mOeIqdEbuH+/3DYf2LvUJSx00+LKMClZ5KxoMLyZ1Bx+NX2a4BnsbK+7Y6/L6tlZ8iaZtAJjdH8fbgCgwyGPekGqMo8oix0XedY+qPtKOg==",
                    Base64.NO_WRAP);
            InputStream caInput = new ByteArrayInputStream(certBytes);
            X509Certificate ca = (X509Certificate) cf.generateCertificate(caInput);

            // This alias must match the one read back in verifyPin; setting an entry under an
            // existing alias replaces it.
            keyStore.setCertificateEntry("myfreseniuskidneycare.com", ca);
        } catch (KeyStoreException ex) {
            // Rethrows with a fixed message; the original exception is not attached as the cause.
            throw new KeyStoreException("KeyStoreException occurred");
        } catch (CertificateException ex) {
            throw new CertificateException("Certificate exception occurred.");
        }
    }

    /**
     * Computes the public key hash of an X509 certificate
     *
     * @param x509 the server's certificate
     * @return the hash code
     */
    private static String publicKeyHash(X509Certificate x509)
            throws NoSuchAlgorithmException {
        // Only the encoded public key is hashed, so a reissued certificate with the same key pair
        // still matches even if its other fields change.
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(x509.getPublicKey().getEncoded());
        return toHex(digest.digest());
    }

    /**
     * Serializes a byte array to hex text
     *
     * @param bytes the raw byte array
     * @return hex text representation of the input byte array
     */
    private static String toHex(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6',
                '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        // Two lowercase hex digits per byte, so a SHA-256 digest gives 64 characters and an empty
        // array gives "".
        StringBuffer hexadecimal = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking before the shift keeps the index in 0..15 for negative bytes; e.g. 0xA7
            // (-89) gives 10 then 7, so "a7".
            hexadecimal.append(hexArray[(bytes[i] & 0xf0) >> 4]);
            hexadecimal.append(hexArray[bytes[i] & 0x0f]);
        }
        return hexadecimal.toString();
    }

    private KeyStore loadKeyStore() {
        try {
            keyStore = KeyStore.getInstance("PKCS12");
            // initialize with null
            keyStore.load(null);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            addPinnedCertificate(cf);
        } catch (NoSuchAlgorithmException ex) {
            return null;
        } catch (CertificateException ce) {
            return null;
        } catch (IOException ioe) {
            return null;
        } catch (KeyStoreException kse) {
            return null;
        }

        return keyStore;
    }

    /**
     * identifies if a specified throwable or it's causes match the specific type.
     *
     * @param type      class of the throwable to identify
     * @param throwable throwable to inspect, it's causes are checked too
     * @return true if there is a match, false otherwise
     */
    private static boolean hasCause(Class<? extends Throwable> type, Throwable throwable) {
        // Follows getCause() until a match is found or the chain ends with a null cause.
        if (throwable == null) {
            return false; // Base case, not found
        } else if (type.isInstance(throwable)) {
            return true;
        } else if (throwable.getCause() != null) {
            return hasCause(type, throwable.getCause());
        } else {
            return false;
        }
    }

    /**
     * Reports the result of the pin check to the listener
     *
     * @param valid true if the tested url matches the pinned certificate
     */
    private void dispatchResult(final boolean valid) {
        // A match calls onPinVerified, a network failure calls onPinCheckFailed, and anything else
        // calls onPinMismatch.
        if (valid) {
            listener.onPinVerified(url, isFromLoginScreen, loadDirectly);
        } else if (networkError) {
            listener.onPinCheckFailed();
        } else {
            listener.onPinMismatch(url);
        }
    }

    /**
     * Verifies the url before dispatching the result in a worker thread
     *
     * @param url     the url to verify
     * @param handler to allow running dispatch in main thread
     */
    private void verifyAndDispatch(final String url, final Handler handler) {
        // Runs on the executor thread; url is stored for dispatchResult, which runs later on the
        // main thread.
        this.url = url;
        final boolean valid = verifyPin(Uri.parse(this.url));
        handler.post(() -> dispatchResult(valid));
    }

    private void initTrustManager() {
        try {
            //Load CAs from an InputStream
            keyStore = loadKeyStore();

            //Create a TrustManager that trusts the CAs in our keyStore
            final String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            // When the store could not be built, sslContext stays null and the listener is told
            // through onPinCheckFailed.
            if (keyStore != null && tmfAlgorithm != null) {
                final TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                //Create an SSLContext that uses our TrustManager
                sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate; null SecureRandom uses the default
                // source.
                sslContext.init(null, tmf.getTrustManagers(), null);
            } else {
                listener.onPinCheckFailed();
            }
        } catch (NoSuchAlgorithmException ex) {
            listener.onPinCheckFailed();
        } catch (KeyStoreException kse) {
            listener.onPinCheckFailed();
        } catch (KeyManagementException kme) {
            listener.onPinCheckFailed();
        }
    }

    /**
     * Verifies the certificate for the host specified
     *
     * @param uri the url Uri
     */
    private boolean verifyPin(final Uri uri) {
        // Starts false so that every caught exception produces an invalid result, and each check
        // starts without an earlier check's network error.
        boolean valid = false;
        networkError = false;
        try {
            URL url = new URL(uri.toString());
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            // The handshake must finish before getServerCertificates, which throws
            // IllegalStateException on a connection that is not yet connected.
            urlConnection.connect(); // handshake

            final X509Certificate pinned = (X509Certificate) keyStore.getCertificate("myfreseniuskidneycare.com");
            // Index 0 is the server's leaf certificate; only the leaf is compared, not the rest of
            // the chain.
            final X509Certificate current = (X509Certificate) urlConnection.getServerCertificates()[0];

            valid = publicKeyHash(pinned).equals(publicKeyHash(current));
        } catch (SSLHandshakeException ssl) {
            // handle ssl handshake error as needed
            if (hasCause(CertPathValidatorException.class, ssl)) {
                // error due to changed certificate chain
            }
        } catch (SSLKeyException | SSLPeerUnverifiedException | ClassCastException ske) {
            // invalid certificate, or a plain URL with none
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException e) {
            // network error
            networkError = true;
        }

        // The SSL exceptions are IOException subclasses caught ahead of it, so they leave
        // networkError false and lead to onPinMismatch.
        return valid;
    }

    /**
     * Supports runtime url verification
     *
     * @param url the url to verify
     */
    public void checkUrl(final String url) {
        // network on main thread is not allowed
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper so the result reaches the listener on the UI thread, whichever
        // thread called checkUrl.
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> verifyAndDispatch(url, handler));
        executor.shutdown();
    }
}

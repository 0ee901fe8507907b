/*
 * Creates TLS contexts for HTTPS connections, one from the platform's default managers and one
 * whose trust comes from a BKS keystore bundled as a raw resource. Both print the stack trace and
 * return null on a checked failure, so callers must handle null.
 */
package com.obdaren.mopar.ownersapp.common;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.vehicleinfo.ram.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslContexts {

    /**
     * Prepares an SSLContext that validates certificates with the platform's default trust managers.
     */
    public static SSLContext trustAllSslContext() {
        try {
            SSLContext.getDefault();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            return sslContext;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static SSLContext bksSslContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyStore keystore = KeyStore.getInstance("BKS");
            InputStream certFile = MoparApp.getInstance().getResources().openRawResource(R.raw.vf_mopar_oauthchrysler_cert_146_bksv1_160816);
                // The finally closes the resource stream even when loading the keystore fails.
                try {
                    keystore.load(certFile, "KEYSTORE_PASSWORD".toCharArray());
                } finally {
                    certFile.close();
                }
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // Trust managers built from this keystore accept only server chains that lead to
            // certificates stored in it, not the platform's own roots.
            tmf.init(keystore);
            // Null key managers mean no client certificate is presented, and a null random source
            // lets the provider pick its own.
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return null;
    }
}

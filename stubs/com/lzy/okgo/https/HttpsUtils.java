/*
 * Stand-in for OkGo's HTTPS helper (OkGo is not served): SSL parameters that trust the given
 * server certificate (the platform's trust when none is given), with a client key from a BKS keystore.
 */
package com.lzy.okgo.https;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsUtils {

    public static class SSLParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }

    public static SSLParams getSslSocketFactory(InputStream certificate) throws IOException {
        return getSslSocketFactory(null, null, certificate);
    }

    /**
     * OkGo's helper takes the certificates as varargs, and with none given it accepts any server
     * certificate; this stub takes a single certificate and, without one, uses the platform's
     * default trust.
     */
    public static SSLParams getSslSocketFactory(InputStream bksFile, String password, InputStream certificate)
            throws IOException {
        try {
            KeyManager[] keyManagers = null;
            if (bksFile != null) {
                KeyStore clientKey = KeyStore.getInstance("BKS");
                clientKey.load(bksFile, password.toCharArray());
                KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyFactory.init(clientKey, password.toCharArray());
                keyManagers = keyFactory.getKeyManagers();
            }
            KeyStore trusted = null;
            if (certificate != null) {
                trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                trusted.load(null, null);
                trusted.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(certificate));
            }
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init(trusted);
            SSLParams sslParams = new SSLParams();
            sslParams.trustManager = (X509TrustManager) trustFactory.getTrustManagers()[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, new TrustManager[]{sslParams.trustManager}, null);
            sslParams.sSLSocketFactory = sslContext.getSocketFactory();
            return sslParams;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}

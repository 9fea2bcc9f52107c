/*
 * Builds trust managers from a single PEM certificate, and an SSLContext that accepts a server
 * chain if either those managers or the platform default trust store trust it.
 * getSpecificTrustManagersFromPem reads the stream, hands the text to parseCertificate, and stores
 * the result in an in-memory key store. Its output is meant as the argument to
 * createSSLContextSpecificCertAndDefaultCert, which wraps both sources in one X509TrustManager.
 */
package com.pax.poslink.ssl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLUtil {

    public static TrustManager[] getSpecificTrustManagersFromPem(InputStream pemStream) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // Lines are joined with no separators, so the base64 body reaches parseCertificate as one
        // unbroken string.
        BufferedReader br = new BufferedReader(new InputStreamReader(pemStream, "ISO-8859-1"));
        String line;
        StringBuffer buffer = new StringBuffer();

        while ((line = br.readLine()) != null) {
            buffer.append(line);
        }

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty key store; KeyStore requires load before
        // setCertificateEntry can be called.
        keyStore.load(null, null);
        X509Certificate certificate = SSLUtil.parseCertificate(buffer.toString());
        keyStore.setCertificateEntry("ca", certificate);

        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        return factory.getTrustManagers();
    }


    public static X509Certificate parseCertificate(String pemV1Certificate) throws CertificateException {
        String prefix = "-----BEGIN CERTIFICATE-----";
        // Drops anything before the first BEGIN marker; if the marker is missing, indexOf returns
        // -1 and substring throws StringIndexOutOfBoundsException.
        pemV1Certificate = pemV1Certificate.substring(pemV1Certificate.indexOf(prefix));
        pemV1Certificate = pemV1Certificate.replaceAll("-----BEGIN CERTIFICATE-----", "");
        pemV1Certificate = pemV1Certificate.replaceAll("-----END CERTIFICATE-----", "");

        byte[] der = Base64.decode(pemV1Certificate, Base64.DEFAULT);
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

        return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(der));
    }

    public static SSLContext createSSLContextSpecificCertAndDefaultCert(final TrustManager[] specificTrustManagers) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {

        // Keeps only the X509 managers; other TrustManager types are ignored.
        final List<X509TrustManager> specificX509Managers = new ArrayList<X509TrustManager>(8);
        for (TrustManager trustManager : specificTrustManagers) {
            if (trustManager instanceof X509TrustManager) {
                specificX509Managers.add((X509TrustManager) trustManager);
            }
        }

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the platform default trust store.
        trustManagerFactory.init((KeyStore) null);

        X509TrustManager defaultX509Manager = null;
        // If several X509 managers are returned, the last one is kept.
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                defaultX509Manager = (X509TrustManager) trustManager;
            }
        }
        SSLContext sslContext = SSLContext.getInstance("SSL");
        final X509TrustManager defaultX509Final = defaultX509Manager;
        X509TrustManager x509TrustManager = new X509TrustManager() {

            @Override
            public final void checkClientTrusted(X509Certificate[] ax509certificate, String s) throws CertificateException {
                // Client chains are checked only by the default manager; when there is none, the
                // method returns without throwing.
                if (defaultX509Final != null) {
                    defaultX509Final.checkClientTrusted(ax509certificate, s);
                }
            }

            @Override
            public final void checkServerTrusted(X509Certificate[] ax509certificate, String s) throws CertificateException {
                // The first specific manager that accepts the chain ends the check. Each rejection
                // is swallowed and the next manager is tried. Only when all reject does the
                // default decide, and a bare CertificateException is thrown if there is no
                // default.
                for (X509TrustManager trustManager : specificX509Managers) {
                    try {
                        trustManager.checkServerTrusted(ax509certificate, s);
                        return;
                    } catch (CertificateException cexp) {
                        // specific x509 certificate mismatch
                    }
                }
                if (defaultX509Final != null) {
                    defaultX509Final.checkServerTrusted(ax509certificate, s);
                } else {
                    throw new CertificateException();
                }
            }

            @Override
            public final X509Certificate[] getAcceptedIssuers() {
                // Issuers are listed with the default manager's first, then each specific
                // manager's, with duplicates kept.
                List<X509Certificate> list = new ArrayList<X509Certificate>();
                if (defaultX509Final != null) {
                    X509Certificate[] certificates = defaultX509Final.getAcceptedIssuers();
                    Collections.addAll(list, certificates);
                }
                for (X509TrustManager trustManager : specificX509Managers) {
                    X509Certificate[] certificates = trustManager.getAcceptedIssuers();
                    Collections.addAll(list, certificates);
                }
                return list.toArray(new X509Certificate[list.size()]);
            }
        };
        // Null key managers and a null random source let the provider choose its defaults; the
        // returned context trusts only through the wrapper above.
        sslContext.init(null, new TrustManager[]{x509TrustManager}, null);
        return sslContext;
    }

}

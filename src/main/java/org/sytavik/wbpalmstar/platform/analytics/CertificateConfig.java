package org.sytavik.wbpalmstar.platform.analytics;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

final class CertificateConfig {
    private static boolean useCertificate;
    private static String password;
    private static String fileName;
    private static SSLSocketFactory factory;

    /**
     * Drops any loaded factory, so a new password or file takes effect on the next
     * getSocketFactory.
     */
    static synchronized void init(boolean useCertificate, String password, String fileName) {
        CertificateConfig.useCertificate = useCertificate;
        CertificateConfig.password = password;
        CertificateConfig.fileName = fileName;
        factory = null;
    }

    // With a certificate, the key managers come from the PKCS12 file opened with the password;
    // trust stays the platform's default. A missing or unreadable file throws, and is tried again
    // on the next call; a loaded one is kept until init runs again.
    static synchronized SSLSocketFactory getSocketFactory() throws Exception {
        if (!useCertificate) {
            // Without a certificate the default factory is returned and nothing is cached.
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        if (factory != null) {
            return factory;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(fileName);
        try {
            // The same password opens the store here and the private key below.
            keyStore.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // No trust managers are passed, so the default trust store decides which servers are
        // trusted.
        context.init(keyManagers.getKeyManagers(), null, null);
        factory = context.getSocketFactory();
        return factory;
    }
}

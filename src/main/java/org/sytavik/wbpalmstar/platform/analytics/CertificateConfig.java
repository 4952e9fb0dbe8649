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

    static void init(boolean useCertificate, String password, String fileName) {
        CertificateConfig.useCertificate = useCertificate;
        CertificateConfig.password = password;
        CertificateConfig.fileName = fileName;
    }

    // With a certificate, the key managers come from the PKCS12 file opened with the password;
    // trust stays the platform's default. A missing or unreadable file throws.
    static SSLSocketFactory getSocketFactory() throws Exception {
        if (!useCertificate) {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(fileName);
        try {
            keyStore.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context.getSocketFactory();
    }
}

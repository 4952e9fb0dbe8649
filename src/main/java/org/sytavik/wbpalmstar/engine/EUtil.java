/*
 * Derives the client certificate's password from the app key.
 */
package org.sytavik.wbpalmstar.engine;

import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;

public final class EUtil {

    /**
     * The client certificate's password: the app key's SHA-256 in 64 hex digits.
     */
    public static String getCertificatePsw(Context context, String appKey) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(appKey.getBytes("UTF-8"));
            // Signum 1 reads the hash as a positive number, and %064x pads with zeros, so a hash
            // that starts with zero bytes still gives 64 digits.
            return String.format("%064x", new BigInteger(1, hash));
        } catch (java.io.IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

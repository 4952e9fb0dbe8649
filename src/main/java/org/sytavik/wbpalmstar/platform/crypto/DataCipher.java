package org.sytavik.wbpalmstar.platform.crypto;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DataCipher {

    /**
     * AES in counter mode, keyed by the SHA-256 of the password. Counter mode makes encryption and
     * decryption the same operation, so this call also encrypts.
     */
    public static byte[] decrypt(byte[] data, int length, String key) throws Exception {
        // The 32-byte SHA-256 digest makes this AES-256.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash, "AES"),
                new IvParameterSpec(new byte[16]));
        // Only the first length bytes are processed; CTR needs no padding, so the output has that
        // many bytes.
        return cipher.doFinal(data, 0, length);
    }
}

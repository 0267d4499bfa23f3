/*
 * Derives one AES key from a passphrase at construction and uses it in both directions, so text
 * sealed by one instance opens only with an instance built from the same passphrase. Each Cipher
 * call draws a fresh IV, so sealing the same text twice gives different output. InvCipher reads
 * the IV back from the front of its input.
 */
package com.brinefen.sdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM over text: Cipher gives Base64 of a random IV followed by the sealed bytes, InvCipher
 * reverses it. Text that can't be opened, such as "", comes back as "".
 */
public class AES {
    private static final int IV_LENGTH = 12;
    private SecretKeySpec key;

    public AES(String key) {
        try {
            // SHA-256 of the UTF-8 passphrase, cut to its first 16 bytes, gives a 128-bit key of
            // fixed size whatever the passphrase length.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String Cipher(String src) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(src.getBytes(StandardCharsets.UTF_8));
            // The output is the IV, then the ciphertext with the 16-byte tag that GCM appends:
            // "abc" gives 12 + 3 + 16 = 31 bytes, which is 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String InvCipher(String src) {
        try {
            byte[] in = Base64.decode(src, Base64.NO_WRAP);
            // Input of 12 bytes or fewer has no room for sealed bytes; "" decodes to 0 bytes and
            // stops here.
            if (in.length <= IV_LENGTH) {
                return "";
            }
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            // The IV comes from the first 12 bytes of the input, which is where Cipher put it.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }
}

/*
 * Encrypts and decrypts strings with one key, which is fixed when the object is built from the
 * app.secret value. encrypt and decrypt are inverses over a shared text layout, Base64 of IV then
 * cipher text. Either one throws an unchecked IllegalStateException when it fails.
 */
package com.ixveno.autoprint.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * AES-GCM encryption of the values kept in the user's preferences. The key is derived from the
 * app.secret setting; each value gets its own random IV, stored in front of the cipher text.
 */
@Component
public class EncryptDecryptUtil {

    /**
     * GCM is a stream mode, so no padding is used and the cipher text is exactly as long as the
     * UTF-8 plain text, plus the tag.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * A 12-byte IV; decrypt reads back this same fixed-length prefix.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The 16-byte authentication tag, appended by doFinal, makes decrypt fail on any altered byte.
     */
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public EncryptDecryptUtil(@Value("${app.secret}") String secret) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, so any secret, of whatever length, becomes an AES-256
        // key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        this.key = new SecretKeySpec(digest, "AES");
    }

    public String encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each call draws a new IV, so encrypting the same text twice gives different output.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // Layout is IV then cipher text with tag; a 5-byte text gives 12 + 5 + 16 = 33 bytes,
            // or 44 Base64 characters.
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt value", e);
        }
    }

    public String decrypt(String encrypted) {
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read from the first 12 decoded bytes.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // The rest is cipher text plus tag; a wrong key or an edited value fails the tag check
            // here.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Could not decrypt value", e);
        }
    }
}

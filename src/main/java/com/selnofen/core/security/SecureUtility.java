/*
 * Encrypts and decrypts text or bytes with a key derived from a text. The String methods wrap the
 * byte methods with UTF-8 and Base64. The byte methods build a new Cipher on each call, so only
 * the key is kept between calls, and every decryption failure surfaces as SecureUtilityException.
 */
package com.selnofen.core.security;

import com.selnofen.core.Exceptions.SecureUtilityException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption keyed by a text: the key is the SHA-256 digest of the text, and each result
 * is a fresh random IV followed by the ciphertext. Text is encrypted as UTF-8 and given back in
 * Base64, so it survives being written as plain characters.
 */
public class SecureUtility {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    private final SecretKeySpec secretKey;

    public SecureUtility(String key) {
        try {
            // SHA-256 gives 32 bytes, so the key is AES-256 whatever the text's length, and equal
            // texts give equal keys.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            secretKey = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String encrypt(String text) {
        return Base64.getEncoder().encodeToString(encrypt(text.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(String text) {
        try {
            // Bad Base64 makes the decoder throw IllegalArgumentException, which is reported the
            // same way as a failed decryption.
            return new String(decrypt(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new SecureUtilityException(e);
        }
    }

    public byte[] encrypt(byte[] data) {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] encrypted = cipher.doFinal(data);
            // The layout is a 12-byte IV, then the ciphertext with its 16-byte tag at the end; a
            // 5-byte input gives 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
            return ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 12 bytes are read back as the IV. Input shorter than that makes the spec
            // throw IllegalArgumentException, and a wrong key or an altered byte fails the tag
            // check; both become SecureUtilityException.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SecureUtilityException(e);
        }
    }
}

/*
 * Encrypts and decrypts stored token strings with one AES key kept, Base64 encoded, in
 * GlobalModel. The constructor loads that key or, on first use, generates and stores a 256-bit
 * one; encrypt and decrypt then share it, so a value written by encrypt can be read back only
 * while the same stored key remains. Both methods return null on a crypto failure instead of
 * throwing.
 */
package org.valrivik.platform.android.secure;

import android.util.Base64;

import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.GlobalModel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Encrypts the tokens that the app stores (session ids, refresh tokens, event tickets).
 *
 * The AES key is generated once and kept in the app's private preferences through GlobalModel.
 * Each value is encrypted with AES-GCM and a fresh IV; the result is Base64 of IV + ciphertext.
 */
public class SecureModel {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    /**
     * 128-bit authentication tag that doFinal appends to the ciphertext; a tampered or truncated
     * value fails this check on decrypt.
     */
    private static final int TAG_LENGTH_BITS = 128;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    public SecureModel(GlobalContext globalContext, GlobalModel model) {
        this.key = loadOrCreateKey(model);
    }

    private static SecretKey loadOrCreateKey(GlobalModel model) {
        String stored = model.getSecureKey();
        // A stored key is reused as is, so values encrypted in earlier runs stay readable;
        // replacing or clearing it makes all of them decrypt to null.
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey newKey = generator.generateKey();
            model.setSecureKey(Base64.encodeToString(newKey.getEncoded(), Base64.NO_WRAP));
            return newKey;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /** @return the encrypted form of the value, or null if it could not be encrypted. */
    public String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV per call means the same value encrypts to different text each
            // time; GCM needs an IV that is never reused with the same key.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Layout is the IV, then the ciphertext with its tag. Example: a 10-byte UTF-8 value
            // gives 12 + 10 + 16 = 38 bytes, which Base64 turns into 52 characters.
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Timber.e(e);
            return null;
        }
    }

    /** @return the decrypted value, or null if it could not be decrypted. */
    public String decrypt(String encrypted) {
        try {
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Bad Base64 or input shorter than the IV throws IllegalArgumentException, and a wrong
            // key or altered bytes throws AEADBadTagException; both end in null.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Timber.w(e, "Could not decrypt a stored value");
            return null;
        }
    }
}

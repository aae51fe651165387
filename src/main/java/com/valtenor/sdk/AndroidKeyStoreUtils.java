/*
 * encryptString and decryptString share one byte layout and one key lookup: decryptString treats
 * the first IV_LENGTH decoded bytes as the GCM IV and the rest as cipher text with its tag. A
 * string therefore decrypts only under the alias that encrypted it, and only while that key still
 * exists in the keystore.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts strings with an AES key held in the Android keystore under the given alias; the key is
 * made on first use. The result is Base64 of the 12-byte IV followed by the GCM cipher text. Any
 * failure, or null input, returns null.
 */
class AndroidKeyStoreUtils {
    private static final String TAG = "BCAndroidKeyStoreUtils";
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decryptString assumes an IV of exactly this length, while encryptString writes whatever IV
     * the cipher made, which for keystore AES/GCM keys is 12 bytes.
     */
    private static final int IV_LENGTH = 12;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encryptString(Context context, String text, String alias) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the cipher picks a fresh random one; it is read back after
            // doFinal and stored in front of the output because decryption needs it.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(alias));
            byte[] cipherText = cipher.doFinal(text.getBytes(UTF8));
            byte[] iv = cipher.getIV();

            // For a 5-byte UTF-8 text, GCM gives 5 bytes plus a 16-byte tag, 21 in all, so out
            // holds 12 + 21 = 33 bytes before Base64.
            byte[] out = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            BCLog.Log.e(TAG, "encryptString: %s", e);
            return null;
        }
    }

    public static String decryptString(Context context, String textBase64, String alias) {
        if (textBase64 == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(textBase64, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(alias), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            // Input shorter than 12 bytes gives a negative length and throws. A wrong key or
            // altered bytes fail the tag check. In each case the catch returns null.
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, UTF8);
        } catch (Exception e) {
            BCLog.Log.e(TAG, "decryptString: %s", e);
            return null;
        }
    }

    private static SecretKey getOrCreateKey(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // The keystore must be loaded before any lookup; the Android keystore takes no stream or
        // password, hence null.
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) {
            // A non-secret-key entry under this alias makes the cast throw, which the callers log
            // and turn into null.
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey();
        }

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        // The key is limited to GCM with no padding, matching TRANSFORMATION, so a cipher built
        // another way cannot use it.
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}

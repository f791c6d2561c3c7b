/*
 * Sends all key handling through ensureKeys, which creates this phone's P-256 pair on first use
 * and keeps it in TrackerStore's prefs. publicKey and privateKey read the pair back, and the
 * Context overloads of encrypt and decrypt use it with a peer's Base64 public key. sharedKey
 * derives the AES key anew on every call with nothing cached. Sealed payloads are JSON with "enc",
 * "iv" and "cipher"; decrypt reads only iv and cipher.
 */
package com.ralrotro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-static key agreement between two parties: EC P-256 ECDH of the own private key with the
 * peer's public key, SHA-256 of the shared secret as an AES-256-GCM key, a random 12-byte IV.
 * Both sides derive the same key, so a payload encrypted to a peer opens with the sender's public
 * key. Keys and cipher texts travel as Base64 (NO_WRAP).
 */
final class CryptoBox {
    private static final String KEY_PRIVATE = "crypto_private_key";
    private static final String KEY_PUBLIC = "crypto_public_key";
    private static final int IV_BYTES = 12;
    /**
     * GCM appends a 128-bit (16-byte) tag to the ciphertext, so a 5-byte text seals to 21 bytes,
     * which is 28 Base64 characters.
     */
    private static final int TAG_BITS = 128;

    private CryptoBox() {
    }

    /**
     * Valid only if the whole parse succeeds, that is the string decodes as Base64 and as an X.509
     * EC public key; any exception gives false.
     */
    static boolean hasPublicKey(String key) {
        if (key == null || key.trim().isEmpty()) return false;
        try {
            parsePublicKey(key);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Calling this creates and stores the key pair the first time.
     */
    static String publicKey(Context context) {
        return ensureKeys(context).getString(KEY_PUBLIC, "");
    }

    static JSONObject encrypt(Context context, String peerPublicKey, String plain) throws GeneralSecurityException, JSONException {
        return encrypt(privateKey(context), peerPublicKey, plain);
    }

    static String decrypt(Context context, String peerPublicKey, JSONObject json) throws GeneralSecurityException {
        return decrypt(privateKey(context), peerPublicKey, json);
    }

    static JSONObject encrypt(PrivateKey own, String peerPublicKey, String plain) throws GeneralSecurityException, JSONException {
        byte[] iv = new byte[IV_BYTES];
        // A pair of parties always derives the same key, so each message needs its own random IV;
        // repeating an IV under one GCM key would break both secrecy and integrity.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, sharedKey(own, peerPublicKey), new GCMParameterSpec(TAG_BITS, iv));
        // doFinal returns the ciphertext with the authentication tag appended.
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        JSONObject json = new JSONObject();
        json.put("enc", true);
        json.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        json.put("cipher", Base64.encodeToString(sealed, Base64.NO_WRAP));
        return json;
    }

    static String decrypt(PrivateKey own, String peerPublicKey, JSONObject json) throws GeneralSecurityException {
        try {
            byte[] iv = Base64.decode(json.optString("iv", ""), Base64.NO_WRAP);
            byte[] sealed = Base64.decode(json.optString("cipher", ""), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, sharedKey(own, peerPublicKey), new GCMParameterSpec(TAG_BITS, iv));
            // A wrong key, a wrong IV or an altered ciphertext fails the tag check here with an
            // AEADBadTagException, which is a GeneralSecurityException.
            return new String(cipher.doFinal(sealed), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException badBase64) {
            // Base64.decode throws IllegalArgumentException on malformed input; wrapping it lets
            // callers catch one checked exception type for every kind of bad payload.
            throw new GeneralSecurityException("Bad encrypted payload", badBase64);
        }
    }

    static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // secp256r1 is the standard name for the P-256 curve.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    static String encodePublicKey(PublicKey key) {
        return Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
    }

    private static SecretKeySpec sharedKey(PrivateKey own, String peerPublicKey) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(own);
        agreement.doPhase(parsePublicKey(peerPublicKey), true);
        // ECDH gives both sides the same raw secret, and its SHA-256 digest is exactly 32 bytes,
        // an AES-256 key.
        byte[] secret = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
        return new SecretKeySpec(secret, "AES");
    }

    private static PublicKey parsePublicKey(String key) throws GeneralSecurityException {
        try {
            // trim lets a key with surrounding whitespace or a trailing newline still parse.
            byte[] encoded = Base64.decode(key.trim(), Base64.NO_WRAP);
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (IllegalArgumentException badBase64) {
            throw new GeneralSecurityException("Bad public key", badBase64);
        }
    }

    private static PrivateKey privateKey(Context context) throws GeneralSecurityException {
        // The private key is stored in its PKCS#8 encoding and the public key in X.509, matching
        // the key specs used to parse them.
        byte[] encoded = Base64.decode(ensureKeys(context).getString(KEY_PRIVATE, ""), Base64.NO_WRAP);
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    /** Makes this phone's key pair once and keeps it in the tracker prefs. */
    private static synchronized SharedPreferences ensureKeys(Context context) {
        // Class-level synchronization keeps two threads from both generating a pair and one
        // overwriting the other's keys.
        SharedPreferences prefs = TrackerStore.prefs(context);
        // A new pair is made if the private key is missing or the stored public key does not
        // parse; that replaces both keys, so payloads sealed to the old public key no longer open.
        if (!prefs.getString(KEY_PRIVATE, "").isEmpty() && hasPublicKey(prefs.getString(KEY_PUBLIC, ""))) {
            return prefs;
        }
        try {
            KeyPair pair = newKeyPair();
            // commit writes synchronously, so the keys are saved before the prefs are returned to
            // callers.
            prefs.edit()
                    .putString(KEY_PRIVATE, Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP))
                    .putString(KEY_PUBLIC, encodePublicKey(pair.getPublic()))
                    .commit();
        } catch (GeneralSecurityException e) {
            // Thrown unchecked so that publicKey and privateKey need no extra throws clause for a
            // missing curve.
            throw new IllegalStateException("EC P-256 is not available", e);
        }
        return prefs;
    }
}

package com.allalin.twixlreader.shared.keychain;

import android.annotation.TargetApi;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.model.TWXPreferences;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * TWXKeychain Class
 * This class is used as a Keychain access in Android, used for encryption and decryption of the last used password stored in the preferences
 */
@TargetApi(23)
public class TWXKeychain {

    /**
     * Encrypts the password with a key from the AndroidKeyStore and stores it in the preferences
     * @param password Password being stored
     * @param username The username used as the key alias in the AndroidKeyStore
     */
    public static void setPassword(String password, String username, Context context) {
        // The username is the key alias, so each username gets its own key pair.
        String key = username;
        try {
            // Get hold of the AndroidKeyStore
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded with a null parameter before aliases or keys can
            // be read.
            keyStore.load(null);

            // If there's not an entry with the username key, then one will be created
            if (!keyStore.containsAlias(key)) {
                // Create new key if needed
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                // The pair is created once per alias and reused on later calls, so changing these
                // parameters only affects usernames that have no key yet.
                keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(key, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .build());
                keyPairGenerator.generateKeyPair();
            }

            // If the 'password' is not empty, then encrypt it and store it as the last used password in the preferences
            if (!password.isEmpty()) {
                PublicKey publicKey = keyStore.getCertificate(key).getPublicKey();
                Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);

                // RSA with PKCS1 padding accepts at most the key size minus 11 bytes. Longer input
                // makes doFinal throw, which is logged, and the stored value is left unchanged.
                String lastUsedPassword = Base64.encodeToString(inputCipher.doFinal(password.getBytes()), Base64.DEFAULT);
                // There is one preference slot, so storing a password for any username replaces
                // the one stored for the previous username.
                TWXPreferences.setLastUsedPassword(lastUsedPassword, context);
            }
        } catch (Exception e) {
            // Log encryption error if that's the case
            TWXLogger.error(e);
        }
    }

    /**
     * Gets the password associated with the provided username in the keystore
     * @param username Username associated with the password that will be returned
     * @return the password associated with the provided username
     */
    public static String passwordForUsername(String username, Context context) {
        // Get the username to be used as a key
        String key = username;
        // Null is returned when nothing is stored, when the alias is missing, or when decryption
        // fails, for example when the value was encrypted under another username's key.
        String output = null;

        // Retrieve the encrypted last login password
        String lastLoginPassword = TWXPreferences.lastLoginPassword(context).trim();

        // If the last password is empty, then ignore the process
        if (!lastLoginPassword.isEmpty()) {
            try {
                // Load the AndroidKeystore from Android API 23
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);

                // If it contains an entry with the current username, then proceed
                if (keyStore.containsAlias(key)) {
                    // Decrypt the stored password
                    PrivateKey privateKey = (PrivateKey) keyStore.getKey(key, null);
                    Cipher outputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    outputCipher.init(Cipher.DECRYPT_MODE, privateKey);
                    byte[] bytes = outputCipher.doFinal(Base64.decode(lastLoginPassword, Base64.DEFAULT));
                    output = new String(bytes, 0, bytes.length, "UTF-8");
                }
            } catch (Exception e) {
                // Log decryption error if that's the case
                TWXLogger.error(e);
            }
        }

        return output;
    }
}

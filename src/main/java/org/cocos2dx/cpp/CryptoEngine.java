/*
 * Wraps AES and RSA operations for callers that exchange Base64 text. getSymmetricKey produces the
 * key string that EncryptMessage and DecryptMessage decode, and generateKeyPair produces the
 * Base64 PKCS#8 private key that DecryptString(String, String) parses. EncryptString and
 * DecryptString work on Base64-encoded bytes on both sides, not on plain text. Failures are
 * printed and turned into a null or fallback return, except in EncryptMessage, which throws its
 * checked crypto exceptions.
 */
package org.cocos2dx.cpp;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoEngine {
    public static final String SYMMETRIC_ALGORITHM = "AES";
    public static final String ASYMMETRIC_ALGORITHM = "RSA";
    private static final String TAG = CryptoEngine.class.getSimpleName();
    /**
     * Shared by every encode and decode call here; NO_WRAP keeps encoded output free of line
     * breaks.
     */
    private static int BASE64FLAG = Base64.NO_WRAP;

    public static String DecryptMessage(String encryptedMessage, String aesSymmetricKey) {
        // Both decodes run before the try, so malformed Base64 throws IllegalArgumentException
        // instead of returning null.
        byte[] encrypted = Base64.decode(encryptedMessage, BASE64FLAG);
        byte[] decodedKey = Base64.decode(aesSymmetricKey, BASE64FLAG);
        byte[] decrypted = null;

        try {

            // The IV here must equal the one EncryptMessage uses, or the first decrypted block
            // will not match.
            byte[] iv = new byte[16];
            Arrays.fill(iv, (byte) 0x00);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            SecretKeySpec keySpec = new SecretKeySpec(decodedKey, "AES");

            // Instantiate the cipher
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            // A wrong key or a key not 16, 24 or 32 bytes long fails here, usually as bad padding,
            // and the method returns null.
            decrypted = cipher.doFinal(encrypted);


        } catch (Exception e) {
            e.printStackTrace();
        }

        if (decrypted != null) {
            // Uses the platform default charset, matching getBytes() in EncryptMessage.
            return new String(decrypted);
        }

        return null;

    }

    /**
     * Parses the key and delegates; a bad key string gives a null key, the delegate's cipher setup
     * then fails, and null comes back.
     */
    public static String DecryptString(String encryptedData, String privateKeyStr) {
        try {
            PrivateKey privateKey = stringToPrivateKey(privateKeyStr);

            return DecryptString(encryptedData, privateKey);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String DecryptString(String encryptedData, PrivateKey privateKey) {

        try {
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            
            // A 2048-bit key expects exactly 256 decoded ciphertext bytes.
            byte[] decryptedData = cipher.doFinal(Base64.decode(encryptedData, BASE64FLAG));
            
            // Returns the decrypted bytes re-encoded as Base64, mirroring EncryptString's Base64
            // input.
            return Base64.encodeToString(decryptedData, BASE64FLAG);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inverse of DecryptMessage: it encrypts default-charset bytes with AES-CBC and PKCS7, then
     * returns Base64. Padding adds 1 to 16 bytes, so a 5-byte message gives one 16-byte block,
     * which is 24 Base64 characters.
     */
    public static String EncryptMessage(String aesMessage, String aesSymmetricKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        byte[] utf8 = aesMessage.getBytes();
        byte[] decodedKey = Base64.decode(aesSymmetricKey, BASE64FLAG);

        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0x00);

        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        SecretKeySpec keySpec = new SecretKeySpec(decodedKey, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        byte[] encrypted = cipher.doFinal(utf8);

        return new String(Base64.encode(encrypted, BASE64FLAG));
    }

    public static String EncryptString(String message, PublicKey publicKey) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // The message must already be Base64; PKCS#1 v1.5 padding allows at most key size
            // minus 11 bytes, such as 245 for a 2048-bit key, and longer input returns null.
            byte[] encryptArray = Base64.decode(message, BASE64FLAG);
            
            byte[] encryptedData = cipher.doFinal(encryptArray);

            return Base64.encodeToString(encryptedData, BASE64FLAG);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills publicKey with the X.509 encoding and privateKey with the PKCS#8 encoding, both as
     * Base64; a failure leaves the map empty or partly filled rather than null.
     */
    public static Map<String, String> generateKeyPair() {
        Map<String, String> keyMap = new HashMap<String, String>();
        KeyPairGenerator kpg;
        try {
            kpg = KeyPairGenerator.getInstance(ASYMMETRIC_ALGORITHM);

            kpg.initialize(2048);
            KeyPair kp = kpg.genKeyPair();

            PublicKey publicKey = kp.getPublic();

            PrivateKey privateKey = kp.getPrivate();

            String publicKeyStr = Base64.encodeToString(
                    publicKey.getEncoded(), BASE64FLAG);
            keyMap.put("publicKey", publicKeyStr);
            String privateKeyStr = Base64.encodeToString(
                    privateKey.getEncoded(), BASE64FLAG);
            keyMap.put("privateKey", privateKeyStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return keyMap;
    }

    public static String getSymmetricKey() {

        // Generate a session key
        KeyGenerator keyGen;
        try {
            keyGen = KeyGenerator.getInstance(SYMMETRIC_ALGORITHM);
            // 128 bits gives 16 raw bytes, which encode to 24 Base64 characters.
            keyGen.init(128);
            SecretKey sessionKey = keyGen.generateKey();
            byte[] raw = sessionKey.getEncoded();
            return new String(Base64.encode(raw, BASE64FLAG));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "android_symm_key";
    }

    /**
     * Decoding is inside the try here, so bad Base64 or a non-PKCS#8 input returns null rather
     * than throwing.
     */
    private static PrivateKey stringToPrivateKey(String pvtKeyStr) {
        PrivateKey privateKey = null;

        try {

            byte[] encodedKey = Base64.decode(pvtKeyStr, BASE64FLAG);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encodedKey);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            privateKey = fact.generatePrivate(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
            return privateKey;
        }
        return privateKey;
    }

    /**
     * X.509 counterpart of stringToPrivateKey, returning null on any decoding or parsing failure.
     */
    private static PublicKey stringToPublicKeyDefault(String publicKeyString) {

        PublicKey publicKey = null;
        try {
            byte[] buffer = Base64.decode(publicKeyString, BASE64FLAG);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            publicKey = keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return publicKey;
    }
}

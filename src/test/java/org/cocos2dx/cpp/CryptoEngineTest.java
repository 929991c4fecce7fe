/*
 * Round-trips messages through CryptoEngine's AES and RSA helpers under Robolectric, which
 * supplies android.util.Base64. For each scheme it also checks that decrypting with the wrong key
 * returns null rather than throwing.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoEngineTest {

    @Test
    public void aesRoundTripAndWrongKey() throws Exception {
        String key = CryptoEngine.getSymmetricKey();
        String encrypted = CryptoEngine.EncryptMessage("hello game", key);

        assertNotEquals("hello game", encrypted);
        assertEquals("hello game", CryptoEngine.DecryptMessage(encrypted, key));
        // A key that is not 16 bytes long can't decrypt at all.
        assertNull(CryptoEngine.DecryptMessage(encrypted, "AAAA"));
    }

    @Test
    public void rsaRoundTripAndWrongKey() throws Exception {
        Map<String, String> keys = CryptoEngine.generateKeyPair();
        // The public key comes back as Base64 of an X.509 encoding, so it is decoded and rebuilt
        // into a PublicKey before EncryptString can use it.
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(keys.get("publicKey"), Base64.NO_WRAP)));
        // The plaintext handed to EncryptString is itself Base64 text, and DecryptString is
        // expected to return that same text.
        String message = Base64.encodeToString("secret".getBytes("UTF-8"), Base64.NO_WRAP);

        String encrypted = CryptoEngine.EncryptString(message, publicKey);

        assertEquals(message, CryptoEngine.DecryptString(encrypted, keys.get("privateKey")));
        String otherPrivateKey = CryptoEngine.generateKeyPair().get("privateKey");
        // A private key from a second, fresh pair can't decrypt the message, and the call returns
        // null.
        assertNull(CryptoEngine.DecryptString(encrypted, otherPrivateKey));
    }
}

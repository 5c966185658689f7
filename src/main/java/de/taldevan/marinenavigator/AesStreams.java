/*
 * Wraps an input stream so that every byte read from it is decrypted with AES in CBC mode with
 * PKCS5 padding, using the caller's key and IV. The cipher is set up once per call, and closing
 * the returned stream also closes the wrapped one.
 */
package de.taldevan.marinenavigator;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesStreams {

    public static CipherInputStream createDecryptingStream(InputStream inputStream, IvParameterSpec iv, SecretKeySpec key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Init throws InvalidKeyException unless the key is 16, 24 or 32 bytes, and
        // InvalidAlgorithmParameterException unless the IV is 16 bytes.
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        return new CipherInputStream(inputStream, cipher);
    }
}

/*
 * Encrypts text with AES and returns it in Base64. The constructor hashes the passphrase with MD5
 * and uses its 32 hex characters as the key bytes. encrypt prefixes the text with 28 hex
 * characters of its SHA-1 hash, encrypts in ECB mode without padding and Base64-encodes the
 * result.
 */
package be.elmemex.amicimi.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {
    private final SecretKeySpec keySpec;
    private final Cipher cipher;
    private AlgorithmParameterSpec ivSpec;

    public AesEncryptor(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] iv = new byte[0];  // TODO: Change this?!
        MessageDigest dig = MessageDigest.getInstance("MD5");
        dig.update(key.getBytes("UTF-8"));
        byte[] digest = dig.digest();
        StringBuffer keyMd5B = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // 0x100 | b forces three hex digits and substring(1, 3) keeps the last two, so byte
            // 0x0a becomes "0a" rather than "a".
            keyMd5B.append(Integer.toHexString(0x100| (digest[i]&0xff)).substring(1, 3));
        }
        byte[] keyMd5Bytes = new byte[32];
        // 16 digest bytes give 32 hex characters, which fill all 32 bytes, so AES runs with a
        // 256-bit key.
        System.arraycopy(keyMd5B.toString().getBytes(), 0, keyMd5Bytes, 0, keyMd5Bytes.length);
        cipher = Cipher.getInstance("AES/ECB/NoPadding");
        keySpec = new SecretKeySpec(keyMd5Bytes, "AES");
        ivSpec = new IvParameterSpec(iv);
    }

    public String encrypt(String text) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        String result = "";
        String shaText = "";
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        MessageDigest dig = MessageDigest.getInstance("SHA-1");
        dig.update(text.getBytes("UTF-8"));
        byte[] digest = dig.digest();
        StringBuffer shaTextB = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            shaTextB.append(Integer.toHexString(0x100| (digest[i]&0xff)).substring(1, 3));
        }
        // Of the 40 SHA-1 hex characters, 28 are kept. With NoPadding, the UTF-8 length of this
        // string must be a multiple of 16 or doFinal throws; e.g. 4 ASCII characters of text give
        // 32 bytes.
        shaText = shaTextB.toString().substring(0,28) + text;
        byte[] encrypted = cipher.doFinal(shaText.getBytes("UTF-8"));
        // Base64.DEFAULT wraps lines at 76 characters and ends the output with a newline.
        result = new String(Base64.encode(encrypted, Base64.DEFAULT), "UTF-8");
        return result;
    }

}

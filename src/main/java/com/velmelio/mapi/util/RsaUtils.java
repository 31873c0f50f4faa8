/*
 * Loads a Base64-encoded X.509 public key and encrypts text with RSA under PKCS#1 padding. Text
 * longer than one RSA block is split into pieces, and each piece is encrypted separately. The
 * cipher blocks are then joined in order and returned as a single Base64 string.
 */
package com.velmelio.mapi.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 公钥加密
 */
public class RsaUtils {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * 由 Base64 编码的 X.509 公钥得到 RSAPublicKey
     */
    public static RSAPublicKey getPublicKey(String publicKey) throws Exception {
        // The key is expected in the X.509 SubjectPublicKeyInfo form; a wrong form makes
        // generatePublic throw.
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    /**
     * 加密后以 Base64 返回；超过一个 RSA 块的明文分块加密，密文按顺序拼接
     */
    public static String encrypt(String data, RSAPublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 v1.5 padding takes 11 bytes of each block. Example: a 1024-bit modulus gives
        // (1024+7)/8 = 128 bytes, so each piece holds at most 117 bytes.
        int blockSize = (publicKey.getModulus().bitLength() + 7) / 8 - 11;
        byte[] plain = data.getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example: 300 bytes with a 1024-bit key are split into 117, 117 and 66 bytes, giving
        // three 128-byte blocks, 384 bytes in all. Empty input produces no block.
        for (int offset = 0; offset < plain.length; offset += blockSize) {
            out.write(cipher.doFinal(plain, offset, Math.min(blockSize, plain.length - offset)));
        }
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inserted.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}

/*
 * Wraps the JCA RSA cipher for Base64 text. Keys arrive as Base64 strings and are parsed into
 * PKCS#8 private or X.509 public keys. encrypt turns UTF-8 text into Base64 ciphertext, and
 * decrypt reverses it. The string-key helpers parse a key and then delegate to the Key-based
 * methods, which allows both public-encrypt/private-decrypt and private-encrypt/public-decrypt
 * pairings. A fresh Cipher is obtained on every call, so calls share no state. main generates a
 * key pair and round-trips a sample through public-key encryption and private-key decryption.
 */
package com.welsatix.of.pay.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.iharder.Base64;

public class RSAUtil {

    /**
     * ECB with PKCS1Padding handles a single RSA block, so one doFinal accepts at most the modulus
     * size minus 11 bytes, e.g. 128 - 11 = 117 bytes for a 1024-bit key.
     */
    public static final String transformation = "RSA/ECB/PKCS1Padding";
    public static final String ALGORITHM = "RSA";

    public static String decrypt(Key key, String content)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, IOException {
        Cipher cipher = Cipher.getInstance(transformation);
        // Base64 decoding happens before init, so malformed text fails with IOException before the
        // key is checked.
        byte[] contents = Base64.decode(content);
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] result = cipher.doFinal(contents);
        // Plaintext bytes are read as UTF-8, matching the encoding encrypt uses.
        return new String(result, "utf-8");
    }

    public static String decryptPrivate(String privateKeyString, String content)
            throws Exception {
        return decrypt(getPrivateKey(privateKeyString), content);
    }

    public static String decryptPublic(String publicKeyString, String content)
            throws Exception {
        return decrypt(getPublicKey(publicKeyString), content);
    }

    public static String encrypt(Key key, String content)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance(transformation);
        // The padding limit counts UTF-8 bytes, not characters: each CJK character takes three
        // bytes, so a 1024-bit key fits at most 39 of them.
        byte[] contents = content.getBytes("utf-8");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] result = cipher.doFinal(contents);
        return Base64.encodeBytes(result);
    }

    public static String encryptPrivate(String privateKeyString,String content) throws Exception {
        return encrypt(getPrivateKey(privateKeyString), content);
    }

    public static String encryptPuclic(String publicKeyString, String content)
            throws Exception {
        return encrypt(getPublicKey(publicKeyString), content);
    }

    public static String getKeyString(Key key) throws Exception {
        byte[] keyBytes = key.getEncoded();
        return Base64.encodeBytes(keyBytes);
    }

    public static PrivateKey getPrivateKey(String privateKeyString)
            throws IOException, NoSuchAlgorithmException,
            InvalidKeySpecException {
        byte[] keyBytes = Base64.decode(privateKeyString);
        // The string must be Base64 of PKCS#8 DER, the form getKeyString produces for an RSA
        // private key.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        return keyFactory.generatePrivate(keySpec);
    }

    public static PublicKey getPublicKey(String publicKeyString)
            throws IOException, NoSuchAlgorithmException,
            InvalidKeySpecException {
        byte[] keyBytes = Base64.decode(publicKeyString);
        // The string must be Base64 of an X.509 SubjectPublicKeyInfo, the form getKeyString
        // produces for an RSA public key.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        return keyFactory.generatePublic(keySpec);
    }

    public static void main(String[] args) throws Exception {
        KeyPairGenerator keyPairGen = KeyPairGenerator
                .getInstance(ALGORITHM);
        keyPairGen.initialize(1024);  
        KeyPair keyPair = keyPairGen.generateKeyPair();
        PublicKey publicKey = keyPair.getPublic();
        PrivateKey privateKey = keyPair.getPrivate();

         // 生成密钥字符串  
        String publicKeyString = getKeyString(publicKey);
        System.out.println("public:\n" + publicKeyString);
        String privateKeyString = getKeyString(privateKey);
        System.out.println("private:\n" + privateKeyString);

        //加密解密测试：公钥加密，私钥解密
         Cipher cipher=Cipher.getInstance(transformation);
         //1.把源字符串转码成byte[]，把公钥、私钥字符串转成key
         byte[] content="我们都很好！邮件：@sina.com".getBytes();
         PublicKey pk=RSAUtil.getPublicKey(publicKeyString);
         PrivateKey prk=RSAUtil.getPrivateKey(privateKeyString);
         //2.加密、解密
         cipher.init(Cipher.ENCRYPT_MODE,pk);
         byte[] buf=cipher.doFinal(content);
         // Calling init again resets the same Cipher into decrypt mode, so one instance serves
         // both steps.
         cipher.init(Cipher.DECRYPT_MODE,prk);
         buf=cipher.doFinal(buf);
         //3.把key重新转成字符串
         publicKeyString = getKeyString(pk);
         System.out.println("public:\n" + publicKeyString);
         privateKeyString = getKeyString(prk);
         System.out.println("private:\n" + privateKeyString);
         System.out.println(new String(buf));
    }

}

/*
 * Computes MD5 digests and formats them as lowercase hex, appending a caller-given separator after
 * each byte; the string form of encrypt feeds the raw digest to toHexString.
 */
package com.welsatix.of.pay.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    public static String encrypt(byte[] data, final String prefixSign) {

        // Each byte gives two hex digits, e.g. 0x0A gives "0a", and prefixSign follows every byte,
        // including the last.
        return toHexString(encrypt(data), prefixSign);
    }

    public static byte[] encrypt(byte[] data) {

        byte[] enData = null;
        try {
            final MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(data);
            enData = mdInst.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return enData;
    }

    public static String toHexString(byte[] b, final String prefixSign) {

        StringBuilder sb = new StringBuilder();
        for (byte aB : b) {
            // OR-ing with 0x100 always yields three hex digits, so substring(1) keeps a
            // zero-padded pair, e.g. 0x05 gives "105" then "05".
            sb.append(Integer.toHexString(0x100 | (0xFF & aB)).substring(1)).append(prefixSign);
        }
        return sb.toString();
    }
}

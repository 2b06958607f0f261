/*
 * Checks RSAUtil's key strings and both encrypt and decrypt directions with a fresh 1024-bit pair.
 * It also runs its main method and reads what it prints to confirm the printed keys work.
 */
package com.welsatix.of.pay.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;

public class RSAUtilTest {

    @Test
    public void encryptsWithEitherKeyAndDecryptsWithTheOther() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(RSAUtil.ALGORITHM);
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String publicKey = RSAUtil.getKeyString(keys.getPublic());
        String privateKey = RSAUtil.getKeyString(keys.getPrivate());
        // Quotes and Chinese text check that non-ASCII characters and JSON punctuation survive
        // encryption.
        String order = "{\"id\":\"42\",\"price\":\"1.5\"} 支付";

        String sealed = RSAUtil.encryptPuclic(publicKey, order);
        assertNotEquals(order, sealed);
        assertEquals(order, RSAUtil.decryptPrivate(privateKey, sealed));
        // The private-encrypt, public-decrypt direction is the one the gateway uses for its
        // answers.
        assertEquals("FINISHED", RSAUtil.decryptPublic(publicKey, RSAUtil.encryptPrivate(privateKey, "FINISHED")));
    }

    @Test
    public void mainPrintsAUsableKeyPairAndARoundTrip() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured as UTF-8 and System.out is restored in finally, even if main throws.
        System.setOut(new PrintStream(printed, true, "utf-8"));
        try {
            RSAUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Printed lines are expected in order: label, public key, label, private key. The sixth
        // line repeats the public key.
        String[] lines = printed.toString("utf-8").split("\n");
        assertEquals("public:", lines[0]);
        assertEquals("private:", lines[2]);
        String sealed = RSAUtil.encryptPuclic(lines[1], "round trip");
        assertEquals("round trip", RSAUtil.decryptPrivate(lines[3], sealed));
        assertEquals(lines[1], lines[5]);
        assertTrue(lines[8].endsWith("@sina.com"));
    }
}

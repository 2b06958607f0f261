/*
 * Stand-in for the pay gateway's billing server, which can't be had here: it answers the dialog's
 * POST /payment/pass9/confirm on 127.0.0.1. Orders stay unpaid until a caller marks them paid.
 */
package example.paygateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welsatix.of.pay.utils.RSAUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance makes its own 1024-bit RSA key pair and listens on loopback; confirm counts every
 * request, URL-decodes the form field data, decrypts it with the private key, takes the first "id"
 * value, and replies with status 200 and FINISHED or NOT_PAID encrypted with that key, or
 * unencrypted DATA_INVALID on any failure.
 */
public class PayGateway {
    private static final Pattern ORDER_ID = Pattern.compile("\"id\":\"([^\"]*)\"");

    private final String publicKey;
    private final String privateKey;
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final AtomicInteger confirmRequests = new AtomicInteger();
    private final HttpServer server;

    public PayGateway(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(RSAUtil.ALGORITHM);
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        publicKey = RSAUtil.getKeyString(keys.getPublic());
        privateKey = RSAUtil.getKeyString(keys.getPrivate());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/payment/pass9/confirm", this::confirm);
        server.start();
    }

    /** Base64 of X.509, as the page hands it to confirm and paidBefore. */
    public String publicKey() {
        return publicKey;
    }

    /** Takes the gateway off the network, as when the device loses its connection. */
    public void stop() {
        server.stop(0);
    }

    public void markPaid(String orderId) {
        paid.add(orderId);
    }

    public int confirmRequests() {
        return confirmRequests.get();
    }

    private void confirm(HttpExchange exchange) throws IOException {
        confirmRequests.incrementAndGet();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            String data = null;
            for (String field : body.split("&")) {
                if (field.startsWith("data=")) {
                    data = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
                }
            }
            Matcher order = ORDER_ID.matcher(RSAUtil.decryptPrivate(privateKey, data));
            if (!order.find()) {
                throw new IllegalArgumentException("no order id");
            }
            answer = RSAUtil.encryptPrivate(privateKey,
                    paid.contains(order.group(1)) ? "FINISHED" : "NOT_PAID");
        } catch (Exception e) {
            answer = "DATA_INVALID";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

package com.welsatix.of.pay;

/**
 * What the game hands to The9PayDialog.Builder.create: told how the payment ended, each time with
 * the game's own order id.
 */
public interface PayListener {

    void success(String orderId);

    void failure(String orderId);

    void cancel(String orderId);
}

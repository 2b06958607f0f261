/*
 * Stand-in for the OpenFeint SDK's internal session: null until OpenFeint.initialize, then the
 * game's app id. appStore names the store the game was installed from.
 */
package com.openfeint.internal;

public class OpenFeintInternal {
    public static String appStore = "stand-in";

    private static OpenFeintInternal instance;
    private final String appID;

    public OpenFeintInternal(String appID) {
        this.appID = appID;
    }

    public static OpenFeintInternal getInstance() {
        return instance;
    }

    public static void setInstance(OpenFeintInternal internal) {
        instance = internal;
    }

    public String getAppID() {
        return appID;
    }
}

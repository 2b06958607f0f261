/*
 * Stand-in for the OpenFeint SDK's OpenFeint class (a sign-in service that no registry serves):
 * just what The9PayDialog calls, and the least a game needs to set a session going.
 */
package com.openfeint.api;

import com.openfeint.api.resource.User;
import com.openfeint.internal.OpenFeintInternal;

public class OpenFeint {
    private static User currentUser;

    /** Starts a session for the game with this app id; nobody is logged in yet. */
    public static void initialize(String appID) {
        OpenFeintInternal.setInstance(new OpenFeintInternal(appID));
        currentUser = null;
    }

    /** Ends the session: OpenFeint is no longer initialised. */
    public static void shutdown() {
        OpenFeintInternal.setInstance(null);
        currentUser = null;
    }

    public static void login(String userID) {
        currentUser = new User(userID);
    }

    public static boolean isUserLoggedIn() {
        return currentUser != null;
    }

    public static User getCurrentUser() {
        return currentUser;
    }
}

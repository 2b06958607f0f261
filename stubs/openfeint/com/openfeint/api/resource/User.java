/* Stand-in for the OpenFeint SDK's user: the logged-in player's id. */
package com.openfeint.api.resource;

public class User {
    private final String userID;

    public User(String userID) {
        this.userID = userID;
    }

    public String userID() {
        return userID;
    }
}

/*
 * Immutable username and password pair; the username is readable both through the getter and from
 * the package.
 */
package com.allalin.twixlreader.shared.model;

/**
 * Login credentials of a user
 */
public final class TWXUser {

    final String username;
    private final String password;

    public TWXUser(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}

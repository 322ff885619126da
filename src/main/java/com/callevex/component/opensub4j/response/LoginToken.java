/*
 * Holds the session token from a LogIn answer, sent with later requests.
 */
package com.callevex.component.opensub4j.response;

public class LoginToken {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}

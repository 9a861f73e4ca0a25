// Stand-in for the Facebook SDK: the error a login reports; the real service is not rebuilt.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}

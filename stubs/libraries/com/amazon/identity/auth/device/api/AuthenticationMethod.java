/*
 * Stand-in for the sign-in service's way of signing a connection for an account: a plain
 * replacement that only knows which account it signs for.
 */
package com.amazon.identity.auth.device.api;

public class AuthenticationMethod {
    final String mDirectedId;

    AuthenticationMethod(final String directedId) {
        mDirectedId = directedId;
    }
}

/*
 * Stand-in for the sign-in service's signed connections: a plain replacement that opens the URL's
 * own connection and names the account in a request header in place of a signature. The sync
 * service stand-in knows the account from that header.
 */
package com.amazon.identity.auth.device.api;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public final class AuthenticatedURLConnection {
    public static final String ACCOUNT_HEADER = "X-Authenticated-Account";

    private AuthenticatedURLConnection() {
    }

    public static URLConnection openConnection(final URL url, final AuthenticationMethod method)
            throws IOException {
        final URLConnection connection = url.openConnection();
        connection.setRequestProperty(ACCOUNT_HEADER, method.mDirectedId);
        return connection;
    }
}

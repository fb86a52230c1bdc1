/* Stand-in for the sign-in service's kinds of authentication: a plain replacement. */
package com.amazon.identity.auth.device.api;

public enum AuthenticationType {
    OAuth
}

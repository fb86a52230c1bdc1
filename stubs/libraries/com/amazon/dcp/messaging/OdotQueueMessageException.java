/* Stand-in for the device messaging service: a message that could not be queued. */
package com.amazon.dcp.messaging;

public class OdotQueueMessageException extends Exception {
    public OdotQueueMessageException(final String message) {
        super(message);
    }
}

/* Stand-in for the device messaging service's delivery options: a plain replacement, none offered. */
package com.amazon.dcp.messaging;

public enum DeliveryOption {
}

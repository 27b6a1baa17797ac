/* Stand-in for the Amazon In-App Purchasing API (no registry serves it): only the members sapp calls. */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}

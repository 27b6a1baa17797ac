/* Stand-in for the Amazon In-App Purchasing API (no registry serves it): only the members sapp calls. */
package com.amazon.device.iap.model;

public class UserData {
    private final String mUserId;

    public UserData(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}

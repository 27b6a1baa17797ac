/* Stand-in for the Amazon In-App Purchasing API (no registry serves it): only the members sapp calls. */
package com.amazon.device.iap.model;

public class PurchaseResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED
    }

    private final RequestStatus mRequestStatus;
    private final Receipt mReceipt;
    private final UserData mUserData;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt, UserData userData) {
        mRequestStatus = requestStatus;
        mReceipt = receipt;
        mUserData = userData;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public Receipt getReceipt() {
        return mReceipt;
    }

    public UserData getUserData() {
        return mUserData;
    }
}

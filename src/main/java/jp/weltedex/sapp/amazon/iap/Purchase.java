/*
 * A mutable record of one Amazon in-app purchase. It holds the SKU, the receipt id, the user id,
 * the item type, the purchase date and a PurchaseDao.PurchaseStatus. Each field starts unset
 * (null, or 0 for id) and is filled only through its setter, which takes any value, including
 * null, with no check.
 */
package jp.weltedex.sapp.amazon.iap;

import jp.weltedex.sapp.amazon.iap.PurchaseDao.PurchaseStatus;

/**
 * Purchase record stored by {@link PurchaseDao}.
 */
public class Purchase {
    private int id;
    private String uid;
    private String sku;
    private String purchaseDate;
    private String itemType;
    private String receiptId;
    private String userId;
    /**
     * Stays null until setStatus is called, so code that reads getStatus must allow for null.
     */
    private PurchaseStatus status;
    /**
     * The purchase date and both timestamps are kept as plain strings, and their format is neither
     * checked nor parsed here.
     */
    private String created;
    private String updated;

    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public PurchaseStatus getStatus() {
        return status;
    }

    public void setStatus(PurchaseStatus status) {
        this.status = status;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }
}

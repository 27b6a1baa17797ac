/*
 * A mutable record of one purchase, holding a service id, a transaction id, a
 * PurchaseDao.PurchaseStatus and two timestamp strings. Every field starts unset (null, or 0 for
 * id), and no setter checks its argument.
 */
package jp.weltedex.sapp.appmart.iap;

import jp.weltedex.sapp.appmart.iap.PurchaseDao.PurchaseStatus;

/**
 * {@link PurchaseDao}が保持する課金レコード
 */
public class Purchase {
    private int id;
    private String uid;
    private String serviceId;
    private String transactionId;
    /**
     * Stays null until setStatus runs, so callers of getStatus must handle null.
     */
    private PurchaseStatus status;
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

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public PurchaseStatus getStatus() {
        return status;
    }

    /**
     * Any status, or null, is accepted, and no transition order is enforced here.
     */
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

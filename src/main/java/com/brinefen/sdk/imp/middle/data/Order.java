/*
 * Holds one store purchase. The server order id, product sku, pay type and the game's own order id
 * are fixed at construction, while the signature and original purchase JSON can be replaced later
 * through their setters.
 */
package com.brinefen.sdk.imp.middle.data;

/**
 * A store purchase under a server order id, as kept in order_info2.
 */
public class Order {
    private String orderId;
    private String sku;
    /**
     * Pay type is kept as text and passed through without interpretation.
     */
    private String payType;
    private String cpOrderId;
    private String signature;
    private String originalJson;

    public Order(String orderId, String sku, String payType, String cpOrderId, String signature, String originalJson) {
        this.orderId = orderId;
        this.sku = sku;
        this.payType = payType;
        this.cpOrderId = cpOrderId;
        this.signature = signature;
        this.originalJson = originalJson;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getPayType() {
        return payType;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }
}

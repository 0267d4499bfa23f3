/*
 * Mutable holder for one purchase request: the product, its price and currency, the game's order
 * id and extra text, and the role and server that pay. Every field has a plain getter and setter
 * with no checks or conversion, so each getter returns exactly what the game set.
 */
package com.brinefen.sdk.imp.middle.data;

/**
 * What the game pays for; WebAPI.createOrder sends these fields. Text fields start as "".
 */
public class PayInfo {
    private String productId = "";
    private String productName = "";
    /**
     * The amount is text, not a number, so its format, such as "0.99", is whatever the game
     * passes; nothing here parses or rounds it.
     */
    private String amount = "";
    private String currencyCode = "";
    /**
     * Shares its name with Order's cpOrderId; the server's own order id is kept separately, in
     * Order.orderId.
     */
    private String cpOrderId = "";
    private String extraParam = "";
    private String roleId = "";
    private String roleName = "";
    /**
     * The only numeric field; with no initializer, an unset level reads as 0 rather than empty
     * text.
     */
    private int roleLevel;
    private String serverId = "";
    private String serverName = "";
    /**
     * Separate from productId; both start empty and neither setter derives one from the other.
     */
    private String googleGoodsId = "";

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getExtraParam() {
        return extraParam;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getGoogleGoodsId() {
        return googleGoodsId;
    }

    public void setGoogleGoodsId(String googleGoodsId) {
        this.googleGoodsId = googleGoodsId;
    }
}

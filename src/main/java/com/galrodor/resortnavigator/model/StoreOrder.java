package com.galrodor.resortnavigator.model;

import com.galrodor.resortnavigator.store.CheckoutActivity;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A placed store order, kept under its order number in the community's orders, the user's
 * orders and the e-mail queue. price is the total paid, orderTime the epoch ms it was placed,
 * createdBy the ordering user's uid and paymentType the payment method's database field
 * (e.g. "billToSite"). site and pin are given for billing to a site or by e-transfer. Staff set
 * "completed" on the order and its cart items.
 */
@IgnoreExtraProperties
public class StoreOrder {
    private String orderNumber;
    private String createdBy;
    private double price;
    private long orderTime;
    private List<CartItem> cartItems = new ArrayList<>();
    private String paymentType;
    private String site;
    private String pin;
    private boolean sendReceipt;
    private String additionalInfo;

    /**
     * No-argument constructor used by the database's reflective mapping. orderNumber, site and pin
     * stay null, and cartItems stays an empty list.
     */
    public StoreOrder() {
    }

    /**
     * orderNumber is not set here and stays null until setOrderNumber. paymentType must not be
     * null because its database field is read at once. The cart list is kept by reference, so
     * later changes to it show in this order.
     */
    public StoreOrder(String uid, double cartTotal, long orderTime, List<CartItem> cartItems,
                      CheckoutActivity.PaymentMethods paymentType, boolean sendReceipt, String additionalInfo) {
        this.createdBy = uid;
        this.price = cartTotal;
        this.orderTime = orderTime;
        this.cartItems = cartItems;
        this.paymentType = paymentType.getDbField();
        this.sendReceipt = sendReceipt;
        this.additionalInfo = additionalInfo;
    }

    /**
     * Runs the seven-argument constructor first, then adds the site and pin that billing to a site
     * or e-transfer need.
     */
    public StoreOrder(String uid, double cartTotal, long orderTime, List<CartItem> cartItems,
                      CheckoutActivity.PaymentMethods paymentType, String site, String pin,
                      boolean sendReceipt, String additionalInfo) {
        this(uid, cartTotal, orderTime, cartItems, paymentType, sendReceipt, additionalInfo);
        this.site = site;
        this.pin = pin;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public long getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(long orderTime) {
        this.orderTime = orderTime;
    }

    public List<CartItem> getCartItems() {
        return cartItems;
    }

    public void setCartItems(List<CartItem> cartItems) {
        this.cartItems = cartItems;
    }

    public String getPaymentType() {
        return paymentType;
    }

    /**
     * Takes the stored field string rather than the enum, so an order read back from the database
     * keeps the value as it was written.
     */
    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public boolean isSendReceipt() {
        return sendReceipt;
    }

    public void setSendReceipt(boolean sendReceipt) {
        this.sendReceipt = sendReceipt;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}

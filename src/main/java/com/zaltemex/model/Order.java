/*
 * Bean for one order: number, expiry, title, paid flag, image URL, status, payment method and
 * creation time. orderNo can only be written, and expireTime is a long while createdAt is kept as
 * text, so the two times cannot be compared without a conversion.
 */
package com.zaltemex.model;

public class Order {
    private String orderNo;
    private long expireTime;
    private String title;
    /**
     * Kept apart from the status string; nothing here ties the two together.
     */
    private boolean paid;
    private String imageUrl;
    private String status;
    private String payMethod;
    private String createdAt;

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}

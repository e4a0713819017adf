/*
 * Record for one row that mixes private fields behind accessors with public fields read straight
 * from outside. Not every private field has a getter, city for one, and several public fields have
 * only setters. So writes may go through either route, while reads of those fields go through the
 * field itself.
 */
package com.zaltemex.model;

/**
 * MyInvestActivity 的通用记录行；region、zipCode、visitCount、email、credit 被直接读取。
 */
public class Customer {
    /**
     * A long, unlike the String ids of Message and BidItem.
     */
    private long id;
    private String note;
    private String city;
    private String name;
    private String phone;
    private String address;
    private String status;
    private String remark;
    /**
     * Read directly by callers; the setters below write these same fields, so both routes stay in
     * step.
     */
    public String region;
    public String zipCode;
    public int visitCount;
    public String email;
    public double credit;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setVisitCount(int visitCount) {
        this.visitCount = visitCount;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public double getCredit() {
        return credit;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }
}

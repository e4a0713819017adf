/*
 * Named group of BidItem values; bids starts empty and non-null, addBid appends without a
 * duplicate check, and clearBids empties the same list in place.
 */
package com.zaltemex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一组标的；标题为 "auto" 的是自动投标计划组。
 */
public class Survey {
    public String title;
    public List<BidItem> bids = new ArrayList<BidItem>();

    public void setTitle(String title) {
        this.title = title;
    }

    public void addBid(BidItem item) {
        bids.add(item);
    }

    public void clearBids() {
        bids.clear();
    }
}

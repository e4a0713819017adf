/*
 * One chat message with its sender side, flag, time and text; getDateText renders the stored Date
 * through DateUtils.
 */
package com.zaltemex.model;

import com.zaltemex.util.DateUtils;

import java.util.Date;

/**
 * 一条聊天消息：fromService 为 true 是客服回复，false 是自己发送的。
 */
public class Event {
    private boolean fromService;
    private boolean flagged;
    private Date date;
    private String title;
    private String summary;

    public boolean isFromService() {
        return fromService;
    }

    public void setFromService(boolean fromService) {
        this.fromService = fromService;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDateText() {
        // Date holds milliseconds and DateUtils takes seconds, hence the division; setDate must
        // have been called first, or this throws a NullPointerException.
        return DateUtils.formatDateTime(date.getTime() / 1000);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }
}

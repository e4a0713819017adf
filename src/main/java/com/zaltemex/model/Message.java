/*
 * Bean for one message, with String fields for id, title, sender, content, link and type plus two
 * long timestamps. Because it is Serializable, a whole Message can be put into an Intent extra or
 * Bundle and read back on another screen.
 */
package com.zaltemex.model;

import java.io.Serializable;

/**
 * Every field is a String or a long, so default Java serialization carries the full state.
 */
public class Message implements Serializable {
    private String id;
    private String title;
    private String sender;
    private String content;
    private String link;
    private String type;
    private long sentTime;
    private long readTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }
}

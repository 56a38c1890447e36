/*
 * Holds one ticket reply: its text, author, time, attachments and send state. KFSDKEntityBuilder
 * fills it from server JSON and marks it SUCCESS.
 */
package com.cyvelix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One reply of a ticket. A reply sent from this device is SENDING until the server answers.
 */
public class Comment {
    private String content;
    private String author_name;
    private String created_at;
    /**
     * Starts empty rather than null, so builders add attachments straight into it; setList
     * replaces the list itself.
     */
    private List<Attachment> list = new ArrayList<Attachment>();
    /**
     * Null until set; replies built from server JSON get SUCCESS.
     */
    private MessageStatu messageStatu;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAuthor_name() {
        return author_name;
    }

    public void setAuthor_name(String author_name) {
        this.author_name = author_name;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public List<Attachment> getList() {
        return list;
    }

    public void setList(List<Attachment> list) {
        this.list = list;
    }

    public MessageStatu getMessageStatu() {
        return messageStatu;
    }

    public void setMessageStatu(MessageStatu messageStatu) {
        this.messageStatu = messageStatu;
    }
}

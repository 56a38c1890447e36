package com.cyvelix.model;

/**
 * Read state of one ticket in the local database.
 */
public class Message {
    private String id;
    /**
     * updateBoolRead stores true as 1 and false as 0.
     */
    private boolean read;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}

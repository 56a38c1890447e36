package com.cyvelix.model;

/**
 * One ticket of the user. The id is a String, as the screens pass it in intent extras.
 */
public class Requester {
    private String id;
    private String title;
    private String status;
    /**
     * Kept as the server's text; KF5SDKtoHelper compares it exactly, so any change, even one of
     * format only, shows as an update.
     */
    private String updated_at;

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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }
}

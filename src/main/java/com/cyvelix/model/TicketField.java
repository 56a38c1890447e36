package com.cyvelix.model;

/**
 * An active custom ticket field; name ("field_<id>") is what custom_fields values are keyed by.
 */
public class TicketField {
    /**
     * All four fields are the server's strings, null when missing; type is kept as it comes.
     */
    private String id;
    private String name;
    private String title;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

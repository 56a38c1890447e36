package com.cyvelix.model;

/**
 * An uploaded file: the server's token for it and the url that serves it back (a local path while a reply is sending).
 */
public class Attachment {
    /**
     * Any field is null when the server's JSON lacks it or holds null.
     */
    private String name;
    private String content_url;
    private String token;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent_url() {
        return content_url;
    }

    public void setContent_url(String content_url) {
        this.content_url = content_url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}

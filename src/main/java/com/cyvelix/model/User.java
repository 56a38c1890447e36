package com.cyvelix.model;

/**
 * The logged-in user; its jwt token goes with every call after init.
 */
public class User {
    private String name;
    /**
     * Read from the JSON key "jwttoken"; null if the reply lacks it.
     */
    private String jwtToken;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJwtToken() {
        return jwtToken;
    }

    public void setJwtToken(String jwtToken) {
        this.jwtToken = jwtToken;
    }
}

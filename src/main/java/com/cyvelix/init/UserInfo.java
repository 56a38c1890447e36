package com.cyvelix.init;

/**
 * What the host app knows of its user and its help desk. The help address is a bare host such as
 * "support.example.com"; a blank password logs in without one.
 */
public class UserInfo {
    /**
     * The example's own calls send this as appid.
     */
    private String appId;
    private String email;
    private String name;
    /**
     * Null or blank logs in without a password.
     */
    private String password;
    /**
     * The example host passes "localhost:<port>": a host with a port and no scheme.
     */
    private String helpAddress;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHelpAddress() {
        return helpAddress;
    }

    public void setHelpAddress(String helpAddress) {
        this.helpAddress = helpAddress;
    }
}

package com.cyvelix.model;

/**
 * A category, forum or post in a help-center list: key is its id, value its title.
 */
public class HelpCenterItem {
    /**
     * key is an id kept as text; value is what HelpCenterAdapter shows.
     */
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

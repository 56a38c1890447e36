package com.cyvelix.model;

/**
 * One line of a ticket's attributes: a field's title and its value.
 */
public class UserField {
    /**
     * name is the title shown beside value; either may be null.
     */
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

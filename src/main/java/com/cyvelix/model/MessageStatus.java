package com.cyvelix.model;

/**
 * Outcome of a download: errorStatus 0 is success.
 */
public class MessageStatus {
    /**
     * FileAsyncTask sets 0 or 1; a new instance holds 0, which reads as success.
     */
    private int errorStatus;

    public int getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(int errorStatus) {
        this.errorStatus = errorStatus;
    }
}

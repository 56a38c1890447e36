package com.cyvelix.model;

/**
 * Send state of a comment: SENDING while the reply is on its way, FAILED when the server refused it.
 */
public enum MessageStatu {
    /**
     * Every comment built from server JSON is SUCCESS.
     */
    SUCCESS, SENDING, FAILED
}

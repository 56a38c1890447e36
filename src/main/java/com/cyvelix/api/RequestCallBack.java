/*
 * Reports whether a request succeeded, with a message on failure.
 */
package com.cyvelix.api;

public interface RequestCallBack {
    void requestSuccess();

    void requestFailure(String failureInfo);
}

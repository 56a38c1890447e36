/*
 * Receives a download's outcome once FileAsyncTask has finished its work.
 */
package com.cyvelix.api;

import com.cyvelix.model.MessageStatus;

public interface DataLoadListener {
    void onLoadData(MessageStatus status);
}

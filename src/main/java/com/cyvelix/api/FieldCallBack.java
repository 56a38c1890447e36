/*
 * Delivers the loaded custom ticket fields, or a failure message.
 */
package com.cyvelix.api;

import com.cyvelix.model.TicketField;

import java.util.List;

public interface FieldCallBack {
    void success(List<TicketField> fields);

    void failure(String message);
}

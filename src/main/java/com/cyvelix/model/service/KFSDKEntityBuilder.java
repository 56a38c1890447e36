/*
 * Maps server JSON to the SDK's models, reading every string through EntityBuilder.safeGet so a
 * missing or null key leaves a null field. buildComment nests attachments through buildAttachment,
 * and the two list builders walk an array by index. JSONException comes only from getJSONObject,
 * when an array element is not an object.
 */
package com.cyvelix.model.service;

import com.cyvelix.model.Attachment;
import com.cyvelix.model.Comment;
import com.cyvelix.model.MessageStatu;
import com.cyvelix.model.Requester;
import com.cyvelix.model.TicketField;
import com.cyvelix.model.User;
import com.cyvelix.model.UserField;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the SDK's models from the server's JSON objects. A null object gives an empty model, a
 * null array an empty list.
 */
public class KFSDKEntityBuilder extends EntityBuilder {

    public static User buildUser(JSONObject jsonObject) {
        User user = new User();
        user.setName(safeGet(jsonObject, "name"));
        // The key is the lowercase "jwttoken", the same one the seed code reads from the login
        // reply.
        user.setJwtToken(safeGet(jsonObject, "jwttoken"));
        return user;
    }

    public static Attachment buildAttachment(JSONObject jsonObject) {
        Attachment attachment = new Attachment();
        attachment.setName(safeGet(jsonObject, "name"));
        attachment.setContent_url(safeGet(jsonObject, "content_url"));
        attachment.setToken(safeGet(jsonObject, "token"));
        return attachment;
    }

    /**
     * A comment that comes from the server has been sent, so it is SUCCESS.
     */
    public static Comment buildComment(JSONObject jsonObject) throws JSONException {
        Comment comment = new Comment();
        comment.setContent(safeGet(jsonObject, "content"));
        comment.setAuthor_name(safeGet(jsonObject, "author_name"));
        comment.setCreated_at(safeGet(jsonObject, "created_at"));
        // safeArray gives null for a missing key or a non-array value, which leaves the comment's
        // attachment list empty.
        JSONArray attachments = safeArray(jsonObject, "attachments");
        if (attachments != null) {
            for (int i = 0; i < attachments.length(); i++) {
                // A non-object element, such as a string in the array, throws, and no comment is
                // returned at all.
                comment.getList().add(buildAttachment(attachments.getJSONObject(i)));
            }
        }
        // Set last, so a throw above leaves no half-built comment behind.
        comment.setMessageStatu(MessageStatu.SUCCESS);
        return comment;
    }

    public static Requester buildRequest(JSONObject jsonObject) {
        Requester requester = new Requester();
        // safeGet goes through optString, so a numeric id 42 becomes "42" and fits the String id.
        requester.setId(safeGet(jsonObject, "id"));
        requester.setTitle(safeGet(jsonObject, "title"));
        requester.setStatus(safeGet(jsonObject, "status"));
        requester.setUpdated_at(safeGet(jsonObject, "updated_at"));
        return requester;
    }

    public static List<TicketField> buildTicketFields(JSONArray jsonArray) throws JSONException {
        List<TicketField> fields = new ArrayList<TicketField>();
        // The null check in the loop condition makes a null array give an empty list instead of a
        // NullPointerException.
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            TicketField field = new TicketField();
            field.setId(safeGet(object, "id"));
            field.setName(safeGet(object, "name"));
            field.setTitle(safeGet(object, "title"));
            field.setType(safeGet(object, "type"));
            fields.add(field);
        }
        return fields;
    }

    public static List<UserField> buildUserFields(JSONArray jsonArray) throws JSONException {
        List<UserField> fields = new ArrayList<UserField>();
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            UserField field = new UserField();
            // Each element's name and value are copied as they are; a missing key leaves null.
            field.setName(safeGet(object, "name"));
            field.setValue(safeGet(object, "value"));
            fields.add(field);
        }
        return fields;
    }
}

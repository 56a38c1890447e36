// Stand-in for the outside support library that the code imports (not served by any registry): a thin layer that hands on to Volley (com.mcxiaoke.volley:library).
package com.kf5.support.async.http.volley.toolbox;

import com.android.volley.toolbox.JsonObjectRequest;
import com.kf5.support.async.http.volley.KF5Response;

import org.json.JSONObject;

public class KF5JsonObjectRequest extends JsonObjectRequest {

    public KF5JsonObjectRequest(int method, String url, String requestBody, KF5Response.Listener<JSONObject> listener, KF5Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, KF5Response.wrap(errorListener));
    }
}

// Stand-in for the outside support library that the code imports (not served by any registry): a thin layer that hands on to Volley (com.mcxiaoke.volley:library).
package com.kf5.support.async.http.volley.toolbox;

import com.android.volley.toolbox.StringRequest;
import com.kf5.support.async.http.volley.KF5Response;

public class KF5StringRequest extends StringRequest {

    public KF5StringRequest(int method, String url, KF5Response.Listener<String> listener, KF5Response.ErrorListener errorListener) {
        super(method, url, listener, KF5Response.wrap(errorListener));
    }
}

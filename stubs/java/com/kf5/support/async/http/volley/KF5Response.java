// Stand-in for the outside support library that the code imports (not served by any registry): a thin layer that hands on to Volley (com.mcxiaoke.volley:library).
package com.kf5.support.async.http.volley;

import com.android.volley.Response;

public class KF5Response {

    public interface Listener<T> extends Response.Listener<T> {
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    /** Hands Volley's errors on to a listener of this package. */
    public static Response.ErrorListener wrap(final ErrorListener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                listener.onErrorResponse(new VolleyError(error));
            }
        };
    }
}

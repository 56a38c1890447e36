// Stand-in for the outside support library that the code imports (not served by any registry): a thin layer that hands on to Volley (com.mcxiaoke.volley:library).
package com.kf5.support.async.http.volley;

public class VolleyError extends com.android.volley.VolleyError {

    public VolleyError(com.android.volley.VolleyError cause) {
        super(cause.getMessage(), cause);
    }
}

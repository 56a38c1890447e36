// Stand-in for the outside support library that the code imports (not served by any registry): a thin layer that hands on to Volley (com.mcxiaoke.volley:library).
package com.kf5.support.async.http.volley.toolbox;

import android.content.Context;

import com.android.volley.toolbox.Volley;
import com.kf5.support.async.http.volley.KF5RequestQueue;

public class KF5Volley {

    public static KF5RequestQueue newRequestQueue(Context context) {
        return new KF5RequestQueue(Volley.newRequestQueue(context));
    }
}

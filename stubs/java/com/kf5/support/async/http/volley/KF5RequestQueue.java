// Stand-in for the outside support library that the code imports (not served by any registry): a thin layer that hands on to Volley (com.mcxiaoke.volley:library).
package com.kf5.support.async.http.volley;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class KF5RequestQueue {

    private final RequestQueue queue;

    public KF5RequestQueue(RequestQueue queue) {
        this.queue = queue;
    }

    public <T> Request<T> add(Request<T> request) {
        return queue.add(request);
    }

    public void cancelAll(Object tag) {
        queue.cancelAll(tag);
    }

    public void stop() {
        queue.stop();
    }
}

// Stand-in for the outside support library that the code imports (not served by any registry): a thin layer that hands on to Volley (com.mcxiaoke.volley:library).
package com.kf5.support.async.http.volley;

public class AuthFailureError extends com.android.volley.AuthFailureError {
}

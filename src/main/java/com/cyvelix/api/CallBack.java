package com.cyvelix.api;

/**
 * Tells the host app how init went: onSuccess("登录成功") or onFailure with the server's message.
 */
public interface CallBack {
    /**
     * HostActivity opens the screen asked for once this is called.
     */
    void onSuccess(String result);

    void onFailure(String result);
}

/*
 * Logs a user in and opens the support screens, using one shared instance. init first empties the
 * stored preferences and saves the given UserInfo. It then asks NetCloud for the user and stores
 * the outcome as a login flag in SDKPreference, plus a failure message when login fails, before
 * telling the caller's CallBack. Every start method checks that flag: when it is set the Activity
 * starts, and otherwise a dialog shows the saved failure text. The push token calls and
 * getCustomField read the UserInfo and User that a successful init leaves stored.
 */
package com.cyvelix.init;

import android.content.Context;
import android.content.Intent;

import com.valvavia.cyvelix.FeedBackActivity;
import com.valvavia.cyvelix.HelpCenterActivity;
import com.valvavia.cyvelix.HelpCenterTypeActivity;
import com.valvavia.cyvelix.HelpCenterTypeChildActivity;
import com.valvavia.cyvelix.LookFeedBackActivity;
import com.kf5.support.async.http.volley.KF5RequestQueue;
import com.kf5.support.async.http.volley.KF5Response;
import com.kf5.support.async.http.volley.VolleyError;
import com.kf5.support.async.http.volley.toolbox.KF5JsonObjectRequest;
import com.cyvelix.api.CallBack;
import com.cyvelix.api.FieldCallBack;
import com.cyvelix.api.RequestCallBack;
import com.cyvelix.internet.NetCloud;
import com.cyvelix.internet.NewSDKInterface;
import com.cyvelix.model.TicketField;
import com.cyvelix.model.service.EntityBuilder;
import com.cyvelix.model.service.KFSDKEntityBuilder;
import com.cyvelix.utils.SDKPreference;
import com.cyvelix.view.MessageBox;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single enum constant, so INSTANCE is the only instance the language allows and no state lives
 * in it; everything shared sits in SDKPreference.
 */
public enum CYVELIXConfig {
    INSTANCE;

    public void init(final Context context, UserInfo userInfo, final CallBack callBack){
        // The clear runs before saveUserInfo because NetCloud.getUserInfo below reads the UserInfo
        // back from SDKPreference instead of taking the argument, so swapping these two lines
        // would leave it nothing to read.
        SDKPreference.clear(context);
        SDKPreference.saveUserInfo(userInfo, context);
        // The reply arrives later on a callback, so init returns before login completes, and a
        // start method called in between sees the login flag as it stands at that moment.
        NetCloud.getUserInfo(context, new RequestCallBack() {
            @Override
            public void requestSuccess() {
                // The flag is stored before the caller is told, so code run from onSuccess can
                // already open the screens.
                SDKPreference.setLoginSuccess(true, context);
                callBack.onSuccess("登录成功");
            }

            @Override
            public void requestFailure(String failureInfo) {
                SDKPreference.setLoginSuccess(false, context);
                // The failure text saved here is the message the start methods later show in their
                // dialog.
                SDKPreference.saveFailureInfo(failureInfo, context);
                callBack.onFailure(failureInfo);
            }
        });
    }

    /**
     * This forwards to NetCloud and reports no result. It needs the UserInfo and User left by a
     * successful init, since the request reads the app id and jwt token from them.
     */
    public void savePushToken(Context context,String token){
        NetCloud.savePushToken(context,token);
    }
    public void deletePushToken(Context context,String token){
        NetCloud.deletePushToken(context,token);
    }

    /**
     * helpCenter picks the screen: 0 and 1 both open HelpCenterActivity, 2 opens
     * HelpCenterTypeActivity and 3 opens HelpCenterTypeChildActivity. Any other value leaves the
     * Intent with no class set.
     */
    public void startHelpCenterActivity(Context context,int helpCenter){
        Intent intent = new Intent();
        switch (helpCenter){
            case 0:
                intent.setClass(context, HelpCenterActivity.class);
                break;
            case 1:
                intent.setClass(context,HelpCenterActivity.class);
                break;
            case 2:
                intent.setClass(context,HelpCenterTypeActivity.class);
                break;
            case 3:
                intent.setClass(context,HelpCenterTypeChildActivity.class);
                break;

        }
        // The Intent is built before the check but is started only when the stored flag says the
        // last init succeeded. Otherwise a dialog shows the stored failure text, with a fixed
        // title and one button that has no listener.
        if(SDKPreference.isLoginSuccess(context)){
            context.startActivity(intent);
        }else{
            new MessageBox(context).setTitle("温馨提示").setMessage(SDKPreference.getFailureInfo(context)).setButton1("确定", null).show();
        }

    }
    public void startFeedBackActivity(Context context){
        Intent intent = new Intent(context,FeedBackActivity.class);
        if(SDKPreference.isLoginSuccess(context)){
            context.startActivity(intent);
        }else{
            new MessageBox(context).setTitle("温馨提示").setMessage(SDKPreference.getFailureInfo(context)).setButton1("确定", null).show();
        }
    }

    /**
     * This uses the same login check as the no-argument form, and customFields is put on the
     * Intent unchanged.
     */
    public void startFeedBackActivity(Context context,String customFields){
        Intent intent = new Intent(context,FeedBackActivity.class);
        // FeedBackActivity receives the custom fields JSON under the "field_content" extra.
        intent.putExtra("field_content", customFields);
        if(SDKPreference.isLoginSuccess(context)){
            context.startActivity(intent);
        }else{
            new MessageBox(context).setTitle("温馨提示").setMessage(SDKPreference.getFailureInfo(context)).setButton1("确定", null).show();
        }
    }
    public void startFeedBackListActivity(Context context){
        Intent intent = new Intent(context,LookFeedBackActivity.class);
        if(SDKPreference.isLoginSuccess(context)){
            context.startActivity(intent);
        }else{
            new MessageBox(context).setTitle("温馨提示").setMessage(SDKPreference.getFailureInfo(context)).setButton1("确定", null).show();
        }
    }
    /**
     * Needs a prior successful init, because the URL uses the saved UserInfo and the saved User's
     * jwt token. Every call uses the request queue that NetCloud shares.
     */
    public void getCustomField(final Context context,final FieldCallBack callBack){
        KF5RequestQueue mRequestQueue = NetCloud.getRequestQueue(context);
        // The endpoint template ends in '?', so the query is joined by plain concatenation: app id
        // A and token T give that URL followed by appid=A&jwttoken=T.
        String url = NewSDKInterface.getCustomerField(context) + "appid" + "=" + SDKPreference.getUserInfo(context).getAppId() + "&"+"jwttoken"+"="+SDKPreference.getUser(context).getJwtToken();

        KF5JsonObjectRequest kF5JsonObjectRequest = new KF5JsonObjectRequest(KF5JsonObjectRequest.Method.GET,url,"",new KF5Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // Fields are read from the reply's ticket_fields array. A JSONException while
                    // building them goes to failure with its message, so each reply reaches either
                    // success or failure, never both.
                    JSONArray jsonArray = EntityBuilder.safeArray(jsonObject,"ticket_fields");
                    List<TicketField> fields = KFSDKEntityBuilder.buildTicketFields(jsonArray);
                    callBack.success(fields);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.failure(e.getMessage());
                }
            }
        }, new KF5Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network and HTTP errors go to the same failure callback, and the message passed
                // on may be null.
                callBack.failure(volleyError.getMessage());
            }
        });
        // Adding the request to the queue starts it, and the method returns at once.
        mRequestQueue.add(kF5JsonObjectRequest);
    }
}

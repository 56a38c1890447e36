/*
 * Sends the library's HTTP calls and holds the one request queue they share. getUserInfo is the
 * login step: it builds form fields from the saved UserInfo, picks the endpoint with or without a
 * password, and on a good reply stores the User. The push token calls later read that User's jwt
 * token. getTitle stores a title taken from the settings reply, and sendGetFileRequest passes a
 * url and file name to FileAsyncTask. Every reply arrives on a queue callback after the method has
 * returned.
 */
package com.cyvelix.internet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.kf5.support.async.http.volley.AuthFailureError;
import com.kf5.support.async.http.volley.KF5RequestQueue;
import com.kf5.support.async.http.volley.KF5Response;
import com.kf5.support.async.http.volley.VolleyError;
import com.kf5.support.async.http.volley.toolbox.KF5JsonObjectRequest;
import com.kf5.support.async.http.volley.toolbox.KF5StringRequest;
import com.kf5.support.async.http.volley.toolbox.KF5Volley;
import com.cyvelix.api.DataLoadListener;
import com.cyvelix.api.RequestCallBack;
import com.cyvelix.init.UserInfo;
import com.cyvelix.model.User;
import com.cyvelix.model.service.KFSDKEntityBuilder;
import com.cyvelix.utils.SDKPreference;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static request helpers. Every call shares one request queue and reads the app id, help address
 * and jwt token from SDKPreference.
 */
public class NetCloud {

	/**
	 * The queue is created lazily on first use and then kept in this static field; it is read and
	 * written only inside the synchronized getter.
	 */
	private static KF5RequestQueue requestQueue;

	/** The one queue that these helpers and CYVELIXConfig share, built on the application context. */
	public static synchronized KF5RequestQueue getRequestQueue(Context context) {
		if (requestQueue == null) {
			// The application context is used so the long-lived queue does not keep an Activity
			// that was passed in as context.
			requestQueue = KF5Volley.newRequestQueue(context.getApplicationContext());
		}
		return requestQueue;
	}

	public static void sendGetFileRequest(Context context, String url, String fname, DataLoadListener mDataLoadListener) {
		FileAsyncTask mFileAsyncTask = new FileAsyncTask(context, mDataLoadListener);
		// This returns at once; the listener goes to the task's constructor, so any result comes
		// through it rather than a return value.
		mFileAsyncTask.execute(url, fname);
	}

	@SuppressLint("NewApi")
	public static void getUserInfo(final Context context,final RequestCallBack callBack){
		final UserInfo mUserInfo = SDKPreference.getUserInfo(context);
		// With no saved UserInfo nothing is sent and neither callback method runs.
		if(mUserInfo != null){
			Map<String,String> map =new ArrayMap<>();
			map.put("email", mUserInfo.getEmail());
			map.put("appid",mUserInfo.getAppId());
			// A blank name such as "  " is left out rather than sent; email and app id are always
			// put in the map.
			if(mUserInfo.getName() !=null && !TextUtils.equals(mUserInfo.getName().trim(),"")){
				map.put("name",mUserInfo.getName());
			}
			// A non-blank password is sent and selects the password endpoint. A null or
			// whitespace-only one selects the password-free endpoint and is not sent.
			if(mUserInfo.getPassword()!=null && !TextUtils.equals(mUserInfo.getPassword().trim(),"")){
				map.put("password",mUserInfo.getPassword());
				sendRequset(context,NewSDKInterface.getUser(context),map,callBack);
			}else{
				sendRequset(context, NewSDKInterface.getUserWithOutPW(context), map,callBack);
			}
		}
	}
	/**
	 * Posts the form map and parses the JSON reply. A reply with no error key is read for its user
	 * object, which is stored as the User before requestSuccess. A reply with an error key reports
	 * its message through requestFailure.
	 */
	private static void sendRequset(final Context context,String url, final Map<String, String> map, final RequestCallBack callBack) {

		// The map is sent as form parameters through getParams.
		KF5RequestQueue mRequestQueue = getRequestQueue(context);
		KF5StringRequest stringRequest = new KF5StringRequest(KF5StringRequest.Method.POST, url,
				new KF5Response.Listener<String>() {
					@Override
					public void onResponse(String reponse) {
						try {
							JSONObject mJsonObject = new JSONObject(reponse);
							if (mJsonObject == null) return;
							if (!mJsonObject.has("error")) {
								// A reply with neither "error" nor "user" throws here, and the
								// catch below reports it as a failure.
								JSONObject jsonObject = mJsonObject.getJSONObject("user");
								if (jsonObject != null) {
									User mUser = KFSDKEntityBuilder.buildUser(jsonObject);
									// The User is saved before requestSuccess, so the caller's
									// success handling can already read its jwt token.
									SDKPreference.saveUser(mUser, context);
									callBack.requestSuccess();
								}
							} else {
								String msg = KFSDKEntityBuilder.safeGet(mJsonObject,"message");
							    // Appending an empty string turns a null message into the text
							    // "null" rather than passing null on.
							    callBack.requestFailure(msg+"");
							}
						} catch (JSONException e) {
							// Text that is not valid JSON is reported here with the parser's
							// message.
							callBack.requestFailure(e.getMessage());
						}
					}
				}, new KF5Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// The same concatenation makes a null error message arrive as "null".
						callBack.requestFailure(volleyError.getMessage()+"");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return map;
			}
		};
		mRequestQueue.add(stringRequest);
	}

	@SuppressLint("NewApi")
	public static void savePushToken(final Context context,String token){
		final UserInfo mUserInfo = SDKPreference.getUserInfo(context);
		final Map<String,String> map =new ArrayMap<>();
		map.put("device_token",token);
		map.put("appid",mUserInfo.getAppId());
		map.put("jwttoken",SDKPreference.getUser(context).getJwtToken());
		KF5RequestQueue mRequestQueue = getRequestQueue(context);
		KF5StringRequest stringRequest = new KF5StringRequest(KF5StringRequest.Method.POST, NewSDKInterface.saveToken(context) ,
				new KF5Response.Listener<String>() {
					@Override
					public void onResponse(String reponse) {
					}
				}, new KF5Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {

			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// As in sendRequset, the captured map becomes the POST form body.
				return map;
			}
		};
		mRequestQueue.add(stringRequest);
	}
	@SuppressLint("NewApi")
	public static void deletePushToken(final Context context,String token){
		final Map<String,String> map =new ArrayMap<>();
		map.put("device_token",token);
		map.put("appid",SDKPreference.getUserInfo(context).getAppId());
		map.put("jwttoken",SDKPreference.getUser(context).getJwtToken());
		KF5RequestQueue mRequestQueue = getRequestQueue(context);
		KF5StringRequest stringRequest = new KF5StringRequest(KF5StringRequest.Method.POST, NewSDKInterface.deleteToken(context) ,
				new KF5Response.Listener<String>() {
					@Override
					public void onResponse(String reponse) {
					}
				}, new KF5Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {

			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return map;
			}
		};
		mRequestQueue.add(stringRequest);
	}
	public static String getCustomField(final Context context,String result){
		KF5RequestQueue mRequestQueue = getRequestQueue(context);
		String url =""+NewSDKInterface.getCustomerField(context) + "appid" + "=" + SDKPreference.getUserInfo(context).getAppId() + "&"+"jwttoken"+"="+SDKPreference.getUser(context).getJwtToken();

		KF5JsonObjectRequest kF5JsonObjectRequest = new KF5JsonObjectRequest(KF5JsonObjectRequest.Method.GET,url,"",new KF5Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
			}
		}, new KF5Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
			}
		});
		mRequestQueue.add(kF5JsonObjectRequest);
        return result;
	}
	@SuppressLint("NewApi")
	public static void getTitle(final Context context){
		final Map<String,String> map =new ArrayMap<>();
		UserInfo mUserInfo = SDKPreference.getUserInfo(context);
		if(mUserInfo !=null) {
			map.put("appid", mUserInfo.getAppId());
			map.put("email", mUserInfo.getEmail());
			if(mUserInfo.getPassword()!=null && !TextUtils.equals(mUserInfo.getPassword().trim(),"")){
				map.put("password",mUserInfo.getPassword());
			}
			KF5RequestQueue mRequestQueue = getRequestQueue(context);
			KF5StringRequest stringRequest = new KF5StringRequest(KF5StringRequest.Method.POST,NewSDKInterface.getUserSetting(context) ,
					new KF5Response.Listener<String>() {
						@Override
						public void onResponse(String reponse) {
							try {
								JSONObject mJsonObject =new JSONObject(reponse);
								// On an error reply, on text that fails to parse or on a network
								// error, the stored title is left as it was.
								if(!mJsonObject.has("error")){
									JSONObject json = KFSDKEntityBuilder.safeObject(mJsonObject, "setting");
									String title = KFSDKEntityBuilder.safeGet(json,"name");
									SDKPreference.saveTitle(title,context);
								}
							} catch (JSONException e) {
							}
						}
					}, new KF5Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
				}
			}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					return map;
				}
			};
			mRequestQueue.add(stringRequest);

		}
	}

}

/*
 * Shows the fields of one ticket, identified by the intent's "ticket_id" extra, in a list. Once
 * the back image and list view are found by resource name, sendRequest creates a request queue and
 * asks for the ticket's attributes with appid and jwttoken query parameters. On success, the
 * parsed "ticket_field" entries are appended to the list shared with the adapter. A failure shows
 * a toast, and onDestroy cancels requests tagged with this activity and stops the queue.
 */
package com.valvavia.cyvelix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import com.kf5.support.async.http.volley.KF5RequestQueue;
import com.kf5.support.async.http.volley.KF5Response;
import com.kf5.support.async.http.volley.VolleyError;
import com.kf5.support.async.http.volley.toolbox.KF5JsonObjectRequest;
import com.kf5.support.async.http.volley.toolbox.KF5Volley;
import com.cyvelix.adapter.UserFieldAdapter;
import com.cyvelix.internet.NewSDKInterface;
import com.cyvelix.model.UserField;
import com.cyvelix.model.service.EntityBuilder;
import com.cyvelix.model.service.KFSDKEntityBuilder;
import com.cyvelix.utils.ResourceIDFinder;
import com.cyvelix.utils.SDKPreference;
import com.cyvelix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderAttributeActivity extends Activity implements View.OnClickListener {
    private static final String LAYOUT_NAME = "activity_order_attribute";
    private String ticket_id;
    private ListView listview;
    private Activity activity;
    private ImageView backImg;
    private List<UserField> list;
    private UserFieldAdapter adapter;
    private KF5RequestQueue mRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = this;
        ResourceIDFinder.init(activity);
        // A result of 0 or less means the layout is missing. Then only a toast appears, no request
        // is sent and the queue stays null.
        int layoutID = ResourceIDFinder.getResLayoutID(LAYOUT_NAME);
        if (layoutID > 0) {
            setContentView(layoutID);
            // May be null when the caller set no "ticket_id" extra; it is passed as is to build
            // the request URL.
            ticket_id = getIntent().getStringExtra("ticket_id");
            initWidget();
        } else {
            Utils.showMessageToast(activity, "名为：" + LAYOUT_NAME + "的布局文件不存在!\n亲检查您的代码");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is null when the layout or a view was missing and nothing was requested.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(this);
            mRequestQueue.stop();
        }
    }

    /**
     * Setup stops at the first id that is 0, so a request goes out only when both the back image
     * and the list view ids exist.
     */
    private void initWidget() {
        int backImgID = ResourceIDFinder.getResIdID("activity_order_attr_return_img");
        if (backImgID == 0) {
            Utils.showIDToast(activity, LAYOUT_NAME, "backImg", "ImageView");
            return;
        } else {
            backImg = (ImageView) findViewById(backImgID);
            // findViewById returns null when the id is not in this layout, so the listener is
            // attached only if the view was found.
            if (backImg != null) {
                backImg.setOnClickListener(this);
            }
        }

        int listViewID = ResourceIDFinder.getResIdID("activity_order_attr_list_view");
        if (listViewID == 0) {
            Utils.showIDToast(activity, LAYOUT_NAME, "activity_order_attr_list_view", "ListView");
            return;
        } else {
            listview = (ListView) findViewById(listViewID);
            // The adapter holds this same list object, so the response handler's addAll plus
            // notifyDataSetChanged is enough to show the fields.
            list = new ArrayList<>();
            adapter = new UserFieldAdapter(list, activity);
            listview.setAdapter(adapter);
        }

        sendRequest();

    }

    private void sendRequest() {
        // The queue is kept in a field so that onDestroy can cancel the request and stop it.
        mRequestQueue = KF5Volley.newRequestQueue(activity);
        // getOrderAttribute's result is followed by "&", so it must already carry a query string.
        // appid and jwttoken come from stored user info.
        String url = NewSDKInterface.getOrderAttribute(activity, ticket_id) + "&" + "appid" + "=" + SDKPreference.getUserInfo(activity).getAppId() + "&" + "jwttoken" + "=" + SDKPreference.getUser(activity).getJwtToken();
        KF5JsonObjectRequest kF5JsonObjectRequest = new KF5JsonObjectRequest(
                KF5JsonObjectRequest.Method.GET,
                url,
                "",
                new KF5Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // Entries are appended to the list. If building them throws a
                            // JSONException, the list keeps its previous contents and the trace is
                            // only printed.
                            list.addAll(KFSDKEntityBuilder.buildUserFields(EntityBuilder.safeArray(jsonObject, "ticket_field")));
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new KF5Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any request failure shows this same no-network toast, and the list stays
                        // as it was.
                        Utils.showMessageToast(activity, "网络未连接，请检查网络");
                    }
                }
        );
        // The activity tag is what cancelAll(this) in onDestroy matches.
        kF5JsonObjectRequest.setTag(activity);

        mRequestQueue.add(kF5JsonObjectRequest);
    }

    @Override
    public void onClick(View v) {
        if (v == backImg) {
            finish();
        }
    }
}

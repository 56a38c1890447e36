/*
 * Lists the user's feedback requests page by page in a pull-to-refresh list and opens a details
 * screen for a tapped item. sendRequest fetches the page held in nextPage. Its response handler
 * clears the list for page 1 or -100, appends the returned "requests", stores "next_page" and
 * refreshes the adapter. Pull-to-refresh resets nextPage to 1. Stopping with the footer in view
 * either loads the next page or shows a "no data" tip, which a Timer hides a second later through
 * the handler. The loading flag, the dialog and the footer padding are shared by these callbacks,
 * and onDestroy cancels tagged requests and releases the timer and database helper.
 */
package com.valvavia.cyvelix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kf5.support.async.http.volley.KF5RequestQueue;
import com.kf5.support.async.http.volley.KF5Response;
import com.kf5.support.async.http.volley.VolleyError;
import com.kf5.support.async.http.volley.toolbox.KF5JsonObjectRequest;
import com.kf5.support.async.http.volley.toolbox.KF5Volley;
import com.cyvelix.adapter.FeedBackAdapter;
import com.cyvelix.api.onScrollChange;
import com.cyvelix.api.onScrollState;
import com.cyvelix.db.KF5SDKtoHelper;
import com.cyvelix.internet.NewSDKInterface;
import com.cyvelix.model.Requester;
import com.cyvelix.model.service.KFSDKEntityBuilder;
import com.cyvelix.utils.ResourceIDFinder;
import com.cyvelix.utils.SDKPreference;
import com.cyvelix.utils.Utils;
import com.cyvelix.view.ProgressDialogView;
import com.cyvelix.view.RefreshListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LookFeedBackActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private String layoutName = "activity_look_feed_back";
    private Activity activity;
    private RefreshListView listview;
    private ImageView imgBack;
    private TextView tvConnectUs;
    /**
     * Set in onScroll to the last visible position minus 1 and compared with lists.size().
     * Position 0 is the header and the footer sits at lists.size()+1, so equality means the footer
     * is the last visible row. Example: 10 items, first visible 1 and 11 visible gives 1+11-2 =
     * 10.
     */
    private int lastItem;
    private FeedBackAdapter adapter;
    private List<Requester> lists;
    private LinearLayout footer;
    /**
     * Last measured footer height; its negative is used as top padding to hide the footer. A 60 px
     * footer gets padding -60.
     */
    private int footerHeight;
    private ProgressDialogView dialog;
    private TextView desc;
    private ProgressBar bar;
    /**
     * Page to request next: starts at 1, is replaced by the response's next_page and reset to 1 on
     * refresh. For 1 or -100, the scroll handler shows the no_datas tip instead of loading, and
     * the response handler clears the list before adding rows.
     */
    private int nextPage = 1;
    /** True from sending a page request until its response or error arrives. */
    private boolean loading;
    private Timer timer;
    private KF5RequestQueue mRequestQueue;
    /**
     * Database helper, shared with the adapter and used to mark items read; closed in onDestroy.
     */
    private KF5SDKtoHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = this;
        ResourceIDFinder.init(activity);
        // A result of 0 or less means the layout is missing. Then no timer, helper or views are
        // set up, and only a toast is shown.
        int layoutID = ResourceIDFinder.getResLayoutID(layoutName);
        if (layoutID > 0) {
            setContentView(layoutID);
            timer = new Timer();
            helper = new KF5SDKtoHelper(activity);
            initWidgets();
        } else {
            Toast.makeText(activity, "名为：" + layoutName + "的布局文件不存在!\n亲检查您的代码", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void sendRequest() {
        // The queue is built on the first call and reused, so onDestroy reaches every request.
        if (mRequestQueue == null) {
            mRequestQueue = KF5Volley.newRequestQueue(activity);
        }
        loading = true;
        KF5JsonObjectRequest jr = new KF5JsonObjectRequest(
                KF5JsonObjectRequest.Method.GET,
                NewSDKInterface.getOrderList(activity) + "appid" + "=" + SDKPreference.getUserInfo(activity).getAppId() + "&" + "jwttoken" + "=" + SDKPreference.getUser(activity).getJwtToken() + "&page=" + nextPage,
                "",
                new KF5Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        loading = false;
                        listview.onRefreshComplete();
                        // Success and failure both end the refresh animation and hide the footer
                        // above its own bounds with negative top padding.
                        footerHeight = footer.getMeasuredHeight();
                        footer.setPadding(0, -1 * footerHeight, 0, 0);
                        closeDialog();
                        try {
                            if (jsonObject != null) {
                                // nextPage still holds the page just requested here, so a
                                // first-page response replaces the list rather than appending to
                                // it.
                                if (nextPage == 1 || nextPage == -100) {
                                    lists.clear();
                                }

                                // If safeArray yields null, no rows are added, but next_page is
                                // still read and the adapter refreshed.
                                JSONArray jsonArray = KFSDKEntityBuilder.safeArray(jsonObject, "requests");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        Requester requester = KFSDKEntityBuilder.buildRequest(object);
                                        lists.add(requester);
                                    }
                                }
                                // The server's value decides the next fetch; the scroll handler
                                // compares it with 1 and -100.
                                nextPage = KFSDKEntityBuilder.safeInt(jsonObject, "next_page");
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            // A parse error ends the loop. Rows already added stay, nextPage keeps
                            // the requested page, and the adapter is not notified.
                            e.printStackTrace();
                        }
                    }
                },
                new KF5Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // nextPage is left unchanged on failure, so the next stop at the footer
                        // asks for the same page again.
                        loading = false;
                        listview.onRefreshComplete();
                        footerHeight = footer.getMeasuredHeight();
                        footer.setPadding(0, -1 * footerHeight, 0, 0);
                        closeDialog();
                    }
                }
        );
        // The tag lets onDestroy drop this request through cancelAll(this).
        jr.setTag(activity);
        mRequestQueue.add(jr);

    }

    /**
     * Keeps the footer's progress bar and tip text for the scroll handler. Zero padding leaves the
     * footer visible until the first response hides it.
     */
    private View getFooterView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = (LinearLayout) inflater.inflate(ResourceIDFinder.getResLayoutID("listview_footerview"), null);
        bar = (ProgressBar) footer.findViewById(ResourceIDFinder.getResIdID("footer_progressBar"));
        desc = (TextView) footer.findViewById(ResourceIDFinder.getResIdID("footer_tips"));
        footer.setPadding(0, 0, 0, 0);
        return footer;
    }

    /**
     * The text is set only when the dialog is newly shown; a call while it is up keeps the earlier
     * text.
     */
    public void showDialog(String content) {
        if (dialog == null) {
            dialog = new ProgressDialogView(activity);
        }
        if (!dialog.isShowing()) {
            dialog.show();
            dialog.setText(content);
        }
    }

    /**
     * Dismisses without checking isShowing; only a dialog that was never created is skipped.
     */
    public void closeDialog() {
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
    }

    private void initWidgets() {
        int listViewID = ResourceIDFinder.getResIdID("look_feed_back_listview");
        if (listViewID == 0) {
            Utils.showIDToast(activity, layoutName, "look_feed_back_listview", "ListView");
            return;
        } else {
            listview = (RefreshListView) findViewById(listViewID);
            listview.addFooterView(getFooterView());
            listview.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Refresh starts again from page 1 and re-shows the footer. The response then
                    // clears the list before filling it.
                    nextPage = 1;
                    footer.setPadding(0, 0, 0, 0);
                    sendRequest();
                }
            });
            listview.setOnScrollChange(new onScrollChange() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    lastItem = firstVisibleItem + visibleItemCount - 2;
                }
            });
            listview.setOnScrollState(new onScrollState() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Acts only when scrolling comes to rest with the footer as the last visible
                    // row (see lastItem).
                    if (lastItem == lists.size() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // A response hides the footer with negative padding, so it is shown again here.
                        footer.setPadding(0, 0, 0, 0);
                        if (nextPage == -100 || nextPage == 1) {
                            bar.setVisibility(View.GONE);
                            desc.setText(getString(ResourceIDFinder.getResStringID("no_datas")));
                            footer.setVisibility(View.VISIBLE);
                            // The TimerTask runs on the timer's own thread, so it posts message 0
                            // to the main-thread handler instead of touching views.
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Message message = new Message();
                                    message.what = 0;
                                    handle.sendMessage(message);
                                }
                            }, 1000);
                        } else if (!loading) {
                            // While a page is loading, stopping at the footer again sends nothing.
                            bar.setVisibility(View.VISIBLE);
                            desc.setText(getString(ResourceIDFinder.getResStringID("loading")));
                            footer.setVisibility(View.VISIBLE);
                            sendRequest();
                        }
                    }
                }
            });
            // The adapter shares this list; the response handler edits it in place and then calls
            // notifyDataSetChanged.
            lists = new ArrayList<>();
            adapter = new FeedBackAdapter(lists, activity, helper);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(this);
        }
        int imgBackID = ResourceIDFinder.getResIdID("return_img");
        if (imgBackID == 0) {
            Utils.showIDToast(activity, layoutName, "return_img", "ImageView");
            return;
        } else {
            imgBack = (ImageView) findViewById(imgBackID);
            imgBack.setOnClickListener(this);
        }
        int tvConnectUSID = ResourceIDFinder.getResIdID("look_feed_back_connect_us");
        if (tvConnectUSID == 0) {
            Utils.showIDToast(activity, layoutName, "look_feed_back_connect_us", "TextView");
            return;
        } else {
            tvConnectUs = (TextView) findViewById(tvConnectUSID);
            tvConnectUs.setOnClickListener(this);
        }
        // Reached only when all three views were found; any early return above skips the dialog
        // and the first request.
        showDialog("正在加载...");
        sendRequest();
    }

    /**
     * Built as a field during construction on the main thread, so timer messages are handled
     * there. Message 0 hides the progress bar and pushes the footer out of view again.
     */
    public Handler handle = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == 0) {
                bar.setVisibility(View.GONE);
                footerHeight = footer.getMeasuredHeight();
                footer.setPadding(0, -1 * footerHeight, 0, 0);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancelAll(this) matches the tag set in sendRequest, so pending responses no longer reach
        // this activity's views.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(this);
            mRequestQueue.stop();
        }
        timer.cancel();
        helper.close();
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            finish();
        } else if (v == tvConnectUs) {
            try {
                // The support class is loaded by name. If addParams returns true,
                // addParamsInFeedBackListActivity gets this context; otherwise FeedBackActivity
                // opens. A missing class also opens FeedBackActivity, while other reflection
                // failures are only printed.
                Class<?> model = Class.forName("com.kf5.support.KF5Support");
                Object object = model.newInstance();
                Method method = model.getDeclaredMethod("addParams");
                boolean add = (Boolean) method.invoke(object);
                if (add) {
                    Method method2 = model.getDeclaredMethod("addParamsInFeedBackListActivity", Context.class);
                    method2.invoke(object, activity);
                } else {
                    Intent intent = new Intent(activity, FeedBackActivity.class);
                    startActivity(intent);
                }
            } catch (ClassNotFoundException e) {
                Intent intent = new Intent(activity, FeedBackActivity.class);
                startActivity(intent);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header and adapter.getCount()+1 the footer, so only item rows pass.
        // position - 1 maps to the adapter index: tapping position 3 opens item 2.
        if (position != 0 && position != (adapter.getCount() + 1)) {

            Intent intent = new Intent();
            Requester requester = adapter.getItem(position - 1);
            intent.putExtra("id", requester.getId());
            intent.putExtra("title", requester.getTitle());
            intent.putExtra("status", requester.getStatus());
            intent.setClass(activity, FeedBackDetailsActivity.class);
            // getChildAt counts only attached rows, hence the offset by the first visible
            // position. If the row is not attached, v is null and nothing is marked read.
            View v = listview.getChildAt(position - listview.getFirstVisiblePosition());
            ImageView update = null;
            if (v != null) {
                update = (ImageView) v.findViewById(ResourceIDFinder.getResIdID("look_feed_back_listitem_update"));
                // A visible update icon marks an unread item. It is hidden, and the item is saved
                // as read through the helper before the details screen opens.
                if (update.getVisibility() == View.VISIBLE) {
                    update.setVisibility(View.INVISIBLE);
                    com.cyvelix.model.Message message = new com.cyvelix.model.Message();
                    message.setRead(true);
                    message.setId(requester.getId());
                    helper.updateBoolRead(message);
                }
            }
            startActivity(intent);
        }
    }
}

/*
 * Shows the help center's top-level list of document categories and lets the user search documents
 * by keyword. onCreate finds the layout by name, creates the request queue, wires the views in
 * initWidgets, which also queues the category request, and then binds the adapter in initData.
 * sendRequest is the one network path: the category load and each search both replace the rows of
 * the shared listItem with a JSON array and refresh the adapter. The isSearch flag is set by a
 * search and never cleared here, and it decides whether a tapped row opens a category page or a
 * document detail page.
 */
package com.valvavia.cyvelix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kf5.support.async.http.volley.KF5RequestQueue;
import com.kf5.support.async.http.volley.KF5Response;
import com.kf5.support.async.http.volley.VolleyError;
import com.kf5.support.async.http.volley.toolbox.KF5JsonObjectRequest;
import com.kf5.support.async.http.volley.toolbox.KF5Volley;
import com.cyvelix.adapter.HelpCenterAdapter;
import com.cyvelix.internet.NewSDKInterface;
import com.cyvelix.model.HelpCenterItem;
import com.cyvelix.model.service.KFSDKEntityBuilder;
import com.cyvelix.utils.ResourceIDFinder;
import com.cyvelix.utils.SDKPreference;
import com.cyvelix.utils.Utils;
import com.cyvelix.view.MessageBox;
import com.cyvelix.view.ProgressDialogView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述: 帮助中心界面
 */
public class HelpCenterActivity extends Activity implements View.OnClickListener {
    private ListView listview;
    private TextView tvConnectUs;
    private ImageView imgBack;
    private LinearLayout reminderLayout;
    private RelativeLayout searchContentLayout;
    private ImageView imgDeleteContent;
    private EditText etSearchContent;
    private HelpCenterAdapter adapter;
    private TextView title;
    /**
     * Handed to the adapter in initData; sendRequest clears and refills this same list, then calls
     * notifyDataSetChanged.
     */
    private List<HelpCenterItem> listItem = new ArrayList<HelpCenterItem>();
    private ProgressDialogView dialog;
    /**
     * Created only when the layout is found, so it stays null otherwise, which onDestroy checks.
     */
    private KF5RequestQueue mRequestQueue;
    /**
     * Resolved by name through ResourceIDFinder and also quoted in every missing-resource toast.
     */
    private static final String layoutName = "activity_help_center";
    /**
     * Once true, row taps open document details instead of a category page.
     */
    private boolean isSearch = false;// 判断是否是搜索到的列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = this;
        // Every layout, view and string ID below is looked up by name through ResourceIDFinder, so
        // it is initialised first.
        ResourceIDFinder.init(activity);
        int layoutID = ResourceIDFinder.getResLayoutID(layoutName);
        // A result of 0 means the layout was not found: only a toast is shown, no queue is created
        // and no views are wired.
        if (layoutID > 0) {
            setContentView(layoutID);
            // The queue must exist before initWidgets, because initWidgets queues the first
            // request at its end.
            mRequestQueue = KF5Volley.newRequestQueue(activity);
            initWidgets();
            // The request queued in initWidgets only adds its rows later, in its listener, to the
            // adapter that this call creates.
            initData();
            // 设置输入的时候不顶起软键盘
            this.getWindow()
                    .setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            Utils.showMessageToast(activity, "名为：" + layoutName
                    + "的布局文件不存在!\n亲检查您的代码");
        }

    }

    /**
     * Set in onCreate and used as the Context for lookups, toasts, dialogs and intents.
     */
    private Activity activity;

    /**
     * Views are resolved in a fixed order, and each lookup needs the one before it to succeed. A
     * missing ID shows a toast naming the layout, the ID and the view type, then returns, so later
     * fields stay null and the category request at the end is never sent.
     */
    private void initWidgets() {
        String idName = "search_content_edittext";
        int etSearchContentID = ResourceIDFinder.getResIdID(idName);
        if (etSearchContentID == 0) {
            Utils.showIDToast(activity, layoutName, idName, "EditText");
            return;
        }
        etSearchContent = (EditText) (findViewById(etSearchContentID));
        etSearchContent.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // On Enter, input that is only whitespace just empties the box. Any other text
                // hides the keyboard and runs a search.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {// "回车"
                    if (TextUtils.equals(etSearchContent.getText().toString()
                            .trim(), null)
                            || TextUtils.equals(etSearchContent.getText()
                            .toString().trim(), "")) {
                        etSearchContent.setText("");
                    } else {
                        // 隐藏软键盘
                        Utils.hideSoftInput(activity, etSearchContent);
                        searchContent();
                    }
                }
                // Returning false lets the EditText go on handling the key itself.
                return false;
            }
        });

        idName = "help_center_listview";
        int listViewID = ResourceIDFinder.getResIdID(idName);
        if (listViewID == 0) {
            Utils.showIDToast(activity, layoutName, idName, "ListView");
            return;
        }

        listview = (ListView) findViewById(listViewID);
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Any scroll state change, including the start of a fling, hides the soft keyboard.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 滑动隐藏软键盘
                Utils.hideSoftInput(activity, etSearchContent);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        idName = "help_center_connect_us";
        int tvConnectUsID = ResourceIDFinder.getResIdID(idName);
        if (tvConnectUsID == 0) {
            Utils.showIDToast(activity, layoutName, idName, "TextView");
            return;
        }
        tvConnectUs = (TextView) findViewById(tvConnectUsID);
        // The tap handler is attached only when the view was actually found in the layout.
        if (tvConnectUs != null) {
            tvConnectUs.setOnClickListener(this);
        }

        idName = "return_img";
        int imgBackID = ResourceIDFinder.getResIdID(idName);
        if (imgBackID == 0) {
            Utils.showIDToast(activity, layoutName, idName, "ImageView");
            return;
        }
        imgBack = (ImageView) findViewById(imgBackID);
        imgBack.setOnClickListener(this);

        idName = "serch_reminder_layout";
        int reminderLayoutID = ResourceIDFinder.getResIdID(idName);
        if (reminderLayoutID == 0) {
            Utils.showIDToast(activity, layoutName, idName, "LinearLayout");
            return;
        }
        reminderLayout = (LinearLayout)
                findViewById(reminderLayoutID);
        // A tap here swaps the collapsed search bar for the input box (see onClick).
        reminderLayout.setOnClickListener(this);

        idName = "search_layout_content";
        int searchContentLayoutID = ResourceIDFinder.getResIdID(idName);
        if (searchContentLayoutID == 0) {
            Utils.showIDToast(activity, layoutName, idName, "RelativeLayout");
            return;
        }
        searchContentLayout = (RelativeLayout) (
                findViewById(searchContentLayoutID));
        idName = "img_delete_content";
        int imgDeleteContentID = ResourceIDFinder.getResIdID(idName);
        if (imgDeleteContentID == 0) {
            Utils.showIDToast(activity, layoutName, idName, "ImageView");
            return;
        }
        imgDeleteContent = (ImageView) findViewById(imgDeleteContentID);
        imgDeleteContent.setOnClickListener(this);

        idName = "title";
        int titleID = ResourceIDFinder.getResIdID(idName);
        if (titleID == 0) {
            Utils.showIDToast(activity, layoutName, idName, "TextView");
            return;
        }
        title = (TextView) findViewById(titleID);
        // Sets the title from the string resource named area_list, then queues the category
        // request whose rows come under the key "categories". Unlike the search URL, this one
        // appends appid straight after the base URL, with no leading &.
        title.setText(getString(ResourceIDFinder
                .getResStringID("area_list")));
        // 获取分类列表
        sendRequest(
                NewSDKInterface.getOrderCategoriesList(activity) + "appid"
                        + "=" + SDKPreference.getUserInfo(activity).getAppId()
                        + "&" + "jwttoken" + "=" + SDKPreference.getUser(activity).getJwtToken(), "categories");
    }

    /**
     * 描述：搜索文档中的所含特定字的文档
     */
    private void searchContent() {
        // Collapses back to the search bar, the reverse of the reminderLayout branch in onClick.
        reminderLayout.setVisibility(View.VISIBLE);
        searchContentLayout.setVisibility(View.GONE);
        String content = etSearchContent.getText().toString().trim();
        // The trimmed text is URL-encoded, so "a b" becomes "a+b". Then "&appid=" and "&jwttoken="
        // are appended from the stored user data, and the results are read from the "posts" array.
        sendRequest(
                NewSDKInterface.getSearchDocument(URLEncoder.encode(content),
                        activity)
                        + "&"
                        + "appid"
                        + "="
                        + SDKPreference.getUserInfo(activity).getAppId()
                        + "&" + "jwttoken" + "="
                        + SDKPreference.getUser(activity).getJwtToken(), "posts");
        // The box is cleared only after its text has been copied into content.
        etSearchContent.setText("");
        // From here on the list holds search results, because the category request is sent only
        // once, from initWidgets.
        isSearch = true;
    }

    /**
     * Shows the progress dialog, sends a GET with an empty body and, on success, replaces listItem
     * with one item per element of the array under key, taking the item key from "id" and the
     * value from "title".
     */
    private void sendRequest(String url, final String key) {
        showDialog("正在加载...");
        KF5JsonObjectRequest getRequest = new KF5JsonObjectRequest(
                KF5JsonObjectRequest.Method.GET, url, "",
                new KF5Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        closeDialog();
                        if (response != null) {
                            // 加载失败时"error"
                            try {
                                // A response that has an "error" field is shown as a message box,
                                // and the list is left untouched.
                                if (!response.has("error")) {
                                    // getJSONArray throws JSONException when the key is missing or
                                    // is not an array. The catch below swallows it before clear
                                    // runs, so the old rows stay.
                                    JSONArray ja = response.getJSONArray(key);
                                    // The list is cleared only after the array has been read, so a
                                    // malformed response keeps the previous rows.
                                    listItem.clear();
                                    if (ja != null) {
                                        for (int i = 0; i < ja.length(); i++) {
                                            JSONObject jbj = ja.getJSONObject(i);
                                            HelpCenterItem item = new HelpCenterItem();
                                            item.setKey(KFSDKEntityBuilder
                                                    .safeGet(jbj, "id"));
                                            item.setValue(KFSDKEntityBuilder
                                                    .safeGet(jbj, "title"));
                                            listItem.add(item);
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    // If "message" is missing, getString throws, and the silent
                                    // catch means no box appears.
                                    String message = response.getString("message");
                                    new MessageBox(activity)
                                            .setTitle("温馨提示").setMessage(message + "")
                                            .setButton1("确定", null).show();

                                }
                            } catch (JSONException e) {
                                // JSON解析出错时则不做任何反应
                            }
                        }
                    }
                }, new KF5Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only hides the dialog; the list and the user get no other
                // feedback.
                closeDialog();
            }
        });
        // The tag lets onDestroy's cancelAll(this) drop requests still in flight.
        getRequest.setTag(this);
        mRequestQueue.add(getRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRequestQueue != null) {
            // Pending requests are cancelled before the queue is stopped.
            mRequestQueue.cancelAll(this);
            mRequestQueue.stop();
        }
    }

    /**
     * One dialog is created lazily and reused. If it is already showing, the new text is not
     * applied. With two overlapping requests, the first response to arrive closes it.
     */
    public void showDialog(String value) {
        if (dialog == null) {
            dialog = new ProgressDialogView(activity);
        }
        if (!dialog.isShowing()) {
            dialog.show();
            dialog.setText(value);
        }
    }

    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    public void closeDialog() {
        if (dialog == null) {
            return;
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

    }

    /**
     * 类说明：ListView的条目点击事件
     */
    private class ItemClick implements android.widget.AdapterView.OnItemClickListener {
        public ItemClick() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            HelpCenterItem item = adapter.getItem(position);
            intent.putExtra("id", item.getKey());
            intent.putExtra("title", item.getValue());
            // Category rows go to the forum list; search rows, which are posts, go straight to the
            // detail page.
            if (!isSearch) {
                intent.setClass(activity, HelpCenterTypeActivity.class);
            } else {
                intent.setClass(activity, HelpCenterTypeDetailsActivity.class);
            }
            startActivity(intent);
        }
    }


    /**
     * 描述：初始化ListView中的数据
     */
    private void initData() {
        // Runs after initWidgets, so listview is already set when initWidgets completed.
        adapter = new HelpCenterAdapter(listItem, activity);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new ItemClick());
    }

    @Override
    public void onClick(View view) {
        // Matches the clicked view by identity against the stored fields; any other view is
        // ignored.
        if (view == imgBack) {
            // 后退操作
            finish();
        } else if (view == tvConnectUs) {
            Intent intent = new Intent(activity, LookFeedBackActivity.class);
            startActivity(intent);
        } else if (view == reminderLayout) {
            // Swaps the search bar for the input box, focuses it and opens the keyboard.
            // searchContent swaps them back.
            reminderLayout.setVisibility(View.GONE);
            searchContentLayout.setVisibility(View.VISIBLE);
            etSearchContent.requestFocus();
            // 显示软键盘
            Utils.showSoftInput(activity, etSearchContent);
        } else if (view == imgDeleteContent) {
            // Only empties the text; the input box stays open.
            etSearchContent.setText("");
        }
    }

}

/*
 * A screen that lists help-center posts. onCreate sets a shared layout, and initWidgets looks up
 * each view by name before initData attaches the adapter and sends the first request. The initial
 * load and a keyword search both go through sendRequest. It shows a progress dialog, adds a GET
 * tagged with this activity to the request queue, and on success refills listItem and notifies the
 * adapter. onDestroy cancels pending requests by that tag and stops the queue.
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
 * 功能描述: 帮助中心文档列表页面. Lists the posts of the forum in the "id" extra, or every post
 * without one. Every row, searched or not, is a post and opens its details.
 */
public class HelpCenterTypeChildActivity extends Activity implements View.OnClickListener {
    private ListView listview;
    private TextView tvConnectUs;
    private ImageView imgBack;
    private LinearLayout reminderLayout;
    private RelativeLayout searchContentLayout;
    private ImageView imgDeleteContent;
    private EditText etSearchContent;
    private HelpCenterAdapter adapter;
    private TextView tvTitle;
    /**
     * Handed to HelpCenterAdapter and never replaced. sendRequest only clears and refills it in
     * place, then notifies the adapter.
     */
    private List<HelpCenterItem> listItem = new ArrayList<HelpCenterItem>();
    /**
     * Created on the first showDialog and reused for every later request.
     */
    private ProgressDialogView dialog;
    /**
     * Stays null when the layout is missing, which is why onDestroy checks it.
     */
    private KF5RequestQueue mRequestQueue;
    /**
     * The same object as this, kept so the anonymous listeners can pass the activity as a Context.
     */
    private Activity activity;
    /**
     * Uses the same layout as the other help-center lists, so the same view ids are looked up.
     */
    private static final String layoutName = "activity_help_center";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, so it runs before the layout is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = this;
        // init must run before any getRes* lookup on this screen; otherwise every id would resolve
        // to 0.
        ResourceIDFinder.init(activity);
        int layoutID = ResourceIDFinder.getResLayoutID(layoutName);
        if (layoutID > 0) {
            setContentView(layoutID);
            // The queue is created even when a view turns out to be missing, so once the layout
            // exists onDestroy always has a queue to stop.
            mRequestQueue = KF5Volley.newRequestQueue(activity);
            // initData sends the posts request only when initWidgets found every view.
            if (initWidgets()) {
                initData();
            }
            // ADJUST_RESIZE shrinks the window above the keyboard instead of panning it, which
            // keeps the list reachable while typing.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            Utils.showMessageToast(activity, "名为：" + layoutName + "的布局文件不存在!\n亲检查您的代码");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRequestQueue != null) {
            // Cancels every request that sendRequest tagged with this activity, then stops the
            // queue itself.
            mRequestQueue.cancelAll(this);
            mRequestQueue.stop();
        }
    }

    /**
     * A missing id shows a toast and returns false; that view and every later one stay null.
     */
    private boolean initWidgets() {
        String idName = "search_content_edittext";
        int etSearchContentID = ResourceIDFinder.getResIdID(idName);
        if (etSearchContentID == 0) {
            Utils.showIDToast(activity, layoutName, idName, "EditText");
            return false;
        }
        etSearchContent = (EditText) findViewById(etSearchContentID);
        etSearchContent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Returning false below leaves the key to the EditText as well.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Text that is blank after trim is cleared and refused with a toast instead of
                    // being searched.
                    if (TextUtils.isEmpty(etSearchContent.getText().toString().trim())) {
                        etSearchContent.setText("");
                        Utils.showMessageToast(activity, "请输入搜索内容...");
                    } else {
                        Utils.hideSoftInput(activity, etSearchContent);
                        searchContent();
                    }
                }
                return false;
            }
        });

        idName = "help_center_listview";
        int listViewID = ResourceIDFinder.getResIdID(idName);
        if (listViewID == 0) {
            Utils.showIDToast(activity, layoutName, idName, "ListView");
            return false;
        }
        listview = (ListView) findViewById(listViewID);
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state hides the keyboard, so starting to scroll the list
                // dismisses it.
                Utils.hideSoftInput(activity, etSearchContent);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        idName = "help_center_connect_us";
        int tvConnectUsID = ResourceIDFinder.getResIdID(idName);
        if (tvConnectUsID == 0) {
            Utils.showIDToast(activity, layoutName, idName, "TextView");
            return false;
        }
        tvConnectUs = (TextView) findViewById(tvConnectUsID);
        tvConnectUs.setOnClickListener(this);

        idName = "return_img";
        int imgBackID = ResourceIDFinder.getResIdID(idName);
        if (imgBackID == 0) {
            Utils.showIDToast(activity, layoutName, idName, "ImageView");
            return false;
        }
        imgBack = (ImageView) findViewById(imgBackID);
        imgBack.setOnClickListener(this);

        idName = "serch_reminder_layout";
        int reminderLayoutID = ResourceIDFinder.getResIdID(idName);
        if (reminderLayoutID == 0) {
            Utils.showIDToast(activity, layoutName, idName, "LinearLayout");
            return false;
        }
        reminderLayout = (LinearLayout) findViewById(reminderLayoutID);
        reminderLayout.setOnClickListener(this);

        idName = "search_layout_content";
        int searchContentLayoutID = ResourceIDFinder.getResIdID(idName);
        if (searchContentLayoutID == 0) {
            Utils.showIDToast(activity, layoutName, idName, "RelativeLayout");
            return false;
        }
        searchContentLayout = (RelativeLayout) findViewById(searchContentLayoutID);

        idName = "img_delete_content";
        int imgDeleteID = ResourceIDFinder.getResIdID(idName);
        if (imgDeleteID == 0) {
            Utils.showIDToast(activity, layoutName, idName, "ImageView");
            return false;
        }
        imgDeleteContent = (ImageView) findViewById(imgDeleteID);
        imgDeleteContent.setOnClickListener(this);

        idName = "title";
        int tvTitleId = ResourceIDFinder.getResIdID(idName);
        if (tvTitleId == 0) {
            Utils.showIDToast(activity, layoutName, idName, "TextView");
            return false;
        }
        tvTitle = (TextView) findViewById(tvTitleId);
        // The heading comes from the caller's "title" extra. Without one it shows the text for all
        // documents.
        String title = getIntent().getStringExtra("title");
        tvTitle.setText(title != null ? title : "全部文档");
        return true;
    }

    private void initData() {
        adapter = new HelpCenterAdapter(listItem, activity);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This activity adds no header views to the list, so the tapped position is also
                // the index in listItem.
                HelpCenterItem item = adapter.getItem(position);
                Intent intent = new Intent(activity, HelpCenterTypeDetailsActivity.class);
                // The post's id and title travel as the "id" and "title" extras to the details
                // screen.
                intent.putExtra("id", item.getKey());
                intent.putExtra("title", item.getValue());
                startActivity(intent);
            }
        });
        String id = getIntent().getStringExtra("id");
        // With a forum id, "&" is appended to the base URL before the credentials are added; the
        // all-posts URL gets nothing appended.
        String url = id != null
                ? NewSDKInterface.getOrderPostById(id, activity) + "&"
                : NewSDKInterface.getAllPostsList(activity);
        // Expects a saved UserInfo for the app id and a saved User for the token, both stored by a
        // successful init.
        sendRequest(url + "appid" + "=" + SDKPreference.getUserInfo(activity).getAppId()
                + "&" + "jwttoken" + "=" + SDKPreference.getUser(activity).getJwtToken());
    }

    /**
     * 描述：搜索文档中的所含特定字的文档
     */
    private void searchContent() {
        // Switches back from the input field to the reminder bar before the request goes out.
        reminderLayout.setVisibility(View.VISIBLE);
        searchContentLayout.setVisibility(View.GONE);
        String content = etSearchContent.getText().toString().trim();
        // The keyword is URL-encoded so that spaces and non-ASCII text survive in the query, e.g.
        // "a b" is sent as "a+b".
        sendRequest(NewSDKInterface.getSearchDocument(URLEncoder.encode(content), activity)
                + "&" + "appid" + "=" + SDKPreference.getUserInfo(activity).getAppId()
                + "&" + "jwttoken" + "=" + SDKPreference.getUser(activity).getJwtToken());
        // The field is cleared only after its text has been read into content.
        etSearchContent.setText("");
    }

    /**
     * GETs url and replaces the list with the "id"/"title" pairs of its "posts" array; a refusal is
     * shown in a dialog and leaves the list as it was.
     */
    private void sendRequest(String url) {
        // Both the success callback and the error callback call closeDialog.
        showDialog("正在加载...");
        KF5JsonObjectRequest getRequest = new KF5JsonObjectRequest(KF5JsonObjectRequest.Method.GET, url, "",
                new KF5Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        closeDialog();
                        try {
                            // A response with an "error" key is a refusal. Its "message" goes into
                            // a MessageBox whose single button just closes it.
                            if (!response.has("error")) {
                                JSONArray ja = response.getJSONArray("posts");
                                // The list is cleared only after "posts" was found. A response
                                // without "posts" throws JSONException first, so the old rows
                                // stay.
                                listItem.clear();
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject jbj = ja.getJSONObject(i);
                                    HelpCenterItem item = new HelpCenterItem();
                                    item.setKey(KFSDKEntityBuilder.safeGet(jbj, "id"));
                                    // key holds the post id and value its title, which the item
                                    // click listener reads back as the "id" and "title" extras.
                                    item.setValue(KFSDKEntityBuilder.safeGet(jbj, "title"));
                                    listItem.add(item);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                // A null listener makes the only button simply close the box.
                                new MessageBox(activity).setTitle("温馨提示").setMessage(response.getString("message"))
                                        .setButton1("确定", null).show();
                            }
                        } catch (JSONException e) {
                            //JSON解析出错时则不做任何反应
                        }
                    }
                }, new KF5Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error only closes the spinner; the list keeps its rows and
                // no message is shown.
                closeDialog();
            }
        });
        getRequest.setTag(this);
        mRequestQueue.add(getRequest);
    }

    public void showDialog(String value) {
        if (dialog == null) {
            dialog = new ProgressDialogView(activity);
        }
        // While the dialog is already showing, a second call changes nothing, not even the text.
        if (!dialog.isShowing()) {
            dialog.show();
            dialog.setText(value);
        }
    }

    public void closeDialog() {
        // Does nothing when no dialog has been created yet or it is already hidden.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by identity against the fields set in initWidgets.
        if (v == imgBack) {
            finish();
        } else if (v == tvConnectUs) {
            startActivity(new Intent(activity, LookFeedBackActivity.class));
        } else if (v == reminderLayout) {
            // Tapping the reminder bar enters search mode: the bar is hidden and the input is
            // shown, focused and given the keyboard.
            reminderLayout.setVisibility(View.GONE);
            searchContentLayout.setVisibility(View.VISIBLE);
            etSearchContent.requestFocus();
            Utils.showSoftInput(activity, etSearchContent);
        } else if (v == imgDeleteContent) {
            // The clear icon empties the field without leaving search mode.
            etSearchContent.setText("");
        }
    }
}

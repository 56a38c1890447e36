/*
 * Loads one help-center post by id and shows its title, date and HTML body, with each link opening
 * an in-app viewer. onCreate looks the layout up by name, and only when it exists does it create
 * the request queue and call initWidgets. initWidgets binds five views and then calls sendRequest.
 * The GET request is tagged with the activity so onDestroy can cancel it. Its response either
 * shows a message box or fills the views, passing the body through withLinks. A progress dialog
 * opens before the request and closes on both the response and the error path.
 */
package com.valvavia.cyvelix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.kf5.support.async.http.volley.KF5RequestQueue;
import com.kf5.support.async.http.volley.KF5Response;
import com.kf5.support.async.http.volley.VolleyError;
import com.kf5.support.async.http.volley.toolbox.KF5JsonObjectRequest;
import com.kf5.support.async.http.volley.toolbox.KF5Volley;
import com.cyvelix.internet.NewSDKInterface;
import com.cyvelix.model.service.KFSDKEntityBuilder;
import com.cyvelix.utils.ResourceIDFinder;
import com.cyvelix.utils.SDKPreference;
import com.cyvelix.utils.Utils;
import com.cyvelix.view.MessageBox;
import com.cyvelix.view.ProgressDialogView;

import org.json.JSONObject;

/**
 * 功能描述: 帮助中心文档详情. Shows the post in the "id" extra; a link in it opens LinkUrlActivity.
 * It uses Html.fromHtml(String): the form with flags needs API 24, above minSdkVersion 21.
 */
@SuppressWarnings("deprecation")
public class HelpCenterTypeDetailsActivity extends Activity implements View.OnClickListener {
    /**
     * The layout is found by name at runtime through ResourceIDFinder, not through an R constant,
     * and the same name appears in the error toasts.
     */
    private static final String LAYOUT_NAME = "activity_help_center_type_details";
    private Activity activity;
    private ImageView imgBack;
    private TextView tvTitle, tvPostTitle, tvDate, tvContent;
    private ProgressDialogView dialog;
    /**
     * Set only when the layout is found, which is why onDestroy checks it for null.
     */
    private KF5RequestQueue mRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = this;
        // init has to run before any getRes lookup, so it comes before the layout id is read.
        ResourceIDFinder.init(activity);
        int layoutID = ResourceIDFinder.getResLayoutID(LAYOUT_NAME);
        // A non-positive id means there is no layout of that name. The screen then stays empty, a
        // toast is shown, and no request is made.
        if (layoutID > 0) {
            setContentView(layoutID);
            mRequestQueue = KF5Volley.newRequestQueue(activity);
            initWidgets();
        } else {
            Utils.showMessageToast(activity, "名为：" + LAYOUT_NAME + "的布局文件不存在!\n亲检查您的代码");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRequestQueue != null) {
            // Cancelling by the tag set in sendRequest drops pending callbacks so they do not
            // touch the views of a finished activity, and the queue is then stopped.
            mRequestQueue.cancelAll(this);
            mRequestQueue.stop();
        }
    }

    /**
     * A missing id shows a toast and returns before the post is requested.
     */
    private void initWidgets() {
        // Order matters: index 0 is the back ImageView and the rest are TextViews, matching both
        // the casts below and the type named in the toast.
        String[] names = {"return_img", "title", "help_center_details_title", "help_center_details_date", "help_center_details_content"};
        View[] views = new View[names.length];
        for (int i = 0; i < names.length; i++) {
            int id = ResourceIDFinder.getResIdID(names[i]);
            if (id == 0) {
                Utils.showIDToast(activity, LAYOUT_NAME, names[i], i == 0 ? "ImageView" : "TextView");
                return;
            }
            views[i] = findViewById(id);
        }
        imgBack = (ImageView) views[0];
        imgBack.setOnClickListener(this);
        tvTitle = (TextView) views[1];
        tvPostTitle = (TextView) views[2];
        tvDate = (TextView) views[3];
        tvContent = (TextView) views[4];
        tvTitle.setText("文档详情");
        // The title from the extra fills the header while loading, and a successful response
        // replaces it with the server's title.
        tvPostTitle.setText(getIntent().getStringExtra("title"));
        // LinkMovementMethod is what lets the ClickableSpans set in withLinks react to taps.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        sendRequest();
    }

    private void sendRequest() {
        showDialog("正在加载...");
        // The post id comes from the "id" extra, and the app id and JWT token are read from
        // SDKPreference each time a request is built.
        String url = NewSDKInterface.getPostDetail(getIntent().getStringExtra("id"), activity)
                + "&" + "appid" + "=" + SDKPreference.getUserInfo(activity).getAppId()
                + "&" + "jwttoken" + "=" + SDKPreference.getUser(activity).getJwtToken();
        KF5JsonObjectRequest request = new KF5JsonObjectRequest(KF5JsonObjectRequest.Method.GET, url, "", new KF5Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                closeDialog();
                // A body with an "error" key is shown in a dialog with its message, and the post
                // views are left as they were.
                if (response.has("error")) {
                    new MessageBox(activity).setTitle("温馨提示").setMessage(KFSDKEntityBuilder.safeGet(response, "message") + "")
                            .setButton1("确定", null).show();
                    return;
                }
                JSONObject post = KFSDKEntityBuilder.safeObject(response, "post");
                tvPostTitle.setText(KFSDKEntityBuilder.safeGet(post, "title"));
                tvDate.setText(KFSDKEntityBuilder.safeGet(post, "created_at"));
                String content = KFSDKEntityBuilder.safeGet(post, "content");
                // Null content is parsed as an empty string, so the body view is cleared. Parsed
                // link spans are then replaced by withLinks.
                tvContent.setText(withLinks(Html.fromHtml(content == null ? "" : content)));
            }
        }, new KF5Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure only the dialog closes: no message is shown, and the header
                // keeps the title from the intent.
                closeDialog();
            }
        });
        // This tag is what onDestroy's cancelAll matches.
        request.setTag(this);
        mRequestQueue.add(request);
    }

    /**
     * Turns every link of the post into one that opens LinkUrlActivity with its url.
     */
    private CharSequence withLinks(CharSequence html) {
        // A SpannableStringBuilder copy is made because fromHtml's result is typed as a read-only
        // Spanned, and spans must be removed and added here.
        SpannableStringBuilder text = new SpannableStringBuilder(html);
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            // Start and end are read before removeSpan, since a removed span no longer has a
            // position in the text.
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            // The new span covers the same range as the old link. The loop variable is final and
            // captured, so each click opens its own URL.
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(activity, LinkUrlActivity.class);
                    intent.putExtra("url", span.getURL());
                    startActivity(intent);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /**
     * A single dialog is reused. If it is already showing, the new text is not applied.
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
     * Does nothing when no dialog was ever created or it is already hidden.
     */
    public void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            finish();
        }
    }
}

/*
 * Shows a web page full-screen by loading the URL from the intent's "url" extra into a WebView,
 * after the layout and views are found by resource name. One progress dialog is shown before the
 * first load and again for each followed link. It closes when the page reports 100 percent
 * progress or a load error, and showDialog and closeDialog both check its state first. Downloads
 * go to another app through an ACTION_VIEW intent, and the back key walks back through the WebView
 * history before the activity finishes.
 */
package com.valvavia.cyvelix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvelix.utils.ResourceIDFinder;
import com.cyvelix.utils.Utils;
import com.cyvelix.view.ProgressDialogView;

public class LinkUrlActivity extends Activity implements View.OnClickListener {
    private static final String LAYOUT_NAME = "activity_link_url";
    private ImageView imgBack;
    private WebView webview;
    private String url;
    private ProgressDialogView dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ResourceIDFinder.init(this);
        // getResLayoutID looks the layout up by name at run time. A result of 0 or less means it
        // is missing; then only a toast is shown, webview stays null, and the back key simply
        // finishes.
        int id = ResourceIDFinder.getResLayoutID(LAYOUT_NAME);
        if (id > 0) {
            setContentView(id);
            // May be null when the caller put no "url" extra; it is passed unchanged to loadUrl.
            url = getIntent().getStringExtra("url");
            dialog = new ProgressDialogView(this);
            // The dialog goes up before the views are set up, so it covers the first load that
            // initWidgets starts at its end.
            showDialog();
            initWidgets();
        } else {
            Toast.makeText(this, "名为：" + LAYOUT_NAME + "的布局文件不存在!\n亲检查您的代码", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Creates the dialog on first use and shows it only when hidden, so calling this again while
     * it is up does nothing.
     */
    private void showDialog() {
        if (dialog == null) {
            dialog = new ProgressDialogView(this);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * When an id is 0, a toast names the missing view and setup stops. If the back image is
     * missing, the WebView is neither configured nor loaded.
     */
    private void initWidgets() {
        int imgBackID = ResourceIDFinder.getResIdID("return_img");
        if (imgBackID == 0) {
            Utils.showIDToast(this, LAYOUT_NAME, "return_img", "ImageView");
            return;
        } else {
            imgBack = (ImageView) findViewById(imgBackID);
            imgBack.setOnClickListener(this);
        }

        int webviewID = ResourceIDFinder.getResIdID("webview");
        if (webviewID == 0) {
            Utils.showIDToast(this, LAYOUT_NAME, "webview", "WebView");
            return;
        } else {
            webview = (WebView) findViewById(webviewID);
            webview.setHorizontalScrollBarEnabled(false);
            webview.setVerticalScrollBarEnabled(false);
            WebSettings webSettings = webview.getSettings();
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webview.setWebViewClient(new MyWebViewClient());
            webview.setWebChromeClient(new MyWebChromeClient());
            webview.setDownloadListener(new MyWebViewDownLoadListener());
            // Loading starts only after the clients are attached, so the first page's progress
            // reaches MyWebChromeClient and can close the dialog.
            webview.loadUrl(url);
        }

    }

    //当从本页面去下载东西的时候，把下载链接交给系统中能打开它的应用处理
    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            // Only the URL is used; user agent, content disposition, MIME type and length are
            // ignored.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link in this same view and returning true keeps followed links inside
            // this WebView. The dialog is re-shown for the new page.
            showDialog();
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Closes the dialog on a load error, so closing it does not depend on progress alone.
            closeDialog();
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Only a value of exactly 100 closes the dialog; lower progress values leave it
            // showing.
            if (newProgress == 100) {
                closeDialog();
            }
        }
    }


    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            finish();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the page has history, goBack runs and the method still falls through to return false.
        // With no history, or no WebView because setup stopped early, the activity finishes and
        // the key counts as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webview == null || !webview.canGoBack()) {
                finish();
                return true;
            }
            webview.goBack();
        }
        return false;
    }
}

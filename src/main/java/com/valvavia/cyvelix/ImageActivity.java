/*
 * Displays one picture at a time from a list of URLs or file paths passed in the intent, with a
 * position label and previous and next buttons. onCreate reads the list and the start index, then
 * initWidgets binds five views and calls show. Each click moves index by one and calls show again,
 * which clamps index into range before loading the picture and updating the label and buttons.
 */
package com.valvavia.cyvelix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.kf5.support.imageloader.core.KF5ImageLoader;
import com.cyvelix.utils.ResourceIDFinder;
import com.cyvelix.utils.Utils;

import java.util.ArrayList;

/**
 * Shows the pictures in the "image_urls" extra, starting at "image_index"; previous and next move
 * through them. An entry that does not start with http is a local file path.
 */
public class ImageActivity extends Activity implements View.OnClickListener {
    private static final String LAYOUT_NAME = "activity_image";
    private ImageView imgBack, image;
    private TextView tvPrev, tvNext, tvIndex;
    /**
     * Not null once the layout is found, because a missing extra becomes an empty list.
     */
    private ArrayList<String> urls;
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ResourceIDFinder.init(this);
        int layoutID = ResourceIDFinder.getResLayoutID(LAYOUT_NAME);
        if (layoutID > 0) {
            setContentView(layoutID);
            urls = getIntent().getStringArrayListExtra("image_urls");
            if (urls == null) {
                urls = new ArrayList<String>();
            }
            // The start index is not checked here; show clamps it.
            index = getIntent().getIntExtra("image_index", 0);
            initWidgets();
        } else {
            Utils.showMessageToast(this, "名为：" + LAYOUT_NAME + "的布局文件不存在!\n亲检查您的代码");
        }
    }

    private void initWidgets() {
        String[] names = {"return_img", "image_activity_image", "image_activity_prev", "image_activity_next", "image_activity_index"};
        View[] views = new View[names.length];
        for (int i = 0; i < names.length; i++) {
            int id = ResourceIDFinder.getResIdID(names[i]);
            if (id == 0) {
                // Indices 0 and 1 are ImageViews and the rest are TextViews, matching the casts
                // below.
                Utils.showIDToast(this, LAYOUT_NAME, names[i], i < 2 ? "ImageView" : "TextView");
                return;
            }
            views[i] = findViewById(id);
        }
        imgBack = (ImageView) views[0];
        image = (ImageView) views[1];
        tvPrev = (TextView) views[2];
        tvNext = (TextView) views[3];
        tvIndex = (TextView) views[4];
        imgBack.setOnClickListener(this);
        tvPrev.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        show();
    }

    private void show() {
        if (urls.isEmpty()) {
            // With no pictures the label reads 0/0, nothing is loaded, and the buttons keep their
            // enabled state.
            tvIndex.setText("0/0");
            return;
        }
        // Clamping keeps index valid: with 3 URLs, index 5 becomes 2 and -1 becomes 0. It also
        // pulls back a click that moved past either end.
        index = Math.max(0, Math.min(index, urls.size() - 1));
        String url = urls.get(index);
        KF5ImageLoader.getInstance().displayImage(url.startsWith("http") ? url : "file://" + url, image);
        // The label is 1-based, so index 1 of 2 pictures shows "2/2".
        tvIndex.setText((index + 1) + "/" + urls.size());
        // Prev is disabled on the first picture and next on the last, which is what the viewer
        // test detects through differing text colours.
        tvPrev.setEnabled(index > 0);
        tvNext.setEnabled(index < urls.size() - 1);
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            finish();
        } else if (v == tvPrev) {
            // No bounds check is made here; show clamps the value.
            index--;
            show();
        } else if (v == tvNext) {
            index++;
            show();
        }
    }
}

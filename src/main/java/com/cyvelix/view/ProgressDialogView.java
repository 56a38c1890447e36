/*
 * A title-less Dialog that shows the layout found by name, with a transparent window; touches
 * outside it do not close it. setText updates its label.
 */
package com.cyvelix.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.cyvelix.utils.ResourceIDFinder;

/**
 * 加载提示框: a spinner and a line of text (layout "progress_dialog_view").
 */
public class ProgressDialogView extends Dialog {

    private TextView tvText;

    public ProgressDialogView(Context context) {
        super(context);
        ResourceIDFinder.init(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int layoutID = ResourceIDFinder.getResLayoutID("progress_dialog_view");
        // Without the layout, no content is set and tvText stays null, so setText does nothing.
        if (layoutID > 0) {
            setContentView(layoutID);
            tvText = (TextView) findViewById(ResourceIDFinder.getResIdID("progress_dialog_text"));
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Only taps outside are ignored. The dialog stays cancelable, so the back key can still
        // close it.
        setCanceledOnTouchOutside(false);
    }

    public void setText(String text) {
        if (tvText != null) {
            tvText.setText(text);
        }
    }
}

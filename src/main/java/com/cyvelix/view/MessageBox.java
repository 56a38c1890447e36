/*
 * A Dialog that loads its layout by name and keeps the four TextViews it finds there; its setters
 * can be chained. If the layout is missing, the constructor shows a toast and returns early. Every
 * view field then stays null and each setter skips its view.
 */
package com.cyvelix.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cyvelix.utils.ResourceIDFinder;
import com.cyvelix.utils.Utils;

/**
 * 提示框: a title, a message and one or two buttons, built from the layout "message_box".
 * A button given a null listener just closes the box; otherwise its listener decides.
 */
public class MessageBox extends Dialog {

    private TextView tvTitle;
    private TextView tvMessage;
    private TextView tvButton1;
    private TextView tvButton2;

    public interface onClickListener {
        void onClick(MessageBox msgbox);
    }

    public MessageBox(Context context) {
        super(context);
        ResourceIDFinder.init(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int layoutID = ResourceIDFinder.getResLayoutID("message_box");
        // 0 means getIdentifier found no layout with that name.
        if (layoutID == 0) {
            Utils.showMessageToast(context, "名为：message_box的布局文件不存在!\n亲检查您的代码");
            return;
        }
        setContentView(layoutID);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window is four fifths of the screen width and as tall as its content, e.g. 864 px
        // wide on a 1080 px display.
        window.setLayout(Utils.getDisplayWidth(context) * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvTitle = (TextView) findViewById(ResourceIDFinder.getResIdID("message_box_title"));
        tvMessage = (TextView) findViewById(ResourceIDFinder.getResIdID("message_box_message"));
        tvButton1 = (TextView) findViewById(ResourceIDFinder.getResIdID("message_box_button1"));
        tvButton2 = (TextView) findViewById(ResourceIDFinder.getResIdID("message_box_button2"));
    }

    /**
     * Takes a String and returns the box for chaining. It overloads Dialog's
     * setTitle(CharSequence) rather than overriding it.
     */
    public MessageBox setTitle(String title) {
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
        return this;
    }

    public MessageBox setMessage(String message) {
        if (tvMessage != null) {
            tvMessage.setText(message);
        }
        return this;
    }

    public MessageBox setButton1(String text, onClickListener listener) {
        setButton(tvButton1, text, listener);
        return this;
    }

    public MessageBox setButton2(String text, onClickListener listener) {
        setButton(tvButton2, text, listener);
        return this;
    }

    /**
     * Shared by both buttons; a null button from a missing layout is skipped. Only buttons passed
     * here are made visible, so a button that is never set keeps the visibility the layout gives
     * it.
     */
    private void setButton(TextView button, String text, final onClickListener listener) {
        if (button == null) {
            return;
        }
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a listener is given, the box stays open. The listener receives this box and
                // must call dismiss itself if it should close.
                if (listener == null) {
                    dismiss();
                } else {
                    listener.onClick(MessageBox.this);
                }
            }
        });
    }
}

/*
 * A bottom sheet of tappable text rows, built in code. builder must be called first, because it
 * creates the Dialog and finds the items container that setCancelable, setCanceledOnTouchOutside
 * and show all use. addSheetItem only records text, colour and listener in three parallel lists;
 * show turns them into views each time it runs.
 */
package com.cyvelix.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvelix.utils.ResourceIDFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的选项菜单 (layout "action_sheet"). Items are numbered from 1 in the order they were
 * added; tapping one calls its listener and closes the sheet.
 */
public class ActionSheetDialog {

    /**
     * Each constant carries a hex colour string, which show passes to Color.parseColor.
     */
    public enum SheetItemColor {
        Blue("#037BFF");

        private final String name;

        SheetItemColor(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    private Context context;
    private Dialog dialog;
    private LinearLayout itemsLayout;
    /**
     * These three lists always grow together and share an index: entry i holds the text, colour
     * and listener of row i.
     */
    private List<String> texts = new ArrayList<String>();
    private List<SheetItemColor> colors = new ArrayList<SheetItemColor>();
    private List<OnSheetItemClickListener> listeners = new ArrayList<OnSheetItemClickListener>();

    public ActionSheetDialog(Context context) {
        this.context = context;
        // Calling init here lets builder resolve the layout and view ids by name.
        ResourceIDFinder.init(context);
    }

    public ActionSheetDialog builder() {
        View view = LayoutInflater.from(context).inflate(ResourceIDFinder.getResLayoutID("action_sheet"), null);
        itemsLayout = (LinearLayout) view.findViewById(ResourceIDFinder.getResIdID("action_sheet_items"));
        TextView tvCancel = (TextView) view.findViewById(ResourceIDFinder.getResIdID("action_sheet_cancel"));
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // A plain Dialog with no title bar and a transparent window background, so only the
        // inflated layout is drawn.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Gravity at the bottom-left, combined with full width, lays the sheet along the bottom
        // edge of the screen.
        window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String text, SheetItemColor color, OnSheetItemClickListener listener) {
        texts.add(text);
        // A null colour falls back to Blue, so show never parses a null colour name.
        colors.add(color == null ? SheetItemColor.Blue : color);
        listeners.add(listener);
        return this;
    }

    public void show() {
        // Rows are rebuilt from the lists on every show, so calling show twice does not duplicate
        // them.
        itemsLayout.removeAllViews();
        // 48 dp converted to pixels for the current density, e.g. 96 px at a density of 2.0.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                context.getResources().getDisplayMetrics());
        for (int i = 0; i < texts.size(); i++) {
            final int which = i + 1;
            final OnSheetItemClickListener listener = listeners.get(i);
            // A 1 px grey divider goes between rows only, never above the first.
            if (i > 0) {
                View line = new View(context);
                line.setBackgroundColor(Color.parseColor("#DDDDDD"));
                itemsLayout.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            TextView item = new TextView(context);
            item.setText(texts.get(i));
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            item.setTextColor(Color.parseColor(colors.get(i).getName()));
            item.setGravity(Gravity.CENTER);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(which);
                    }
                    dialog.dismiss();
                }
            });
            itemsLayout.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        dialog.show();
    }
}

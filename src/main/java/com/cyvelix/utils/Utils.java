/*
 * Small Android helpers used by the SDK screens: toasts, a connectivity check, showing and hiding
 * the soft keyboard, the screen width, an image-extension test and a date formatter.
 */
package com.cyvelix.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Utils {

    /**
     * Lower-case extensions without a dot. isImage lowercases its argument before the lookup, so
     * every entry here must stay lower-case.
     */
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    public static void showMessageToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tells the developer which view id a layout lacks, e.g. the EditText "feed_back_content_et".
     */
    public static void showIDToast(Context context, String layoutName, String idName, String viewType) {
        // The text is built from the three arguments. Layout "activity_help_center", id "title"
        // and type "TextView" name exactly that missing view.
        showMessageToast(context, "名为：" + layoutName + "的布局文件中不存在id为" + idName + "的" + viewType + "控件!\n亲检查您的代码");
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkUable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the device counts as offline instead of throwing.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only an active network that is fully connected counts; a network that is still
        // connecting returns false.
        return info != null && info.isConnected();
    }

    public static void hideSoftInput(Context context, View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies the window token, and flag 0 sets no restriction on when the
        // keyboard may be hidden.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The extension is matched without its dot and without regard to case: "PNG" is an image.
     */
    public static boolean isImage(String extension) {
        return extension != null && IMAGE_TYPES.contains(extension.toLowerCase());
    }

    @SuppressLint("SimpleDateFormat")
    public static String getAllTimeSecond(long millis) {
        // Formats in the device's default time zone, e.g. 0 gives 1970-01-01 00:00:00 only where
        // that zone is UTC.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}

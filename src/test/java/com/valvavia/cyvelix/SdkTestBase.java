package com.valvavia.cyvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelix.api.CallBack;
import com.cyvelix.init.CYVELIXConfig;
import com.cyvelix.init.CYVELIXInitializer;
import com.cyvelix.init.UserInfo;
import com.cyvelix.utils.ResourceIDFinder;
import com.cyvelix.utils.SDKPreference;

import helpdesk.HelpDeskServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the help-desk stand-in for each test and plays the host app: an Activity that initializes
 * the SDK, and Android's part of launching what the SDK starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * The app id and e-mail must match the rows in helpdesk.tsv, which the server loads for each
     * test.
     */
    static final String APP_ID = "app-1";
    static final String SITE = "示例帮助台";
    static final String EMAIL = "user@example.com";

    HelpDeskServer server;
    Activity host;

    @Before
    public void startServer() throws Exception {
        // Port 0 leaves the choice of port to the server, and server.port() reads it back. The p12
        // file serves HTTPS on localhost, which createTicket calls.
        server = HelpDeskServer.start(0, APP_ID, SITE, Paths.get("src/test/resources/helpdesk.tsv"), Paths.get("target/localhost.p12"));
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Every test starts with the SDK initialized on a fully set-up Activity.
        // initializeConfiguresTheImageLoader relies on this.
        CYVELIXInitializer.initialize(host);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    UserInfo userInfo(String email, String password) {
        UserInfo info = new UserInfo();
        info.setAppId(APP_ID);
        info.setEmail(email);
        info.setName("测试用户");
        info.setPassword(password);
        // The address is host and port only, with no scheme.
        info.setHelpAddress("localhost:" + server.port());
        return info;
    }

    /** Runs init and waits for its callback: {success message, failure message}. */
    String[] login(UserInfo info) {
        // Index 0 holds the success message and index 1 the failure message. Both stay null until
        // a callback runs. An array is used because the anonymous callback can only write to a
        // final variable.
        final String[] result = new String[2];
        CYVELIXConfig.INSTANCE.init(host, info, new CallBack() {
            @Override
            public void onSuccess(String message) {
                result[0] = message;
            }

            @Override
            public void onFailure(String message) {
                result[1] = message;
            }
        });
        // The callback arrives through the main looper, so the wait has to idle it.
        waitFor(() -> result[0] != null || result[1] != null);
        return result;
    }

    void login() {
        // A null password is allowed. loginWithOrWithoutPasswordOpensTheScreens also tries
        // "secret" and "".
        assertEquals("登录成功", login(userInfo(EMAIL, null))[0]);
    }

    /** Idles the main looper, where Volley and the image loader deliver, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // This is a 10 s wall-clock deadline. fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idle before each check, so anything delivered since the last round is run first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // The 10 ms sleep gives background threads, such as network requests, time to post
                // their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches the activity that was started last, as Android would, and checks it found its views. */
    static <T extends Activity> T next(Class<T> type) {
        // This takes the intent off the queue, so each started screen is launched once. null means
        // nothing was started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building with the same intent passes its extras on to the activity.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        String toast = ShadowToast.getTextOfLatestToast();
        // The latest toast is never cleared. Once a toast containing "不存在" has been shown, every
        // later next() in the test fails as well.
        assertFalse(toast, toast != null && toast.contains("不存在"));
        return activity;
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V view(Activity activity, String name) {
        // The cast is unchecked. If the type is wrong, the ClassCastException is thrown at the
        // caller's assignment, not here.
        return (V) activity.findViewById(ResourceIDFinder.getResIdID(name));
    }

    /** All text under a view, visible or not, one piece per line. */
    static String text(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        // The decor view covers the whole dialog window, so title, message and buttons are all
        // included.
        return text(dialog.getWindow().getDecorView());
    }

    /** Text of the adapter's row at a position (as the list would show it). */
    static String row(AdapterView<?> list, int position) {
        // A null convertView makes the adapter build a fresh row. This also works for rows that
        // are scrolled off screen or not yet laid out.
        return text(list.getAdapter().getView(position, null, list));
    }

    /** Data rows of a list that has header or footer views. */
    static int rows(ListView list) {
        // This throws ClassCastException if the list has no header or footer, because its adapter
        // is then not wrapped.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Clicks the row at a list position once the list has laid it out. */
    static void click(AdapterView<?> list, int position) {
        // The child index counts from the first visible row. A position that is never laid out
        // makes this time out after 10 s.
        waitFor(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        // The row id passed is the position itself.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    /** Taps the middle of a view as a finger would: the touch goes to whatever lies on top there. */
    static void tap(Activity activity, String name) {
        View target = view(activity, name);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // The centre is in window coordinates. A view of zero size is touched at its corner.
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        // Idle so that click handlers posted by the touch run before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view under root that shows exactly this text. */
    static void clickText(View root, String label) {
        View found = find(root, label);
        assertNotNull("no " + label, found);
        found.performClick();
    }

    private static View find(View view, String label) {
        // The text must match exactly, whitespace included. Children are searched depth-first in
        // order, and the first match wins.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** In the open picture sheet, takes "相册" and answers the gallery with a new picture file. */
    static File pickPicture(Activity activity, String name) throws Exception {
        File picture = new File(activity.getCacheDir(), name);
        // The file holds plain text, not image data. The feedback test compares these exact bytes
        // with the upload.
        Files.write(picture.toPath(), ("picture " + name).getBytes(StandardCharsets.UTF_8));
        // The picture sheet must be the latest dialog. If no dialog is open, this throws
        // NullPointerException.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "相册");
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        return picture;
    }

    /** Creates a ticket for the logged-in user straight through the server's HTTP API. */
    JSONObject createTicket(String content) throws Exception {
        // The title and content are URL-encoded, but the app id and token are not, so neither may
        // contain characters that need encoding.
        String body = "appid=" + APP_ID + "&jwttoken=" + SDKPreference.getUser(host).getJwtToken()
                + "&title=" + URLEncoder.encode("工单" + content, "UTF-8") + "&content=" + URLEncoder.encode(content, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost:" + server.port() + "/sdkmobile/requests/create").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // Only the "request" object of the JSON reply is returned.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("request");
        }
    }
}

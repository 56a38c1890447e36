/*
 * Starts a local help-desk server and, for the list screen, seeds tickets through its HTTP API. It
 * then launches the host activity under Robolectric and follows each activity it starts until the
 * app goes quiet. The loop in run idles the main looper and restarts a 1500 ms quiet timer
 * whenever an activity starts or a progress dialog is showing, so the screen it ends on is the
 * last activity started. visibleText walks that screen's view tree for its text, the decor view is
 * drawn into a bitmap for the PNG, and the finally block stops the server.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import helpdesk.HelpDeskServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the example host under Robolectric, which plays Android's part: it starts the help-desk
 * stand-in with example/data.tsv, launches every activity that is started and idles the loopers
 * until the replies have come, then prints the text of the screen it ends on and saves a PNG of it
 * as target/example-&lt;screen&gt;.png. Not a test: run it with `mvn -q -Pexample test -Dscreen=help`
 * (or feedback, list).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExampleRun {
    private static final String APP_ID = "example-app";

    @Test
    public void run() throws Exception {
        // With no screen property this is "help". HostActivity opens the help center for any value
        // other than feedback or list, yet the PNG name still uses the value given.
        String screen = System.getProperty("screen", "help");
        // The address below is built from server.port(), not from the port passed here.
        HelpDeskServer server = HelpDeskServer.start(0, APP_ID, "示例帮助台", Paths.get("example/data.tsv"), Paths.get("target/localhost.p12"));
        try {
            String address = "localhost:" + server.port();
            // Seeding happens before the activity is built, so the list's first fetch already
            // finds both tickets.
            if ("list".equals(screen)) {
                seedTickets(address);
            }
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                    .putExtra("appid", APP_ID).putExtra("help_address", address).putExtra("screen", screen);
            // setup() takes the activity through create, start and resume, so HostActivity's init
            // call is already under way when the loop begins.
            Activity current = Robolectric.buildActivity(HostActivity.class, intent).setup().get();
            long quietSince = System.currentTimeMillis();
            // The loop ends only after 1500 ms with no new activity and no showing dialog. For
            // example, a dialog shown for 3 s keeps resetting quietSince, so the loop runs at
            // least 1.5 s past its dismissal.
            while (System.currentTimeMillis() - quietSince < 1500) {
                // Runs the tasks posted to the main thread, which is how results of finished
                // background work reach the screens.
                shadowOf(Looper.getMainLooper()).idle();
                // Takes the next queued start intent off the application's list, so each started
                // activity is handled once.
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (started != null || loading()) {
                    quietSince = System.currentTimeMillis();
                }
                if (started != null) {
                    // Robolectric records started intents without launching them, so each one is
                    // built here from its component class, and current moves to the newest.
                    current = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                            .setup().get();
                }
                // Gives background network threads real time to answer between idles.
                Thread.sleep(20);
            }
            View root = current.getWindow().getDecorView();
            System.out.println("== " + current.getClass().getSimpleName() + " ==");
            System.out.print(visibleText(root));
            // The qualifiers give a 360x640 dp screen at xhdpi, which is 2 px per dp, and the
            // bitmap takes whatever size the decor view was laid out at.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = "target/example-" + screen + ".png";
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== saved " + png + " ==");
        } finally {
            server.stop();
        }
    }

    /** A progress dialog is still up while a screen waits for the help desk. */
    private static boolean loading() {
        // The latest dialog is returned even after it has been dismissed, hence the isShowing
        // check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Text on screen: views scrolled or padded out of sight are left out. */
    private static String visibleText(View view) {
        // Returning here also skips all children, so a hidden parent drops its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText prints its hint in brackets so the field still shows up in the
            // output; an empty field with hint "Title" prints "[Title]".
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "[" + ((EditText) view).getHint() + "]";
            }
            if (text.length() > 0) {
                sb.append(text).append('\n');
            }
        }
        // Children are appended in index order, giving a depth-first listing; for a plain View the
        // loop does not run.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(visibleText(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Gives the example user two tickets, through the help desk's own API, so the list has rows. */
    private static void seedTickets(String address) throws Exception {
        // Logs in without a password, and the jwttoken taken from the reply's user object
        // authorises the two create calls.
        String token = post(address, "init/UserWithoutPassword", "appid=" + APP_ID + "&email=demo@example.com")
                .getJSONObject("user").getString("jwttoken");
        for (String content : new String[]{"登录时提示密码错误", "无法上传头像"}) {
            // Title and content are the same text, URL-encoded because the form body carries
            // non-ASCII characters.
            post(address, "requests/create", "appid=" + APP_ID + "&jwttoken=" + token
                    + "&title=" + URLEncoder.encode(content, "UTF-8") + "&content=" + URLEncoder.encode(content, "UTF-8"));
        }
    }

    private static JSONObject post(String address, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + address + "/sdkmobile/" + path).openConnection();
        // Writing a request body makes HttpURLConnection send a POST instead of a GET.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an HTTP error status, so a failed seed call aborts the run, and
        // the finally block still stops the server.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}

/*
 * Tests the feedback screen that CYVELIXConfig.startFeedBackActivity opens, against the help-desk
 * server that SdkTestBase starts for each test. The first test types content, attaches two
 * pictures, removes one and submits. It then reads the stored ticket back from the server to
 * compare the title, description, custom field and attachment bytes. The second test checks three
 * things that keep a ticket from being created: whitespace-only content, no active network and a
 * rejected JWT. Both tests log in first, so a user with a JWT is saved in SDKPreference.
 */
package com.valvavia.cyvelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvelix.init.CYVELIXConfig;
import com.cyvelix.model.User;
import com.cyvelix.utils.SDKPreference;
import com.cyvelix.view.MessageBox;

import helpdesk.HelpDeskServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A new ticket with pictures and custom fields, and what stops or refuses it. */
public class FeedBackTest extends SdkTestBase {

    @Test
    public void submitsContentPicturesAndCustomFields() throws Exception {
        login();
        // The second argument is a JSON array of name/value pairs, and field_1's value must come
        // back under the same name in ticket.customFields.
        CYVELIXConfig.INSTANCE.startFeedBackActivity(host, "[{\"name\":\"field_1\",\"value\":\"Pixel 9\"}]");
        FeedBackActivity screen = next(FeedBackActivity.class);
        TextView submit = view(screen, "feed_back_submit");
        ((EditText) view(screen, "feed_back_content_et")).setText("无法登录");
        // The text change reaches the submit button only through the main looper, so the test
        // waits for it.
        waitFor(submit::isEnabled);

        tap(screen, "feed_back_choice_img");
        // The first picture is the one kept, so it is the only attachment expected after the
        // second row is deleted.
        File kept = pickPicture(screen, "shot1.png");
        view(screen, "feed_back_choice_img").performClick();
        pickPicture(screen, "shot2.png");
        LinearLayout rows = view(screen, "feed_back_image_layout");
        assertEquals(2, rows.getChildCount());
        // Each picked picture adds one row to feed_back_image_layout, and the delete label in row
        // index 1 drops the second picture.
        clickText(rows.getChildAt(1), "删除");
        assertEquals(1, rows.getChildCount());

        // The ticket title checked below is built from SITE, the site name the server was started
        // with.
        waitFor(() -> SDKPreference.getTitle(screen) != null);
        submit.performClick();
        waitFor(screen::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // This test's freshly started server gives the first created ticket the id "1", and the
        // second test looks up the same id.
        HelpDeskServer.Ticket ticket = server.ticket("1");
        assertEquals("来自" + SITE + "的工单请求", ticket.title);
        assertEquals("无法登录", ticket.description);
        assertEquals("Pixel 9", ticket.customFields.get("field_1"));
        assertEquals(1, ticket.comments.get(0).attachments.size());
        // The attachment bytes must equal the file pickPicture wrote, which is the text "picture
        // shot1.png" in UTF-8.
        assertArrayEquals(Files.readAllBytes(kept.toPath()), ticket.comments.get(0).attachments.get(0).bytes);
    }

    @Test
    public void blankContentNoNetworkAndRefusalStopTheTicket() {
        login();
        CYVELIXConfig.INSTANCE.startFeedBackActivity(host);
        FeedBackActivity screen = next(FeedBackActivity.class);
        TextView submit = view(screen, "feed_back_submit");
        EditText content = view(screen, "feed_back_content_et");
        // Spaces alone count as blank, and idling the looper delivers the change before the
        // still-disabled button is checked.
        content.setText("   ");
        ShadowLooper.idleMainLooper();
        assertFalse(submit.isEnabled());
        content.setText("打印机坏了");
        waitFor(submit::isEnabled);

        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The original NetworkInfo is kept so it can be restored after the offline submit.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        submit.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("网络未连接，请检查网络", ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        User expired = SDKPreference.getUser(screen);
        expired.setJwtToken("expired");
        // An unusable saved token makes the submit end in a "not logged in" MessageBox, with the
        // screen left open and no ticket stored.
        SDKPreference.saveUser(expired, screen);
        submit.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageBox);
        assertTrue(dialogText().contains("用户未登录"));
        assertFalse(screen.isFinishing());
        assertEquals(null, server.ticket("1"));
    }
}

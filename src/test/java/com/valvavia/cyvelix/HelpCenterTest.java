/*
 * Walks the help center through startHelpCenterActivity, whose second argument picks the first
 * screen. 0 opens HelpCenterActivity with categories, 2 opens HelpCenterTypeActivity with every
 * forum and 3 opens HelpCenterTypeChildActivity with every post. Each list loads from the server
 * after launch, so counts are awaited with waitFor before a row is read or clicked. Each click
 * starts the next activity, which next() then launches and checks. The first test drills from
 * category to forum to post and follows a link inside the post. The second test covers the direct
 * entry points, search and the connect-us button.
 */
package com.valvavia.cyvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelix.init.CYVELIXConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The help center's lists, a post and its link, search, and "connect us". */
public class HelpCenterTest extends SdkTestBase {

    /** Types a query in the list's search box and presses Enter. */
    private static void search(Activity screen, String query) {
        EditText box = view(screen, "search_content_edittext");
        box.setText(query);
        // Only a key-down Enter is sent, and the list's count change afterwards shows the search
        // ran on it.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void categoriesLeadToForumsPostsAndAPostWithItsLink() {
        login();
        CYVELIXConfig.INSTANCE.startHelpCenterActivity(host, 0);
        ListView categories = view(next(HelpCenterActivity.class), "help_center_listview");
        // row() builds the adapter's view for a position, so row text is checked without the list
        // having laid it out.
        waitFor(() -> categories.getAdapter().getCount() == 2);
        assertTrue(row(categories, 0).contains("常见问题"));
        click(categories, 0);

        HelpCenterTypeActivity forumScreen = next(HelpCenterTypeActivity.class);
        // The forum screen's title is the name of the category that was clicked.
        assertEquals("常见问题", ((TextView) view(forumScreen, "title")).getText().toString());
        ListView forums = view(forumScreen, "help_center_listview");
        waitFor(() -> forums.getAdapter().getCount() == 2);
        assertTrue(row(forums, 0).contains("使用帮助"));
        click(forums, 0);

        ListView posts = view(next(HelpCenterTypeChildActivity.class), "help_center_listview");
        waitFor(() -> posts.getAdapter().getCount() == 2);
        assertTrue(row(posts, 1).contains("如何上传图片"));
        // Row 1's title is checked, but row 0 is the post that gets opened.
        click(posts, 0);

        TextView content = view(next(HelpCenterTypeDetailsActivity.class), "help_center_details_content");
        // The post body arrives asynchronously, so the test waits until its text is shown before
        // reading spans.
        waitFor(() -> content.getText().toString().contains("填写内容后点击提交"));
        Spanned html = (Spanned) content.getText();
        // Calling the first ClickableSpan's onClick acts as a tap on the post's link.
        html.getSpans(0, html.length(), ClickableSpan.class)[0].onClick(content);
        // peekNextStartedActivity leaves the intent queued, so next(LinkUrlActivity.class) can
        // still consume and launch it.
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("https://localhost/guide", link.getStringExtra("url"));
        next(LinkUrlActivity.class);
    }

    @Test
    public void allForumsAllPostsSearchAndConnectUs() {
        login();
        // Mode 2 skips the categories and lists all three forums at once.
        CYVELIXConfig.INSTANCE.startHelpCenterActivity(host, 2);
        ListView forums = view(next(HelpCenterTypeActivity.class), "help_center_listview");
        waitFor(() -> forums.getAdapter().getCount() == 3);

        CYVELIXConfig.INSTANCE.startHelpCenterActivity(host, 3);
        HelpCenterTypeChildActivity all = next(HelpCenterTypeChildActivity.class);
        ListView posts = view(all, "help_center_listview");
        waitFor(() -> posts.getAdapter().getCount() == 3);
        // Searching the all-posts list narrows it from three rows to the single matching post.
        search(all, "密码");
        waitFor(() -> posts.getAdapter().getCount() == 1);
        assertTrue(row(posts, 0).contains("忘记密码"));
        click(posts, 0);
        next(HelpCenterTypeDetailsActivity.class);

        CYVELIXConfig.INSTANCE.startHelpCenterActivity(host, 0);
        HelpCenterActivity center = next(HelpCenterActivity.class);
        ListView list = view(center, "help_center_listview");
        waitFor(() -> list.getAdapter().getCount() == 2);
        // A search from the top-level screen replaces its two categories with one matching post,
        // which then opens details.
        search(center, "图片");
        waitFor(() -> list.getAdapter().getCount() == 1 && row(list, 0).contains("如何上传图片"));
        click(list, 0);
        next(HelpCenterTypeDetailsActivity.class);
        // The center activity is still usable after details was launched from it, and connect-us
        // leads to the feedback list screen.
        view(center, "help_center_connect_us").performClick();
        next(LookFeedBackActivity.class);
    }
}

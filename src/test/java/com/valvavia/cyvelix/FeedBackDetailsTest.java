/*
 * Robolectric tests of the ticket-detail screen, run against the server object and helpers of
 * SdkTestBase. Each test logs in, creates a ticket on the server, and reaches the detail screen by
 * clicking it in the feedback list. It then checks both the views and the comments stored on the
 * server. The tests cover replies with pictures, the picture viewer and download, the attribute
 * screen, blank and refused replies with long-press resend, offline failures, and a camera result
 * delivered after the screen is recreated.
 */
package com.valvavia.cyvelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelix.adapter.FeedBackDetailAdapter;
import com.cyvelix.init.CYVELIXConfig;
import com.cyvelix.model.Comment;
import com.cyvelix.model.GlobalVariable;
import com.cyvelix.model.MessageStatu;
import com.cyvelix.model.User;
import com.cyvelix.utils.ResourceIDFinder;
import com.cyvelix.utils.SDKPreference;

import helpdesk.HelpDeskServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A ticket's comments, replies with pictures, the picture viewer, downloads and attributes. */
public class FeedBackDetailsTest extends SdkTestBase {

    /** Opens the newest ticket from the feedback list, as the user does. */
    private FeedBackDetailsActivity openDetails() {
        CYVELIXConfig.INSTANCE.startFeedBackListActivity(host);
        ListView list = view(next(LookFeedBackActivity.class), "look_feed_back_listview");
        waitFor(() -> rows(list) > 0);
        // Position 1 is the newest ticket, since a header row sits at 0 (the list test finds
        // ticket 12 of 12 at row 12).
        click(list, 1);
        return next(FeedBackDetailsActivity.class);
    }

    private static ListView comments(FeedBackDetailsActivity screen) {
        return view(screen, "activity_feed_back_details_listview");
    }

    private static Comment last(ListView comments) {
        // The list wraps its adapter in a HeaderViewListAdapter, so the FeedBackDetailAdapter is
        // unwrapped to read Comment items.
        FeedBackDetailAdapter adapter = (FeedBackDetailAdapter) ((HeaderViewListAdapter) comments.getAdapter()).getWrappedAdapter();
        return adapter.getItem(adapter.getCount() - 1);
    }

    private static void reply(FeedBackDetailsActivity screen, String content) {
        ((EditText) view(screen, "activity_feed_back_content")).setText(content);
        view(screen, "activity_feed_back_submit").performClick();
    }

    @Test
    public void repliesWithPicturesThatOpenAndDownload() throws Exception {
        login();
        String id = createTicket("无法登录").getString("id");
        server.addAgentReply(id, "客服小王", "请提供截图");
        FeedBackDetailsActivity screen = openDetails();
        ListView comments = comments(screen);
        // Two rows: the ticket's opening comment plus the agent reply added before the screen
        // opened.
        waitFor(() -> rows(comments) == 2);
        String agent = row(comments, 1);
        // The agent row must show the name, the text and the createdAt value exactly as the server
        // stores it for comment 1.
        assertTrue(agent, agent.contains("客服小王") && agent.contains("请提供截图") && agent.contains(server.ticket(id).comments.get(1).createdAt));

        view(screen, "activity_feed_back_choice_img").performClick();
        view(screen, "activity_feed_back_select_img").performClick();
        // Three pictures are picked, each after its own select_img click, and the third name has
        // no extension.
        File first = pickPicture(screen, "a.png");
        view(screen, "activity_feed_back_select_img").performClick();
        pickPicture(screen, "b.png");
        view(screen, "activity_feed_back_select_img").performClick();
        pickPicture(screen, "c");
        // One child per picked picture is expected in the container before sending.
        assertEquals(3, ((ViewGroup) view(screen, "image_container_layout")).getChildCount());
        reply(screen, "截图如下");
        // rows == 3 alone is not enough, because the reply row appears while still SENDING;
        // SUCCESS must be reached before the server is read.
        waitFor(() -> rows(comments) == 3 && last(comments).getMessageStatu() == MessageStatu.SUCCESS);
        HelpDeskServer.Comment sent = server.ticket(id).comments.get(2);
        assertEquals("截图如下", sent.content);
        assertEquals(3, sent.attachments.size());
        // Only the first attachment's bytes are compared with the picked file; the other two are
        // only counted.
        assertArrayEquals(Files.readAllBytes(first.toPath()), sent.attachments.get(0).bytes);

        FeedBackDetailsActivity again = openDetails();
        ListView reopened = comments(again);
        // getChildAt takes an index relative to the first visible row, so 2 -
        // getFirstVisiblePosition gives the view for adapter row 2, the reply just sent. The wait
        // also covers that row not being laid out yet.
        waitFor(() -> rows(reopened) == 3 && reopened.getChildAt(2 - reopened.getFirstVisiblePosition()) != null);
        GridView grid = reopened.getChildAt(2 - reopened.getFirstVisiblePosition())
                .findViewById(ResourceIDFinder.getResIdID("feed_back_detai_grid_view"));
        grid.performItemClick(null, 2, 2);
        grid.performItemClick(null, 1, 1);
        // The two item clicks open one viewer that shows "2/2", so it received two pictures from
        // the three attachments and starts at the second.
        ImageActivity viewer = next(ImageActivity.class);
        TextView index = view(viewer, "image_activity_index");
        assertEquals("2/2", index.getText().toString());
        TextView prev = view(viewer, "image_activity_prev");
        // Moving back gives "1/2". On the first picture prev is disabled and next is enabled,
        // which the differing text colours reveal.
        prev.performClick();
        assertEquals("1/2", index.getText().toString());
        assertNotEquals(prev.getCurrentTextColor(), ((TextView) view(viewer, "image_activity_next")).getCurrentTextColor());
        tap(viewer, "return_img");
        assertTrue(viewer.isFinishing());

        // Long-pressing grid item 0 and confirming saves a.png under GlobalVariable.SAVE, and its
        // bytes must match the picked file.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        File saved = new File(GlobalVariable.SAVE, "a.png");
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("文件已下载到"));
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(saved.toPath()));
        // A second long press on the same item only toasts that the file is already downloaded.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertEquals("该文件已下载", ShadowToast.getTextOfLatestToast());

        // The attribute screen lists two fields, and the first is the status, which reads 新建 for
        // this new ticket.
        view(again, "message_detail").performClick();
        ListView fields = view(next(OrderAttributeActivity.class), "activity_order_attr_list_view");
        waitFor(() -> fields.getAdapter().getCount() == 2);
        assertTrue(row(fields, 0).contains("状态") && row(fields, 0).contains("新建"));
    }

    @Test
    public void blankReplyToastsAndAClosedTicketHidesTheReplyBar() throws Exception {
        login();
        String id = createTicket("打印机坏了").getString("id");
        FeedBackDetailsActivity screen = openDetails();
        waitFor(() -> rows(comments(screen)) == 1);
        // Whitespace-only content counts as blank: a toast, no new row, and the reply bar stays
        // visible.
        reply(screen, "   ");
        assertEquals("请输入内容...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(comments(screen)));
        assertEquals(View.VISIBLE, view(screen, "send_layout").getVisibility());

        // Closing the ticket on the server affects only screens opened afterwards, which hide
        // send_layout and show the replace text view.
        server.closeTicket(id);
        FeedBackDetailsActivity closed = openDetails();
        waitFor(() -> view(closed, "send_layout").getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view(closed, "activity_feed_back_replace_tv").getVisibility());
    }

    @Test
    public void refusedReplyIsMarkedFailedAndResentOnLongPress() throws Exception {
        login();
        String id = createTicket("打印机坏了").getString("id");
        FeedBackDetailsActivity screen = openDetails();
        ListView comments = comments(screen);
        waitFor(() -> rows(comments) == 1);
        User user = SDKPreference.getUser(screen);
        String token = user.getJwtToken();
        // The bad token is saved through SDKPreference so that the next send reads it and the
        // server refuses the reply.
        user.setJwtToken("expired");
        SDKPreference.saveUser(user, screen);
        reply(screen, "还没修好");
        // Right after submit, before any response, the new comment is SENDING.
        assertEquals(MessageStatu.SENDING, last(comments).getMessageStatu());
        waitFor(() -> last(comments).getMessageStatu() == MessageStatu.FAILED);
        // A fresh view for list position 1, the refused reply, is built with getView to check that
        // the failed icon is visible.
        View failed = comments.getAdapter().getView(1, null, comments).findViewById(ResourceIDFinder.getResIdID("feed_back_detail_failed_image"));
        assertEquals(View.VISIBLE, failed.getVisibility());

        user.setJwtToken(token);
        SDKPreference.saveUser(user, screen);
        // With the good token restored, long-pressing the failed reply and confirming resends it:
        // SENDING, then SUCCESS, and the server stores it as comment 1.
        comments.getOnItemLongClickListener().onItemLongClick(comments, null, 1, 1);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        assertEquals(MessageStatu.SENDING, last(comments).getMessageStatu());
        waitFor(() -> last(comments).getMessageStatu() == MessageStatu.SUCCESS);
        assertEquals("还没修好", server.ticket(id).comments.get(1).content);
    }

    @Test
    public void eachReplyKeepsItsOwnStatusAndFailuresOfflineAreShown() throws Exception {
        login();
        String id = createTicket("打印机坏了").getString("id");
        FeedBackDetailsActivity screen = openDetails();
        ListView comments = comments(screen);
        waitFor(() -> rows(comments) == 1);
        view(screen, "activity_feed_back_select_img").performClick();
        pickPicture(screen, "a.png");
        reply(screen, "附图");
        // The second identical submit adds nothing. After 一 and 二, the list and the server both
        // hold four comments: the opening one, 附图, 一 and 二.
        reply(screen, "附图");
        waitFor(() -> rows(comments) == 2 && last(comments).getMessageStatu() == MessageStatu.SUCCESS);
        reply(screen, "一");
        reply(screen, "二");
        // Row 2 is checked as well so that 一 cannot still be pending while 二 succeeds, showing
        // that each reply keeps its own status.
        waitFor(() -> rows(comments) == 4 && last(comments).getMessageStatu() == MessageStatu.SUCCESS
                && ((Comment) comments.getItemAtPosition(2)).getMessageStatu() == MessageStatu.SUCCESS);
        assertEquals(4, server.ticket(id).comments.size());

        // With the server stopped, a reply fails, and a resend from a long press at position 4
        // fails again.
        server.stop();
        reply(screen, "断网了");
        waitFor(() -> last(comments).getMessageStatu() == MessageStatu.FAILED);
        comments.getOnItemLongClickListener().onItemLongClick(comments, null, 4, 4);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        waitFor(() -> last(comments).getMessageStatu() == MessageStatu.FAILED);
        // Opening the attribute screen offline must end with the no-network toast.
        view(screen, "message_detail").performClick();
        next(OrderAttributeActivity.class);
        waitFor(() -> "网络未连接，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        view(screen, "activity_feed_back_select_img").performClick();
        pickPicture(screen, "b.png");
        reply(screen, "附图");
        // A picture reply sent offline; the wait ends once choice_img has a click listener again.
        waitFor(() -> view(screen, "activity_feed_back_choice_img").hasOnClickListeners());
    }

    @Test
    public void photoTakenWhileTheScreenIsRecreatedIsAttached() throws Exception {
        login();
        createTicket("打印机坏了");
        // The details screen is rebuilt from the intent that openDetails produced, so the
        // controller can drive its recreation.
        ActivityController<FeedBackDetailsActivity> controller = Robolectric.buildActivity(FeedBackDetailsActivity.class, openDetails().getIntent()).setup();
        view(controller.get(), "activity_feed_back_select_img").performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "相机");
        // Choosing 相机 starts an activity for result, and its request code is read before
        // recreation.
        int request = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;
        // The result goes to the recreated instance, which must still show the one taken picture
        // in its container.
        controller.recreate().get().onActivityResult(request, Activity.RESULT_OK, null);
        assertEquals(1, ((ViewGroup) view(controller.get(), "image_container_layout")).getChildCount());
    }
}

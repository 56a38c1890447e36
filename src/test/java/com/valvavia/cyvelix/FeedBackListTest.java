/*
 * Robolectric tests of the ticket list screen against the SdkTestBase server. They cover paging
 * ten tickets at a time, the end-of-list footer, pull-to-refresh, opening a ticket, the contact
 * button, and the per-ticket update badge. The helpers drive RefreshListView directly:
 * scrollToFooter feeds it scroll callbacks, pull dispatches a raw down-move-up gesture, and badge
 * builds row 1 to read its update marker.
 */
package com.valvavia.cyvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelix.init.CYVELIXConfig;
import com.cyvelix.utils.ResourceIDFinder;
import com.cyvelix.view.RefreshListView;

import org.junit.Test;

/** The user's tickets a page at a time, pull-to-refresh and the update badge. */
public class FeedBackListTest extends SdkTestBase {

    private RefreshListView openList() {
        CYVELIXConfig.INSTANCE.startFeedBackListActivity(host);
        return view(next(LookFeedBackActivity.class), "look_feed_back_listview");
    }

    /** Scrolls so that the footer after the last row is in view, then stops. */
    private static void scrollToFooter(RefreshListView list) {
        int total = list.getAdapter().getCount();
        // Reporting 11 visible items that end at the last item puts the footer in view, and the
        // idle state change that follows lets the list load the next page.
        list.onScroll(list, total - 11, 11, total);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void pull(View list) {
        long now = SystemClock.uptimeMillis();
        // A downward drag of 390 pixels, from y = 10 to y = 400, with the move at 100 ms and the
        // release at 200 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    private static boolean badge(ListView list) {
        // Position 1 is the first ticket; a header sits at 0.
        View row = list.getAdapter().getView(1, null, list);
        return row.findViewById(ResourceIDFinder.getResIdID("look_feed_back_listitem_update")).getVisibility() == View.VISIBLE;
    }

    @Test
    public void pagesRefreshesAndOpensTickets() throws Exception {
        login();
        for (int i = 1; i <= 12; i++) {
            createTicket("问题" + i);
        }
        RefreshListView list = openList();
        // Twelve tickets give a first page of ten, newest first, so row 1 is ticket 12.
        waitFor(() -> rows(list) == 10);
        assertTrue(row(list, 1).contains("工单问题12\n"));
        scrollToFooter(list);
        // Two scroll reports in a row must load only one more page: the count reaches 12 and is
        // still 12 after a 500 ms pause.
        scrollToFooter(list);
        waitFor(() -> rows(list) == 12);
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(12, rows(list));
        // Row 12 holds the oldest ticket, 问题1.
        assertTrue(row(list, 12).contains("工单问题1\n"));

        // The last page's next_page is null, read as -100: the footer says there is no more.
        scrollToFooter(list);
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("没有更多数据了", ((TextView) footer.findViewById(ResourceIDFinder.getResIdID("footer_tips"))).getText().toString());

        createTicket("问题13");
        pull(list);
        // A refresh reloads from page one, so with a thirteenth ticket the list holds ten rows
        // again, led by the new one.
        waitFor(() -> rows(list) == 10 && row(list, 1).contains("工单问题13\n"));
        click(list, 1);
        // The server gives the thirteenth ticket the id "13", and that is the extra the details
        // screen receives.
        assertEquals("13", next(FeedBackDetailsActivity.class).getIntent().getStringExtra("id"));
        view((LookFeedBackActivity) list.getContext(), "look_feed_back_connect_us").performClick();
        next(FeedBackActivity.class);
    }

    @Test
    public void updateBadgeShowsUntilOpenedAndAgainAfterAChange() throws Exception {
        login();
        String id = createTicket("打印机坏了").getString("id");
        RefreshListView list = openList();
        waitFor(() -> rows(list) == 1);
        assertTrue(badge(list));
        click(list, 1);
        next(FeedBackDetailsActivity.class);
        // Opening a ticket clears its badge at once, and the cleared state carries into a newly
        // opened list.
        assertFalse(badge(list));
        RefreshListView reopened = openList();
        waitFor(() -> rows(reopened) == 1);
        assertFalse(badge(reopened));

        // A new agent reply followed by a refresh brings the badge back.
        server.addAgentReply(id, "客服小王", "已安排维修");
        pull(list);
        waitFor(() -> badge(list));
        // With the server stopped, a pull shows the refreshing label, then returns to the pull
        // hint once the request fails.
        server.stop();
        pull(list);
        assertTrue(text(list).contains("正在刷新..."));
        waitFor(() -> text(list).contains("下拉刷新"));
    }
}

/*
 * Tests the search-history screen of a user logged in through QQ. uploadQuestions first solves the
 * same photo several times through SolutionsActivity and reads the question ids from the server's
 * log, newest first. The history screen shows a pager with one list per tab (all, week, month);
 * list finds a page's list by its position once the pager is laid out. The tests then check paging
 * of five rows at a time with a footer row, tab switching by touch and by swipe, the week tab's
 * date span, reopening a question without a new upload, and how failed requests are handled.
 */
package com.evnerel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchHistoryTest extends HostedAppTestBase {

    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        home = host.loginWithQQ();
    }

    /**
     * Waiting after each start until the server has logged i sign requests keeps the uploads in
     * order. signs copies i because a lambda needs an effectively final value.
     */
    private List<String> uploadQuestions(int count) throws Exception {
        File photo = folder.newFile("q.png");
        AppHost.writePhoto(photo);
        for (int i = 1; i <= count; i++) {
            host.start(new Intent(host.app, SolutionsActivity.class).putExtra("questionPhotoPath", photo.getPath()));
            int signs = i;
            host.await(() -> server.requestLog().stream().filter(r -> r.startsWith("/sign")).count() == signs);
        }
        List<String> ids = new ArrayList<>();
        for (String request : server.requestLog()) {
            if (request.startsWith("/search?qid=")) {
                // Inserting each id at the front reverses the log, e.g. ids a, b, c logged in that
                // order give [c, b, a].
                ids.add(0, request.substring("/search?qid=".length()));
            }
        }
        return ids;
    }

    /**
     * A pager page p sits at left p times the pager width; the wait ends only once the pager has a
     * width and exactly one child sits there. The one-slot array carries the list out of the
     * lambda.
     */
    private ListView list(Activity history, int page) {
        ViewPager pager = history.findViewById(R.id.pager);
        View[] found = new View[1];
        host.await(() -> {
            int matches = 0;
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getWidth() > 0 && pager.getChildAt(i).getLeft() == page * pager.getWidth()) {
                    found[0] = pager.getChildAt(i).findViewById(R.id.question_list);
                    matches++;
                }
            }
            return matches == 1;
        });
        return (ListView) found[0];
    }

    @Test
    public void historyPagesNewestFirstSwitchesTabsAndOpensAQuestion() throws Exception {
        List<String> ids = uploadQuestions(7);
        AppHost.clickText(home, "搜题历史");
        Activity history = host.next();
        View[] tabs = {history.findViewById(R.id.tab_all), history.findViewById(R.id.tab_week), history.findViewById(R.id.tab_month)};
        assertTrue(tabs[0].isPressed());

        ListView all = list(history, 0);
        // Six is five rows and the footer; the seven questions come in pages of five and two.
        host.await(() -> all.getAdapter().getCount() == 6);
        TextView footer = all.findViewById(R.id.foot_text);
        assertEquals("加载更多", footer.getText().toString());
        ImageView thumbnail = all.getChildAt(0).findViewById(R.id.question_img);
        host.await(() -> thumbnail.getDrawable() != null);
        // The loading bar is gone once the first page is in.
        assertEquals(View.GONE, history.findViewById(R.id.progress_bar).getVisibility());

        // Selecting row 5, the footer, asks for the next page, which brings the count to eight:
        // seven rows and the footer.
        all.setSelection(5);
        host.await(() -> all.getAdapter().getCount() == 8);
        assertEquals("没有更多了", footer.getText().toString());
        for (int i = 0; i < 5; i++) {
            assertEquals("newest first", ids.get(i), ((java.util.Map<?, ?>) all.getAdapter().getItem(i)).get("id"));
        }
        all.setSelection(7);
        host.advance(100);
        // With all seven rows shown, reaching the footer again sends no request for a third page.
        assertFalse("no page past the server's count",
                server.requestLog().stream().anyMatch(r -> r.contains("page_num=3")));

        // An up event alone selects a tab, and the pressed state marks which tab is selected.
        AppHost.touch(tabs[1], MotionEvent.ACTION_UP, 0, 10, 10);
        host.idle();
        assertTrue(tabs[1].isPressed());
        assertFalse(tabs[0].isPressed());
        ListView week = list(history, 1);
        // The questions were uploaded just now, and the week tab asks for a span that ends a week
        // ago, so its list is empty.
        host.await(() -> week.getEmptyView().getVisibility() == View.VISIBLE);
        ViewPager pager = history.findViewById(R.id.pager);
        long t = 0;
        // A leftward drag from x 300 to 40 in steps of 40 px, 20 ms apart, moves the pager from
        // page 1 to page 2.
        AppHost.touch(pager, MotionEvent.ACTION_DOWN, t, 300, 200);
        for (int x = 280; x >= 40; x -= 40) {
            AppHost.touch(pager, MotionEvent.ACTION_MOVE, t += 20, x, 200);
        }
        AppHost.touch(pager, MotionEvent.ACTION_UP, t += 20, 40, 200);
        host.await(() -> pager.getCurrentItem() == 2);
        assertTrue(tabs[2].isPressed());
        assertFalse(tabs[1].isPressed());

        // Both values are in seconds; an end_date within a minute of a week ago counts as the week
        // span.
        long weekAgo = System.currentTimeMillis() / 1000 - 7 * 24 * 3600;
        boolean weekSpan = false;
        for (String request : server.requestLog()) {
            int at = request.indexOf("end_date=");
            if (at > 0) {
                // The value runs from after "end_date=" to the next ampersand, so end_date must
                // not be the request's last parameter.
                long end = Long.parseLong(request.substring(at + 9, request.indexOf('&', at)));
                weekSpan |= Math.abs(end - weekAgo) < 60;
            }
        }
        assertTrue("the week tab asks for a span ending a week ago", weekSpan);

        all.setSelection(0);
        host.idle();
        // Clicking the newest row must open it as a history question with its id.
        all.performItemClick(all.getChildAt(0), 0, 0);
        Intent open = host.nextIntent();
        assertTrue(open.getBooleanExtra("is_from_history", false));
        assertEquals(ids.get(0), open.getStringExtra("history_question_id"));
        int before = server.requestLog().size();
        SolutionsActivity solutions = host.start(open);
        host.await(() -> ((ViewPager) solutions.findViewById(R.id.show_solutions_pager)).getChildCount() > 0);
        List<String> after = server.requestLog().subList(before, server.requestLog().size());
        assertTrue(after.contains("/search?qid=" + ids.get(0)));
        // Opening from history only searches by id: no upload and no sign request.
        assertFalse(after.stream().anyMatch(r -> r.startsWith("/upload") || r.startsWith("/sign")));
    }

    @Test
    public void aPageThatFailedIsAskedForAgainOnTheNextScroll() throws Exception {
        uploadQuestions(7);
        AppHost.clickText(home, "搜题历史");
        ListView all = list(host.next(), 0);
        View progress = ((View) all.getParent()).findViewById(R.id.progress_bar);
        host.await(() -> all.getAdapter().getCount() == 6);
        // The server is stopped after the first page, so the next page request fails.
        server.stop();
        all.setSelection(5);
        host.idle();
        // A failed page still hides the loading bar.
        host.await(() -> progress.getVisibility() == View.GONE);
        server.start();
        // Scrolling away and back to the footer asks again for the page that failed.
        all.setSelection(0);
        host.idle();
        all.setSelection(5);
        host.await(() -> all.getAdapter().getCount() == 8);
        assertEquals("没有更多了", ((TextView) all.findViewById(R.id.foot_text)).getText().toString());
        // The retried page is page 2, and no third page follows it.
        assertFalse(server.requestLog().stream().anyMatch(r -> r.contains("page_num=3")));
    }

    @Test
    public void failedFirstSyncHidesTheLoadingBarAndStops() throws Exception {
        // With no server even the first request fails.
        host.stopServer();
        AppHost.clickText(home, "搜题历史");
        Activity history = host.next();
        ListView all = list(history, 0);
        View progress = ((View) all.getParent()).findViewById(R.id.progress_bar);
        host.await(() -> progress.getVisibility() == View.GONE);
        all.setSelection(0);
        host.advance(100);
        // Only the footer is left: the adapter counts it as one row, so minus one gives 0.
        assertEquals(0, all.getAdapter().getCount() - 1);
    }
}

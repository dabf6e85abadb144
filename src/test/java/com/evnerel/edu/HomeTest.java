/*
 * Checks the home screen of a user logged in through QQ: the date and weekday labels, a sidebar
 * opened and closed by the menu button and by swipes, the activity each menu entry starts, and
 * logout. Both tests read the sidebar's state from the left margin of its layout params, fetched
 * once in setUp. Touches go to the home root view through swipe, and host.await gives any slide
 * time to settle before a state is checked.
 */
package com.evnerel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends HostedAppTestBase {

    private HomeActivity home;
    /**
     * The sidebar is open when leftMargin is 0 and hidden when it is minus the sidebar width, as
     * shown and hidden test.
     */
    private LinearLayout.LayoutParams sidebar;

    @Before
    public void setUp() throws Exception {
        home = host.loginWithQQ();
        // The cast to LinearLayout.LayoutParams is what exposes leftMargin and width for the two
        // state checks.
        sidebar = (LinearLayout.LayoutParams) home.findViewById(R.id.sidebar).getLayoutParams();
    }

    /**
     * Sends one gesture at y 100: down at time 0, a move to the midpoint at half the time, a move
     * to the end, then up at the end. The speed the screen sees is distance over millis, e.g. a
     * third of the width in 50 ms against the same distance in 5000 ms.
     */
    private void swipe(float fromX, float toX, long millis) {
        View root = home.findViewById(R.id.home);
        AppHost.touch(root, MotionEvent.ACTION_DOWN, 0, fromX, 100);
        AppHost.touch(root, MotionEvent.ACTION_MOVE, millis / 2, (fromX + toX) / 2, 100);
        AppHost.touch(root, MotionEvent.ACTION_MOVE, millis, toX, 100);
        AppHost.touch(root, MotionEvent.ACTION_UP, millis, toX, 100);
    }

    private boolean shown() {
        return sidebar.leftMargin == 0;
    }

    private boolean hidden() {
        return sidebar.leftMargin == -sidebar.width;
    }

    @Test
    public void homeShowsTheDateOpensEveryScreenAndLogsOut() throws Exception {
        // The labels are compared with a calendar in GMT+8; Calendar.MONTH counts from 0, hence
        // the plus one.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DATE) + "日",
                ((TextView) home.findViewById(R.id.date_tv)).getText().toString());
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so minus one indexes the seven
        // characters with Sunday's first.
        assertEquals("星期" + "天一二三四五六".charAt(now.get(Calendar.DAY_OF_WEEK) - 1),
                ((TextView) home.findViewById(R.id.week_tv)).getText().toString());

        assertTrue(hidden());
        AppHost.clickText(home, "菜单");
        host.await(this::shown);
        AppHost.clickText(home, "菜单");
        host.await(this::hidden);
        // Starting at x 5, right at the left edge, is what lets a rightward swipe open it.
        swipe(5, 200, 300);
        host.await(this::shown);
        // the open sidebar covers the left of the screen: a swipe on the content closes it
        swipe(300, 50, 300);
        host.await(this::hidden);

        // Each pair holds a menu entry's text and the class name that clicking it must start.
        String[][] links = {{"拍照搜题", "CaptureImageActivity"}, {"每日签到", "SignActivity"},
                {"搜题历史", "SearchHistoryActivity"}, {"使用技巧", "UsingTipsActivity"}, {"签到有礼", "SignGiftActivity"}};
        for (String[] link : links) {
            AppHost.clickText(home, link[0]);
            // For a class in the app's package the short class name has a leading dot, e.g.
            // ".SignActivity", which substring(1) drops.
            assertEquals(link[1], host.nextIntent().getComponent().getShortClassName().substring(1));
        }
        AppHost.clickText(home, "退出登录");
        assertTrue(home.isFinishing());
    }

    @Test
    public void sidebarSwipeRules() {
        int width = sidebar.width;
        // a swipe that starts away from the left edge leaves the sidebar hidden
        swipe(width / 2f, width, 300);
        // Nothing is awaited here: 100 ms later the margin must still be the hidden one.
        host.advance(100);
        assertTrue(hidden());
        // a slow swipe of less than half the sidebar snaps back
        swipe(5, 5 + width / 3f, 5000);
        host.await(this::hidden);
        // a fast short swipe opens it
        swipe(5, 5 + width / 3f, 50);
        host.await(this::shown);
        // while it is shown, a slow short swipe to the left snaps it open again
        swipe(300, 300 - width / 3f, 5000);
        host.await(this::shown);
    }
}

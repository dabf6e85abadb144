/*
 * Tests the daily sign screen, whose month pages are SignMonthView instances, plus the sign-gift
 * and tips screens. Month pages load their sign flags only when they are drawn, so the tests draw
 * the window onto a bitmap frame after frame through display and wait on the view's private
 * fields, read by reflection. One test marks days on the server directly through signOnServer and
 * checks the matching cells after paging months. monthGridRules builds a view without the screen
 * to check the 42-cell grid, the dropping of late replies and a week starting on Monday.
 */
package com.evnerel.edu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnerel.edu.view.SignMonthView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignTest extends HostedAppTestBase {

    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        home = host.loginWithQQ();
    }

    /** What a display does: draws the screen. */
    private static void render(View view) {
        // Math.max keeps each side at least 1, since Bitmap.createBitmap throws for a zero width
        // or height before layout.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Signs a given day by calling the server directly, without the app, with the date as
     * yyyy-MM-dd; anything but status 200 fails the test.
     */
    private void signOnServer(Date day) throws Exception {
        String query = "type=qq&id=" + MyApp.getInstance().getId() + "&date=" + new SimpleDateFormat("yyyy-MM-dd").format(day);
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + MyApp.getInstance().getServerAuthority() + "/sign?" + query).openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /**
     * The page on screen is the child whose left edge equals the pager's scroll position.
     */
    private SignMonthView shownMonth(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return (SignMonthView) page;
            }
        }
        throw new AssertionError("no month shown");
    }

    /** Shows the screen as a display does, frame after frame, until the condition holds. */
    private void display(Activity activity, java.util.function.BooleanSupplier condition) {
        host.await(() -> {
            render(activity.getWindow().getDecorView());
            return condition.getAsBoolean();
        });
    }

    /** The month that the pager shows, once its sign flags have come. */
    private SignMonthView loadedMonth(Activity activity, ViewPager pager) {
        SignMonthView[] month = new SignMonthView[1];
        // The wait needs a laid-out pager whose scroll has settled on the current item; the
        // assignment records the month tested last, so the one returned is the one that had its
        // flags.
        display(activity, () -> pager.getWidth() > 0 && pager.getScrollX() == pager.getCurrentItem() * pager.getWidth()
                && (boolean) ReflectionHelpers.getField(month[0] = shownMonth(pager), "hasGetSignData"));
        return month[0];
    }

    private boolean[] signedCells(SignMonthView month) {
        render(month);
        return ReflectionHelpers.getField(month, "mSignDaysArray");
    }

    @Test
    public void calendarMarksSignedDaysAndPagesMonths() throws Exception {
        File photo = folder.newFile("q.png");
        AppHost.writePhoto(photo);
        // Solving a question sends the sign request for today, which host.request waits on before
        // the calendar is opened.
        host.start(new Intent(host.app, SolutionsActivity.class).putExtra("questionPhotoPath", photo.getPath()));
        host.request("/sign?");
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // The 15th exists in every month, so last month's signed cell is found at start plus 14.
        lastMonth.set(Calendar.DATE, 15);
        signOnServer(lastMonth.getTime());

        AppHost.clickText(home, "每日签到");
        Activity sign = host.next();
        Calendar now = Calendar.getInstance();
        TextView title = sign.findViewById(R.id.month_name);
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月", title.getText().toString());
        ViewGroup dayNames = sign.findViewById(R.id.day_names);
        // Weeks start on Sunday unless the view is told otherwise.
        assertEquals("S", ((TextView) dayNames.getChildAt(0)).getText().toString());
        assertEquals("M", ((TextView) dayNames.getChildAt(1)).getText().toString());

        ViewPager pager = sign.findViewById(R.id.month_view_pager);
        SignMonthView month = loadedMonth(sign, pager);
        int today = ReflectionHelpers.getField(month, "mTodayIndex");
        assertTrue("today is signed", signedCells(month)[today]);
        int firstCell = ReflectionHelpers.getField(month, "mMonthStartIndex");
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DATE, 1);
        // The first of the 42 cells is the 1st of the month minus the start index, e.g. 3 days
        // before it when the index is 3; the flag request must start on that date.
        first.add(Calendar.DATE, -firstCell);
        String firstDay = "start_date=" + new SimpleDateFormat("yyyy-MM-dd").format(first.getTime());
        assertTrue("the flags are asked for the 42 cells", server.requestLog().stream()
                .anyMatch(r -> r.startsWith("/signHistory") && r.contains(firstDay)));

        AppHost.click(sign, R.id.show_previous_month);
        Calendar shown = (Calendar) now.clone();
        shown.add(Calendar.MONTH, -1);
        assertEquals(shown.get(Calendar.YEAR) + "年" + (shown.get(Calendar.MONTH) + 1) + "月", title.getText().toString());
        SignMonthView previous = loadedMonth(sign, pager);
        int start = ReflectionHelpers.getField(previous, "mMonthStartIndex");
        // The 15th is fourteen cells after the 1st.
        assertTrue("the 15th is signed", signedCells(previous)[start + 14]);
        // A month without today has an index of -1.
        assertEquals(-1, (int) ReflectionHelpers.getField(previous, "mTodayIndex"));

        host.pause();
        AppHost.click(sign, R.id.show_next_month);
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月", title.getText().toString());
        loadedMonth(sign, pager);
        long t = 0;
        AppHost.touch(pager, MotionEvent.ACTION_DOWN, t, 300, 100);
        for (int x = 260; x >= 20; x -= 40) {
            AppHost.touch(pager, MotionEvent.ACTION_MOVE, t += 20, x, 100);
        }
        AppHost.touch(pager, MotionEvent.ACTION_UP, t += 20, 20, 100);
        // shown was a month back; after next and a leftward drag the pager is one month ahead,
        // hence plus two.
        shown.add(Calendar.MONTH, 2);
        assertEquals(shown.get(Calendar.YEAR) + "年" + (shown.get(Calendar.MONTH) + 1) + "月", title.getText().toString());

        host.stopServer();
        // With the server stopped, drawing the new month's page makes its flag request fail, and
        // the toast starts with the failure text.
        display(sign, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("获取签到信息失败："));

        // Each pair holds a section's expand view and its detail view; clicking one hides it and
        // shows the other.
        View[][] sections = {{sign.findViewById(R.id.how_more), sign.findViewById(R.id.how_detail)},
                {sign.findViewById(R.id.rule_more), sign.findViewById(R.id.rule_detail)},
                {sign.findViewById(R.id.get_more), sign.findViewById(R.id.get_detail)}};
        for (View[] section : sections) {
            assertEquals(View.VISIBLE, section[0].getVisibility());
            assertEquals(View.GONE, section[1].getVisibility());
            section[0].performClick();
            assertEquals(View.GONE, section[0].getVisibility());
            assertEquals(View.VISIBLE, section[1].getVisibility());
            section[1].performClick();
            assertEquals(View.VISIBLE, section[0].getVisibility());
        }
        AppHost.clickText(sign, "返回");
        assertTrue(sign.isFinishing());
    }

    @Test
    public void signGiftAndTipsOpenFromHomeAndGoBack() {
        // Each pair holds the home entry's text and a sentence the opened screen must contain.
        String[][] screens = {{"签到有礼", "每天搜一道题即自动签到，连续签到可领取礼品。"}, {"使用技巧", "拍照时让题目横平竖直、光线充足，一次只拍一道题。"}};
        for (String[] screen : screens) {
            AppHost.clickText(home, screen[0]);
            Activity shown = host.next();
            assertTrue(AppHost.describe(shown).contains(screen[1]));
            AppHost.clickText(shown, "返回");
            assertTrue(shown.isFinishing());
        }
    }

    @Test
    public void monthGridRules() throws Exception {
        // An exact 700 by 600 measure and layout give the view a size, so it can be drawn without
        // a pager.
        SignMonthView month = new SignMonthView(host.app);
        month.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        month.layout(0, 0, 700, 600);

        // a reply that arrives after the month changed is dropped
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        month.setCurrentMonth(day.parse("2026-04-10"));
        // Drawing the April month sends its flag request, which host.request waits for before the
        // month is changed.
        render(month);
        host.request("/signHistory");
        month.setCurrentMonth(new Date());
        host.pause();
        assertEquals("", ReflectionHelpers.getField(month, "mSignDaysString"));
        assertFalse((boolean) ReflectionHelpers.getField(month, "hasGetSignData"));

        // this month holds today, in the cell after the start plus the date
        ReflectionHelpers.callInstanceMethod(month, "setUpDateArray");
        int start = ReflectionHelpers.getField(month, "mMonthStartIndex");
        // For example, with a start index of 3 the 10th sits in cell 12.
        assertEquals(start + Calendar.getInstance().get(Calendar.DATE) - 1, (int) ReflectionHelpers.getField(month, "mTodayIndex"));

        // March 2026 starts on a Sunday: a whole week of February comes first, then April's days
        month.setCurrentMonth(day.parse("2026-03-10"));
        ReflectionHelpers.callInstanceMethod(month, "setUpDateArray");
        int[] dates = ReflectionHelpers.getField(month, "mDateArray");
        // Start index 7 puts the seven days 22 to 28 of February in cells 0 to 6 and the 1st of
        // March in cell 7.
        assertEquals(7, (int) ReflectionHelpers.getField(month, "mMonthStartIndex"));
        assertArrayEquals(new int[] {22, 23, 24, 25, 26, 27, 28, 1}, java.util.Arrays.copyOf(dates, 8));
        // The 31st is in cell 7 plus 30, i.e. 37, April begins in cell 38, and cell 41, the last,
        // holds April 4.
        assertEquals(31, dates[37]);
        assertEquals(1, dates[38]);
        assertEquals(4, dates[41]);
        assertEquals(-1, (int) ReflectionHelpers.getField(month, "mTodayIndex"));

        // weeks from Monday: June 2026 starts on a Monday, in the first cell, and the request starts there
        SignMonthView fromMonday = new SignMonthView(host.app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.firstDayOfWeek, "2").build());
        fromMonday.setCurrentMonth(day.parse("2026-06-10"));
        render(fromMonday);
        assertEquals(0, (int) ReflectionHelpers.getField(fromMonday, "mMonthStartIndex"));
        // Forty-two cells from June 1 end at cell 41, July 12: June 30 sits in cell 29, so July 1
        // is cell 30.
        assertTrue(host.request("/signHistory?type=qq&id=" + MyApp.getInstance().getId() + "&start_date=2026-06-01").contains("end_date=2026-07-12"));
    }
}

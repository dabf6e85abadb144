/*
 * Shows a paged sign-in calendar. It inflates a layout holding a month title, a weekday header and
 * a ViewPager, whose adapter builds one SignMonthView per page for the month at (position −
 * TODAY_POSITION) months from today. When a page is selected, the title month is recomputed from
 * mTodayDate plus that offset. The previous and next buttons step currentPosition and move the
 * pager to it.
 */
package com.evnerel.edu.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evnerel.edu.R;
import com.evnerel.tools.OneClickListener;

import java.util.Calendar;
import java.util.Date;

public class SignCalendarView extends FrameLayout {
    private static final String TAG = SignCalendarView.class.getSimpleName();
    private static final int DAYS_PER_WEEK = 7;

    private Date mTodayDate;
    private Calendar mCurrentCalendar;

    /**
     * Same numbering as Calendar.DAY_OF_WEEK, so 1 starts the header on Sunday; SignMonthView's
     * grid also defaults to 1, so the columns line up unless its attribute overrides that.
     */
    private int mFirstDayOfWeek = 1;


    private ViewPager mMonthViewPager;
    private ViewGroup mDayNamesHeader;
    private TextView mMonthName;
    private String[] mDayLabels;

    /**
     * Starts at TODAY_POSITION and is kept in step by onPageSelected and by the two buttons.
     */
    private int currentPosition;
    private InfiniteAdapter mInfiniteAdapter;

    private View mContentView;

    public SignCalendarView(Context context) {
        super(context);
        init(null, 0);
    }

    public SignCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SignCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        mCurrentCalendar = Calendar.getInstance();
        // Fixed at construction; every month offset is measured from this instant.
        mTodayDate = new Date();
        mCurrentCalendar.setTime(mTodayDate);

        // Must run first, because the later steps dereference the views it looks up.
        initViews();
        updateMonthName();
        setUpDaysName();
        setUpMonthsView();
        addTouchListener();

        invalidate();
    }

    private void initViews() {
        // With a null root the inflated layout's own layout_ attributes are dropped, so it takes
        // the FrameLayout's default params when added.
        mContentView = LayoutInflater.from(getContext()).inflate(R.layout.sign_calendar_view, null, false);
        addView(mContentView);

        mMonthViewPager = (ViewPager) mContentView.findViewById(R.id.month_view_pager);
        mMonthName = (TextView) mContentView.findViewById(R.id.month_name);
        mDayNamesHeader = (ViewGroup) mContentView.findViewById(R.id.day_names);
    }

    private void updateMonthName() {
        // Calendar.MONTH is zero-based, so January (0) is shown as "1月".
        String yearAndMonth = mCurrentCalendar.get(Calendar.YEAR) + "年"
                + (mCurrentCalendar.get(Calendar.MONTH) + 1) + "月";
        mMonthName.setText(yearAndMonth);
    }

    private void setUpMonthsView() {
        // Keeps one month page alive on each side of the visible one.
        mMonthViewPager.setOffscreenPageLimit(1);
        mInfiniteAdapter = new InfiniteAdapter(getContext(), new Date());
        mMonthViewPager.setAdapter(mInfiniteAdapter);
        // Opens on the middle page, which the adapter maps to the current month.
        mMonthViewPager.setCurrentItem(mInfiniteAdapter.TODAY_POSITION);
        currentPosition = mInfiniteAdapter.TODAY_POSITION;
        mMonthViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                currentPosition = i;
                // Resetting to today before adding the offset keeps repeated selections from
                // accumulating; page 1198, for example, shows two months before today.
                mCurrentCalendar.setTime(mTodayDate);
                mCurrentCalendar.add(Calendar.MONTH, i - mInfiniteAdapter.TODAY_POSITION);
                updateMonthName();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    private void addTouchListener() {
        mContentView.findViewById(R.id.show_previous_month).setOnClickListener(new OneClickListener() {
            @Override
            public void oneClick(View view) {
                // Updated before the move; onPageSelected then writes the same value back.
                currentPosition--;
                mMonthViewPager.setCurrentItem(currentPosition);
            }
        });

        mContentView.findViewById(R.id.show_next_month).setOnClickListener(new OneClickListener() {
            @Override
            public void oneClick(View view) {
                currentPosition++;
                mMonthViewPager.setCurrentItem(currentPosition);
            }
        });
    }

    /**
     * Builds seven labels starting at mFirstDayOfWeek and wraps day numbers past 7. For example, a
     * start of 2 runs i from 2 to 8 and maps 8 to 1, giving Monday through Sunday. Header children
     * beyond the seventh are hidden, and every child is assumed to be a TextView.
     */
    private void setUpDaysName() {
        mDayLabels = new String[DAYS_PER_WEEK];
        int i = mFirstDayOfWeek;
        int count = mFirstDayOfWeek + DAYS_PER_WEEK;
        for (; i < count; i++) {
            int calendarDay = (i > DAYS_PER_WEEK) ? i - DAYS_PER_WEEK : i;
            mDayLabels[i - mFirstDayOfWeek] = DateUtils.getDayOfWeekString(calendarDay, DateUtils.LENGTH_SHORTEST);
        }

        i = 0;
        for (count = mDayNamesHeader.getChildCount(); i < count; i++) {
            final TextView label = (TextView) mDayNamesHeader.getChildAt(i);
            if (i < DAYS_PER_WEEK) {
                label.setText(mDayLabels[i]);
                label.setVisibility(View.VISIBLE);
            } else {
                label.setVisibility(View.GONE);
            }
        }
        mDayNamesHeader.invalidate();
    }

    /**
     * Approximates endless month paging with a fixed page count centred on the current month.
     */
    class InfiniteAdapter extends PagerAdapter {

        // 100 years each way; the pager's scroll offset, page width times position, stays an int
        private int mCount = 2400;
        /**
         * With 2400 this is 1200. The page at this position shows the month containing mToday.
         */
        public int TODAY_POSITION = mCount / 2;
        Context mContext;
        Calendar mCalendar;
        Date mToday;

        InfiniteAdapter(Context ctx, Date today) {
            mContext = ctx;
            // Shared by every instantiateItem call and reset from mToday each time, so earlier
            // pages leave no offset behind.
            mCalendar = Calendar.getInstance();
            mToday = today;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        /**
         * Builds the month page for this position; for example, position 1201 shows next month.
         * The view is added to the pager and returned as its own key, which isViewFromObject
         * matches by identity.
         */
        @Override
        public Object instantiateItem(View collection, int position) {
            SignMonthView signMonthView = new SignMonthView(getContext());
            mCalendar.setTime(mToday);
            mCalendar.add(Calendar.MONTH, position - TODAY_POSITION);
            signMonthView.setCurrentMonth(mCalendar.getTime());
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            signMonthView.setLayoutParams(layoutParams);
            ((ViewPager) collection).addView(signMonthView);
            return signMonthView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added and returned.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }


}

/*
 * Draws one month as a 6×7 grid of day numbers. Days from the previous and next months fill the
 * cells before the 1st and after the last day, signed days get a filled circle and their own text
 * colour, and today gets its own colour. Each onDraw rebuilds the day array and signed flags from
 * mCurrentMonth and mSignDaysString, then draws borders, circles and text. While hasGetSignData is
 * false, onDraw starts a SIGN_HIS request. A reply is applied only if its month tag equals
 * mCurrentMonth in epoch seconds; applying it sets the flag and redraws.
 */
package com.evnerel.edu.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evnerel.edu.MyApp;
import com.evnerel.edu.R;
import com.evnerel.edu.task.AsyncHttpTask;
import com.evnerel.edu.task.TaskResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class SignMonthView extends View {
	private static final String TAG = SignMonthView.class.getSimpleName();
	private static final int WEEKS_PER_MONTH = 6;
	private static final int DAYS_PER_WEEK = 7;
	/**
	 * Six weeks always suffice: the 1st lands at index 7 or less, and 7 + 31 = 38 cells.
	 */
	private static final int TOTAL_DAYS = WEEKS_PER_MONTH * DAYS_PER_WEEK;
	private static final int FIRST_DAY_OF_WEEK = 1;
	private static final int SIGNED_DATE_BG_COLOR = Color.parseColor("#36CCC0");
	private static final int FOCUSED_MONTH_DATE_TEXT_COLOR = Color.parseColor("#507D79");
	private static final int UNFOCUSED_MONTH_DATE_TEXT_COLOR = Color.parseColor("#BCBCBC");
	private static final int SIGNED_DATE_TEXT_COLOR = Color.parseColor("#FFFFFF");
	private static final int TODAY_TEXT_COLOR = Color.parseColor("#FCE654");
	private int mWidth;
	private int mHeight;
	private float mCellWidth;
	private float mCellHeight;
	private Paint mBoarderPaint;
	private Paint mCellBgPaint;
	private Paint mDatePaint;

	/**
	 * The visible range sent as start_date and end_date in the sign request; set by
	 * setUpDateArray.
	 */
	private Date mFirstDateInView;
	private Date mLastDateInView;
	private Date mCurrentMonth;
	private Date mTodayDate;

	private Calendar mCalendar;
	/**
	 * One character per grid cell; only an exact 42-character string is used, with '1' meaning
	 * signed.
	 */
	private String mSignDaysString;
	private boolean[] mSignDaysArray;
	private int[] mDateArray;
	/**
	 * -1 when the shown month does not contain today.
	 */
	private int mTodayIndex;
	private int mMonthStartIndex;
	private int mMonthEndIndex;

	private int mFirstDayOfWeek;
	private int mFocusedMonthDateTextColor;
	private int mUnfocusedMonthDateTextColor;
	private int mSignedDateBgColor;
	private int mSignedDateTextColor;
	private int mTodayTextColor;

	private boolean hasGetSignData = false;

	public SignMonthView(Context context) {
		super(context);
		init(null, 0);
	}

	public SignMonthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public SignMonthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SignMonthView, 0, 0);
		mFirstDayOfWeek = a.getInt(R.styleable.SignMonthView_firstDayOfWeek, FIRST_DAY_OF_WEEK);
		mFocusedMonthDateTextColor = a.getColor(R.styleable.SignMonthView_focusedMonthDateTextColor,
				FOCUSED_MONTH_DATE_TEXT_COLOR);
		mUnfocusedMonthDateTextColor = a.getColor(R.styleable.SignMonthView_unfocusedMonthDateTextColor,
				UNFOCUSED_MONTH_DATE_TEXT_COLOR);
		mSignedDateBgColor = a.getColor(R.styleable.SignMonthView_signedDateBgColor, SIGNED_DATE_BG_COLOR);
		mSignedDateTextColor = a.getColor(R.styleable.SignMonthView_signedDateTextColor, SIGNED_DATE_TEXT_COLOR);
		mTodayTextColor = a.getColor(R.styleable.SignMonthView_todayTextColor, TODAY_TEXT_COLOR);
		// May be null when the attribute is absent; getSignArray then leaves every cell unsigned.
		mSignDaysString = a.getString(R.styleable.SignMonthView_signDaysString);
		a.recycle();

		// Until setCurrentMonth is called, the view shows the current month.
		mTodayDate = mCurrentMonth = new Date();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Must come before getSignString, which reads mFirstDateInView and mLastDateInView
		// computed here.
		setUpDateArray();

		getSignArray();

		// 绘制之前每次都要进行初始化
		initPaints();

		drawBorder(canvas);

		drawCellsBackground(canvas);

		drawCellsText(canvas);

		// 尚未获取签到数据时，从网络获取
		if(!hasGetSignData){
			getSignString();
		}

		super.onDraw(canvas);
	}

	/**
	 * 设置当前层级视图展示的月份
	 */
	public void setCurrentMonth(Date currentMonth) {
		// The empty string leaves every cell unsigned until a reply arrives, and the cleared flag
		// makes the next draw request this month's data.
		mCurrentMonth = currentMonth;
		mSignDaysString = "";
		hasGetSignData = false;
		invalidate();
	}

	public void setSignDaysString(String signDaysString) {
		mSignDaysString = signDaysString;
		// Setting the flag stops onDraw from requesting again.
		hasGetSignData = true;
		invalidate();
	}

	/**
	 * 根据mCurrentMonth整理出当前展示的42格的日期数组，同时将上个月和下个月的日期填充进去
	 */
	private void setUpDateArray() {
		mTodayIndex = -1;
		mDateArray = new int[TOTAL_DAYS];
		mCalendar = Calendar.getInstance();
		mCalendar.setTime(mCurrentMonth);
		mCalendar.set(Calendar.DATE, 1);
		// Sunday (1) is mapped to 8, so with the default first day a month starting on Sunday gets
		// a full leading row of previous-month days. A month starting on Wednesday (4) begins at
		// index 3, and with first day 1 the index is always between 1 and 7.
		int firstDayInWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
		firstDayInWeek = firstDayInWeek == 1 ? 8 : firstDayInWeek;
		mMonthStartIndex = firstDayInWeek - mFirstDayOfWeek;
		mDateArray[mMonthStartIndex] = 1;

		// 1号之前还有空格时，将上个月的日子填充进去
		if (mMonthStartIndex > 0) {
			// A lenient Calendar rolls day 0 back to the last day of the previous month. For
			// example, a 30-day previous month yields 30, which is written backwards from the cell
			// before the 1st.
			mCalendar.set(Calendar.DATE, 0);
			int dayInLastMonth = mCalendar.get(Calendar.DATE);
			for (int i = mMonthStartIndex - 1; i >= 0; i--) {
				mDateArray[i] = dayInLastMonth;
				dayInLastMonth--;
			}
			// The calendar is still in the previous month here, so this lands on the first visible
			// date.
			mCalendar.set(Calendar.DATE, mDateArray[0]);
			mFirstDateInView = mCalendar.getTime();
		} else {
			// The month starts in the first cell, so its 1st is the first visible date.
			mFirstDateInView = mCalendar.getTime();
		}

		// 填充当前月份其余的日期
		mCalendar.setTime(mCurrentMonth);
		// Adding a month and then taking day 0 gives the last day of mCurrentMonth, which is its
		// length. Even a 31st start works, because the month add clamps within the next month.
		mCalendar.add(Calendar.MONTH, 1);
		mCalendar.set(Calendar.DATE, 0);
		int monthDays = mCalendar.get(Calendar.DATE);
		int i = 1;
		// Starts at 1 because day 1 was already placed at mMonthStartIndex.
		for (; i < monthDays; i++) {
			mDateArray[mMonthStartIndex + i] = i + 1;
		}

		// 若当前月包含今天，则记录下位置以便用特殊颜色标记
		if (isContainsToday()) {
			mCalendar.setTime(mTodayDate);
			mTodayIndex = mMonthStartIndex + mCalendar.get(Calendar.DATE) - 1;
		}

		// 剩下的格子填充下个月的日期
		mMonthEndIndex = mMonthStartIndex + monthDays - 1;

		for (i = mMonthStartIndex + monthDays; i < TOTAL_DAYS; i++) {
			// For example, with a start of 3 and 30 days, index 33 gets 1 and index 41 gets 9.
			mDateArray[i] = i - mMonthStartIndex - monthDays + 1;
		}
		// Whether or not the today branch moved the calendar to today, it is inside mCurrentMonth,
		// so one month on is the month of the trailing cells. There are always at least four of
		// them.
		mCalendar.add(Calendar.MONTH, 1);
		mCalendar.set(Calendar.DATE, mDateArray[TOTAL_DAYS - 1]);
		mLastDateInView = mCalendar.getTime();
	}

	// 判断mCurrentMonth中是否包括今天
	private boolean isContainsToday() {
		// Compares year and month using the deprecated Date accessors, which read the default time
		// zone.
		return mTodayDate.getYear() == mCurrentMonth.getYear() && mTodayDate.getMonth() == mCurrentMonth.getMonth();
	}

	// 请求网络获取当前展示月份的签到数据
	private void getSignString() {
		AsyncHttpTask task = new AsyncHttpTask(AsyncHttpTask.TaskType.SIGN_HIS, new AsyncHttpTask.TaskCallback() {

			@Override
			public void processTaskResult(TaskResponse response) {
				if ("ok".equals(response.getResult())) {
					// 前42位为签到数据，跳过一位分隔符后为月份标识
                    String signData = response.getSignData().substring(0,TOTAL_DAYS);
                    String curMonth = response.getSignData().substring(TOTAL_DAYS+1);
                    Log.d(TAG, "Get sign data successfully: " + signData);
                    // Drops replies for a month this view no longer shows, since setCurrentMonth
                    // may have run while the request was pending.
                    if (curMonth.equals(String.valueOf(mCurrentMonth.getTime()/1000))) {
                        Log.d(TAG, "equal  mCurrentMonth");
                        setSignDaysString(signData);
                    }

				} else {
					Log.d(TAG, "Get sign data failed.");
					// hasGetSignData stays false, so the next draw requests again.
					Toast.makeText(getContext(), "获取签到信息失败：" + response.getReason(), Toast.LENGTH_LONG).show();
				}
			}
		});
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", MyApp.getInstance().getLoginType());
		params.put("id", MyApp.getInstance().getId());
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		params.put("start_date", df.format(mFirstDateInView));
		params.put("end_date", df.format(mLastDateInView));
		// The same epoch-seconds value the reply's month tag is checked against.
		params.put("sign_history_id", (mCurrentMonth.getTime()/1000)+"");
		task.execute(params);
	}

	// 根据mSignDaysString保存的签到信息，提取出对应的boolean信息在mSignDaysArray中
	private void getSignArray() {
		mSignDaysArray = new boolean[TOTAL_DAYS];
		Arrays.fill(mSignDaysArray, false);
		// Any string that is null or not exactly 42 characters, including the "" set by
		// setCurrentMonth, leaves all cells unsigned.
		if (mSignDaysString == null || mSignDaysString.length() != TOTAL_DAYS) {
			return;
		}
		for (int i = 0; i < mSignDaysString.length(); i++) {
			if (mSignDaysString.charAt(i) == '1') {
				mSignDaysArray[i] = true;
			}
		}
	}

	private void initPaints() {
		mBoarderPaint = new Paint();
		mCellBgPaint = new Paint();
		mDatePaint = new Paint();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the spec sizes as given, whatever the measure mode.
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		mHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Cell sizes are recomputed only when the bounds change, using the size from onMeasure.
		if (changed) {
			initCalenderBox();
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	private void initCalenderBox() {
		// For example, a width of 700 gives cells 100 wide.
		mCellWidth = mWidth / ((float) DAYS_PER_WEEK);
		mCellHeight = mHeight / ((float) WEEKS_PER_MONTH);
	}

	private void drawBorder(Canvas canvas) {
		Path path = new Path();

		// 画横线
		for (int i = 1; i <= WEEKS_PER_MONTH; i++) {
			path.moveTo(0, i * mCellHeight);
			path.rLineTo(mWidth, 0);
		}

		// 画竖线
		for (int i = 1; i <= DAYS_PER_WEEK; i++) {
			path.moveTo(i * mCellWidth, 0);
			path.rLineTo(0, mHeight);
		}

		mBoarderPaint.setStyle(Paint.Style.STROKE);
		mBoarderPaint.setStrokeWidth(1);
		mBoarderPaint.setColor(Color.parseColor("#FFFFFF"));

		canvas.drawPath(path, mBoarderPaint);
	}

	/**
	 * 绘制6行7列的日期文本
	 */
	private void drawCellsText(Canvas canvas) {
		for (int i = 0; i < TOTAL_DAYS; i++) {
			int dateColor = mFocusedMonthDateTextColor;

			// Priority order is today, then signed, then the neighbouring months, then the default
			// focused colour.
			if (mTodayIndex != -1 && mTodayIndex == i) {
				dateColor = mTodayTextColor;
			} else if (mSignDaysArray[i]) {
				dateColor = mSignedDateTextColor;
			} else if (isLastMonth(i)) {
				dateColor = mUnfocusedMonthDateTextColor;
			} else if (isNextMonth(i)) {
				dateColor = mUnfocusedMonthDateTextColor;
			}

			drawCellText(canvas, i, Integer.toString(mDateArray[i]), dateColor);
		}
	}

	/**
	 * 绘制单个日期文本
	 */
	private void drawCellText(Canvas canvas, int index, String text, int color) {
		// One third of the cell's smaller side; a 100×90 cell gets size 30.
		float textSize = Math.min(mCellWidth, mCellHeight) / 3;
		mDatePaint.setTextSize(textSize);
		mDatePaint.setTypeface(Typeface.SERIF);
		int x = getXByIndex(index);
		int y = getYByIndex(index);
		mDatePaint.setColor(color);

		Rect rect = new Rect();
		mDatePaint.getTextBounds(text, 0, text.length(), rect);
		int w = rect.width();
		int h = rect.height();
		// Centres the text bounds in the cell, with the baseline half the text height below the
		// middle. For index 9 with 100-wide cells, the column is 3, so cellX = 200 + (100 − w) /
		// 2.
		float cellY = (y - 1) * mCellHeight + (mCellHeight + h) / 2;
		float cellX = mCellWidth * (x - 1) + (mCellWidth - w) / 2;
		canvas.drawText(text, cellX, cellY, mDatePaint);
	}

	/**
	 * 绘制所有签到过日期的背景色
	 */
	private void drawCellsBackground(Canvas canvas) {
		for (int i = 0; i < TOTAL_DAYS; i++) {
			if (mSignDaysArray[i]) {
				int color = mSignedDateBgColor;

				drawCellBg(canvas, i, color);
			}
		}
	}

	/**
	 * 绘制单个签到过日期的背景色
	 */
	private void drawCellBg(Canvas canvas, int index, int colour) {
		int x = getXByIndex(index);
		int y = getYByIndex(index);
		mCellBgPaint.setColor(colour);
		float cx = mCellWidth * (x - 1) + mCellWidth / 2;
		float cy = mCellHeight * (y - 1) + mCellHeight / 2;
		// The radius is half the cell's smaller side less 5 pixels, which leaves a gap to the
		// borders.
		canvas.drawCircle(cx, cy, Math.min(mCellWidth, mCellHeight) / 2 - 5, mCellBgPaint);
	}

	private boolean isLastMonth(int index) {
		return index < mMonthStartIndex;
	}

	private boolean isNextMonth(int index) {
		return index > mMonthEndIndex;
	}

	private int getXByIndex(int index) {
		// One-based column; index 9 gives column 3.
		return index % DAYS_PER_WEEK + 1;
	}

	private int getYByIndex(int index) {
		// One-based row; index 9 gives row 2.
		return index / DAYS_PER_WEEK + 1;
	}
}

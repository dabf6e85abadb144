/*
 * Runs the home screen: a full-width content panel plus a sidebar that sits off-screen to the left
 * and can be dragged or animated into view. Every touch on the home view goes to a
 * VelocityTracker. ACTION_MOVE makes the sidebar follow the finger by changing its left margin.
 * ACTION_UP uses the drag distance and fling speed to snap the sidebar open or shut, through a
 * background task that steps the margin. The sidebar's layout params hold its width and current
 * margin, so initLayoutParams must run after setContentView and before any touch. The activity
 * also builds a shared image fetcher, fills in the date labels and opens other screens from button
 * handlers.
 */
package com.evnerel.edu;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnerel.tools.ImageCache;
import com.evnerel.tools.ImageFetcher;

import java.util.Calendar;
import java.util.TimeZone;

public class HomeActivity extends FragmentActivity implements View.OnTouchListener{

    private static final String TAG = HomeActivity.class.getSimpleName();

    private LinearLayout sidebarLayout;
    /**
     * Shared by the drag code, the snap task and hideSidebarNow; leftMargin runs from minus the
     * width (hidden) up to 0 (fully shown).
     */
    private LinearLayout.LayoutParams sidebarLayoutParams;
    private VelocityTracker mVelocityTracker;

    /**
     * Raw screen X of the latest down, up and move events; every drag distance is a difference of
     * two of these.
     */
    private float mDown;
    private float mUp;
    private float mMove;
    /**
     * Set once in initLayoutParams; on a 1080-pixel-wide screen it is 108, so only gestures that
     * start within 108 pixels of the left edge can open the sidebar.
     */
    private static float triggerPoint;// widthPixels/10;  scroll here to trigger sidebar
    /**
     * Pixels per second, compared with the unsigned release speed; a faster release snaps whatever
     * the drag distance.
     */
    private static final int SNAP_VELOCITY = 200;
    /**
     * Recomputed on each ACTION_UP, before the shouldShow and shouldHide checks read it.
     */
    private int velocityX = 0;
    /**
     * The target state, flipped when an animation starts rather than when it ends, so a new
     * gesture during a slide is judged against the new state.
     */
    private boolean sidebarIsShown = false;

    // image fetcher, to get image from internet
    private static ImageFetcher mImageFetcher;
    private static final String IMAGE_CACHE_DIR = "images";
    private static final float MEMORY_PERCENTAGE = 0.125f;   // percentage of memory used for image cache

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fetcher is made first; setContentView must come before setTime and initLayoutParams
        // because both look up views in the home layout.
        initImgFetcher();
        setContentView(R.layout.home);
        setTime();
        initLayoutParams();
    }

    /**
     * Builds one fetcher whose thumbnails match a history item's height, with a cache in the
     * images directory limited to an eighth of memory and registered with this activity's support
     * fragment manager; fade-in is turned off, so loaded images appear at once.
     */
    private void initImgFetcher() {
        int mThumbSize = getResources().getDimensionPixelSize(R.dimen.history_item_height);  // set thumbnail image size

        ImageCache.ImageCacheParams cacheParams  = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(MEMORY_PERCENTAGE);
        mImageFetcher = new ImageFetcher(this, mThumbSize);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageFetcher.setImageFadeIn(false);
    }

    /**
     * Returns the fetcher from the latest onCreate of this activity; it is null until one has run.
     */
    public static ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Portrait is enforced on every resume; the sidebar width and trigger point are computed
        // only once, from the width at creation.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // hide sidebar when return from the gallery/camera
        if (sidebarIsShown)
            hideSidebarNow();
    }

    /**
     * A 1080-pixel display gives a 720-pixel sidebar at leftMargin -720, fully off-screen, and a
     * trigger point of 108, while the content fills the full width at margin 0.
     */
    private void initLayoutParams() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int displayWidth = dm.widthPixels;

        sidebarLayout = (LinearLayout)findViewById(R.id.sidebar);
        sidebarLayoutParams =(LinearLayout.LayoutParams) sidebarLayout.getLayoutParams();
        sidebarLayoutParams.width = displayWidth * 2 / 3;
        triggerPoint = displayWidth / 10;
        sidebarLayoutParams.leftMargin = 0 - sidebarLayoutParams.width;
        sidebarLayout.setLayoutParams(sidebarLayoutParams);

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.content);
        LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        contentLayoutParams.width = displayWidth;
        contentLayoutParams.leftMargin = 0;
        contentLayout.setLayoutParams(contentLayoutParams);

        // Only the home view gets this listener, so sidebar gestures work only when they land on
        // it.
        findViewById(R.id.home).setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each event is added before the switch, so the release speed includes the up event
        // itself.
        acquireVelocityTracker(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDown = event.getRawX();
                break;
            case MotionEvent.ACTION_UP:
                mUp = event.getRawX();

                // The speed must be read before the tracker is recycled on the next line; the next
                // DOWN obtains a new tracker.
                toShowOrHideSidebar();

                releaseVelocityTracker();
                break;

            case MotionEvent.ACTION_MOVE:
                mMove = event.getRawX();
                isScrollToShowSidebar();
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancel drops the tracker without snapping, so the sidebar stays at whatever
                // margin the last move set.
                releaseVelocityTracker();
                break;

            default:
                break;
        }
        // Returning true consumes the whole gesture, which keeps MOVE and UP events arriving here.
        return true;
    }

    /**
     * Runs on each move with the offset from the down point: an open sidebar follows the drag, and
     * a closed one follows only if the finger went down left of triggerPoint.
     */
    private void isScrollToShowSidebar() {
        int distanceX = (int) (mMove - mDown);

        if (sidebarIsShown)
            scrollToHideSidebar(distanceX);
        else if (mDown < triggerPoint)
            scrollToShowSidebar(distanceX);

    }

    /**
     * Moves the margin from minus the width toward 0 by the drag distance, e.g. width 720 and a
     * 300-pixel drag give -420; a drag outside 1 to width keeps the old margin, but it is still
     * re-applied.
     */
    private void scrollToShowSidebar(int scrollX) {
        if (scrollX > 0 && scrollX <= sidebarLayoutParams.width)        // hidden sidebar moves to the right
            sidebarLayoutParams.leftMargin = 0 - sidebarLayoutParams.width + scrollX;
        sidebarLayout.setLayoutParams(sidebarLayoutParams);
    }

    /**
     * The margin becomes the negative drag distance, e.g. a 200-pixel leftward drag gives -200;
     * drags outside minus the width to -1 keep the old margin.
     */
    private void scrollToHideSidebar(int scrollX) {
        if (scrollX >=  0 - sidebarLayoutParams.width && scrollX < 0)
            sidebarLayoutParams.leftMargin = scrollX;
        sidebarLayout.setLayoutParams(sidebarLayoutParams);
    }


    /**
     * With width 720, a rightward drag from the edge opens the sidebar past 360 pixels or faster
     * than SNAP_VELOCITY, and otherwise slides it back shut; a leftward drag while open does the
     * reverse. Any other gesture, such as a tap, changes nothing.
     */
    private void toShowOrHideSidebar() {
        velocityX = getXScrollVelocity();

        if (wantToShowSidebar()) {
            if (shouldShowSidebar())
                showSidebar();
            else
                hideSidebar();

        } else if (wantToHideSidebar()) {
            if (shouldHideSidebar())
                hideSidebar();
            else
                showSidebar();
        }
    }

    /**
     * Button handler that toggles the sidebar with the animated slide, whatever the touch state.
     */
    public void sidebarButtonTrigger(View view) {
        if (sidebarIsShown)
            hideSidebar();
        else
            showSidebar();
    }

    private void showSidebar() {
        // The flag is set before the task starts; the step's sign, +20 here and -20 in
        // hideSidebar, gives the slide's direction.
        sidebarIsShown = true;
        new SidebarAsyncTask().execute(20);
    }

    private void hideSidebar() {
        sidebarIsShown = false;
        new SidebarAsyncTask().execute(-20);
    }

    /**
     * hide sidebar immediately, used when sidebar is not hidden but the content is expecting
     * user input, such as camera and gallery
     */
    private void hideSidebarNow() {
        sidebarIsShown = false;
        sidebarLayoutParams.leftMargin = 0 - sidebarLayoutParams.width;
        sidebarLayout.setLayoutParams(sidebarLayoutParams);
    }

    private boolean wantToShowSidebar() {
        // A rightward gesture, with up X greater than down X, that began left of triggerPoint
        // while the sidebar was closed.
        return !sidebarIsShown && mDown < triggerPoint && (mUp - mDown) > 0;
    }

    private boolean wantToHideSidebar() {
        // Any leftward gesture while the sidebar is open, wherever it started.
        return sidebarIsShown && (mUp - mDown) < 0;
    }

    private boolean shouldShowSidebar() {
        // velocityX has no sign, so only the speed of a fling is compared, not its direction.
        return mUp - mDown > sidebarLayoutParams.width / 2 || velocityX > SNAP_VELOCITY;
    }

    private boolean shouldHideSidebar() {
        return mDown - mUp > sidebarLayoutParams.width / 2 || velocityX > SNAP_VELOCITY;
    }

    /**
     * Slides the sidebar by a fixed step every 5 ms from its current margin. From -720 with step
     * 20, it publishes -700, -680 and so on through 0, then the next step overshoots to 20 and is
     * clamped back to 0.
     */
    class SidebarAsyncTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {     // speed: pixels per 5 ms

            // The margin is read when the task starts, so a slide begun after a drag continues
            // from where the finger left the sidebar.
            int sidebarLeft = sidebarLayoutParams.leftMargin;
            while (true) {
                sidebarLeft += params[0];

                // An overshoot past either end is clamped and ends the loop; that clamped value
                // goes out through onPostExecute, not publishProgress.
                if (params[0] > 0 && sidebarLeft > 0) {
                    sidebarLeft = 0;
                    break;
                }
                if (params[0] < 0 && sidebarLeft < 0 - sidebarLayoutParams.width) {
                    sidebarLeft = 0 - sidebarLayoutParams.width;
                    break;
                }
                publishProgress(sidebarLeft);

                try {
                    // The sleep paces the slide, about 20 pixels per 5 ms.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            return sidebarLeft;
        }

        @Override
        protected void onProgressUpdate(Integer... value) {
            // Runs on the UI thread and applies each intermediate margin.
            sidebarLayoutParams.leftMargin = value[0];
            sidebarLayout.setLayoutParams(sidebarLayoutParams);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Applies the clamped final margin, exactly 0 or minus the width.
            sidebarLayoutParams.leftMargin = result;
            sidebarLayout.setLayoutParams(sidebarLayoutParams);
        }
    }

    /**
     * The tracker is obtained lazily on the first event after a release, so each gesture starts
     * with an empty history.
     */
    private void acquireVelocityTracker(final MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    /**
     * obtain the X velocity of ACTION_UP
     * @return absolute X velocity in pixels per second
     */
    private int getXScrollVelocity() {
        // Units of 1000 give pixels per second, matching SNAP_VELOCITY.
        mVelocityTracker.computeCurrentVelocity(1000);  // pixels per second
        int velocity = (int) mVelocityTracker.getXVelocity();
        return Math.abs(velocity);
    }

    private void releaseVelocityTracker() {
        // The null check lets both UP and CANCEL call this; clearing the field makes the next
        // acquire obtain a new tracker.
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Click handlers named from the layout; each starts its screen with no extras.
     */
    public void goToSign(View view) {
        Intent intent = new Intent(this, SignActivity.class);
        startActivity(intent);
    }


    public void startCapture(View view) {
        Intent intent = new Intent(this, CaptureImageActivity.class);
        startActivity(intent);
    }

    private void setTime() {

        Calendar cal = Calendar.getInstance();
        // The fixed GMT+8 zone is used rather than the device zone.
        cal.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String mYear = String.valueOf(cal.get(Calendar.YEAR));          // year
        // Calendar.MONTH counts from 0, hence the +1.
        String mMonth = String.valueOf(cal.get(Calendar.MONTH) + 1);    // month
        String mDay = String.valueOf(cal.get(Calendar.DATE));
        String mDate = mYear + "年" + mMonth + "月" + mDay + "日";

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and each value is replaced by one
        // character that is appended to a fixed prefix.
        String mWday = String.valueOf(cal.get(Calendar.DAY_OF_WEEK));
        if ("1".equals(mWday)) {
            mWday = "天";
        } else if ("2".equals(mWday)) {
            mWday = "一";
        } else if ("3".equals(mWday)) {
            mWday = "二";
        } else if ("4".equals(mWday)) {
            mWday = "三";
        } else if ("5".equals(mWday)) {
            mWday = "四";
        } else if ("6".equals(mWday)) {
            mWday = "五";
        } else if ("7".equals(mWday)) {
            mWday = "六";
        }

        String weekDay = "星期" + mWday;

        TextView date_tv = (TextView)findViewById(R.id.date_tv);
        TextView week_tv = (TextView)findViewById(R.id.week_tv);
        date_tv.setText(mDate);
        week_tv.setText(weekDay);
    }

    public void showHistoryQuestions(View view) {
        Intent intent = new Intent(this, SearchHistoryActivity.class);
        startActivity(intent);
    }

    public void showUsingTips(View view) {
        Intent intent = new Intent(this, UsingTipsActivity.class);
        startActivity(intent);
    }

    public void showSignGift(View view) {
        Intent intent = new Intent(this, SignGiftActivity.class);
        startActivity(intent);
    }

    public void doLogout(View view) {
        // Only finishes this activity; no stored login data is touched here.
        finish();
    }
}

package com.evnerel.edu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evnerel.edu.task.AsyncHttpTask;
import com.evnerel.edu.task.TaskResponse;
import com.evnerel.history.Question;
import com.evnerel.tools.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lint is silenced because every SimpleDateFormat here is built without a Locale, so it uses the
 * device default.
 */
@SuppressLint("SimpleDateFormat")
public class SearchHistoryActivity extends FragmentActivity {

    private static final String TAG = "SearchHistoryActivity";

    /**
     * Index 0, 1 and 2 match both the pager pages and the section index each SearchHistoryFragment
     * receives.
     */
    private View tabs[] = new View[3];
    ViewPager mViewPager;
    int mCurrentTabPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_history);
        initLayout();
    }

    private void initLayout() {
        tabs[0] = findViewById(R.id.tab_all);
        tabs[1] = findViewById(R.id.tab_week);
        tabs[2] = findViewById(R.id.tab_month);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new SectionsPagerAdapter(
                getSupportFragmentManager()));
        // Page selection is the only place that moves the pressed state, so a swipe and a tab tap
        // update the tabs the same way.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The old tab is cleared before the new one is pressed, so re-selecting the
                // current position still leaves it pressed.
                tabs[mCurrentTabPosition].setPressed(false);
                tabs[position].setPressed(true);
                mCurrentTabPosition = position;
            }
        });

        for (int i = 0; i < 3; i++) {
            final int position = i;
            tabs[i].setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_UP switches the page. Returning true consumes every event, so
                    // the view's own touch handling never changes the pressed state set by the
                    // pager listener.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mViewPager.setCurrentItem(position);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The pressed state marks the selected tab. It is reapplied on every resume, and on the
        // first resume it marks tab 0.
        tabs[mCurrentTabPosition].setPressed(true);

    }

    public void getBack(View view) {
        finish();
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only for pages it has not created yet. The index goes
         * into the arguments so a recreated fragment still gets it.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = new SearchHistoryFragment();
            Bundle args = new Bundle();
            args.putInt(SearchHistoryFragment.ARG_SECTION_INDEX, i);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay equal to the length of tabs, or onPageSelected indexes past the array.
            return 3;
        }
    }

    /**
     * This class encapsulates the logic to synchronize histories from server
     * and cache them for latter paging. It has the following logics:
     * <ul>
     * <li>It maintains a counter which keeps track of how many questions under
     * this time period are cached. When server return a list of question, it
     * will atomically increase the counter by the number of questions in the
     * list.</li>
     * <li>It maintains a flag, which initially is set to false. After first
     * synchronization, this flag will be set to true no matter if the
     * synchronization operation succeeds. Only when this flag is true is it
     * possible for synchronization logic to decide if there is any more data
     * waiting to be fetched from server.</li>
     * <li>When trying to fetch more data we compare the total number of data
     * (from server) and the number of cached data (here); if the latter is less
     * than the former, then we try to cache more data from server, otherwise we
     * don't.</li>
     * <li>When trying to cache more data, we compute the date span and page
     * number for the query.</li>
     * </ul>
     */
    static class HistorySyncher {
        /**
         * Task to synchronize histories from server.
         */
        private AsyncHttpTask mSyncHisTask;
        /**
         * Start time of the date span that this syncher is trying to fetch.
         */
        private String mStartTime;
        /**
         * End time of the date span that this syncher is trying to fetch.
         */
        private String mEndTime;
        /**
         * The serial number of current page from which we should try to fetch
         * data.
         */
        private int curPageNum = 1;
        /**
         * The page size that we use when fetching data from server.
         */
        private final int mPageSize = 5;

        /**
         * The total number of questions from server in this date span.
         */
        private int mTotalQuestionNum;
        /**
         * The total number of questions of this syncher that we have synced
         * locally. This number is maintained by the syncher itself.
         */
        private AtomicInteger mSyncedNum = new AtomicInteger(0);
        /**
         * The flag to indicate if a synchronization operation is in progress now.
         */
        private boolean mIsSyncing = false;
        /**
         * The flag to indicate if this syncher has carried out at least one
         * synchronization operation.
         */
        private boolean mHasSynced = false;
        /**
         * The handler for callbacks.
         */
        private Callback mCallback;

        /**
         * @param endTime
         * the end of the date span to fetch; the span starts one year earlier
         */
        public HistorySyncher(Date endTime, Callback callback) {

            // The server takes seconds, so milliseconds are truncated: 5,999 ms becomes "5".
            mEndTime = String.valueOf(endTime.getTime() / 1000);
            Calendar c = Calendar.getInstance();
            c.setTime(endTime);
            // Calendar does the year step, so leap years need no special handling. The span is
            // always one year ending at endTime.
            c.add(Calendar.YEAR, -1);
            mStartTime = String.valueOf(c.getTime().getTime() / 1000);
            Log.d(TAG, "History date sync from: " + c.getTime() + " to: "
                    + endTime);
            mCallback = callback;
        }

        /**
         * Before the first response this is always true, so the first request always goes out.
         * After it, a total of 12 with 5 per page gives pages of 5, 5 and 2; at 12 synced of 12 it
         * turns false. If the first request fails, both counts stay 0 and no further request is
         * made.
         */
        private boolean hasMoreSyncData() {
            return !mHasSynced || mSyncedNum.get() < mTotalQuestionNum;
        }

        private void synchronizeFromServer() {
            Log.d(TAG, "synchronizeFromServer called.");
            
            // onScroll fires many times while the list bottom is visible; this flag lets only one
            // request be in flight.
            if(mIsSyncing){
                return;
            }
            mIsSyncing = true;
            // make sure sync task is running in background
            mSyncHisTask = new AsyncHttpTask(AsyncHttpTask.TaskType.SYN_HIS, new AsyncHttpTask.TaskCallback() {

                @Override
                public void processTaskResult(TaskResponse taskResponse) {
                    // Set before the result check, so even a failed response counts as the first
                    // sync for hasMoreSyncData.
                    mHasSynced = true;
                    if ("ok".equals(taskResponse.getResult())) {
                        Log.d(TAG, "synchronize from server successfully.");
                        if (taskResponse.getQuestionList() != null) {
                            /*
                             * save number of questions within the target time
                             * period for future paging
                             */
                            mTotalQuestionNum = taskResponse.getQuestNum();
                            // The total is overwritten with the server's latest count each time,
                            // while the synced count only grows by the size of each page received.
                            mSyncedNum.getAndAdd(taskResponse.getQuestionList().size());
                            // The page advances only when it arrives, so a failed page is asked
                            // for again on the next scroll.
                            curPageNum++; // increment page number for future data query
                            mCallback.done(taskResponse.getQuestionList());
                        }
                    } else {
                        Log.d(TAG, "synchronize from server failed.");
                    }
                    // Cleared and reported on success and failure alike, so the loading bar is
                    // always hidden again.
                    mIsSyncing = false;
                    mCallback.endSync();
                }
            });
            Log.d(TAG, "Synchronize From Server");
            // beginSync runs before the request is executed, so the loading bar shows before any
            // endSync can hide it.
            mCallback.beginSync();
            Log.d(TAG, "mPageSize;" + mPageSize + " curPageNum:" + curPageNum);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("type", MyApp.getInstance().getLoginType());
            params.put("id", MyApp.getInstance().getId());
            params.put("start_date", mStartTime);
            params.put("end_date", mEndTime);
            params.put("page_size", String.valueOf(mPageSize));
            params.put("page_num", String.valueOf(curPageNum));
            mSyncHisTask.execute(params);

        }

        private void cancel() {
            if (mSyncHisTask != null) {
                mSyncHisTask.cancel(true);
            }
        }

        /**
         * This interface is for callbacks of syncher.
         */
        public interface Callback {
            /**
             * Called when the syncher finishes a synchronization operation
             * successfully.
             * 
             * @param list
             *            the list of newly fetched questions.
             */
            public void done(List<Question> list);

            /**
             * Called when a synchronize operation starts.
             */
            public void beginSync();

            /**
             * Called when a synchronize operation ends.
             */
            public void endSync();
        }
    }

    /**
     * Binds image URLs through the shared image fetcher and tags each row with its data map.
     */
    static class HistoryListAdapter extends SimpleAdapter {

        public HistoryListAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource, String[] from,
                int[] to) {
            super(context, data, resource, from, to);
            this.setViewBinder(new ViewBinder() {

                @Override
                public boolean setViewValue(View view, Object data,
                        String textRepresentation) {
                    boolean handled = false;
                    // Non-image views return false, so SimpleAdapter's default binding sets their
                    // text.
                    if (view instanceof ImageView) {
                        ImageView iv = (ImageView) view;
                        HomeActivity.getImageFetcher().loadImage(data, iv);
                        handled = true;
                    }
                    return handled;
                }
            });
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // The tag carries the whole row map, including the question id that is not bound to
            // any view. The click listener reads it back from the tag.
            v.setTag(getItem(position));
            return v;
        }

    }

    public static class SearchHistoryFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        public static final String ARG_SECTION_INDEX = "section_index";

        private int mSectionIndex = 0;

        private ListView mQuestionListView = null;
        private ProgressBar mLoadingBar;
        private View mEmptyView = null;
        private TextView mFooterTextView;

        /**
         * Stores questions in right order.
         */
        private TreeSet<Question> mQuestions = new TreeSet<Question>();
        /**
         * A new syncher is created each time the view is created, so paging restarts at page 1.
         */
        private HistorySyncher mSyncher;
        /**
         * The list data that renders items on {@code ListView}.
         */
        private ArrayList<HashMap<String, Object>> mListViewData = new ArrayList<HashMap<String, Object>>();
        private HistoryListAdapter mHistoryListAdapter;

        private static final String KEY_QUESTION_TIME = "time";
        private static final String KEY_QUESTION_IMG = "img";
        private static final String KEY_QUESTION_ID = "id";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // 0 shows all histories, 1 those up to a week ago, and 2 those up to a month ago. Any
            // other value falls back to now.
            mSectionIndex = getArguments().getInt(ARG_SECTION_INDEX);
            View rootView = inflater.inflate(
                    R.layout.search_history_fragment, container, false);
            mQuestionListView = (ListView) rootView
                    .findViewById(R.id.question_list);
            mLoadingBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
            mEmptyView = rootView.findViewById(R.id.empty_view);
            mQuestionListView.setEmptyView(mEmptyView);

            View mFooterView = getLayoutInflater(null).inflate(
                    R.layout.history_list_footer, null);
            mFooterTextView = (TextView) mFooterView.findViewById(R.id.foot_text);
            // The footer is added before setupListView sets the adapter, as older ListView
            // versions require. It is not selectable, so clicks never reach it without a tag.
            mQuestionListView.addFooterView(mFooterView, null, false);
            setupHistorySyncer();
            setupListView();
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (mSyncher != null) {
                mSyncher.cancel();
            }
        }

        private void setupHistorySyncer() {
            Date endTime;
            switch (mSectionIndex) {
                case 0: // histories up to now
                    endTime = new Date();
                    break;
                case 1: // histories up to one week ago
                    endTime = DateUtil.getWeekAgo();
                    break;
                case 2:
                    endTime = DateUtil.getMonthAgo();
                    break;
                default:
                    endTime = new Date();
                    break;
            }
            mSyncher = new HistorySyncher(endTime,
                    new HistorySyncher.Callback() {

                        @Override
                        public void done(List<Question> list) {
                            // The TreeSet orders and drops repeats by Question's natural ordering,
                            // so pages arriving in any order still display sorted.
                            mQuestions.addAll(list);
                            updateListView();
                            updateFooters();
                        }

                        @Override
                        public void beginSync() {
                            mLoadingBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void endSync() {
                            mLoadingBar.setVisibility(View.GONE);
                        }
                    });
            if (mSyncher.hasMoreSyncData()) {
                mSyncher.synchronizeFromServer();
            }
        }

        private void setupListView() {
            String[] from = new String[] { KEY_QUESTION_TIME, // String
                    KEY_QUESTION_IMG // String
            };
            int[] to = new int[] { R.id.question_time, R.id.question_img };
            mHistoryListAdapter = new HistoryListAdapter(getActivity(), mListViewData,
                    R.layout.history_item, from, to);
            mQuestionListView.setAdapter(mHistoryListAdapter);
            mQuestionListView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(
                                AdapterView<?> parent,
                                View view,
                                int position,
                                long id
                        
                        ) {
                            Map<String, Object> data = (Map<String, Object>) view
                                    .getTag();
                            String questionId = (String) data
                                    .get(SearchHistoryFragment.KEY_QUESTION_ID);
                            String questionImgUrl = (String) data
                                    .get(SearchHistoryFragment.KEY_QUESTION_IMG);
                            Intent intent = new Intent(getActivity(),
                                    SolutionsActivity.class);
                            intent.putExtra("is_from_history",
                                    true);
                            intent.putExtra(
                                    "history_question_id",
                                    questionId);
                            intent.putExtra(
                                    "history_img_url",
                                    questionImgUrl);
                            startActivity(intent);
                        }
                    });
            mQuestionListView
                    .setOnScrollListener(new AbsListView.OnScrollListener() {

                        @Override
                        public void onScrollStateChanged(AbsListView view,
                                int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView view,
                                int firstVisibleItem, int visibleItemCount,
                                int totalItemCount) {
                            // totalItemCount includes the footer, so this fires once the footer
                            // row is visible. It also fires on a short list that fits the screen.
                            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                                if (mSyncher.hasMoreSyncData()) {
                                    Log.d(TAG, "Trigger load more.");
                                    mSyncher.synchronizeFromServer();
                                }
                            }
                        }
                    });
        }

        private void updateListView() {
            ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
            Date date = new Date();
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy\u5e74MM\u6708dd\u65e5 HH:mm:ss");
            for (Question question : mQuestions) {
                try {
                    // If parsing fails, the item shows the date of the previous entry, or the
                    // current time for the first one.
                    date = parser.parse(question.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put(KEY_QUESTION_ID, question.getId());
                item.put(KEY_QUESTION_TIME, formatter.format(date));
                item.put(KEY_QUESTION_IMG, question.getImgUrl());
                data.add(item);
            }

            // The list is cleared and refilled in place because the adapter holds this same list
            // instance.
            mListViewData.clear();
            mListViewData.addAll(data);
            
            mHistoryListAdapter.notifyDataSetChanged();
        }

        private void updateFooters() {
            // After each page, the footer shows whether scrolling can still load more.
            if (mSyncher.hasMoreSyncData()) {
                mFooterTextView.setText(R.string.load_more);
            } else {
                mFooterTextView.setText(R.string.no_more);
            }
        }
    }
}

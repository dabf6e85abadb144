/*
 * Robolectric tests that drive the photo-search flow through the hosted app: `host` logs in,
 * records the requests the app sends to its test server, steps to the next activity or intent and
 * moves the clock, while `folder` gives scratch files. `captureWithCamera` and `openCaptureScreen`
 * bring each camera test to a live `SolutionsActivity`. The other tests start that screen straight
 * from a `questionPhotoPath` extra. The checks cover upload and sign requests, wrap-around paging,
 * the history database, gallery copying, the image browser's gestures, a failed upload and the
 * drag threshold.
 */
package com.evnerel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evnerel.history.HistoryDBHelper;
import com.evnerel.history.Question;
import com.evnerel.imagebrowser.ImageBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SolutionsTest extends HostedAppTestBase {

    /** The device's media store, as far as a file handed to the camera app asks it: the file keeps its Uri. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Returning true reports the provider as loaded.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Logs in and taps the home screen's capture link. */
    private Activity openCaptureScreen() {
        HomeActivity home = host.loginWithQQ();
        AppHost.clickText(home, "拍照搜题");
        return host.next();
    }

    private SolutionsActivity captureWithCamera() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Activity capture = openCaptureScreen();
        AppHost.click(capture, R.id.capture_confirm);
        Intent camera = host.nextIntent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // No camera app runs, so the test writes the photo itself at the `EXTRA_OUTPUT` path the
        // app asked the camera to fill.
        Uri output = (Uri) camera.getExtras().get(MediaStore.EXTRA_OUTPUT);
        AppHost.writePhoto(new File(output.getPath()));
        // The result comes back with a null data intent, so the screen can only find the photo
        // through the output Uri it chose.
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(capture.isFinishing());
        return (SolutionsActivity) host.next();
    }

    /**
     * Returns the index of the single indicator whose drawable was made from `indicator_selected`,
     * or -1 if none is; it fails if a second selected indicator turns up.
     */
    private int indicatorSelected(SolutionsActivity solutions) {
        ViewGroup indicators = solutions.findViewById(R.id.solution_indicators);
        int selected = -1;
        for (int i = 0; i < indicators.getChildCount(); i++) {
            Object drawable = shadowOf(((ImageView) indicators.getChildAt(i)).getDrawable()).getCreatedFromResId();
            if (drawable.equals(R.drawable.indicator_selected)) {
                assertEquals("one indicator selected", -1, selected);
                selected = i;
            }
        }
        return selected;
    }

    @Test
    public void capturedPhotoIsUploadedSolvedPagedSignedAndKeptInHistory() throws Exception {
        SolutionsActivity solutions = captureWithCamera();
        // The upload request is expected to carry the provider of the QQ login.
        String upload = host.request("/upload");
        assertTrue(upload, upload.contains("type=qq"));
        host.request("/sign?type=qq");
        ViewPager pager = solutions.findViewById(R.id.show_solutions_pager);
        // Waits until the pager has an adapter and at least one inflated page, so the page lookups
        // below find a child.
        host.await(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
        // The sign request carries today's date as yyyy-MM-dd.
        assertTrue(host.request("/sign").contains("date=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())));

        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((ViewGroup) solutions.findViewById(R.id.solution_indicators)).getChildCount());
        assertEquals(View.GONE, solutions.findViewById(R.id.loading_animation_holder).getVisibility());
        WebView page = (WebView) pager.getChildAt(0).findViewById(R.id.solution_web_view);
        // The first page's web view was loaded with HTML that holds this solution text.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("25 × 4"));

        // "Previous" on page 0 wraps to the last page, 4; "next" then wraps back to 0, and a
        // second "next" moves to 1, with the selected indicator following each step.
        AppHost.clickText(solutions, "上一个");
        assertEquals(4, pager.getCurrentItem());
        assertEquals(4, indicatorSelected(solutions));
        AppHost.clickText(solutions, "下一个");
        assertEquals(0, pager.getCurrentItem());
        AppHost.clickText(solutions, "下一个");
        assertEquals(1, indicatorSelected(solutions));

        List<Question> history = HistoryDBHelper.readHistoryQuestions(host.app);
        assertEquals(1, history.size());
        Question kept = history.get(0);
        // The question id is whatever follows `qid=` in the search request.
        String questionId = host.request("/search?qid=").substring("/search?qid=".length());
        assertEquals(questionId, kept.getId());
        // Worked example: id "20261201T0800000001" gives its first 15 chars "20261201T080000", and
        // dropping "T" leaves the 14-digit time "20261201080000".
        assertEquals(questionId.substring(0, 15).replace("T", ""), kept.getTime());
        assertTrue(new File(kept.getImgPath()).length() > 0);
        assertTrue(new File(kept.getAnsPath()).length() > 0);
        assertTrue(kept.getImgPath().endsWith("/edu/" + kept.getTime() + ".img"));

        // a new system setting, such as the font size, makes the screen anew: it shows the solutions again
        SolutionsActivity again = (SolutionsActivity) host.controller(solutions).recreate().get();
        ViewPager pagerAgain = again.findViewById(R.id.show_solutions_pager);
        host.await(() -> pagerAgain.getAdapter() != null && pagerAgain.getChildCount() > 0);
        assertEquals(5, pagerAgain.getAdapter().getCount());
    }

    @Test
    public void galleryPhotoIsCopiedAndTheBrowserZoomsPansAndClosesOnTap() throws Exception {
        Activity capture = openCaptureScreen();
        AppHost.click(capture, R.id.capture_gallery);
        Intent pick = host.nextIntent();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = folder.newFile("picked.png");
        AppHost.writePhoto(picked);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Opening this content Uri through the resolver now yields the picked file's bytes.
        shadowOf(host.app.getContentResolver()).registerInputStream(uri, new FileInputStream(picked));
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        SolutionsActivity solutions = (SolutionsActivity) host.next();
        String path = solutions.getIntent().getStringExtra("questionPhotoPath");
        // The path handed to the solutions screen names a copy of the same length as the picked
        // file.
        assertEquals(picked.length(), new File(path).length());

        solutions.findViewById(R.id.question_photo).performClick();
        Activity browse = host.next();
        assertTrue(browse instanceof BrowseImageActivity);
        ImageBrowser browser = browse.findViewById(R.id.displayImg);
        host.await(() -> browser.getWidth() > 0);
        // The image matrix after fitting is the baseline for the zoom check.
        float[] fitted = values(browser);

        long t = 0;
        AppHost.touch(browser, MotionEvent.ACTION_DOWN, t, 100, 200);
        // The second finger goes down as pointer index 1, shifted into the action's index bits.
        AppHost.touch(browser, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t += 10, 100, 200, 200, 200);
        // The fingers start 100 px apart (100 and 200) and each step moves each one 20 px outward,
        // ending at 0 and 300, which is three times the start spread.
        for (int i = 1; i <= 5; i++) {
            AppHost.touch(browser, MotionEvent.ACTION_MOVE, t += 20, 100 - 20 * i, 200, 200 + 20 * i, 200);
        }
        AppHost.touch(browser, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t += 10, 0, 200, 300, 200);
        AppHost.touch(browser, MotionEvent.ACTION_UP, t += 10, 0, 200);
        float[] zoomed = values(browser);
        assertTrue("zoomed in", zoomed[Matrix.MSCALE_X] > fitted[Matrix.MSCALE_X] * 1.5f);

        // A slow pan (a move every 100 ms) of 5×10 = 50 px in x and 5×6 = 30 px in y must shift
        // the translation by the same amounts, within 1 px, with no glide added.
        AppHost.touch(browser, MotionEvent.ACTION_DOWN, t += 1000, 100, 100);
        for (int i = 1; i <= 5; i++) {
            AppHost.touch(browser, MotionEvent.ACTION_MOVE, t += 100, 100 + 10 * i, 100 + 6 * i);
        }
        AppHost.touch(browser, MotionEvent.ACTION_UP, t += 100, 150, 130);
        float[] panned = values(browser);
        assertEquals(zoomed[Matrix.MTRANS_X] + 50, panned[Matrix.MTRANS_X], 1f);
        assertEquals(zoomed[Matrix.MTRANS_Y] + 30, panned[Matrix.MTRANS_Y], 1f);

        // a fling along x alone glides on after the finger leaves
        AppHost.touch(browser, MotionEvent.ACTION_DOWN, t += 1000, 100, 100);
        // Moves of 40 px per 10 ms carry the finger 200 px. After 3 s of clock time the
        // translation must have grown by more than 500, so at least 300 px beyond the finger's own
        // travel.
        for (int i = 1; i <= 5; i++) {
            AppHost.touch(browser, MotionEvent.ACTION_MOVE, t += 10, 100 + 40 * i, 100);
        }
        AppHost.touch(browser, MotionEvent.ACTION_UP, t += 10, 300, 100);
        host.advance(3000);
        float[] flung = values(browser);
        assertTrue("glided " + (flung[Matrix.MTRANS_X] - panned[Matrix.MTRANS_X]), flung[Matrix.MTRANS_X] > panned[Matrix.MTRANS_X] + 200 + 300);
        assertEquals(panned[Matrix.MTRANS_Y], flung[Matrix.MTRANS_Y], 1f);

        // A 50 ms touch with no movement counts as a tap, and within 500 ms it finishes the
        // browser.
        AppHost.touch(browser, MotionEvent.ACTION_DOWN, t += 1000, 100, 100);
        AppHost.touch(browser, MotionEvent.ACTION_UP, t += 50, 100, 100);
        host.advance(500);
        assertTrue("a tap closes the browser", browse.isFinishing());
    }

    /**
     * Copies the image's 3×3 matrix into nine floats, indexed by `Matrix` constants such as
     * `MSCALE_X` and `MTRANS_X`.
     */
    private static float[] values(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void failedUploadShowsItsToastAndTheEmptyView() throws Exception {
        host.loginWithQQ();
        // With the server stopped before the screen starts, the upload cannot succeed.
        host.stopServer();
        File photo = folder.newFile("q.png");
        AppHost.writePhoto(photo);
        SolutionsActivity solutions = host.start(new Intent(host.app, SolutionsActivity.class)
                .putExtra("questionPhotoPath", photo.getPath()));
        host.await(() -> solutions.findViewById(R.id.no_solutions_holder).getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片上传失败："));
        assertEquals(View.GONE, solutions.findViewById(R.id.loading_animation_holder).getVisibility());
        // A failed upload adds nothing to history.
        assertTrue(HistoryDBHelper.readHistoryQuestions(host.app).isEmpty());
    }

    @Test
    public void dragOnTheSolutionsAreaPullsItUpAndDownPastTenPixels() throws Exception {
        host.loginWithQQ();
        File photo = folder.newFile("q.png");
        AppHost.writePhoto(photo);
        SolutionsActivity solutions = host.start(new Intent(host.app, SolutionsActivity.class)
                .putExtra("questionPhotoPath", photo.getPath()));
        View drag = solutions.findViewById(R.id.drag_area);
        View area = solutions.findViewById(R.id.solutions_area);
        Object before = area.getLayoutParams();

        // Dragging up from 300 to 290 is 10 px, and the identity check shows the area's layout
        // params object is left in place.
        AppHost.touch(drag, MotionEvent.ACTION_DOWN, 0, 50, 300);
        AppHost.touch(drag, MotionEvent.ACTION_UP, 10, 50, 290);
        assertTrue("10 pixels change nothing", area.getLayoutParams() == before);

        // Dragging up by 11 px (300 to 289) drops the rule that keeps the area below the photo,
        // hides the top controls and shows the bottom ones.
        AppHost.touch(drag, MotionEvent.ACTION_DOWN, 20, 50, 300);
        AppHost.touch(drag, MotionEvent.ACTION_UP, 30, 50, 289);
        RelativeLayout.LayoutParams up = (RelativeLayout.LayoutParams) area.getLayoutParams();
        assertEquals(0, up.getRule(RelativeLayout.BELOW));
        assertEquals(View.GONE, solutions.findViewById(R.id.control_top).getVisibility());
        assertEquals(View.VISIBLE, solutions.findViewById(R.id.control_bottom).getVisibility());

        // From the pulled-up state, a 10 px drag down (300 to 310) puts the area back below the
        // photo and brings the top controls back.
        AppHost.touch(drag, MotionEvent.ACTION_DOWN, 40, 50, 300);
        AppHost.touch(drag, MotionEvent.ACTION_UP, 50, 50, 310);
        RelativeLayout.LayoutParams down = (RelativeLayout.LayoutParams) area.getLayoutParams();
        assertEquals(R.id.question_photo, down.getRule(RelativeLayout.BELOW));
        assertEquals(View.VISIBLE, solutions.findViewById(R.id.control_top).getVisibility());
        assertNotEquals(View.VISIBLE, solutions.findViewById(R.id.control_bottom).getVisibility());
    }
}

/*
 * Shows one photo in an ImageBrowser. When the extras flag a history entry, the photo is loaded by
 * URL through the home screen's image fetcher; otherwise it is decoded from a local file path. A
 * single confirmed tap finishes the activity, and zoom and pan reports are only logged.
 */
package com.evnerel.edu;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.evnerel.imagebrowser.ImageBrowser;
import com.evnerel.imagebrowser.ImageBrowserListener;

/**
 * Shows the question photo full screen, to zoom and pan; a tap closes it.
 */
public class BrowseImageActivity extends Activity {

    private static final String TAG = "BrowseImageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_image);

        ImageBrowser imageBrowser = (ImageBrowser) findViewById(R.id.displayImg);
        Bundle extras = getIntent().getExtras();
        // The intent must carry extras, since getExtras() returns null without any. A missing flag
        // counts as false, so callers that pass only "dir" get the local-file branch.
        if (extras.getBoolean("is_from_history", false)) {
            HomeActivity.getImageFetcher().loadImage(extras.getString("img_url"), imageBrowser);
        } else {
            imageBrowser.setImageBitmap(BitmapFactory.decodeFile(extras.getString("dir")));
        }

        imageBrowser.setListener(new ImageBrowserListener() {
            @Override
            public void onScale(float scale) {
                Log.d(TAG, "scale: " + scale);
            }

            @Override
            public void onPosition(float x, float y) {
                Log.d(TAG, "position: " + x + ", " + y);
            }

            @Override
            public void onTouch(float x, float y) {
                // onTouch comes from onSingleTapConfirmed, so a drag, pinch or double tap leaves
                // the screen open.
                finish();
            }
        });
    }
}

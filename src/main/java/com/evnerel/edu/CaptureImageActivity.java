/*
 * Gets a question photo into a new millisecond-named file under the capture folder, then starts
 * SolutionsActivity with that file's path and finishes. The photo arrives either from the camera
 * app, which is handed the file, or from a gallery pick, whose bytes are copied into the file.
 * mPhotoPath links request and result: takePhoto sets it before the camera starts, and
 * onActivityResult reads it back. For a gallery pick, onActivityResult replaces it with the copy's
 * path.
 */
package com.evnerel.edu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evnerel.tools.FileUtil;
import com.evnerel.tools.OneClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes the question photo with the camera app, or picks one from the gallery, into a file under
 * FileUtil.CURRENT_PATH, then hands its path to SolutionsActivity.
 */
public class CaptureImageActivity extends Activity {

    private static final String TAG = "CaptureImageActivity";
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final String PHOTO_DIR = FileUtil.CURRENT_PATH + "/edu/capture";

    /**
     * Path of the file expected to hold the photo. It is null until a camera request starts, or
     * after a gallery copy fails.
     */
    private String mPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_image);

        findViewById(R.id.capture_confirm).setOnClickListener(new OneClickListener() {
            @Override
            public void oneClick(View v) {
                takePhoto();
            }
        });
        findViewById(R.id.capture_gallery).setOnClickListener(new OneClickListener() {
            @Override
            public void oneClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_GALLERY);
            }
        });
        findViewById(R.id.capture_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void takePhoto() {
        File photo = newPhotoFile();
        mPhotoPath = photo.getPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera app write the photo into this file. For that reason
        // onActivityResult checks that the file exists rather than reading the returned data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private File newPhotoFile() {
        File dir = new File(PHOTO_DIR);
        dir.mkdirs();
        return new File(dir, System.currentTimeMillis() + ".jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed request leaves the screen open, so the user can try again.
        if (resultCode != RESULT_OK) {
            return;
        }
        // For a camera result, mPhotoPath already names the file handed to the camera, so only a
        // gallery pick needs copying.
        if (requestCode == REQUEST_GALLERY) {
            mPhotoPath = copyPicked(data == null ? null : data.getData());
        }
        // The existence check also catches a camera that returned OK without writing the file, and
        // a gallery copy that gave no path.
        if (mPhotoPath == null || !new File(mPhotoPath).exists()) {
            Toast.makeText(this, "没有拿到照片", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SolutionsActivity.class);
        intent.putExtra("questionPhotoPath", mPhotoPath);
        startActivity(intent);
        finish();
    }

    /**
     * Reads the whole picked image into memory, then writes it in one call to a new capture file
     * and returns its path. It returns null when there is no URI or reading fails.
     */
    private String copyPicked(Uri uri) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            File photo = newPhotoFile();
            FileUtil.writeFile(photo.getPath(), out.toByteArray(), 0, out.size());
            return photo.getPath();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot read the picked photo " + uri, e);
            return null;
        }
    }
}

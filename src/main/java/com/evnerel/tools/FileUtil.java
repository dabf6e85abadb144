package com.evnerel.tools;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * The external storage directory, where the app keeps its files.
     */
    public static final String CURRENT_PATH = Environment.getExternalStorageDirectory().getPath();

    /**
     * Writes length bytes of data from offset into the file at path, making missing folders.
     */
    public static void writeFile(String path, byte[] data, int offset, int length) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.e(TAG, "Cannot make folder " + parent);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data, offset, length);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + path, e);
        }
    }
}

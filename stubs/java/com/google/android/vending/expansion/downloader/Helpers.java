// Small working replacement for the Play expansion-file helpers: names an expansion file, gives
// its path in shared storage and checks that it is there with the expected size.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

    /** The expansion file's name: main.<version>.<package>.obb, or patch. for a patch file. */
    public static String getExpansionAPKFileName(Context context, boolean main, int version) {
        return (main ? "main." : "patch.") + version + "." + context.getPackageName() + ".obb";
    }

    /** The expansion file's full path under Android/obb/<package>/. */
    public static String generateSaveFileName(Context context, String fileName) {
        return Environment.getExternalStorageDirectory() + File.separator + "Android/obb/"
                + context.getPackageName() + File.separator + fileName;
    }

    /** True when the file is there with exactly that size; a mismatch is deleted only when asked. */
    public static boolean doesFileExist(Context context, String fileName, long size, boolean deleteOnMismatch) {
        File file = new File(generateSaveFileName(context, fileName));
        if (!file.exists()) {
            return false;
        }
        if (file.length() == size) {
            return true;
        }
        if (deleteOnMismatch) {
            file.delete();
        }
        return false;
    }
}

/*
 * Creates a file inside a folder, making any missing folders first, and reports an I/O failure to
 * Crashlytics and the app log instead of throwing.
 */
package elritec.apps.oneminute.util;

import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    /**
     * Returns null only on IOException. An existing file is returned as it is, because
     * createNewFile leaves it untouched.
     */
    public static @Nullable File createFolderAndFile(File parent, String filename) {
        parent.mkdirs();
        File file = new File(parent, filename);
        try {
            file.createNewFile();
        }
        catch (IOException e) {
            Crashlytics.log("Failed to create file " + filename + " in " + parent.getAbsolutePath() + e);
            Logger.error("Failed to create file " + filename + " in " + parent.getAbsolutePath(), e);

            file = null;
        }
        return file;
    }
}

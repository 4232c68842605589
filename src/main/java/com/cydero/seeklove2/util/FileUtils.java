package com.cydero.seeklove2.util;

import java.io.File;
import java.util.Locale;

public class FileUtils {

    /**
     * Total size in bytes of all files under the directory (or of the file itself).
     */
    public static long getFolderSize(File file) {
        if (!file.isDirectory()) {
            // A missing path gives 0 here, because File.length returns 0.
            return file.length();
        }
        long size = 0;
        // listFiles returns null for an unreadable directory, which then counts as 0.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * Formats a byte count with one decimal: "0.0KB", "12.5MB", "1.2GB".
     */
    public static String formatSize(long size) {
        // Example: 1536 gives "1.5KB" and 0 gives "0.0KB". Under 1 KB still shows in KB.
        double kb = size / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.US, "%.1fKB", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format(Locale.US, "%.1fMB", mb);
        }
        return String.format(Locale.US, "%.1fGB", mb / 1024.0);
    }

    /**
     * Deletes everything inside each directory; the directories themselves stay. Null entries
     * and missing directories are skipped.
     */
    public static void clearDirectories(File... dirs) {
        for (File dir : dirs) {
            if (dir == null) {
                continue;
            }
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    // The child's contents go first, because File.delete fails on a non-empty
                    // directory. For a plain file, listFiles returns null and it is just deleted.
                    clearDirectories(child);
                    child.delete();
                }
            }
        }
    }
}

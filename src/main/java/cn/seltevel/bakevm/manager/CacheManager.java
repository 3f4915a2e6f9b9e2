/*
 * Reports and clears the app's cache. The internal cache dir and, when present, the external one
 * are walked recursively, and their file sizes are summed into a readable string. Clearing empties
 * both dirs but keeps the dirs themselves.
 */
package cn.seltevel.bakevm.manager;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Size and clearing of the app's cache dirs (internal and external).
 */
public class CacheManager {

    public static String getTotalCacheSize(Context context) {
        long size = 0;
        for (File dir : cacheDirs(context)) {
            size += sizeOf(dir);
        }
        return formatSize(size);
    }

    public static void clearAllCache(Context context) {
        for (File dir : cacheDirs(context)) {
            deleteContents(dir);
        }
    }

    /**
     * The external cache dir is null when no external storage is mounted.
     */
    private static File[] cacheDirs(Context context) {
        File external = context.getExternalCacheDir();
        // Leaving out the null external dir keeps sizeOf and deleteContents from receiving null.
        return external == null ? new File[]{context.getCacheDir()} : new File[]{context.getCacheDir(), external};
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file (or an unreadable path), which ends the
        // recursion with that file's length.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Children are emptied first because File.delete fails on a non-empty directory.
            deleteContents(child);
            child.delete();
        }
    }

    private static String formatSize(long size) {
        // For example, 1536 bytes gives 1.5 → "1.5KB", 500 bytes gives under 1 → "0K", and 5242880
        // bytes gives 5120 KB → "5.0MB". Locale.US keeps the decimal point a dot.
        double kb = size / 1024.0;
        if (kb < 1) {
            return "0K";
        }
        if (kb < 1024) {
            return String.format(Locale.US, "%.1fKB", kb);
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            return String.format(Locale.US, "%.1fMB", mb);
        }
        return String.format(Locale.US, "%.1fGB", mb / 1024);
    }
}

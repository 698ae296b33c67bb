package com.selrerel.utils;

import android.util.Log;

import java.io.File;

public class FileUtils
{
    private static final String TAG = "FileUtils";

    // Deletes all files and subdirectories under dir.
    // Returns true if all deletions were successful. If a deletion fails, the method stops attempting to delete and returns false.
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children == null) {
                return false;
            }

            // Contents go first because File.delete() removes only empty directories.
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The file, or the now empty directory, is deleted
        Log.e(TAG, "Deleting file " + dir.getAbsolutePath());
        // A failure anywhere below stops the walk early, and whatever was already deleted stays
        // deleted.
        return dir.delete();
    }
}

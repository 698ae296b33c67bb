// Stand-in for the GearVR framework: file-name helpers.
package org.gearvrf.utility;

import android.net.Uri;

import java.io.File;

public class FileNameUtils {
    /** The last segment of a URL's path (without its query), or the name of a file path. */
    public static String getFilename(String path) {
        if (path.matches("^[a-zA-Z]+://.*")) {
            String segment = Uri.parse(path).getLastPathSegment();
            return segment == null ? "" : segment;
        }
        return new File(path).getName();
    }
}

// Stand-in for the platform's file helper: a local file path is refused when it climbs out of its folder.
package kd.bos.util;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public final class FileUtils {

    private FileUtils() {
    }

    public static String checkFileUrl(String path) {
        for (String part : path.replace('\\', '/').split("/")) {
            if ("..".equals(part)) {
                throw new KDException(new ErrorCode("Invalid Path!", "the path leaves its folder: " + path));
            }
        }
        return path;
    }
}

// Stand-in for the platform's file service: the extensions its preview serves (those it needs not convert).
package kd.bos.fileservice.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class FileUtil {

    public static final Set<String> TEXT_EXT = new HashSet<>(Arrays.asList("txt", "log", "csv", "xml", "json", "md",
            "ini", "properties", "sql", "yml", "yaml"));
    public static final Set<String> IMAGE_EXT = new HashSet<>(Arrays.asList("png", "jpg", "jpeg", "jpe", "jfif", "gif",
            "bmp", "webp", "svg"));

    private FileUtil() {
    }

    public static boolean isExtExist(String ext) {
        String e = ext == null ? "" : ext.toLowerCase(Locale.ENGLISH);
        return "pdf".equals(e) || TEXT_EXT.contains(e) || IMAGE_EXT.contains(e);
    }
}

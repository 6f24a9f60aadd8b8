// Stand-in for the platform's attachment helper.
package kd.bos.servicehelper;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.HostSettings;

public final class AttachmentServiceHelper {

    private static final String SPECIAL = "\\/:*?\"<>|";

    private AttachmentServiceHelper() {
    }

    /** A URL handed to an outside server; this host has no session to carry in it, so it stays as it is. */
    public static String getEncreptURL(String url) {
        return url;
    }

    public static long getFileSizeByPath(String path) {
        return FileServiceFactory.getAttachmentFileService().getFileSize(path);
    }

    /** The characters of SPECIAL that the file name holds, or "" when none. */
    public static String checkSpeSymbol(String fileName) {
        StringBuilder found = new StringBuilder();
        for (char c : SPECIAL.toCharArray()) {
            if (fileName != null && fileName.indexOf(c) >= 0) {
                found.append(c);
            }
        }
        return found.toString();
    }

    /** KB above which an uploaded picture is stored compressed (setting fileservice.compressPicSize; 0: never). */
    public static long getCompressPicSize() {
        return HostSettings.getInt("fileservice.compressPicSize", 0);
    }

    /** Bytes that must stay free on disk for a download-all zip (System property attachment.downloadall.freespace). */
    public static long getDownloadNeedFreeSpace() {
        return Long.parseLong(System.getProperty("attachment.downloadall.freespace", String.valueOf(50L * 1024 * 1024)));
    }
}

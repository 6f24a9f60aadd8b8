// Stand-in for the platform's attachment helper.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.HostSettings;
import kd.bos.util.FileNameUtils;

public final class AttachmentServiceHelper {

    private static final String SPECIAL = "\\/:*?\"<>|";

    private AttachmentServiceHelper() {
    }

    /** A URL handed to an outside server; this host has no session to carry in it, so it stays as it is. */
    public static String getEncreptURL(String url) {
        return url;
    }

    /** Stores a temp file (its URL) in the attachment file service under a new path; answers what the upload answers. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, String uid, String fileName,
            boolean createNewFileWhenExists) {
        RequestContext rc = RequestContext.get();
        String path = FileNameUtils.getAttachmentFileName(rc.getTenantCode(), rc.getAccountId(),
                UUID.randomUUID().toString().replace("-", ""), fileName);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl)) {
            FileItem item = new FileItem(fileName, path, in);
            item.setAppId(appId);
            item.setFId(formId);
            item.setCreateNewFileWhenExists(createNewFileWhenExists);
            return FileServiceFactory.getAttachmentFileService().upload(item);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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

// Stand-in for the platform's file service: the storage of attachments and images (see FileServiceFactory).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.fileservice.extension.FileServiceExt;

public interface FileService {

    String upload(FileItem item);

    List<String> upload(FileItem[] items);

    String compressPicUpload(FileItem item, long capacity);

    void download(String path, OutputStream out, String userAgent);

    void download(String path, HttpServletResponse response, String userAgent);

    /** The file as a map: "result" holds its stream, "fileName" its name. */
    Map<String, Object> download(String path, String userAgent, String ext);

    InputStream download(String path, Map<String, String> header, Map<String, String> resHeader);

    InputStream getInputStream(String path);

    void delete(String path);

    void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent);

    void batchDownload(BatchDownloadRequest request, HttpServletResponse response, String userAgent);

    List<String> getForbiddenExtensions();

    List<String> getAllowExtensions();

    /** Bytes; 0 when the file service sets no limit. */
    int getMaxUploadSize();

    String getTicket();

    boolean exists(String path);

    /** PreviewParams keys: status, result (a stream, or the error map), charset for text. */
    Map<String, Object> preview(String fileName, String path, String userAgent);

    void removePreview(String id);

    Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn);

    Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config);

    Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn, Map<String, String> config);

    void deletePreviewCacheWps(String url, Map<String, String> config);

    void deletePreviewWps(String path, Map<String, String> config);

    default FileServiceExt getFileServiceExt() {
        return null;
    }

    /** The size in bytes, counted over getInputStream. */
    default long getFileSize(String path) {
        try (InputStream in = getInputStream(path)) {
            return in == null ? -1 : in.transferTo(OutputStream.nullOutputStream());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    default long maxUploadSize() {
        return getMaxUploadSize();
    }
}

// Stand-in for the platform's URL service: addresses on this host's web mode.
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.context.RequestContext;

public final class UrlService {

    private UrlService() {
    }

    /** The host's address, ending with "/". */
    public static String getDomainContextUrl() {
        return RequestContext.get().getClientFullContextPath();
    }

    /** The download address of an image path; a temp-file URL is answered by the temp-file action itself. */
    public static String getCheckAuthImageUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        if (path.startsWith("tempfile/")) {
            return getDomainContextUrl() + path;
        }
        return getDomainContextUrl() + "image/downloadImage.do?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }

    /** The download address of an attachment path that is already URL-encoded. */
    public static String getAttachmentFullUrl(String encodedPath) {
        return getDomainContextUrl() + "attachment/download.do?path=" + encodedPath;
    }
}

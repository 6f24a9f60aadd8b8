// Stand-in for the platform's temp-file cache: files in a folder of this machine (setting filestore.dir), each
// kept for its lifetime in seconds and reached by tempfile/download.do?configKey=...&id=...
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.HostSettings;

public class LocalTempFileCache implements TempFileCache, TempFileCacheDownloadable {

    public static final String CONFIG_KEY = "tempfile";

    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    private static Path folder() {
        return Paths.get(HostSettings.fileStoreDir(), "tempfile");
    }

    @Override
    public String saveAsUrl(String fileName, byte[] data, int timeout) {
        return saveAsUrl(fileName, new ByteArrayInputStream(data), timeout);
    }

    @Override
    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        String id = UUID.randomUUID().toString().replace("-", "");
        try {
            Files.createDirectories(folder());
            Files.copy(in, folder().resolve(id), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        files.put(id, new Object[] {fileName, System.currentTimeMillis() + timeout * 1000L});
        return "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    @Override
    public String saveAsFullUrl(String fileName, InputStream in, int timeout) {
        return RequestContext.get().getClientFullContextPath() + saveAsUrl(fileName, in, timeout);
    }

    @Override
    public boolean exists(String url) {
        return get(CONFIG_KEY, idOf(url)) != null;
    }

    @Override
    public InputStream getInputStream(String url) {
        Content content = get(CONFIG_KEY, idOf(url));
        return content == null ? null : content.getInputStream();
    }

    @Override
    public void remove(String url) {
        String id = idOf(url);
        if (id != null && files.remove(id) != null) {
            folder().resolve(id).toFile().delete();
        }
    }

    @Override
    public Content download(HttpServletRequest request) {
        String id = request.getParameter("id");
        if (id == null || id.trim().isEmpty()) {
            throw new KDException(new ErrorCode("NO Permission!", "the temp file id is missing"));
        }
        return get(request.getParameter("configKey"), id);
    }

    @Override
    public Content get(String configKey, String id) {
        Object[] entry = id == null ? null : files.get(id);
        if (entry == null || !CONFIG_KEY.equals(configKey)) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            remove("id=" + id);
            return null;
        }
        Path file = folder().resolve(id);
        String name = (String) entry[0];
        return new Content() {
            public String getFilename() {
                return name;
            }

            public InputStream getInputStream() {
                try {
                    return Files.newInputStream(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    /** The id parameter of a temp-file URL, full or relative, plain or URL-encoded. */
    public static String idOf(String url) {
        if (url == null) {
            return null;
        }
        String decoded = url.contains("%26") || url.contains("%3D") ? URLDecoder.decode(url, StandardCharsets.UTF_8) : url;
        for (String part : decoded.substring(decoded.indexOf('?') + 1).split("&")) {
            if (part.startsWith("id=")) {
                return part.substring(3);
            }
        }
        return null;
    }
}

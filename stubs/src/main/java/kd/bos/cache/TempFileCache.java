// Stand-in for the platform: the cache of temporary files, each reached by a tempfile/download.do URL.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    /** Stores the bytes for timeout seconds and answers the relative URL. */
    String saveAsUrl(String fileName, byte[] data, int timeout);

    String saveAsUrl(String fileName, InputStream in, int timeout);

    /** As saveAsUrl, with the host's address in front. */
    String saveAsFullUrl(String fileName, InputStream in, int timeout);

    boolean exists(String url);

    InputStream getInputStream(String url);

    void remove(String url);
}

package kd.bos.cache.tempfile;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * The download side of a temp-file cache: a file is found by the configKey and id of its
 * tempfile/download.do URL.
 */
public interface TempFileCacheDownloadable {

	/**
	 * Reads configKey and id from the request; null when the file is gone.
	 */
	Content download(HttpServletRequest request);

	/**
	 * As download, with the configKey and id given by the caller.
	 */
	Content get(String configKey, String id);

	interface Content {
		String getFilename();

		InputStream getInputStream();
	}
}

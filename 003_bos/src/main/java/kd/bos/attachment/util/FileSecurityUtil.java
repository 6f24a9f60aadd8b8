package kd.bos.attachment.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Closing, deleting and header hygiene for files and streams.
 */
public class FileSecurityUtil {

	private static final Log LOG = LogFactory.getLog(FileSecurityUtil.class);

	private FileSecurityUtil() {
	}

	/**
	 * Closes the stream if there is one; a failure to close is only logged.
	 */
	public static void safeClose(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			LOG.warn("close failed", e);
		}
	}

	/**
	 * The file name without the characters that would break or split a response header (CR, LF, quotes).
	 */
	public static String getSecurityHeader(String fileName) {
		if (fileName == null) {
			return null;
		}
		// CR or LF would start a new header line; a quote would end a quoted filename early.
		return fileName.replaceAll("[\\r\\n\"]", "");
	}

	/**
	 * Deletes the file or the folder with all it holds; a failure is only logged.
	 */
	public static void safeDeleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// Null for a plain file. A folder's content goes first because a folder is deleted only
		// when empty.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				safeDeleteFile(child);
			}
		}
		if (!file.delete()) {
			LOG.warn("delete failed: " + file.getAbsolutePath());
		}
	}
}

package kd.bos.web.actions.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Checks the paths that requests name before they reach the file service.
 */
public class FilePathUtil {

	private FilePathUtil() {
	}

	/**
	 * The path as it is, or KDException "Invalid Path!" when a segment of it climbs a folder ("..") or it holds a
	 * NUL. The type ("attach", "image") names the store the path is meant for.
	 */
	public static String dealPath(String path, String type) {
		if (path == null) {
			return null;
		}
		// Only the part before "?" is split into segments, so URL parameters never refuse a path.
		// The NUL check below still covers the whole string.
		String plain = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
		// Backslashes count as separators and segments are trimmed, so "a\..\b" and "a/ .. /b" are
		// refused, while "a..b" passes.
		for (String part : plain.replace('\\', '/').split("/")) {
			if ("..".equals(part.trim())) {
				throw invalidPath();
			}
		}
		if (path.indexOf('\0') >= 0) {
			throw invalidPath();
		}
		return path;
	}

	/**
	 * An image path taken from a request: without its URL parameters (a picture field's "?v=1.0"), checked as
	 * dealPath checks it.
	 */
	public static String dealPathParam(String path) {
		if (path == null) {
			return null;
		}
		return dealPath(path.contains("?") ? path.substring(0, path.indexOf('?')) : path, "image");
	}

	private static KDException invalidPath() {
		return new KDException(new ErrorCode("Invalid Path!",
				ResManager.loadKDString("非法的文件路径。", "FilePathUtil_0", "bos-attachment")));
	}
}

package kd.bos.web.actions.utils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.web.actions.AttachmentAction;

/**
 * Throttles file requests. Each user may upload (download) as many times per second, minute, hour and day as the
 * system parameter uploadlimit (downloadlimit) says ({secondlimit, minutelimit, hourlimit, daylimit}, blank or 0 for
 * no limit), and upload in one minute at most a total size the caller gives. The counts live in the distributed cache.
 */
public class FileReqLimitUtil {

	private static final String BOS_ATTACHMENT = "bos-attachment";
	private static final String[] LIMIT_KEYS = {"secondlimit", "minutelimit", "hourlimit", "daylimit"};
	/**
	 * Window lengths in milliseconds, index for index with LIMIT_KEYS: second, minute, hour, day.
	 */
	private static final long[] WINDOWS = {1000L, 60_000L, 3_600_000L, 86_400_000L};
	private static final long TOTAL_SIZE_WINDOW = 60_000L;

	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

	private FileReqLimitUtil() {
	}

	/**
	 * Counts one request of the operation ("download" or an upload operation); true when it is over a limit, and then
	 * it is not counted.
	 */
	public static synchronized boolean checkLimitReq(String op, long size) {
		Map<String, Object> limits = ParamUtil.getPublicParam("download".equals(op) ? "downloadlimit" : "uploadlimit");
		String[] keys = new String[LIMIT_KEYS.length];
		long[] counts = new long[LIMIT_KEYS.length];
		long now = System.currentTimeMillis();
		for (int i = 0; i < LIMIT_KEYS.length; i++) {
			long limit = toLong(limits.get(LIMIT_KEYS[i]));
			// The window index is part of the key, so each window counts from zero. At now =
			// 125,000 ms the minute key ends in ":60000:2" until 180,000 ms.
			keys[i] = "FileReqLimit:" + op + ":" + RequestContext.get().getUserId() + ":" + WINDOWS[i] + ":" + now / WINDOWS[i];
			counts[i] = toLong(cache.get(keys[i]));
			// All four limits are checked before any count is written, so a refused request adds
			// to no window.
			if (limit > 0 && counts[i] >= limit) {
				return true;
			}
		}
		for (int i = 0; i < LIMIT_KEYS.length; i++) {
			// Each entry expires after its window length in seconds (1 to 86,400). The index in
			// the key is what ends a window.
			cache.put(keys[i], String.valueOf(counts[i] + 1), (int) (WINDOWS[i] / 1000));
		}
		return false;
	}

	private static long toLong(Object value) {
		// Blank or missing reads as 0: no limit for a parameter, no requests for a count. A
		// non-numeric value throws NumberFormatException.
		return value == null || StringUtils.isBlank(value.toString()) ? 0L : Long.parseLong(value.toString().trim());
	}

	public static void writeOverMaxSize(HttpServletResponse response, long size, long max) throws IOException {
		AttachmentAction.writeErrorMessage(response, String.format(ResManager.loadKDString(
				"文件大小%1$s超过了上传限制%2$s。", "FileReqLimitUtil_0", BOS_ATTACHMENT), toMb(size), toMb(max)));
	}

	/** As writeOverMaxSize, naming the file. */
	public static void writeOverMaxSize(HttpServletResponse response, String fileName, long size, long max)
			throws IOException {
		AttachmentAction.writeErrorMessage(response, String.format(ResManager.loadKDString(
				"%1$s的大小%2$s超过了上传限制%3$s。", "FileReqLimitUtil_4", BOS_ATTACHMENT), fileName, toMb(size), toMb(max)));
	}

	/**
	 * Adds the size to what the user uploaded in the last minute; false (and the answer written) when the total would
	 * be over max. isAttachment chooses the wording (attachment or image).
	 */
	public static synchronized boolean checkTotalFileSize(HttpServletResponse response, String op, long size, long max,
			String fileName, boolean isAttachment) throws IOException {
		String key = "FileReqLimit:total:" + op + ":" + RequestContext.get().getUserId() + ":"
				+ System.currentTimeMillis() / TOTAL_SIZE_WINDOW;
		// The window is the calendar minute in the key, not a sliding minute, so a total reached
		// at 59 s starts again at 60 s.
		long total = toLong(cache.get(key)) + size;
		// A total equal to max still passes. A refused size is not added.
		if (total > max) {
			String what = isAttachment ? ResManager.loadKDString("附件", "FileReqLimitUtil_2", BOS_ATTACHMENT)
					: ResManager.loadKDString("图片", "FileReqLimitUtil_3", BOS_ATTACHMENT);
			AttachmentAction.writeErrorMessage(response, String.format(ResManager.loadKDString(
					"%1$s%2$s上传过于频繁：一分钟内上传总大小超过%3$s，请稍后再试。", "FileReqLimitUtil_1", BOS_ATTACHMENT),
					what, fileName == null ? "" : fileName, toMb(max)));
			return false;
		}
		cache.put(key, String.valueOf(total), (int) (TOTAL_SIZE_WINDOW / 1000));
		return true;
	}

	private static String toMb(long bytes) {
		// Binary megabytes with two decimals: 3,145,728 bytes shows as 3.00MB.
		return String.format("%.2fMB", bytes / 1024.0 / 1024.0);
	}
}

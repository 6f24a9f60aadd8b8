package kd.bos.attachment.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.UrlUtil;
import kd.bos.mservice.attachment.AttachmentOpType;

/**
 * Field values of the attachment operation log (bos_attachment_oplog).
 */
public class AttachmentOpLogUtil {

	/** Where a logged file is: a file of the file service, a temp file, or an outside link. */
	public static final String LOCATION_FILESERVER = "fileserver";
	public static final String LOCATION_TEMPFILE = "tempfile";
	public static final String LOCATION_LINK = "link";

	private static final String BOS_ATTACHMENT = "bos-attachment";

	private AttachmentOpLogUtil() {
	}

	public static String converString(Object value) {
		return value == null ? "" : value.toString();
	}

	/**
	 * Never null: blank or non-numeric text gives 0.
	 */
	public static Long convertoLong(String value) {
		if (StringUtils.isBlank(value)) {
			return 0L;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	public static String genOpDescription(AttachmentOpType opType, String param) {
		switch (opType) {
			case Upload:
				return ResManager.loadKDString("上传附件", "AttachmentOptLog_5", BOS_ATTACHMENT);
			case Download:
				return ResManager.loadKDString("下载附件", "AttachmentOptLog_6", BOS_ATTACHMENT);
			case DownloadFromUrl:
				return ResManager.loadKDString("通过链接下载附件", "AttachmentOptLog_7", BOS_ATTACHMENT);
			case Delete:
				return ResManager.loadKDString("删除附件", "AttachmentOptLog_8", BOS_ATTACHMENT);
			case Preview:
				return ResManager.loadKDString("预览附件", "AttachmentOptLog_9", BOS_ATTACHMENT);
			case Rename:
				// Rename and Mark put param into the text; other types ignore it.
				return String.format(ResManager.loadKDString("重命名为%s", "AttachmentOptLog_10", BOS_ATTACHMENT), param);
			case Mark:
				return String.format(ResManager.loadKDString("修改标签为%s", "AttachmentOptLog_11", BOS_ATTACHMENT), param);
			default:
				// A type with no text of its own is logged by its enum name.
				return opType.name();
		}
	}

	/** The extension of a file name, "" when it has none. */
	public static String getExtFromFileName(String fileName) {
		if (fileName == null || fileName.lastIndexOf('.') < 0) {
			return "";
		}
		// Only the last dot counts: "a.tar.gz" gives "gz", "a." gives "".
		return fileName.substring(fileName.lastIndexOf('.') + 1);
	}

	public static String getFileExt(String url) {
		return getExtFromFileName(getFileName(url));
	}

	/** The file name of a download URL (the last segment of its path parameter) or of a path. */
	public static String getFileName(String url) {
		String path = getPathFromUrl(url, getLocationTypeByUrlV1(url));
		// Temp-file and link URLs come back whole, so their query must be cut before taking the
		// last segment.
		if (path.contains("?")) {
			path = path.substring(0, path.indexOf('?'));
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getLocationTypeByUrlV1(String url) {
		String value = converString(url);
		// Checked first: a temp-file URL that starts with http and has no path= would otherwise
		// count as a link.
		if (value.contains("tempfile/download.do")) {
			return LOCATION_TEMPFILE;
		}
		if (value.startsWith("http") && !value.contains("path=")) {
			return LOCATION_LINK;
		}
		// An http URL carrying path=, and any value not starting with http, is taken as a
		// file-service one.
		return LOCATION_FILESERVER;
	}

	/** The stored path of a file-service URL (its path parameter); other URLs as they are. */
	public static String getPathFromUrl(String url, String locationType) {
		String value = converString(url);
		if (LOCATION_FILESERVER.equals(locationType) && value.contains("path=")) {
			String path = UrlUtil.getParam(value, "path");
			// When UrlUtil finds no path parameter, all text after the first "path=" is taken and
			// decoded as UTF-8.
			return path == null ? URLDecoder.decode(StringUtils.substringAfter(value, "path="), StandardCharsets.UTF_8) : path;
		}
		return value;
	}
}

package kd.bos.web.actions.utils;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.util.FileNameUtils;

/**
 * Where an uploaded attachment is stored: the path the client sends (System property attachment.upload.withurl
 * true) or a new random one.
 */
public class FileUploadUrlUtil {

	private FileUploadUrlUtil() {
	}

	public static boolean isFileUploadWithUrl() {
		return Boolean.parseBoolean(System.getProperty("attachment.upload.withurl", "false"));
	}

	public static String getAttachmentRandomUrl(String fileName) {
		RequestContext rc = RequestContext.get();
		return FileNameUtils.getAttachmentFileName(rc.getTenantCode(), rc.getAccountId(),
				UUID.randomUUID().toString().replace("-", ""), fileName);
	}
}

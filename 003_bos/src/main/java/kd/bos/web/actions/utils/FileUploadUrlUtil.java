package kd.bos.web.actions.utils;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.util.FileNameUtils;

/**
 * Where an uploaded attachment or image is stored: the path the client sends (System property
 * attachment.upload.withurl true) or a new random one.
 */
public class FileUploadUrlUtil {

	private FileUploadUrlUtil() {
	}

	public static boolean isFileUploadWithUrl() {
		// Off unless the property says "true" in any case; missing means false.
		return Boolean.parseBoolean(System.getProperty("attachment.upload.withurl", "false"));
	}

	public static String getAttachmentRandomUrl(String fileName) {
		RequestContext rc = RequestContext.get();
		return FileNameUtils.getAttachmentFileName(rc.getTenantCode(), rc.getAccountId(),
				UUID.randomUUID().toString().replace("-", ""), fileName);
	}

	/** A new folder of its own for the image, "<uuid>/<fileName>"; the caller puts it under the tenant's folders. */
	public static String getImageRandomUrl(String fileName) {
		// The UUID without dashes gives each image its own folder, so uploads with the same name
		// land apart.
		return UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
	}
}

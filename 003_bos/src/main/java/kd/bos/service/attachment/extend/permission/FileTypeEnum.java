package kd.bos.service.attachment.extend.permission;

/**
 * The kind of file a permission check is about.
 */
public enum FileTypeEnum {
	/**
	 * Only TEMPFILE is registered by the default permission extension.
	 */
	ATTACHMENT, TEMPFILE, IMAGE
}

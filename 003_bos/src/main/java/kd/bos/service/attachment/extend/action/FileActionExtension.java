package kd.bos.service.attachment.extend.action;

/**
 * A customer's naming of downloaded files.
 */
public interface FileActionExtension {

	/** The name a temp file or a zip is downloaded under. */
	String getFileName(String fileName);

	/** The name the stored file at path is downloaded under. */
	String getFileName(String path, String fileName);
}

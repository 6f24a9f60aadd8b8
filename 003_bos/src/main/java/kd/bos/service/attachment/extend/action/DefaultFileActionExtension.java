package kd.bos.service.attachment.extend.action;

/**
 * Files keep the names they are asked for.
 */
public class DefaultFileActionExtension implements FileActionExtension {

	@Override
	public String getFileName(String fileName) {
		return fileName;
	}

	/**
	 * The path is not used; the asked-for name is returned unchanged.
	 */
	@Override
	public String getFileName(String path, String fileName) {
		return fileName;
	}
}

package kd.bos.service.attachment;

import java.io.InputStream;

import kd.bos.attachment.manage.AttachManageService;
import kd.bos.file.security.FileChecker;
import kd.bos.fileservice.extension.FileServiceExt;

/**
 * The attachment file service's extension: uploads pass the file security checks, and with the attachment centre
 * on an attachment number leads to its stored path.
 */
public class FilePathService implements FileServiceExt {

	private final AttachManageService manageService = new AttachManageService();

	@Override
	public String getRealPath(String pathOrId) {
		if (!AttachFileService.enableAttachmentCenter()) {
			// With the centre off every value is taken as a path.
			return pathOrId;
		}
		String path = manageService.getAttachPath(pathOrId);
		// An unknown value is kept, so plain paths still resolve.
		return path == null ? pathOrId : path;
	}

	@Override
	public InputStream checkFile(InputStream in, String fileName) {
		return FileChecker.fileSecurityVerification(in, fileName);
	}

	@Override
	public String save(String path) {
		// Paths and content pass through unchanged.
		return path;
	}

	@Override
	public InputStream encode(String path, InputStream in) {
		return in;
	}

	@Override
	public InputStream decode(String path, InputStream in) {
		return in;
	}
}

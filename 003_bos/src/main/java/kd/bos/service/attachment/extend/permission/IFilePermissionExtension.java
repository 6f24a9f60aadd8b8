package kd.bos.service.attachment.extend.permission;

import java.util.List;

/**
 * A customer's check of file requests, and its register of uploaded files.
 */
public interface IFilePermissionExtension {

	/**
	 * The answer decides whether the request goes on; its message goes with a refusal.
	 */
	PermissionResult checkPermission(FilePermissionParam param);

	/**
	 * Takes the files to register, possibly of mixed kinds.
	 */
	void dealPermissionParam(List<FilePermissionParam> params);
}

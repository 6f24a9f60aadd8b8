package kd.bos.service.attachment.extend.permission;

import kd.bos.service.attachment.extend.ExtensionLoader;

/**
 * The file permission extension: the class of the security parameter attpermissionimpldetail, else of the System
 * property file.permission.ext.impl.classname, else the default.
 */
public class FilePermissionExtensionFactory {

	private FilePermissionExtensionFactory() {
	}

	/**
	 * Each call rereads the parameter. A class named there must implement
	 * IFilePermissionExtension.
	 */
	public static IFilePermissionExtension getFilePermissionExtension() {
		return ExtensionLoader.load("attpermissionimpldetail", "file.permission.ext.impl.classname",
				DefaultFilePermissionExtension.class);
	}
}

package kd.bos.service.attachment.extend.action;

import kd.bos.service.attachment.extend.ExtensionLoader;

/**
 * The file action extension: the class of the security parameter downloadimpldetail, else of the System property
 * file.action.ext.impl.classname, else the default.
 */
public class FileActionExtensionFactory {

	private FileActionExtensionFactory() {
	}

	/**
	 * The instance is shared, because the loader keeps one per class name; a changed parameter
	 * picks a new class on the next call.
	 */
	public static FileActionExtension getFileActionExtension() {
		return ExtensionLoader.load("downloadimpldetail", "file.action.ext.impl.classname", DefaultFileActionExtension.class);
	}
}

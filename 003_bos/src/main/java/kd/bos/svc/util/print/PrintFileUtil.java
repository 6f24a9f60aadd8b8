package kd.bos.svc.util.print;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;

/**
 * Opens a generated print file: disk type "2" is the temp-file cache (null once the file has expired), any other the
 * attachment file service.
 */
public class PrintFileUtil {

	private PrintFileUtil() {
	}

	public static InputStream getFileInputStream(String filePath, String diskType) {
		// Only the exact "2" picks the cache; null or any other value reads the attachment file
		// service.
		if ("2".equals(diskType)) {
			return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(filePath);
		}
		return FileServiceFactory.getAttachmentFileService().getInputStream(filePath);
	}
}

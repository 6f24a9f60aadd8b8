package kd.bos.svc.attachment.yozo;

import java.io.InputStream;
import java.util.Map;

/**
 * The Yozo preview and its save callback. Plain: to be written with the third-party preview issue.
 */
public class YozoDocumentHandle {

	private YozoDocumentHandle() {
	}

	public static Map<String, Object> createYozoPreViewResult(String fileName, String path, Map<String, Object> watermark) {
		throw new UnsupportedOperationException("the Yozo preview is not joined yet");
	}

	public static String saveDocument(String identifyType, String fileName, InputStream in, String fileId) {
		throw new UnsupportedOperationException("the Yozo save callback is not joined yet");
	}
}

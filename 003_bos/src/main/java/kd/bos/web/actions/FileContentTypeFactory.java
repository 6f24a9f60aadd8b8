package kd.bos.web.actions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import kd.bos.fileservice.utils.FileUtil;

/**
 * The content type of an attachment preview by the file's suffix: what the file service answers for it (the file
 * itself). Empty for suffixes previewed as JSON (spreadsheets) or unknown.
 */
public class FileContentTypeFactory {

	/**
	 * Used for every extension in FileUtil.TEXT_EXT, so all of them preview as plain text.
	 */
	private static final String TEXT_PLAIN = "text/plain";

	private static final Map<String, String> TYPES = new HashMap<>(32);

	static {
		TYPES.put("pdf", "application/pdf");
		for (String ext : FileUtil.TEXT_EXT) {
			TYPES.put(ext, TEXT_PLAIN);
		}
		TYPES.put("png", "image/png");
		TYPES.put("gif", "image/gif");
		TYPES.put("bmp", "image/bmp");
		TYPES.put("webp", "image/webp");
		TYPES.put("svg", "image/svg+xml");
		// The four JPEG extensions all answer image/jpeg, so a preview does not depend on which
		// one the file was saved with.
		for (String ext : "jpg,jpeg,jpe,jfif".split(",")) {
			TYPES.put(ext, "image/jpeg");
		}
	}

	private FileContentTypeFactory() {
	}

	public static Optional<String> getFileContentTypeBySuffix(String suffix) {
		// Suffixes match lower-cased in the English locale, so "PDF" finds application/pdf. A null
		// or unknown suffix gives empty, never a guessed type.
		return suffix == null ? Optional.empty() : Optional.ofNullable(TYPES.get(suffix.toLowerCase(Locale.ENGLISH)));
	}
}

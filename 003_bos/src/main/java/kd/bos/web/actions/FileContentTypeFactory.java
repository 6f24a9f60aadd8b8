package kd.bos.web.actions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The content type of an attachment preview by the file's suffix: what the file service answers for it (the file
 * itself, or the PDF it converts it to). Empty for suffixes previewed as JSON (spreadsheets) or unknown.
 */
public class FileContentTypeFactory {

	private static final String TEXT_PLAIN = "text/plain";

	private static final Map<String, String> TYPES = new HashMap<>(32);

	static {
		for (String ext : "pdf,doc,docx,wps,ppt,pptx,dps,rtf,odt,odp".split(",")) {
			TYPES.put(ext, "application/pdf");
		}
		for (String ext : "txt,log,csv,xml,json,md,ini,properties,sql,yml,yaml".split(",")) {
			TYPES.put(ext, TEXT_PLAIN);
		}
		TYPES.put("png", "image/png");
		TYPES.put("gif", "image/gif");
		TYPES.put("bmp", "image/bmp");
		TYPES.put("webp", "image/webp");
		TYPES.put("svg", "image/svg+xml");
		for (String ext : "jpg,jpeg,jpe,jfif".split(",")) {
			TYPES.put(ext, "image/jpeg");
		}
	}

	private FileContentTypeFactory() {
	}

	public static Optional<String> getFileContentTypeBySuffix(String suffix) {
		return suffix == null ? Optional.empty() : Optional.ofNullable(TYPES.get(suffix.toLowerCase(Locale.ENGLISH)));
	}
}

package kd.bos.form.attachment.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Helpers of the attachment controls.
 */
public class AttachmentKit {

	private AttachmentKit() {
	}

	/**
	 * Whether the extension can be previewed: by the file service (flag), or, for xls and xlsx, by SpreadJS when the
	 * custom parameter SPREAD_JS_PREVIEW is on.
	 */
	public static boolean isCustomExtExist(boolean flag, String ext) {
		if (flag) {
			// A format the file service previews needs no parameter lookup.
			return true;
		}
		String e = ext == null ? "" : ext.toLowerCase(Locale.ENGLISH);
		Map<String, String> custom = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
		// The extension is compared ignoring case; an unset SPREAD_JS_PREVIEW counts as off.
		return ("xls".equals(e) || "xlsx".equals(e)) && Boolean.parseBoolean(custom.get("SPREAD_JS_PREVIEW"));
	}

	/**
	 * The content of a file that another server offers (the mobile upload); useCaches is passed to the connection.
	 */
	public static InputStream getInputStreamByUrl(String url, boolean useCaches) throws IOException {
		java.net.URLConnection connection = new URL(url).openConnection();
		connection.setUseCaches(useCaches);
		// The caller closes the stream.
		return connection.getInputStream();
	}
}

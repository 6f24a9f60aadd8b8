package kd.bos.form.attachment.util;

import javax.servlet.http.HttpServletRequest;

/**
 * OnlyOffice preview flags of attachment requests.
 */
public class AttachmentPreviewUtil {

	private AttachmentPreviewUtil() {
	}

	/**
	 * Whether the OnlyOffice server asks for the file: its download links carry fromOnlyOffice=true.
	 */
	public static boolean fromOnlyOfficeDownLoad(HttpServletRequest request) {
		return Boolean.parseBoolean(request.getParameter("fromOnlyOffice"));
	}
}

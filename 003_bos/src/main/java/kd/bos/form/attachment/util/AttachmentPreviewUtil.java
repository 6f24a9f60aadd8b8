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
		// Ignores case; a missing parameter gives false.
		return Boolean.parseBoolean(request.getParameter("fromOnlyOffice"));
	}

	/**
	 * Whether attachments are previewed by OnlyOffice (preview type "3").
	 */
	public static boolean isOnlyOfficePreView() {
		return "3".equals(ParamUtil.getPreviewType());
	}

	/**
	 * The URL with the form id the OnlyOffice callback needs.
	 */
	public static String addFileIdParam(String url, String fId) {
		// E.g. "a.do?x=1" gives "a.do?x=1&fId=7", and "a.do" gives "a.do?fId=7".
		return url + (url.contains("?") ? "&" : "?") + "fId=" + fId;
	}
}

package kd.bos.web.actions.handler;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Chooses the path handler of an attachment request: a report export file (parameter attachId) or a stored
 * attachment.
 */
public class HandleFactory {

	private HandleFactory() {
	}

	public static IAttachHandle getHandle(HttpServletRequest request) {
		// A non-blank attachId wins over path, even when a request carries both.
		if (StringUtils.isNotBlank(request.getParameter("attachId"))) {
			return new ReportExportHandle();
		}
		return new AttachmentHandle();
	}
}

package kd.bos.web.actions.handler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.web.actions.utils.FilePremissionUtil;

/**
 * The path of an attachment request (parameter path, decoded once as a URL parameter), checked with the
 * permission item the action set on the request (attribute permItem; download when unset).
 */
public class AttachmentHandle implements IAttachHandle {

	@Override
	public String handler(HttpServletRequest request) {
		String path = request.getParameter("path");
		if (StringUtils.isBlank(path)) {
			return path;
		}
		// Repeated slashes collapse before the path check and the mapping lookup, so "a//b" and
		// "a/b" name the same file. It loops because one replace turns "///" into "//".
		while (path.contains("//")) {
			path = path.replace("//", "/");
		}
		path = dealPath(path);
		// A grant from an earlier step skips the mapping query altogether.
		if (FilePremissionUtil.tryGetHasRightValue(request)) {
			return path;
		}
		Object permItem = request.getAttribute("permItem");
		Map<String, Object> param = new HashMap<>(2);
		param.put("permItem", permItem == null ? FilePremissionUtil.DOWNLOAD_ITEM : permItem);
		param.put("path", path);
		return FilePremissionUtil.checkFilePremission(param);
	}
}

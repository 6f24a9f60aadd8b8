/*
 * Resolves the file path of a report export request and decides whether that path is returned
 * directly or goes through a file permission check. handler first builds a parameter map with
 * genPermMap, which pairs the request's permission item with a normalised path. When the request
 * already carries a has-right marker, the path is returned as is. Otherwise the map is handed to
 * FilePremissionUtil.checkFilePremission, which produces the result.
 */
package kd.bos.web.actions.handler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.util.PermissionParam;
import kd.bos.web.actions.utils.FilePremissionUtil;

public class ReportExportHandle implements IAttachHandle {


	private static Log log = LogFactory.getLog(ReportExportHandle.class);

	@Override
	public String handler(HttpServletRequest request) throws KDException, UnsupportedEncodingException {
		Map<String, Object> param = genPermMap(request);
		// 请求已标记有权限时，不再校验文件权限
		if (FilePremissionUtil.tryGetHasRightValue(request)) {
			return String.valueOf(param.get("path"));
		}
		return FilePremissionUtil.checkFilePremission(param);
	}


	private Map<String, Object> genPermMap(HttpServletRequest request) throws UnsupportedEncodingException {
		Map<String, Object> param = new HashMap<>();

		String attachId = request.getParameter("attachId");
		// The permission item comes from the attachment's permission parameters, looked up by
		// attachId. Without a permissionItemId entry, a fixed item id is used instead.
		Map<String, Object> permissionParam = PermissionParam.getPermissionParam(attachId);
		log.info("kd.bos.web.actions.handler.ReportExportHandle.handler---permissionParam---" + permissionParam);
		String permItem;

		if (permissionParam.get("permissionItemId") != null) {
			permItem = (String) permissionParam.get("permissionItemId");
		} else {
			permItem = "2NJ5XVVCMBCL";
		}

		param.put("permItem", permItem);

		String path = request.getParameter("path");
		path=verifyPath(path);
		param.put("path", path);
		return param;
	}

	/**
	 * A path of exactly "/" is refused with a no-permission error. A null path skips both steps
	 * and is returned unchanged.
	 */
	private String verifyPath(String path) throws UnsupportedEncodingException {
		if ("/".equals(path)) {
			throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!",
					"AttachmentAction_11", "bos-webactions", new Object[0])));
		} else {
			// 合并连续的斜杠
			while (path != null && path.contains("//")) {
				// A single replaceAll can leave doubles behind, so it repeats until none remain:
				// "a///b" becomes "a//b" and then "a/b". Merging happens before URL decoding.
				path = path.replaceAll("//", "/");
			}
			if (StringUtils.isNotBlank(path)) {
				// Only non-blank paths are decoded as UTF-8 and then passed to dealPath, whose
				// result becomes the path stored in the map.
				path = dealPath(URLDecoder.decode(path, "UTF-8"));
			}
		}
		return path;
	}


}

package kd.bos.service.attachment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.svc.attachment.wps.pri.WpsPrivateHandle;
import kd.bos.web.actions.utils.AttachmentUtil;

/**
 * The callbacks of the third-party preview servers: the WPS file info (cloud v1 and private server) and the OnlyOffice
 * save.
 */
public class PreviewCallBackService {

	private static final Log log = LogFactory.getLog(PreviewCallBackService.class);

	private PreviewCallBackService() {
	}

	/**
	 * The file info that a WPS link's id stands for: the link's _w_id (or the header x-weboffice-file-id), isPreview
	 * "1" for the preview entry, else the edit entry; isPrivate "1" for a private server's link. 404 when the entry is
	 * gone.
	 */
	public static void fileInfoForWps(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String id = request.getParameter("_w_id");
		if (StringUtils.isBlank(id)) {
			// The WPS server may send the id as a header instead; a non-blank _w_id parameter wins
			// when both are given.
			id = request.getHeader("x-weboffice-file-id");
		}
		String isPreview = request.getParameter("isPreview");
		// Only the exact value "1" picks the private server; a missing or any other value goes to
		// the cloud handler.
		String info = "1".equals(request.getParameter("isPrivate")) ? WpsPrivateHandle.getFileInfoById(id, isPreview)
				: WpsPreviewHandle.getFileInfoById(id, isPreview);
		// The 404 body keeps the JSON shape of the answer, so the caller can still parse it.
		if (info == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			info = "{\"code\":404,\"message\":\"file info not found\"}";
		}
		ActionUtil.writeResponseJson(response, info);
	}

	/**
	 * OnlyOffice posts {key, status, url}: on status 2 (ready to save) or 6 (saved while editing) the edited file is
	 * fetched from url, kept in the temp-file cache as fileName (parameter, else the url's last segment) and pushed to
	 * the page p as saveOfficeDocument. Answers {"error":0}, or {"error":1} when the file cannot be had.
	 */
	public static void onlyOfficeEditCallback(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		log.info("onlyOffice callback body is:" + body);
		// An empty body reads as an empty object, so status is 0, nothing is saved, and the answer
		// is {"error":0}.
		JSONObject callback = StringUtils.isBlank(body) ? new JSONObject() : JSON.parseObject(body);
		int status = callback.getIntValue("status");
		int error = 0;
		// Any other status is acknowledged with error 0 and nothing is fetched.
		if (status == 2 || status == 6) {
			String url = callback.getString("url");
			String fileName = request.getParameter("fileName");
			try (InputStream in = AttachmentKit.getInputStreamByUrl(url, false)) {
				if (StringUtils.isBlank(fileName)) {
					String urlPath = URI.create(url).getPath();
					fileName = urlPath.substring(urlPath.lastIndexOf('/') + 1);
				}
				// The saved file stays in the temp-file cache for 2 * 60 * 60 = 7200 seconds,
				// which is 2 hours.
				String tempUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName, in, 2 * 60 * 60);
				String pageId = request.getParameter("p");
				// Without a page id the file is still saved; only the message is left out.
				if (StringUtils.isNotBlank(pageId)) {
					MsgSendFactory.getSender().send(pageId,
							SerializationUtils.toJsonString(AttachmentUtil.assembleParam(tempUrl, callback.getString("key"))));
				}
			} catch (Exception e) {
				// Any failure, including a null url, answers error 1. Only the exception's text is
				// logged.
				log.error("onlyOffice save of " + url + " failed: " + e);
				error = 1;
			}
		}
		ActionUtil.writeResponseJson(response, "{\"error\":" + error + "}");
	}
}

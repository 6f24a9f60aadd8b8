/*
 * Builds preview and edit links for a private WPS document server and answers that server's
 * file-info callbacks. Each entry point resolves a file to its details, then caches a JSON record
 * of the file, download URL, user, permission and optional watermark in a distributed cache under
 * the file id. Only after that does it request a link from the server with a signed GET. The
 * server later calls back with the same id, and getFileInfoById returns the cached record, so the
 * record must be written before the link is handed out. saveFile and generateFileInfoForWps share
 * a per-file version counter in the same cache.
 */
package kd.bos.svc.attachment.wps.pri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.attachment.util.SupportPreviewTypeConstant;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.svc.attachment.preview.WpsPreviewInfo;
import kd.bos.svc.attachment.wps.pri.dto.FileInfoRsp;
import kd.bos.svc.attachment.wps.pri.dto.User;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.svc.attachment.wps.pri.dto.WpsFileInfo;
import kd.bos.svc.attachment.wps.pri.sign.HMacUtils;
import kd.bos.url.UrlService;
import kd.bos.util.HttpClientUtils;
import kd.bos.web.actions.utils.AttachmentUtil;
import kd.bos.web.actions.utils.FilePathUtil;

public class WpsPrivateHandle extends WpsPreviewHandle {

	private static final Log log = LogFactory.getLog(WpsPrivateHandle.class);

	/**
	 * Shared across nodes; keys are the file id prefixed with "EDIT", "PREVIEW" or "VERSION", and
	 * every write here sets an expiry.
	 */
	private static final DistributeSessionlessCache wpsPrivateCallbackFileInfo = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("wpsPrivateCallbackFileInfo", new DistributeCacheHAPolicy(true, true));

	public static Map<String, Object> createWpsPreViewResult(String path) throws Exception {
		return createWpsPreViewResult(path, new Watermark());
	}

	/**
	 * The "NOTSUPPORT" sentinel turns the map into status "error" with support false. Any other
	 * URL, including the empty string returned when the server request fails, is reported as
	 * success.
	 */
	public static Map<String, Object> createWpsPreViewResult(String path, Watermark watermark) throws Exception {
		String wpsPreviewUrl = getPreviewUrlForWpsPrivate(path, watermark);
		Map<String, Object> resultMap = new HashMap<>(2);
		resultMap.put("status", "success");
		resultMap.put("url", wpsPreviewUrl);
		resultMap.put("support", true);
		if ("NOTSUPPORT".equals(wpsPreviewUrl)) {
			resultMap.put("status", "error");
			resultMap.put("support", false);
		}
		return resultMap;
	}

	public static String getPreviewUrlForWpsPrivate(String path, Watermark watermark) throws Exception {
		WpsPreviewInfo wpsPreviewInfo = WpsPreviewHandle.queryBillFillMapping(path);
		String fileName = wpsPreviewInfo.getName();
		log.info("createPreviewUrlForWpsPrivate get filename is:" + fileName);
		// The extension is the text after the last dot, so "report.docx" gives "docx". A name with
		// no dot yields the whole name, because lastIndexOf returns -1 and adding 1 gives 0.
		String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
		if (!supportPreviewForWpsPrivate(fileExt)) {
			return "NOTSUPPORT";
		}
		// The cache record is written before the link is requested so the server's callback can
		// find it by this id.
		String fileId = generateFileInfoForWps(wpsPreviewInfo, false, watermark);
		String fileType = getWpsFileType(fileExt);
		return getPreViewUrlForWpsPrivate(fileId, fileType);
	}

	public static String getEditUrlForWpsPrivate(String url, String rootPageId) throws Exception {
		return getEditUrlForWpsPrivate(url, rootPageId, Boolean.valueOf(true));
	}

	/**
	 * The edit flag sets write or read permission and decides which cache entry, EDIT or PREVIEW,
	 * receives the record.
	 */
	public static String getEditUrlForWpsPrivate(String url, String rootPageId, Boolean edit) throws Exception {
		log.info("getEditUrlForWpsPrivate param url is:" + url);
		String path = UrlUtil.getParam(url, "path");
		path = FilePathUtil.dealPath(URLDecoder.decode(path, "UTF-8"), "attach");
		log.info("getEditUrlForWpsPrivate path is:" + path);
		// Collapses a doubled leading slash left by path handling, for example "//attach/a.docx"
		// becomes "/attach/a.docx".
		if (path.startsWith("//")) {
			path = path.replaceFirst("//", "/");
		}
		WpsPreviewInfo wpsPreviewInfo = WpsPreviewHandle.queryBillFillMapping(path);
		String fileName = wpsPreviewInfo.getName();
		log.info("getEditUrlForWpsPrivate get filename is:" + fileName);
		String fileId = generateFileInfoForWps(wpsPreviewInfo, edit, new Watermark());
		String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
		String fileType = getWpsFileType(fileExt);
		String editUrl = getEditUrlForWps(fileId, fileType);
		if (StringUtils.isNotBlank(editUrl)) {
			// rootPageId is appended as the p parameter. A blank link from a failed server request
			// is returned unchanged without it.
			return editUrl + "&p=" + rootPageId;
		}
		return editUrl;
	}

	/**
	 * Creates a fresh 32-character hex id by stripping the dashes from a random UUID, and uses url
	 * directly as the download source. size must be non-null because it is unboxed.
	 */
	public static String getNewFileEditUrl(String url, String rootPageId, String name, Integer size) {
		String fileId = UUID.randomUUID().toString().replace("-", "");
		WpsPreviewInfo wpsPreviewInfo = new WpsPreviewInfo(fileId, url, name, size.intValue());
		generateFileInfoForWps(wpsPreviewInfo, true, new Watermark());
		String fileExt = name.substring(name.lastIndexOf(".") + 1);
		String type = getWpsFileType(fileExt);
		String editUrl = getEditUrlForWps(fileId, type);
		if (StringUtils.isNotBlank(editUrl)) {
			return editUrl + "&p=" + rootPageId;
		}
		return editUrl;
	}

	public static String saveFile(String identifyType, String fileName, InputStream in, String wId) throws IOException {
		// each save bumps the cached version number of the file
		int version = 1;
		String versionKey = "VERSION" + wId;
		// The lock makes the read and increment of the counter a single step for threads in this
		// process. For example, a cached "1" written when the file was opened makes this save
		// version 2, and "2" is stored for 8 hours.
		synchronized (WpsPrivateHandle.class) {
			String versionCache = wpsPrivateCallbackFileInfo.get(versionKey);
			if (StringUtils.isNotBlank(versionCache)) {
				version = Integer.parseInt(versionCache) + 1;
			}
			wpsPrivateCallbackFileInfo.put(versionKey, String.valueOf(version), 8, TimeUnit.HOURS);
		}
		return WpsPreviewHandle.saveFileAndSendMessage(identifyType, fileName, in, wId, version);
	}

	/**
	 * Caches the callback JSON under "EDIT"+id for 8 hours or "PREVIEW"+id for 5 minutes. It also
	 * sets the cached version of this id to 1 when none is cached. Returns the id, which WPS later
	 * passes back to getFileInfoById.
	 */
	private static String generateFileInfoForWps(WpsPreviewInfo wpsPreviewInfo, boolean isEdit, Watermark watermark) {
		// The custom parameters are consulted only for the Attachment_LOG_EXT flag that enables
		// logging of the generated JSON.
		Map<String, String> customParameterFromCache = SystemParamServiceHelper
				.loadCustomParameterFromCache(new CustomParam());
		RequestContext requestContext = RequestContext.get();
		String userId = requestContext.getUserId();
		String userName = requestContext.getUserName();
		String url = wpsPreviewInfo.getDownloadUrl();
		String fileId = wpsPreviewInfo.getId();

		WpsFileInfo fileInfo = new WpsFileInfo();
		fileInfo.setId(fileId);
		fileInfo.setName(wpsPreviewInfo.getName());
		// Math.toIntExact throws ArithmeticException when the size exceeds the int range.
		fileInfo.setSize(Math.toIntExact(wpsPreviewInfo.getSize()));
		fileInfo.setVersion(1);
		// Opening a file starts its save version count unless saves already counted it, so saveFile
		// numbers the first save as 2.
		if (StringUtils.isBlank((String) wpsPrivateCallbackFileInfo.get("VERSION" + fileId))) {
			wpsPrivateCallbackFileInfo.put("VERSION" + fileId, "1", 8, TimeUnit.HOURS);
		}
		fileInfo.setReadonly(!isEdit);
		fileInfo.setCreator(userId);
		fileInfo.setCreate_time(AttachmentUtil.getSecondTimestamp());
		fileInfo.setModifier(userId);
		fileInfo.setPreview_pages(0);
		// Temporary-file download URLs are only encrypted. Other URLs are first encoded and made
		// absolute through the attachment full URL, then encrypted.
		if ((wpsPreviewInfo.getDownloadUrl() != null) && (wpsPreviewInfo.getDownloadUrl().contains("tempfile/download.do?configKey"))) {
			url = AttachmentServiceHelper.getEncreptURL(url);
		} else {
			url = AttachmentUtil.encodePath(url);
			url = AttachmentServiceHelper.getEncreptURL(UrlService.getAttachmentFullUrl(url));
		}
		// The isFromWps=1 marker is added to whichever URL form results from the branch above.
		url = AttachmentUtil.addDownloadSourceParam(url, "&isFromWps=1");
		fileInfo.setDownload_url(url);
		User user = new User();
		user.setId(userId);
		user.setName(userName);
		if (isEdit) {
			user.setPermission("write");
		} else {
			user.setPermission("read");
		}

		// A watermark is attached only to read-only records and only when its value is non-blank.
		if ((!isEdit) && (StringUtils.isNotBlank(watermark.getValue()))) {
			fileInfo.setWatermark(watermark);
		}

		FileInfoRsp response = new FileInfoRsp(fileInfo, user);
		String result = SerializationUtils.toJsonString(response);
		if (Boolean.parseBoolean(customParameterFromCache.get("Attachment_LOG_EXT"))) {
			log.info("generateFileInfoForWps result is:" + result);
		}
		if (isEdit) {
			wpsPrivateCallbackFileInfo.put("EDIT" + fileId, result, 8, TimeUnit.HOURS);
		} else {
			wpsPrivateCallbackFileInfo.put("PREVIEW" + fileId, result, 5, TimeUnit.MINUTES);
		}
		return fileId;
	}

	/**
	 * Two forms of the path are built: the one with the "/open" prefix is appended to the server
	 * URL for the request, and the one without it is the path that gets signed.
	 */
	private static String getPreViewUrlForWpsPrivate(String fileId, String fileType) {
		String pathAndUrl = "/open/api/preview/v1/files/" + fileId + "/link?type=" + fileType
				+ "&preview_mode=high_definition&isPrivate=1&isPreview=1";

		String path = "/api/preview/v1/files/" + fileId + "/link";
		String param = "type=" + fileType + "&preview_mode=high_definition&isPrivate=1&isPreview=1";
		return getPreviewOrEditUrl(path, param, pathAndUrl, true);
	}

	private static String getEditUrlForWps(String fileId, String fileType) {
		String pathAndUrl = "/open/api/edit/v1/files/" + fileId + "/link?type=" + fileType + "&isPrivate=1&isPreview=0";

		String path = "/api/edit/v1/files/" + fileId + "/link";
		String param = "type=" + fileType + "&isPrivate=1&isPreview=0";
		return getPreviewOrEditUrl(path, param, pathAndUrl, false);
	}

	/**
	 * Reads the app id, secret and server URL from the preview or edit configuration, signs the
	 * request, sends a GET and extracts the link from the JSON reply.
	 */
	private static String getPreviewOrEditUrl(String path, String param, String pathAndUrl, boolean isPreview) {
		Map<String, String> config = ParamUtil.getWpsPrivateParam(isPreview);
		String accessKey = config.get("wpsPrivateAppId");
		String secretKey = config.get("wpsPrivateSecret");
		String serverUrl = config.get("wpsPrivateServerUrl");
		String url = serverUrl + pathAndUrl;
		if (StringUtils.isNotBlank(param)) {
			path = path + "?" + param;
		}
		// Neither current caller passes a path starting with "/open", so this step leaves their
		// paths as they are. replace removes every occurrence of "/open", not just the prefix.
		if (path.startsWith("/open")) {
			path = path.replace("/open", "");
		}
		String contentType = "application/json";
		// The US locale keeps day and month names in English whatever the server locale is. The
		// same date string is both signed and sent in the Wps-Docs-Date header, so the two always
		// match.
		DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = dateFormat.format(new Date());
		String signature = null;
		String method = "GET";
		try {
			// WPS-4 signature over method, path, content type and date
			signature = HMacUtils.HMACSHA256("WPS-4" + method + path + contentType + date, secretKey);
		} catch (Exception e) {
			// If signing fails, signature stays null and String.format writes "null" into the
			// authorization header.
			log.error("wps sign error", e);
		}
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-type", contentType);
		headers.put("Wps-Docs-Date", date);
		headers.put("Wps-Docs-Authorization", String.format("WPS-4 %s:%s", accessKey, signature));
		Map<String, Object> bodyMap = new HashMap<>();

		String response = HttpClientUtils.get(url, headers, bodyMap);

		JSONObject jsonObject = JSON.parseObject(response);
		String previewUrl = "";
		Object code = jsonObject.get("code");
		// A link is returned, encrypted, only when code is the Integer 200 and data is a JSON
		// object. Every other reply yields the empty string, and only a non-200 code is logged.
		if (((code instanceof Integer)) && (((Integer) code).intValue() == 200)) {
			Object data = jsonObject.get("data");
			if ((data instanceof JSONObject)) {
				previewUrl = ((JSONObject) data).getString("link");
				return AttachmentServiceHelper.getEncreptURL(previewUrl);
			}
		} else {
			log.error("get wps private edit or preview url error code:" + jsonObject.get("code") + ",and error info"
					+ jsonObject.getString("msg"));
		}
		return previewUrl;
	}

	/**
	 * A preview value of "1" selects the PREVIEW record and any other value selects the EDIT
	 * record. Writing the value back renews its expiry, 5 minutes or 8 hours, so the record
	 * outlives repeated callbacks.
	 */
	public static String getFileInfoById(String id, String preview) {
		boolean isPreview = StringUtils.equals(preview, "1");
		String callbackInfo;
		if (isPreview) {
			callbackInfo = wpsPrivateCallbackFileInfo.get("PREVIEW" + id);
			wpsPrivateCallbackFileInfo.put("PREVIEW" + id, callbackInfo, 5, TimeUnit.MINUTES);
		} else {
			log.info("start callback edit info");
			callbackInfo = wpsPrivateCallbackFileInfo.get("EDIT" + id);
			wpsPrivateCallbackFileInfo.put("EDIT" + id, callbackInfo, 8, TimeUnit.HOURS);
		}
		log.info("wps private callback file info is:" + callbackInfo);
		return callbackInfo;
	}

	private static boolean supportPreviewForWpsPrivate(String fileType) {
		// Compares the extension case-insensitively against the configured list of previewable
		// types.
		for (String type : SupportPreviewTypeConstant.wpsPrivateSupportPreview) {
			if (type.equalsIgnoreCase(fileType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the key of the first mapping entry whose extension set contains the lowercased
	 * extension, and "w" when no set contains it.
	 */
	private static String getWpsFileType(String fileExt) {
		for (Map.Entry<String, Set<String>> entry : SupportPreviewTypeConstant.wpsPrivateFileTypeMapping.entrySet()) {
			if (entry.getValue().contains(fileExt.toLowerCase(Locale.ENGLISH))) {
				return entry.getKey();
			}
		}
		return "w";
	}

}

/*
 * Builds the link that opens a file in the Yozo preview and saves the file Yozo sends back.
 * createYozoPreViewResult rejects unlisted extensions and builds the download URL. It then appends
 * the Yozo settings, the file name, the download URL and each watermark entry as query parameters.
 * saveDocument hands the edited file to the inherited WPS save, with 1 as its last argument.
 */
package kd.bos.svc.attachment.yozo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.url.UrlService;
import kd.bos.web.actions.utils.AttachmentUtil;

/**
 * The Yozo preview: a link to the Yozo server (settings yozoServerUrl, yozoAppId) that names the file and the URL it
 * downloads it from, with the preview watermark; and its save callback, which keeps the edited file like the WPS save.
 */
public class YozoDocumentHandle extends WpsPreviewHandle {

	private static final String TEMP_FILE = "tempfile/download.do?configKey";
	/**
	 * Each extension is wrapped in commas, so a lookup of ",doc," cannot match inside ",docx,".
	 */
	private static final String SUPPORT = ",doc,docx,dot,dotx,wps,wpt,rtf,txt,xls,xlsx,xlt,xltx,et,ett,csv,ppt,pptx,pps,ppsx,"
			+ "pot,potx,dps,dpt,pdf,ofd,";

	private YozoDocumentHandle() {
	}

	public static Map<String, Object> createYozoPreViewResult(String fileName, String path, Map<String, Object> watermark) {
		Map<String, Object> result = new HashMap<>(4);
		// The extension is the text after the last dot, lower-cased; a name without a dot yields
		// the whole name, so "README" becomes "readme", which is not listed.
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		if (!SUPPORT.contains("," + ext + ",")) {
			result.put("status", "error");
			result.put("support", false);
			return result;
		}
		// A path that already points at the temp-file download is used as is; any other path is
		// encoded and made a full attachment URL.
		String downloadUrl = path.contains(TEMP_FILE) ? path
				: UrlService.getAttachmentFullUrl(AttachmentUtil.encodePath(path));
		downloadUrl = AttachmentUtil.addDownloadSourceParam(AttachmentServiceHelper.getEncreptURL(downloadUrl), "&isFromYozo=1");
		Map<String, String> setting = ParamUtil.getYozoParam();
		StringBuilder url = new StringBuilder(setting.getOrDefault("yozoServerUrl", ""));
		// The appId is joined with '?' when the server URL has no query yet, and with '&' when it
		// does.
		url.append(url.indexOf("?") < 0 ? '?' : '&').append("appId=").append(encode(setting.getOrDefault("yozoAppId", "")))
				.append("&fileName=").append(encode(fileName)).append("&downloadUrl=").append(encode(downloadUrl));
		for (Map.Entry<String, Object> e : watermark.entrySet()) {
			url.append('&').append(e.getKey()).append('=').append(encode(String.valueOf(e.getValue())));
		}
		result.put("status", "success");
		result.put("url", AttachmentServiceHelper.getEncreptURL(url.toString()));
		result.put("support", true);
		return result;
	}

	public static String saveDocument(String identifyType, String fileName, InputStream in, String fileId) throws IOException {
		return saveFileAndSendMessage(identifyType, fileName, in, fileId, 1);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}

/*
 * Builds WPS editing on top of the preview handler: it maps user ids to id and name records, saves
 * edited files through the inherited save-and-notify routine, and produces signed WPS editor URLs
 * either from an existing attachment path or for a new file with a generated id. Both URL builders
 * read the app id and secret from the public WPS parameters and fall back to empty strings.
 */
package kd.bos.svc.attachment.wps.edit;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.svc.attachment.preview.WpsPerviewSignture;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.svc.attachment.preview.WpsPreviewInfo;
import kd.bos.svc.attachment.wps.dto.WpsUserInfo;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.web.actions.utils.FilePathUtil;

public class WpsEditHandle extends WpsPreviewHandle {

	private static final Log log = LogFactory.getLog(WpsEditHandle.class);

	public static String getUserInfoForWps(String[] userIds) {
		List<WpsUserInfo> list = getUserInfoList(userIds);
		return SerializationUtils.toJsonString(list);
	}

	/**
	 * Every id is parsed before any lookup, so one bad id aborts the whole call; the result holds
	 * one entry per map returned by UserServiceHelper, in that order.
	 */
	public static List<WpsUserInfo> getUserInfoList(String[] userIds) {
		List<WpsUserInfo> list = new ArrayList<>(10);
		List<Long> userIdLong = new ArrayList<>(10);
		for (String userId : userIds) {
			userIdLong.add(Long.parseLong(userId));
		}
		List<Map<String, Object>> userInfos = UserServiceHelper.getUserInfoByID(userIdLong);

		for (Map<String, Object> userInfo : userInfos) {
			WpsUserInfo wpsUserInfo = new WpsUserInfo();
			// String.valueOf turns a missing id into the text "null" rather than failing, while
			// the name is cast and may stay null.
			wpsUserInfo.setId(String.valueOf(userInfo.get("id")));
			wpsUserInfo.setName((String) userInfo.get("name"));
			list.add(wpsUserInfo);
		}
		return list;
	}

	public static String saveFile(String identifyType, String fileName, InputStream in, String fileId)
			throws IOException {
		// Delegates to the inherited routine with the fixed mode value 1.
		return saveFileAndSendMessage(identifyType, fileName, in, fileId, 1);
	}

	public static String createWpsEditUrl(String url, String rootPageId) throws Exception {
		log.info("createWpsEditUrl param url is:" + url);
		// The path query parameter is URL-decoded and normalized by FilePathUtil under "attach"
		// before it is passed on, and the true flag with a blank Watermark enables editing.
		String path = UrlUtil.getParam(url, "path");
		path = FilePathUtil.dealPath(URLDecoder.decode(path, "UTF-8"), "attach");
		log.info("createWpsEditUrl path is:" + path);

		Map<String, Object> wpsSetting = ParamUtil.getWpsPublicParam(false);
		Object appId = wpsSetting.getOrDefault("wps.appid", "");
		Object appSecret = wpsSetting.getOrDefault("wps.appsecret", "");
		return createWpsPreViewUrl(path, appId, appSecret, true, rootPageId, new Watermark());
	}

	public static String createNewFileUrlBySelf(String url, String rootPageId, String name, Integer size) {

		Map<String, Object> wpsSetting = ParamUtil.getWpsPublicParam(false);
		Object appId = wpsSetting.getOrDefault("wps.appid", "");
		Object appSecret = wpsSetting.getOrDefault("wps.appsecret", "");
		// Dashes are stripped from the random UUID, so a 36-character value such as
		// 123e4567-e89b-12d3-a456-426614174000 becomes a 32-character hex id that is used in the
		// editor URL path.
		String attPkId = UUID.randomUUID().toString().replace("-", "");

		WpsPreviewInfo wpsPreviewInfo = new WpsPreviewInfo(attPkId, url, name, size);
		//edit type
		String wpsFileInfoId = convertBillFillMapping(wpsPreviewInfo, true, new Watermark());
		String type = getFileType(name);
		// Only _w_appid, _w_id and _w_fname are signed; p and the encoded file name appended below
		// fall outside the signature.
		Map<String, String> paramMap = new HashMap<>(2);
		paramMap.put("_w_appid", String.valueOf(appId));
		paramMap.put("_w_id", wpsFileInfoId);
		paramMap.put("_w_fname", name);
		String signature = WpsPerviewSignture.getSignature(paramMap, String.valueOf(appSecret));
		String wpsPreviewUrl = "https://wwo.wps.cn/office/" + type + "/" + attPkId + "?_w_appid=" + appId + "&_w_id="
				+ wpsFileInfoId + "&_w_signature=" + signature;
		wpsPreviewUrl = wpsPreviewUrl + "&p=" + rootPageId + "&_w_fname="
				+ URLEncoder.encode(name, StandardCharsets.UTF_8);
		// The finished URL is passed through AttachmentServiceHelper.getEncreptURL, and that
		// result is what callers receive.
		return AttachmentServiceHelper.getEncreptURL(wpsPreviewUrl);
	}

}

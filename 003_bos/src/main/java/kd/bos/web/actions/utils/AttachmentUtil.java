/*
 * Static helpers for attachment actions. They map file extensions to MIME types, build upload and
 * download limit messages, assemble office-document save requests, encode paths, and produce
 * watermark settings for the WPS and Yozo preview integrations. Extension lookup reads a map
 * filled once at class load. Both watermark methods fetch the same settings map from
 * IAttachmentService by form number. They share getFontSize and getAlpha for font size and
 * transparency, so changing how those keys are read affects both previews.
 */
package kd.bos.web.actions.utils;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.web.DispatchServiceHelper;

/**
 * 附件工具类
 * 
 */
public class AttachmentUtil {

    private static final Log log = LogFactory.getLog(AttachmentUtil.class);

    /**
     * Filled once when the class loads. Keys are lower-case extensions without the dot.
     */
    private static final Map<String, String> typeMap = getTypeMap();
    private static final String BOS_ATTACHMENT = "bos-attachment";
    

    @Deprecated
    public static String getImageContentType(String fileName) {
        // Kept only as an alias; it covers every type in the map, not just images.
        return getFileContentType(fileName);
    }

    public static String getFileContentType(String fileName) {
        // Takes everything after the last dot. A name without a dot yields the whole name as the
        // extension, which then usually falls through to the default type. fileName must not be
        // null.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        if (typeMap.containsKey(ext)) {
            return typeMap.get(ext);
        }
        // This second pass ignores case, so "Photo.JPG" matches "jpg" and returns image/jpeg.
        // Anything still unmatched gets the generic binary type.
        for (Map.Entry<String, String> entry : typeMap.entrySet()) {
            String key = entry.getKey();
            if (key.equalsIgnoreCase(ext)) {
                return entry.getValue();
            }
        }
        return "application/octet-stream";
    }

    private static Map<String, String> getTypeMap() {
        Map<String, String> map = new HashMap<String, String>(16);
        map.put("jpeg", "image/jpeg");
        map.put("jpg", "image/jpeg");
        map.put("jpe", "image/jpeg");
        map.put("jfif", "image/jpeg");
        map.put("gif", "image/gif");
        map.put("bmp", "image/bmp");
        map.put("dib", "image/dib");
        map.put("png", "image/png");
        map.put("rle", "image/rle");
        map.put("emf", "image/x-emf");
        map.put("pcx", "image/x-pcx");
        map.put("dcx", "application/x-dcx");
        map.put("pic", "image/pict");
        map.put("tga", "image/x-tga");
        map.put("tif", "image/tiff");
        map.put("wmf", "image/x-wmf");
        map.put("pdf", "application/pdf");
        return map;
    }

    /**
     * 下载或者上传限制的提示语
     * 
     * @param fieldKey
     * @return
     */
    public static String getUploadOrDownloadLimitTips(String fieldKey) {
        // The limit is the public system parameter stored under fieldKey, turned into text with
        // toString.
        String limit = getDownloadOrUploadTimesLimit(fieldKey);
        String action = ResManager.loadKDString("上传", "AttachUploadLimitPlugin_9", BOS_ATTACHMENT, new Object[0]);
        // Only "downloadlimit" switches the wording to download; any other key is worded as
        // upload.
        if (fieldKey.equals("downloadlimit")) {
            action = ResManager.loadKDString("下载", "AttachUploadLimitPlugin_10", BOS_ATTACHMENT, new Object[0]);
        }
        // In the template, %1$s is the action word and appears three times; %2$s is the configured
        // limit.
        return String.format(ResManager.loadKDString(
            "%1$s次数超过限制%2$s，请稍后再试或修改公共设置-系统参数-附件图片参数-附件%1$s限制-附件%1$s次数限制的设置值。",
            "AttachUploadLimitPlugin_12", BOS_ATTACHMENT, new Object[0]), action, limit);
    }

    /**
     * 获取最大的下载、上传次数限制
     * 
     * @param fieldKey
     * @return
     */
    private static String getDownloadOrUploadTimesLimit(String fieldKey) {
        return DispatchServiceHelper.invokeBOSService("SystemParamService", "loadPublicParameterFromCache",
            new Object[] {fieldKey}).toString();
    }

    /**
     * 组装保存文档的请求参数
     * 
     * @param tempUrl
     * @param key
     * @return
     */
    public static List<Map<String, Object>> assembleParam(String tempUrl, String key) {
        // The result is a one-element list holding {"a": "saveOfficeDocument", "p": [{"url":
        // tempUrl, "fileKey": key}]}.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> buildMap = new HashMap<String, Object>();
        buildMap.put("a", "saveOfficeDocument");
        List<Map<String, String>> paramList = new ArrayList<Map<String, String>>();
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("url", tempUrl);
        paramMap.put("fileKey", key);
        paramList.add(paramMap);
        buildMap.put("p", paramList);
        list.add(buildMap);
        return list;
    }


    public static String encodePath(String path) {
        String encodePath = path;
        try {
            log.info("before encodePath get path is:" + path);
            // Drops at most one leading slash, then URL-encodes the rest as UTF-8, so "/a b/c"
            // becomes "a+b%2Fc".
            if (path.startsWith("/")) {
                encodePath = path.substring(1);
            }

            // 统一用URLEncoder.encode进行编码
            encodePath = URLEncoder.encode(encodePath, "utf-8");
            log.info("after encodePath get path is:" + encodePath);
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, encodePath still holds the path without its leading slash, and
            // that is what is returned.
            log.error("path encode error:" + path, e);
        }
        // A blank encoded result, as for the input "/", gives back the original path.
        return StringUtils.isBlank(encodePath) ? path : encodePath;
    }

    /**
     * 获取秒数时间戳
     * 
     * @return
     */
    public static int getSecondTimestamp() {
        Date date = new Date();
        String timestamp = String.valueOf(date.getTime());
        // Cutting the last three digits off the millisecond string is integer division by 1000
        // without rounding: "12345678" gives 12345.
        int length = timestamp.length();
        if (length > 3) {
            return Integer.parseInt(timestamp.substring(0, length - 3));
        } else {
            return 0;
        }
    }

    /**
     * 在下载地址后追加来源标识
     * 
     * @param url
     * @param source
     * @return
     */
    public static String addDownloadSourceParam(String url, String source) {
        // This is plain concatenation, so source must carry its own separator, such as "&".
        return url + source;
    }

    public static boolean isFrom3rdPreviewOrEdit(HttpServletRequest request) {
        // True when any one of the three preview or editor markers is present with a non-empty
        // value.
        return StringUtils.isNotEmpty(request.getParameter("isFromWps"))
            || StringUtils.isNotEmpty(request.getParameter("isFromYozo"))
            || StringUtils.isNotEmpty(request.getParameter("fromOnlyOffice"));
    }

    public static Watermark getWatermarkForWpsPreview(String formNumber) {
        Watermark wpsWatermark = new Watermark();
        // A blank form number returns the watermark as built by its default constructor, without
        // calling the service.
        if (StringUtils.isBlank(formNumber)) {
            return wpsWatermark;
        }
        Object watermarkInfo = DispatchServiceHelper.invokeBOSService("IAttachmentService",
            "getAttachmentWaterMark", new Object[] {formNumber});
        // Only a non-empty map is used. Any other result skips to the log line and returns the
        // default watermark.
        if (watermarkInfo instanceof Map && ((Map<String, Object>) watermarkInfo).size() > 0) {
            Map<String, Object> watermarkMap = (Map<String, Object>) watermarkInfo;
            boolean addPreviewWatermark =
                Boolean.parseBoolean(watermarkMap.get("addpreviewwatermark") + "");
            if (!addPreviewWatermark) {
                return wpsWatermark;
            }
            int fontSize = getFontSize(watermarkMap);
            wpsWatermark.setType(
                Boolean.parseBoolean(String.valueOf(watermarkMap.get("visible"))) ? 1 : 0);
            wpsWatermark.setValue(String.valueOf(watermarkMap.get("text")));
            // For example, a font size of 16 gives "bold 16px Serif".
            wpsWatermark.setFont("bold " + fontSize + "px Serif");
            wpsWatermark.setFillstyle(getFillStyle(watermarkMap));
        }
        log.info("wps get watermark is:" + SerializationUtils.toJsonString(wpsWatermark));
        return wpsWatermark;
    }

    private static String getFillStyle(Map<String, Object> watermarkMap) {
        float alpha = getAlpha(watermarkMap);
        String colorString = (String)watermarkMap.get("color");
        // Without a colour, no fill style is built and null is set on the watermark.
        if (StringUtils.isBlank(colorString)) {
            return null;
        }
       // Color.decode reads forms such as "#FF0000". With globalAlpha 60, this yields
       // "rgba(255,0,0,0.6)".
       Color color = Color.decode(colorString);
       StringBuilder sb = new StringBuilder();
       sb.append("rgba(").append(color.getRed()).append(",").append(color.getGreen()).append(",")
           .append(color.getBlue()).append(",").append(alpha).append(")");
       return sb.toString();
    }

    public static Map<String, Object> getWatermarkForYozoPreview(String formNumber) {
        Map<String, Object> watermarkParam = new HashMap<>();
        if (StringUtils.isBlank(formNumber)) {
            // As with WPS, a blank form number skips the service call; here the result is an empty
            // map.
            return watermarkParam;
        }
        Object watermarkInfo = DispatchServiceHelper.invokeBOSService("IAttachmentService",
            "getAttachmentWaterMark", new Object[] {formNumber});
        if (watermarkInfo instanceof Map && ((Map<String, Object>) watermarkInfo).size() > 0) {
            Map<String, Object> watermarkMap = (Map<String, Object>) watermarkInfo;
            boolean addPreviewWatermark =
                Boolean.parseBoolean(watermarkMap.get("addpreviewwatermark") + "");
            if (!addPreviewWatermark) {
                return watermarkParam;
            }
            int fontSize = getFontSize(watermarkMap);
            float alpha = getAlpha(watermarkMap);
            String colorString = (String)watermarkMap.get("color");
            if (StringUtils.isBlank(colorString)) {
                // Unlike the WPS fill style, a missing colour here defaults to black instead of
                // leaving the colour unset.
                colorString = "#000000";
            }
            // The text is copied as it stands and may be null; size is in pixels and transparency
            // is the 0–1 value from getAlpha.
            watermarkParam.put("wmContent", watermarkMap.get("text"));
            watermarkParam.put("wmSize", fontSize);
            watermarkParam.put("wmColor", colorString);
            watermarkParam.put("wmTransparency", alpha);
        }
        log.info("yozo get watermark is:" + SerializationUtils.toJsonString(watermarkParam));
        return watermarkParam;
    }

    /**
     * 获取水印设置的透明度
     * 0-100 ext:60 -> 0.6
     * @param watermarkMap
     * @return
     */
    private static float getAlpha(Map<String, Object> watermarkMap) {
	// The stored value must be an Integer or absent. A missing value counts as 10, which gives
	// 0.1.
	Integer globalAlpha = (Integer)watermarkMap.get("globalAlpha");
	if (globalAlpha == null) {
	    globalAlpha = 10;
	}
	// Float division turns the 0–100 setting into a fraction: 60 becomes 0.6.
	return globalAlpha / 100.0f;
    }

    /**
     * 获取字体大小
     * 默认12px
     * @param watermarkMap
     * @return
     */
    private static int getFontSize(Map<String, Object> watermarkMap) {
        String fontSize = (String)watermarkMap.get("fontSize");
        String fontSizeNumber = "12";
        // Only values ending in "px" are used: "16px" gives 16. A blank value, or one like "16pt",
        // keeps the default of 12.
        if (StringUtils.isNotBlank(fontSize)) {
            if (fontSize.endsWith("px")) {
                // 去掉最后两个字符【px】
                fontSizeNumber = fontSize.substring(0, fontSize.length() - 2);
            }
        }
        return Integer.parseInt(fontSizeNumber);
    }

}

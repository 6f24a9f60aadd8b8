/*
 * Decides whether an attachment being previewed or downloaded gets a watermark, and applies it.
 * Settings come from the attachment service, keyed by the request's fId parameter. When that
 * lookup is blank or empty, a .txt file gets a built-in text watermark instead. getWaterMarkMap
 * turns the settings into one isAddWaterMark flag, using visibility, type and the preview or
 * download switch. dealWaterMark reads that map, may fetch a picture from the domain context URL,
 * builds a WatermarkParameter and passes a shared result map to WatermarkService. addWaterMark
 * returns whatever InputStream ends up under "result", or the original stream.
 */
package kd.bos.form.watermark.common;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.impl.WatermarkService;
import kd.bos.fileservice.watermark.WatermarkParameter;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.web.DispatchServiceHelper;

public class WaterMarkKit {

	private static Log log = LogFactory.getLog(WaterMarkKit.class);
	/**
	 * Matched against each comma-separated entry of the list.
	 */
	private static final String IMG_EXT =
			"bmp,gif,jpg,png,"
			+ "jpeg,dib,emf,jfif,jpe,rle,wmf,tif,pcx,tga,exif,fpx,svg,psd,cdr,pcd,"
			+ "dxf,ufo,eps,ai,raw,webp,avif"; // 图片扩展名

	private static final String PDF_EXT = "pdf"; // PDF扩展名

	/**
	 * The result map carries the stream in and out: it is seeded with the original stream, and
	 * WatermarkService may replace the "result" entry with the watermarked one. An IOException is
	 * logged, and the caller still gets the unmarked original.
	 */
	public static InputStream addWaterMark(HttpServletRequest request, String fileName , InputStream inputStream) {
		try {
			Map<String, Object> result = new HashMap<>();
			result.put("result", inputStream);
			result.put("status", "doDownloadAllWaterMark");
			// The value of fromOnlyOffice is passed as the preview flag, so it selects the
			// addpreviewwatermark switch instead of adddownloadwatermark.
			boolean fromOnlyOffice = AttachmentPreviewUtil.fromOnlyOfficeDownLoad(request);
			dealWaterMark(request,fileName, result, fromOnlyOffice);
			if (!(result.get("result") instanceof InputStream)) {
				return inputStream;
			} else {
				return (InputStream) result.get("result");
			}
		}
		catch (IOException e) {
			log.error("kd.bos.web.actions.AttachmentAction.addWaterMark -- ", e);
		}
		return inputStream;
	}

	public static boolean isAddDownloadWaterMark(String fileName, HttpServletRequest request) {
		return isAddDownloadWaterMark(fileName, request, false);
	}

	public static boolean isAddDownloadWaterMark(String fileName, HttpServletRequest request, boolean isFromOnlyOffice) {
		// With no dot, lastIndexOf gives -1, so the whole name is compared; for example "README"
		// becomes "readme", which matches no extension.
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		// The extension must equal PDF_EXT or one entry of IMG_EXT. The
		// cast fails if the map has no "isAddWaterMark" key, but getWaterMarkMap always sets it.
		return (PDF_EXT.equals(ext) || Arrays.asList(IMG_EXT.split(",")).contains(ext)) &&
				(Boolean) getWaterMarkMap(fileName, request.getParameter("fId"), isFromOnlyOffice).get("isAddWaterMark");
	}

	/**
	 * isPreview picks which switch in the settings decides. The method returns FALSE when the
	 * service rejects the text, type and image combination. Otherwise it returns the computed
	 * isAddWaterMark flag.
	 */
	public static Boolean dealWaterMark(HttpServletRequest request, String fileName,
										Map<String, Object> result, boolean isPreview) throws IOException {
		String fId = request.getParameter("fId");
		Map<String, Object> watermarkMap = getWaterMarkMap(fileName, fId, isPreview);
		Boolean isAddWaterMark = (Boolean) watermarkMap.get("isAddWaterMark");
		String type = (String) watermarkMap.get("type");
		if (isAddWaterMark) {
			log.info("AttachmentAction.preview.watermarkMap : " + SerializationUtils.toJsonString(watermarkMap));
			String text = (String) watermarkMap.get("text");
			String picture = (String) watermarkMap.get("picture");
			InputStream imageInputStream = null;
			try {
				// A picture is fetched only for types other than "1" and only when a picture path
				// is set.
				if (!"1".equals(type) && StringUtils.isNotBlank(picture)) {
					String domainContextUrl = UrlService.getDomainContextUrl();
					if (domainContextUrl.endsWith("/")) {
						picture = domainContextUrl.substring(0, domainContextUrl.lastIndexOf('/')) + picture;
					} else {
						picture = domainContextUrl + picture;
					}
					try {
						URL url = new URL(picture);
						imageInputStream = url.openConnection().getInputStream();
					} catch (Exception e) {
						// If the picture can't be read, type falls back to "1" with no image. That
						// is the same type the .txt default uses with text only, so checkValid
						// judges the text alone.
						imageInputStream = null;
						type = "1";
						log.info("AttachmentAction.preview.获取文件流失败,url : " + picture);
					}
				}

				WatermarkService watermarkService = new WatermarkService();
				// The type is known to be non-blank here, but a non-numeric type throws
				// NumberFormatException out of this method.
				if (!watermarkService.checkValid(imageInputStream, text, Integer.parseInt(type))) {
					log.info("watermarkService.checkValid.param : text = " + text + "&type=" + type + "&fileName=" + fileName +"&imageInputStream=" + (imageInputStream == null));
					return Boolean.FALSE;
				}

				log.info("watermarkService.addWaterPreview.param : text = " + text + "&type=" + type + "&fileName=" + fileName +"&imageInputStream=" + (imageInputStream == null));
				WatermarkParameter parameter = getWatermarkParameter(watermarkMap, type, text, imageInputStream);
				watermarkService.addWatermark(result, fileName, parameter);
			} finally {
				// Runs on every path out of the try, including the early FALSE return, after
				// addWatermark has used the image stream.
				FileSecurityUtil.safeClose(imageInputStream);
			}
		}

		return isAddWaterMark;
	}

	/**
	 * 根据每个字段设置相应的属性
	 */
	private static WatermarkParameter getWatermarkParameter(Map<String, Object> watermarkMap, String type, String text, InputStream imageInputStream) {
		log.info(watermarkMap.toString());
		WatermarkParameter.Builder builder = new WatermarkParameter.Builder(Integer.parseInt(type), text,
		imageInputStream);
		String fontSize = (String) watermarkMap.get("fontSize");
		// "18px" gives 18. A missing value, or one without the px suffix such as "18pt", falls
		// back to 12.
		String fontSizeNumber = "12";
		if (StringUtils.isNotBlank(fontSize) && fontSize.endsWith("px")) {
			fontSizeNumber = fontSize.substring(0, fontSize.length() - 2);
		}

		int size = Integer.parseInt(fontSizeNumber);
		// globalAlpha is a percentage: a missing value becomes 10, giving alpha 0.1, and 60 gives
		// 0.6.
		Integer globalAlpha = (Integer) watermarkMap.get("globalAlpha");
		if (globalAlpha == null) {
			globalAlpha = 10;
		}

		float alpha = globalAlpha / 100f;
		// 默认是黑色
		Color color = Color.BLACK;
		String colorString = (String) watermarkMap.get("color");
		if (StringUtils.isNotBlank(colorString)) {
			// Color.decode accepts forms such as "#FF0000" or "0xFF0000"; other text throws
			// NumberFormatException.
			color = Color.decode(colorString);
		}

		// Position and rotation are fixed here, not read from the settings map.
		return builder.setPosition("").setRotation(10).setSize(size)
		.setAlpha(alpha).setColor(color).setImage(imageInputStream).build();
	}

	/**
	 * When the lookup returns a non-empty map, that same map gets the isAddWaterMark key and is
	 * returned. Otherwise a new map with only isAddWaterMark=false is returned, so callers can
	 * always read the key.
	 */
	public static Map<String, Object> getWaterMarkMap(String fileName, String fid, boolean isPreview) {
		Map<String, Object> watermarkMap = new HashMap();
		Object watermark = getWatermark(fileName, fid);
		if (watermark instanceof Map && ((Map) watermark).size() > 0) {
			watermarkMap = (Map)watermark;
			String type = (String) watermarkMap.get("type");
			// 水印是否可见且类型有效，以及是否添加预览水印、下载水印
			Boolean hasWaterMark = (Boolean) watermarkMap.get("visible")
					&& StringUtils.isNotBlank(type) && !"0".equals(type);
			// Appending "" turns Boolean true or the string "true" into "true"; a missing key
			// becomes "null", which parses as false.
			boolean addPreviewWatermark = Boolean.parseBoolean(watermarkMap.get("addpreviewwatermark")+"");
			boolean addDownloadWatermark = Boolean.parseBoolean(watermarkMap.get("adddownloadwatermark")+"");
			// For example, visible true, type "2", preview switch true and download switch false
			// give true for previews and false for downloads.
			Boolean isAddWaterMark = hasWaterMark && (isPreview ? addPreviewWatermark : addDownloadWatermark);
			watermarkMap.put("isAddWaterMark", isAddWaterMark);
			return watermarkMap;
		} else {
			watermarkMap.put("isAddWaterMark", false);
			return watermarkMap;
		}
	}

	/**
	 * With a blank fId only names ending in lower-case ".txt" get the default here. Otherwise the
	 * service result is used, with the .txt default when the service gives nothing usable.
	 */
	private static Object getWatermark(String fileName, String formNumber) {
		if (StringUtils.isBlank(formNumber)) {
			if (fileName != null && fileName.endsWith(".txt")) {
				return getTxtMobileWaterMark(fileName);
			} else {
				return new HashMap<String, Object>();
			}
		} else {
			Object watermark = DispatchServiceHelper.invokeBOSService("IAttachmentService", "getAttachmentWaterMark", new Object[]{formNumber});
			return watermark instanceof Map && ((Map)watermark).size() > 0 ? watermark : getTxtMobileWaterMark(fileName);
		}
	}

	/**
	 * The default is a visible type "1" watermark whose text is a single space, enabled for
	 * preview and not for download. Any other name gets an empty map.
	 */
	private static Map<String, Object> getTxtMobileWaterMark(String fileName) {
		Map<String, Object> watermarkMap = new HashMap();
		if (fileName != null && fileName.toLowerCase(Locale.ENGLISH).endsWith(".txt")) {
			watermarkMap.put("type", "1");
			watermarkMap.put("visible", Boolean.TRUE);
			watermarkMap.put("text", " ");
			watermarkMap.put("addpreviewwatermark", true);
			watermarkMap.put("adddownloadwatermark", false);
			return watermarkMap;
		} else {
			return watermarkMap;
		}
	}
}

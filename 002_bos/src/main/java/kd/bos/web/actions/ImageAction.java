/*
 * Handles image upload, download and removal over HTTP on top of the image file service.
 * uploadImage runs name, size, rate-limit and format checks, then buffers the bytes once so format
 * detection and watermarking each read their own copy. It builds a tenant/account/yyyyMM storage
 * path and hands the item to one of two upload overloads: one stores a single file, the other also
 * cuts thumbnails and uploads them in one batch with the original. downloadImage falls back
 * between two list-thumbnail names and the original, checks permission and streams the file.
 * removeImage deletes an image alone or with thumbnails named by the same rule processPathString
 * applies at upload.
 */
package kd.bos.web.actions;

import com.google.common.io.ByteStreams;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.ImageIcon;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.attachment.util.AttachExceptionHandler;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.file.security.FileChecker;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileItemParser;
import kd.bos.fileservice.FileService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.service.attachment.extend.action.FileActionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionParam;
import kd.bos.service.attachment.extend.permission.FileTypeEnum;
import kd.bos.service.attachment.extend.permission.PermissionResult;
import kd.bos.service.image.ImgFileService;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.FileRecord;
import kd.bos.servicehelper.util.FileRecordUtil;
import kd.bos.util.ImageUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.AttachmentUtil;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.bos.web.actions.utils.FileReqLimitUtil;
import kd.bos.web.actions.utils.FileTypeUtil;
import kd.bos.web.actions.utils.FileUploadUrlUtil;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Holds no per-request state in fields; each file service call goes through getFileService, so
 * subclasses can change the storage behaviour in one place.
 */
@SdkPublic
public class ImageAction {

	private static final Log log = LogFactory.getLog(ImageAction.class);

	/**
	 * Marker placed between base name and extension for thumbnails, e.g. "/x/p.png" with tag
	 * "small" becomes "/x/p_thumbnails_small.png"; getOriginalPicture strips it again.
	 */
	private static final String THUMBNAILS_IDENTITY = "_thumbnails_";
	/**
	 * Keys read from each object of the thumbparam JSON array; the tag is required, and either
	 * scale or both width and height must be given.
	 */
	private static final String THUMBNAILS_TAG = "thumbnailsTag";
	private static final String THUMBNAILS_SCALE = "scale";
	private static final String THUMBNAILS_PARAMS = "thumbparam";

	/**
	 * Filled in uploadImage with tenant id, account id, the yyyyMM month and the path returned by
	 * dealPath.
	 */
	public static final String FMT_IMAGE = "/%s/%s/%s/%s";

	private static final String STATUS = "status";
	private static final String SUCCESS = "success";

	/**
	 * Read once at class load; it gates only the timestamp log lines around upload, and defaults
	 * to true when the property is absent.
	 */
	private static boolean enableLog = Boolean.parseBoolean(System.getProperty("imageAction.logCostTime.enable", "true"));

	// 支持的上传图片格式
	private static final List<String> supportFormat = Arrays.asList(".bmp", ".gif", ".jpg", ".png", ".jpeg");

	// 过期时间
	private static final long IMAGE_CACHE_MILLISECONDS = 3 * 24 * 3600 * 1000L;

	/**
	 * Also the fallback type getContentType returns for any extension it does not list.
	 */
	private static final String IMAGE_JPEG = "image/jpeg";
	private static final String ERROR = "error";
	private static final String DESCRIPTION = "description";
	private static final String BOS_WEBACTIONS = "bos-webactions";
	private static final String BOS_ATTACHMENT = "bos-attachment";
	private static final String CONTENT_DISPOSITION = "Content-Disposition";
	private static final String UTF_8 = "UTF-8";
	/**
	 * Both spellings are tested against the User-Agent header in downloadImage to choose the
	 * Content-Disposition form.
	 */
	private static final String ANDORID = "Andorid";
	private static final String ANDROID = "Android";
	/**
	 * Android clients get a quoted, percent-encoded plain filename; other clients get the extended
	 * filename* form built from ATTACHMENT_FILENAME_UTF8.
	 */
	private static final String ATTACHMENT_FILENAME = "attachment;filename=\"";
	private static final String ATTACHMENT_FILENAME_UTF8 = "attachment;filename*=UTF-8''";
	private static final String BOS_PICTURE = "bos-picture";

	// pc下载小图的标识
	private static final String IMAGELIST_THUMBNAILS_SCALEPIC = "_thumbnails_scalePic";
	// 移动端图片列表缩略图的标识
	private static final String IMAGELIST_THUMBNAILS_MOBLIEIMAGELIST = "_thumbnails_moblieImageList";

	private ImgFileService imgFileService;

	/**
	 * Returns a new ImgFileService on every call, so no service instance is shared between calls.
	 * dealPath casts the result to ImgFileService, so an override must return that type or
	 * dealPath throws ClassCastException.
	 */
	protected FileService getFileService() {
		return new ImgFileService();
	}

	/**
	 * 根据fileservice配置的存储类，上传图片，并回传给客户端json格式的返回结果：
	 * {"url":"/ImagePath/ImagePath/testpic.jpg","filename":"testpic.jpg","status":"success"}
	 * 如果需要对图片进行切缩略图，请求参数thumbparam为JSON字符串，格式如下：
	 * [{"thumbnailsTag":"small","scale":"0.5"},{"thumbnailsTag":"medium","width":200,"height":200}]
	 * 此时返回结果中的url为原图地址。
	 * 
	 * @param request
	 * @param response
	 */
	@SuppressWarnings("unchecked")
	public void uploadImage(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// appId and fId are kept here because fileItem is replaced by a new item further down, and
		// both ids are copied back onto it.
		FileItem fileItem = FileItemParser.parseHttpRequest(request);
		String appId = fileItem.getAppId();
		String fId = fileItem.getFId();

		// Boolean.parseBoolean yields false when the parameter is missing, so compression and
		// encrypted naming are opt-out and opt-in respectively.
		boolean uncompresspic = Boolean.parseBoolean(request.getParameter("uncompresspic"));
		boolean encryptStorage = Boolean.parseBoolean(request.getParameter("encryptStorage"));
		Map<String, Object> uploadParam = new HashMap<>(16);
		uploadParam.put("uncompresspic", uncompresspic);
		uploadParam.put("encryptStorage", encryptStorage);

		if (enableLog) {
			log.info("imageupload.received time : " + new Date().getTime());
		}

		// 未启用按url上传时使用随机路径
		String fileName = fileItem.getFileName();
		// Without URL-based upload, the client path is discarded and replaced by a random path
		// derived from the file name.
		if (!FileUploadUrlUtil.isFileUploadWithUrl()) {
			fileItem.setPath(FileUploadUrlUtil.getImageRandomUrl(fileName));
		}

		// fileExtCheck writes its own error to the response when it fails, so this method only has
		// to stop.
		if (!AttachmentAction.fileExtCheck(fileName, response)) {
			return;
		}

		// checkSpeSymbol returns the forbidden characters found in the name; any non-blank result
		// rejects the upload.
		String speSymbol = AttachmentAction.checkSpeSymbol(fileName, response);
		if (StringUtils.isNotBlank(speSymbol)) {
			AttachmentAction.writeErrorMessage(response,
					String.format(
							ResManager.loadKDString("文件名不能包含下列任何字符：%s。", "AttachmentAction_15",
									"bos-webactions"),
							speSymbol));
			return;
		}

		// 校验文件大小是否超过单个上传文件大小的阈值（单个上传文件大小阈值配置：系统参数，图片服务上传文件大小限制，如未配置，则单个上传文件大小默认上限50M，也可MC修改默认上限时则以MC配置的为准，服务端接受单个上传文件大小和本阈值配置中较小值为准）
		int fileByteSize = fileItem.getInputStream().available();
		// The size is the stream's available() count, taken before anything reads the stream. A
		// false result means an error has already been written.
		if(!checkImgMaxSize(response, fileName, fileByteSize)){
			return;
		}
		/** 校验：上传文件大小 */
		if (FileReqLimitUtil.checkLimitReq("uploadFile", fileByteSize)) {
			// Reached when the upload rate limiter refuses a request of this size; the tip text
			// comes from the limit configuration.
			AttachmentAction.writeErrorMessage(response,
					AttachmentUtil.getUploadOrDownloadLimitTips("uploadlimit"));
			return;
		}
		// The request stream is copied once into memory so that two independent
		// ByteArrayInputStreams can be read: ImageIO consumes one to recognise the format and the
		// watermark step consumes the other.
		try (InputStream input = fileItem.getInputStream()){
			try (ByteArrayOutputStream byteArrOut = FileTypeUtil.cloneInputStream(input);
				 InputStream forAddSecurityWaterMark = new ByteArrayInputStream(byteArrOut.toByteArray());
				 InputStream forCheckImage = new ByteArrayInputStream(byteArrOut.toByteArray()) ){
				// 校验是否为可识别的图片
				if (!checkImage(forCheckImage)) {
					// Default message lists all supported formats; it is narrowed only if the
					// client sends a suffix list that overlaps supportFormat.
					Map<String, String> result = new HashMap<>();
					result.put(STATUS, ERROR);
					result.put(DESCRIPTION, ResManager.loadKDString("仅支持上传图片文件类型：.jpg,.jpeg,.png,.bmp,.gif", "DESCRIPTION1", BOS_PICTURE));
					
					String suffix = request.getParameter("suffix");
					if(StringUtils.isNotBlank(suffix)) {
						List<String> userSuffixConfig = null;
						// Example: suffix ".png,.tif,.png" splits into [.png, .tif, .png];
						// retainAll keeps [.png, .png] and the LinkedHashSet below reduces it to
						// ".png". Entries must carry the leading dot and match case to be kept.
						if(suffix.contains(",")) {
							userSuffixConfig = Arrays.asList(suffix.split(","));
						} else {
							userSuffixConfig = Collections.singletonList(suffix);
						}
						
						List<String> supportedSuffixes = ListUtils.retainAll(userSuffixConfig, supportFormat);
						// When none of the client's suffixes are supported, the default message
						// from above is sent unchanged.
						if(supportedSuffixes.size() != 0) {
							result.put(DESCRIPTION, String.format(ResManager.loadKDString("仅支持上传图片文件类型：%s", "DESCRIPTION2", BOS_PICTURE), org.apache.commons.lang.StringUtils.join(new LinkedHashSet(supportedSuffixes), ",")));
						}
					}
					String jsonResult = SerializationUtils.toJsonString(result); 
					ActionUtil.writeResponseJson(response, jsonResult);
					return;
				}
				// 根据不同的fileservice来处理路径
				String path = fileItem.getPath();
				// If dealPath throws and AttachExceptionHandler does not claim the exception,
				// upload continues with the path as it was before dealPath.
				try {
					path = dealPath(path);
				} catch (KDException e) {
					if (AttachExceptionHandler.dealException(e, response)) {
						return;
					}
				}
				// 写入水印参数项
				InputStream img = FileChecker.addSecurityWaterMark(fileName, forAddSecurityWaterMark);
				// Example: tenant "t1", account "a1" and dealPath result "x/p.png" give
				// "/t1/a1/<yyyyMM>/x/p.png" through FMT_IMAGE.
				String tenantId = RequestContext.get().getTenantId();
				String accountId = RequestContext.get().getAccountId();
				String dateStr = getDateStr();

				path = String.format(FMT_IMAGE, tenantId, accountId, dateStr, path);

				// The new item carries the watermarked stream img. img is not one of the
				// try-with-resources variables, so closing those blocks leaves it open for the
				// upload calls below.
				fileItem = createFileItem(fileName, path, img);
				fileItem.setFId(fId);
				fileItem.setAppId(appId);
				// 对于检测到已经存在，仍然创建新的图片
				fileItem.setCreateNewFileWhenExists(true);
			}
		}
		// 用来判断上传的图片是否需要切缩略图
		String thumbnailsParamsStr = request.getParameter(THUMBNAILS_PARAMS);
		// Blank or "[]" means no thumbnails are wanted; any other value is parsed as a JSON array
		// inside the thumbnail overload.
		if (StringUtils.isBlank(thumbnailsParamsStr) || "[]".equals(thumbnailsParamsStr)) {
			// 单张图片上传文件
			upload(fileItem, request, response, uploadParam);
		} else {
			// 多张图片上传文件（比如缩略图上传）
			upload(fileItem, thumbnailsParamsStr, request, response, uploadParam);
		}

	}

	/**
	 * 校验图片大小是否超过限制
	 *
	 * @param response
	 * @param fileName
	 * @param imageSize
	 */
	private boolean checkImgMaxSize(HttpServletResponse response, String fileName, long imageSize) throws IOException{
		// 获取：图片大小限制（单个上传文件大小），单位：byte
		long maxSize = getImgMaxSize();
		// The per-file limit comes from getImgMaxSize. The total-size check below is given three
		// times that limit, e.g. 52,428,800 bytes per file gives 157,286,400 in total.
		if(imageSize > maxSize){
			FileReqLimitUtil.writeOverMaxSize(response, fileName, imageSize, maxSize);
			return false;
		}

		// 总大小按大小限制的三倍校验
		if(!FileReqLimitUtil.checkTotalFileSize(response, "uploadImage", imageSize, maxSize * 3, fileName, false)){
			return false;
		}

		return true;
	}

	/**
	 * 获取图片大小限制，单位：byte
	 *
	 * @return
	 */
	private long getImgMaxSize() {
		// 系统参数大小（单位M）
		Object sizeMb = DispatchServiceHelper.invokeBOSService("SystemParamService",
				"loadPublicParameterFromCache", new Object[] { "maxuploadimagesize" });

		// MC配置默认值（byte）
		long mcMaxSize = (getFileService().maxUploadSize() == 0) ? 52428800L : getFileService().maxUploadSize();

		// Null or "0" means the system parameter is unset, so the file service limit wins.
		// Otherwise megabytes are converted and the smaller value is kept, e.g. "10" gives
		// 10,485,760 bytes against a 52,428,800 default. A non-numeric value makes Long.parseLong
		// throw.
		if (sizeMb == null || "0".equals(sizeMb.toString()) ) {
			// 获取MC配置的大小（byte）
			return mcMaxSize;
		} else {
			// 计算系统配置的参数（byte）
			long size = Long.parseLong(String.valueOf(sizeMb));

			// 取系统配置值和mc配置值的最小值
			return Math.min(size * 1024 * 1024, mcMaxSize);
		}
	}

	/**
	 * Passes only data that an installed ImageIO reader can decode; ImageIO.read returns null for
	 * unrecognised data, and read errors are logged and also count as not an image.
	 */
	private boolean checkImage(InputStream inputStream) {
		try {
            Image image = ImageIO.read(inputStream);
            if (image == null) {
                return false;
            }
        } catch (IOException ex) {
            log.error("kd.bos.web.actions.ImageAction.checkImage", ex);
            return false;
        }
		return true;
	}

	/**
	 * Stores one file. On success it writes a FileRecord, registers permission parameters for the
	 * stored URL and returns JSON. Any exception is passed to handleException, and the original
	 * item is closed in finally in every case.
	 */
	private void upload(FileItem fileItem, HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> uploadParam) throws IOException {
		Map<String, Object> result = new HashMap<>();
		try (InputStream in = fileItem.getInputStream()){
			String url;
			String path = fileItem.getPath();
			if (enableLog) {
				log.info("imageupload.beforupload time : " + new Date().getTime());
			}
			// processPathString with no tag only collapses "//" and validates the extension. An
			// unsupported extension raises KDBizException, which ends in handleException.
			FileItem item = createFileItem(fileItem.getFileName(),
					processPathString(path, null, fileItem.getFileName()), in);
			long compressPicSize = AttachmentServiceHelper.getCompressPicSize();
			// Size in KB by integer division, read before the stream is uploaded, e.g. 300,000
			// bytes gives 292.
			int fileSize = in.available() / 1024;
			Object encryptStorageParam = uploadParam.get("encryptStorage");
			boolean encryptStorage = Boolean.parseBoolean(String.valueOf(encryptStorageParam));
			if(encryptStorage){
				// 加密存储时文件名前加kdimg前缀
				String pathPrefix = item.getPath().substring(0,StringUtils.lastIndexOf(item.getPath(),"/"));
				String pathFileName = item.getPath().substring(StringUtils.lastIndexOf(item.getPath(),"/")+1);
				String kdImgPath = pathPrefix+"/kdimg"+pathFileName;
				item = createFileItem(item.getFileName(),kdImgPath, fileItem.getInputStream());
			}
			log.info("before upload size is "+item.getInputStream().available());

			// Compression is used only when the client did not ask to skip it, a threshold is
			// configured (non-zero) and the KB size exceeds it. With a threshold of 500, a 292 KB
			// file takes the plain upload.
			if ((Boolean) uploadParam.get("uncompresspic") == false && 0 != compressPicSize && fileSize > compressPicSize) {
				url = getFileService().compressPicUpload(item, compressPicSize);
			} else {
				url = getFileService().upload(item);
			}

			if (enableLog) {
				log.info("imageupload.afterupload time : " + new Date().getTime());
			}
			result.put("url", url);
			result.put("filename", fileItem.getFileName());
			result.put(STATUS, SUCCESS);

			// The record is built from the URL the service returned, not from the requested path,
			// so the logged address matches what was stored.
			FileRecord fileRecord = new FileRecord();
			fileRecord.setUrl(url);
			fileRecord.setType("1");
			// 设置当前用户id
			fileRecord.setUserId(RequestContext.get().getCurrUserId());
			fileRecord.setCreateTime(new Date());
			FileRecordUtil.doLog(Collections.singletonList(fileRecord));

			// Binds the form and app ids of the original request to the stored URL so the
			// permission extension can later check downloads of it.
			FilePermissionParam filePermissionParam = new FilePermissionParam(fileItem.getFId(), fileItem.getAppId(), url, FileTypeEnum.IMAGE, request);
			AttachmentAction.getFilePermissionExtension().dealPermissionParam(Collections.singletonList(filePermissionParam));
			String jsonResult = SerializationUtils.toJsonString(result);
			ActionUtil.writeResponseJson(response, jsonResult);
		} catch (Exception e) {
			handleException(e, response);
		} finally {
			try {
				fileItem.close();
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
	}

	/**
	 * 根据path请求参数下载图片，请求形式：path=/DC/1001/fly.jpg
	 * 
	 * @param request
	 * @param response
	 * @exception Exception
	 */
	public void downloadImage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Every failure in the body, including a failed download, is logged and answered with the
		// generic image service error rather than rethrown.
		try {
			/** 校验：下载并发数 */
			if (FileReqLimitUtil.checkLimitReq("download", 0)) {
				AttachmentAction.writeErrorMessage(response,
						AttachmentUtil.getUploadOrDownloadLimitTips("downloadlimit"));
				return;
			}
			// path is required. It is URL-decoded as UTF-8 before dealPath sees it.
			if (StringUtils.isBlank(request.getParameter("path"))) {
				AttachmentAction.writeErrorMessage(response, ResManager.loadKDString("参数错误：缺少path参数。",
						"AttachmentAction_17", "bos-webactions"));
				return;
			}
			String path = URLDecoder.decode(request.getParameter("path"), UTF_8);
			try {
				path = dealPath(path);
				// Every ".." sequence is removed after dealPath, e.g. "/a/../b.png" becomes
				// "/a//b.png".
				path = path.replace("..", "");
			}
			catch (KDException kdException) {
				// When the handler does not claim the exception, processing continues with the
				// decoded path.
				log.warn(kdException);
				if (AttachExceptionHandler.dealException(kdException, response)){
					return;
				}
			}

			// 下载时规则修改为：先找到预期的缩略图，找不到则回退到指定小图，再找不到回退到原图
			path = tryGetAvailablePath(path);
			// A blank result means neither the requested file nor any of its fallback names
			// exists.
			if (StringUtils.isBlank(path)) {
					AttachmentAction
							.writeErrorMessage(
									response, ResManager
											.loadKDString("图片不存在。", "ImageAction_3", BOS_PICTURE));
					return;
			}
			String userAgent = request.getHeader("USER-AGENT");
			// The name is everything after the last '/', and it also selects the content type
			// through its extension.
			String fileName = path.substring(path.lastIndexOf('/') + 1);
			response.setCharacterEncoding(UTF_8);
			response.setContentType(getContentType(fileName));

			// Permission is checked with the fId and appId request parameters. On refusal the
			// extension's message is written and nothing is streamed.
			FilePermissionParam filePermissionParam = new FilePermissionParam(
					request.getParameter("fId"), request.getParameter("appId"), path,
					FileTypeEnum.IMAGE, request);
			PermissionResult permissionResult = AttachmentAction.getFilePermissionExtension()
					.checkPermission(filePermissionParam);
			if (!permissionResult.getHasPermission()) {
				AttachmentAction.writeErrorMessage(response, permissionResult.getMsg());
				return;
			}

			// The extension may supply a different display name; the storage path used for
			// download is unchanged.
			fileName = FileActionExtensionFactory.getFileActionExtension().getFileName(path, fileName);
			// URLEncoder turns spaces into '+', so they are rewritten as %20, e.g. "my pic.png"
			// becomes "my%20pic.png" in the header.
			if (StringUtils.isNotBlank(userAgent)
					&& (userAgent.contains(ANDORID) || userAgent.contains(ANDROID))) {
				response.addHeader(CONTENT_DISPOSITION, ATTACHMENT_FILENAME
						+ URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20") + "\"");
			} else {
				response.addHeader(CONTENT_DISPOSITION,
						ATTACHMENT_FILENAME_UTF8 + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20"));
			}

			if (response != null) {
				// Lets clients cache the image for three days from the time of this response.
				response.setDateHeader("Expires", System.currentTimeMillis() + IMAGE_CACHE_MILLISECONDS);
			}
			getFileService().download(path, response, userAgent);
		} catch (Exception e) {
			log.error(e);
			AttachmentAction.writeErrorMessage(response,
					ResManager.loadKDString("图片服务请求异常，请查看日志。",
							"ImageAction_1", BOS_PICTURE));
		}
	}

	/**
	 * Returns the path itself if it exists. Otherwise a mobile-list thumbnail falls back to the PC
	 * small image and then to the original, a PC small image falls back to the mobile-list image
	 * and then to the original, and any other missing path gives "". The mobile suffix is tested
	 * first, so a name containing both markers takes the mobile branch.
	 */
	private String tryGetAvailablePath(String path)
	{
		if (getFileService().exists(path))
		{
			return path;
		}
		boolean isMobImageListThumbnailsPicture = path.contains(IMAGELIST_THUMBNAILS_MOBLIEIMAGELIST);
		if (isMobImageListThumbnailsPicture)
		{
			log.info("isMobImageListThumbnailsPicture,path is " + path);
			return tryGetAvailablePath(path, IMAGELIST_THUMBNAILS_MOBLIEIMAGELIST, IMAGELIST_THUMBNAILS_SCALEPIC);
		}
		// pc下载小图失败回退到大图_thumbnails_moblieImageList
		boolean isPCImageListThumbnailsPicture = path.contains(IMAGELIST_THUMBNAILS_SCALEPIC);
		if (isPCImageListThumbnailsPicture)
		{
			log.info("isPCImageListThumbnailsPicture,path is " + path);
			return tryGetAvailablePath(path, IMAGELIST_THUMBNAILS_SCALEPIC, IMAGELIST_THUMBNAILS_MOBLIEIMAGELIST);
		}
		return "";
	}

	// 将notFindThumbnailsSuffix替换为replaceThumbnailsSuffix查找，找不到则去掉该后缀查找原图，仍找不到则返回空
	private String tryGetAvailablePath(String path, String notFindThumbnailsSuffix, String replaceThumbnailsSuffix)
	{
		// Example: "/x/p_thumbnails_moblieImageList.png" is tried as
		// "/x/p_thumbnails_scalePic.png" and then as "/x/p.png". A path without '/' cannot be
		// split and yields "".
		if (StringUtils.isBlank(path) || !path.contains("/"))
		{
			return "";
		}
		String fileName = path.substring(path.lastIndexOf('/') + 1);
		// Only the file name is inspected, so a marker that appears in a directory name alone does
		// not trigger the fallback.
		if (!fileName.contains(notFindThumbnailsSuffix))
		{
			return "";
		}
		// 把notFindThumbnailsSuffix改为replaceThumbnailsSuffix重新去找
		String replaceFileName = fileName.replace(notFindThumbnailsSuffix,
				replaceThumbnailsSuffix);
		// The prefix keeps the trailing '/', so joining it with the new name needs no separator.
		String pathPrefix = path.substring(0, path.lastIndexOf('/') + 1);
		path = pathPrefix + replaceFileName;
		if (getFileService().exists(path))
		{
			return path;
		}
		// String.replace removes every occurrence of the suffix, not just the last.
		replaceFileName = fileName.replace(notFindThumbnailsSuffix, "");
		path = pathPrefix + replaceFileName;
		if (getFileService().exists(path))
		{
			return path;
		}
		return "";
	}

	public void removeImage(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getParameter("path");
		try {
			// dealPath runs before the permission check so the check sees the normalised path.
			// Either may throw KDException; if the handler does not claim it, deletion still
			// proceeds.
			path = dealPath(path);
			checkImagePermission(request, path, "4715a0df000000ac");
		} catch (KDException ex) {
			if (AttachExceptionHandler.dealException(ex, response)){
				return;
			}
		}
		Map<String, Object> result = new HashMap<>();
		try {
			String thumbParam = request.getParameter(THUMBNAILS_PARAMS);
			// Without thumbnail parameters only the given path and its mapping record are removed.
			// With them, every derived thumbnail and the original are removed, e.g.
			// "/x/p_thumbnails_small.png" with tags small and big deletes
			// "/x/p_thumbnails_small.png", "/x/p_thumbnails_big.png" and "/x/p.png".
			if (StringUtils.isBlank(thumbParam) || "[]".equals(thumbParam)) {
				getFileService().delete(path);
				BillFileMappingWriter.removeMappingRecord(path,"image");
			} else {
				List<Map<String, String>> thumbnailsParams = SerializationUtils.fromJsonString(thumbParam,
						List.class);
				List<String> correlationURLs = getCorrelationURLs(path, thumbnailsParams);
				for (String url : correlationURLs) {
					getFileService().delete(url);
					BillFileMappingWriter.removeMappingRecord(url,"image");
				}
			}
			// Success is reported only after all deletions; an exception mid-loop skips the
			// remaining URLs and goes to handleException.
			result.put(STATUS, SUCCESS);
			String jsonResult = SerializationUtils.toJsonString(result);
			ActionUtil.writeResponseJson(response, jsonResult);
		} catch (Exception e) {
			handleException(e, response);
		}
	}

    /**
     * Throws KDException when access is refused, which removeImage routes to
     * AttachExceptionHandler. A request already carrying a rights flag skips all checks.
     */
    private void checkImagePermission(HttpServletRequest request, String path, String permissionItem) {
        //请求已带有权限标记时直接放过
        if (FilePremissionUtil.tryGetHasRightValue(request))
            return;
        boolean handlerResult;
        List<Map<String, Object>> refList = FilePremissionUtil.getFileRefListByPath(path, false);
        // Each white-list entry contributes the number of its referenced entity; a reference to
        // any of these entities grants access without the entity permission check.
        Map<Object, DynamicObject> whiteLists = BusinessDataServiceHelper.loadFromCache("bos_picture_white_list", "id, whiteentity", new QFilter[0]);
        List<String> entityNumber = new ArrayList<>(2);

        for (DynamicObject whiteList : whiteLists.values()) {
            DynamicObject whiteEntity = whiteList.getDynamicObject("whiteentity");
            String number = whiteEntity.getString("number");
            entityNumber.add(number);
        }
        // Each reference gets the permission item before the white-list test. Returning at the
        // first white-listed reference leaves later maps without it, but they are then not
        // checked.
        for (final Map<String, Object> refMap : refList) {
            refMap.put("permItem", permissionItem);
            String entityNum = (String) refMap.get("entityNum");
            if (entityNumber.contains(entityNum)) {
                return;
            }
        }

        // With an empty reference list no white-list match is possible, so the decision rests
        // entirely on hasEntityPermission.
        handlerResult = FilePremissionUtil.hasEntityPermission(refList);
        if (!handlerResult) {
            throw new KDException(new ErrorCode("NO Permission!",
                    ResManager.loadKDString("无访问权限!", "AttachmentAction_11", BOS_WEBACTIONS)));
        }
    }

	// 上传原图并切缩略图：
	// 1、缩略图命名：原路径去掉后缀_thumbnails_指定的tag名+文件后缀
	// 2、原图和缩略图批量上传，返回原图的url
	private void upload(FileItem fileItem, String thumbnailParamsStr, HttpServletRequest request,
			HttpServletResponse response, Map<String, Object> uploadParam) throws IOException {
		// Uploads the original and its thumbnails in one batch and answers with the original's
		// URL.
		Map<String, Object> result = new HashMap<>();
		List<FileRecord> recordList = new ArrayList<>(10);
		List<FilePermissionParam> permissionParamList = new ArrayList<>(10);

		log.info("thumbnails params：" + thumbnailParamsStr);
		// The inner catch sends processing errors to handleException. The outer catch wraps
		// anything escaping that, such as an IOException while writing the error, in a
		// KDException. finally always closes the original item.
		try {
			try (InputStream inputStream = fileItem.getInputStream()){
				List<Map<String, Object>> thumbnailsParams = SerializationUtils.fromJsonString(thumbnailParamsStr,
						List.class);
				// The whole image is held as bytes so each thumbnail, the size probe and the
				// original upload all read fresh streams over the same data.
				byte[] srcPicData = ByteStreams.toByteArray(inputStream);
				try (ByteArrayInputStream srcPicStream = new ByteArrayInputStream(srcPicData)){
					FileItem newItem = createFileItem(fileItem.getFileName(),
							processPathString(fileItem.getPath(), null, fileItem.getFileName()), srcPicStream);

					// Thumbnails come back in parameter order; the original is put at index 0 so
					// the first returned URL is reported as its address.
					List<FileItem> picList = createThumbnails(newItem, thumbnailsParams,srcPicData);
					picList.add(0, newItem);
					if (enableLog) {
						log.info("imageupload.beforeupload time : " + new Date().getTime());
					}
					Object encryptStorageParam = uploadParam.get("encryptStorage");
					boolean encryptStorage = Boolean.parseBoolean(String.valueOf(encryptStorageParam));
					FileItem[] picItems = new FileItem[picList.size()];
					// In encrypted mode every item, thumbnails included, gets the kdimg prefix on
					// its last segment, e.g. "/x/p_thumbnails_small.png" becomes
					// "/x/kdimgp_thumbnails_small.png".
					if(encryptStorage){
						int i = 0;
						for(FileItem item:picList){
							String pathPrefix = item.getPath().substring(0,StringUtils.lastIndexOf(item.getPath(),"/"));
							String pathFileName = item.getPath().substring(StringUtils.lastIndexOf(item.getPath(),"/") + 1);
							String kdImgPath = pathPrefix+"/kdimg"+pathFileName;
							picItems[i] = createFileItem(item.getFileName(),kdImgPath, item.getInputStream());
							i++;
						}
					}else{
						picItems = picList.toArray(new FileItem[picList.size()]);
					}

					// One service call stores all items.
					List<String> urls = getFileService().upload(picItems);
					if (enableLog) {
						log.info("imageupload.afterupload time : " + new Date().getTime());
					}
					// 返回第一个url地址，一般此url为原始图片上传后url地址
					result.put("url", urls.get(0));
					result.put("filename", fileItem.getFileName());
					result.put(STATUS, SUCCESS);

					// One FileRecord and one permission parameter per returned URL; each list is
					// then submitted in a single call.
					for (String url : urls) {
						FileRecord fileRecord = new FileRecord();
						fileRecord.setUrl(url);
						fileRecord.setType("1");
						// 设置当前用户id
						fileRecord.setUserId(RequestContext.get().getCurrUserId());
						fileRecord.setCreateTime(new Date());
						recordList.add(fileRecord);

						FilePermissionParam filePermissionParam = new FilePermissionParam(fileItem.getFId(), fileItem.getAppId(), url, FileTypeEnum.IMAGE, request);
						permissionParamList.add(filePermissionParam);
					}
					FileRecordUtil.doLog(recordList);
					AttachmentAction.getFilePermissionExtension().dealPermissionParam(permissionParamList);
				}
				log.info("doJson");
				String jsonResult = SerializationUtils.toJsonString(result);
				log.info("doJson:" + result);
				ActionUtil.writeResponseJson(response, jsonResult);
			} catch (Exception e) {
				handleException(e, response);
			}
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.apiIO,
					ResManager.loadKDString("序列化结果失败！", "ImageAction_0", BOS_WEBACTIONS));
		} finally {
			try {
				fileItem.close();
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
	}

	/**
	 * A KDException is given to AttachExceptionHandler first; only when it declines, or for any
	 * other exception type, is the generic image error written.
	 */
	private void handleException(Exception e, HttpServletResponse response) throws IOException {
		log.error(e);
		if (e instanceof KDException){
			if (AttachExceptionHandler.dealException((KDException)e, response)){
				return;
			}
		}
		AttachmentAction.writeErrorMessage(response,
				ResManager.loadKDString("图片服务请求异常，请查看日志。", "ImageAction_1",
						BOS_PICTURE));
	}

	/**
	 * Builds one thumbnail item per parameter object, each named by processPathString with its
	 * tag. scale is cast to String and width and height to Integer, and a blank tag throws
	 * IllegalArgumentException before any image work.
	 */
	private List<FileItem> createThumbnails(FileItem srcPic, List<Map<String, Object>> thumbnailParams,byte[] srcPicBytes)
			throws IOException {
		List<FileItem> fileItems = new ArrayList<>(10);
		// Read once for all thumbnails; null when the format is not recognised, which turns off
		// the size checks.
		int[] srcSize = readImageSize(srcPicBytes);
		for (int i = 0; i < thumbnailParams.size(); i++) {
			ByteArrayInputStream bis = new ByteArrayInputStream(srcPicBytes);
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Map<String, Object> thumbnailsParam = thumbnailParams.get(i);
			String thumbTag = (String) thumbnailsParam.get(THUMBNAILS_TAG);
			if (StringUtils.isBlank(thumbTag)) {
				throw new IllegalArgumentException("params error: thumbnails tag is blank");
			}
			String scale = (String) thumbnailsParam.get(THUMBNAILS_SCALE);
			Integer width = (Integer) thumbnailsParam.get("width");
			Integer height = (Integer) thumbnailsParam.get("height");
			double rotateDegree = 0.0;
			// rate is set only for a numeric scale string, and feeds both the size check and the
			// large-image path.
			Double rate = StringUtils.isNotBlank(scale) && NumberUtils.isNumber(scale) ? Double.valueOf(scale) : null;
			checkThumbnailSize(srcSize, rate, width, height);
			// available() on a fresh ByteArrayInputStream is the full byte length, so images over
			// 5,242,880 bytes use the ImageIcon path and smaller ones use ImageUtils.
			if(bis.available()>5 * 1024 * 1024){
				createThumbnailsForBigImage(bos,width,height,rate,srcPicBytes);
			}else {
				createThumbnailsForSmallImage(bis,bos,scale,width,height,rotateDegree);
			}
			// Example: "/x/p.png" with tag "small" gives "/x/p_thumbnails_small.png"; the
			// thumbnail keeps the original file name.
			String tmpUrl = processPathString(srcPic.getPath(), thumbTag, srcPic.getFileName());
			fileItems.add(createFileItem(srcPic.getFileName(), tmpUrl, new ByteArrayInputStream(bos.toByteArray())));
		}
		return fileItems;
	}

	// 读取原图宽高，无法识别时返回null
	private int[] readImageSize(byte[] data) throws IOException {
		// Only the header is needed: the first matching reader is given the stream with
		// seekForwardOnly and ignoreMetadata set and asked for image 0's dimensions. Returns null
		// when no stream or reader is available, and disposes the reader afterwards.
		try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
			if (iis == null) {
				return null;
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			if (!readers.hasNext()) {
				return null;
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(iis, true, true);
				return new int[] { reader.getWidth(0), reader.getHeight(0) };
			} finally {
				reader.dispose();
			}
		}
	}

	// 缩略图尺寸不能超过原图尺寸
	private void checkThumbnailSize(int[] srcSize, Double rate, Integer width, Integer height) {
		// A positive rate must not exceed 1 and then skips the width and height test: 0.5 passes,
		// 1.5 throws. Otherwise a given width or height may not exceed the source, e.g. 200x200 on
		// 800x600 passes while 1000x200 throws; null values pass here.
		if (srcSize == null) {
			return;
		}
		if (rate != null && rate > 0) {
			if (rate > 1) {
				throw new IllegalArgumentException("params error: thumbnails scale is Illegal");
			}
			return;
		}
		if ((width != null && width > srcSize[0]) || (height != null && height > srcSize[1])) {
			throw new IllegalArgumentException("params error: thumbnails scale is Illegal");
		}
	}

	/**
	 * A numeric scale string wins over width and height. Without one, both width and height are
	 * required, otherwise IllegalArgumentException is thrown.
	 */
	private void createThumbnailsForSmallImage(ByteArrayInputStream bis,ByteArrayOutputStream bos,String scale,Integer width,Integer height,double rotateDegree)
			throws IOException
	{
		if (StringUtils.isNotBlank(scale) && NumberUtils.isNumber(scale))
		{
			/*** 是否需要旋转 */
			if (rotateDegree > 1)
			{
				ImageUtils.rotateAndscale(bis, bos, rotateDegree, Double.parseDouble(scale));
			}
			else
			{
				ImageUtils.scale(bis, bos, Double.parseDouble(scale));
			}
		}
		else
		{
			if (width == null || height == null)
			{
				throw new IllegalArgumentException("params error: thumbnails scale is Illegal");
			}
			ImageUtils.scale(bis, bos, width, height);
		}
	}

	//大图通过ImageIcon绘制生成缩略图
	private void createThumbnailsForBigImage(OutputStream out, Integer widthDist,Integer heightDist, Double rate, byte[] srcPicBytes)throws IOException {
		int srcWidth = 0;
		int srcHeight = 0;
		Graphics graphics = null;

		// ImageIcon reports -1 for a size it could not load, and 0 is also rejected. In that case
		// the method returns without writing, leaving the output empty.
		try {
			final ImageIcon imageIcon = new ImageIcon(srcPicBytes);
			final Image srcImage = imageIcon.getImage();
			srcWidth = imageIcon.getIconWidth();
			srcHeight = imageIcon.getIconHeight();

			if (srcWidth == 0 || srcHeight == 0 || srcWidth == -1 || srcHeight == -1) {
				return;
			}

			// A positive rate overrides the requested size, truncating to int, e.g. 4000x3000 at
			// 0.25 gives 1000x750.
			if (rate != null && rate > 0) {
				widthDist = (int) (srcWidth * rate);
				heightDist = (int) (srcHeight * rate);
			}

			// Drawn into an RGB image without alpha and always encoded as PNG, whatever the
			// extension in the target path.
			final BufferedImage bufferedImage = new BufferedImage(widthDist, heightDist,
					BufferedImage.TYPE_INT_RGB);
			graphics = bufferedImage.getGraphics();
			graphics.drawImage(srcImage, 0, 0, widthDist, heightDist, null);

			ImageIO.write(bufferedImage, "png", out);
			srcImage.flush();
			bufferedImage.flush();
		}
		finally {
			if (graphics != null) {
				graphics.dispose();
			}
			// The stream is closed in every case; closing a ByteArrayOutputStream has no effect,
			// so the caller can still call toByteArray.
			out.close();
		}
	}

	// 去掉url中的_thumbnails_指定tag名，得到原图地址
	private String getOriginalPicture(String url) {
		// Example: "/x/p_thumbnails_small.png" gives "small.png" after the last marker, the tag
		// "small", and "/x/p.png" once "_thumbnails_small" is removed. A blank URL or one without
		// the marker is returned unchanged.
		if (!StringUtils.isNotBlank(url) || !StringUtils.contains(url, THUMBNAILS_IDENTITY)) {
			return url;
		}
		String subString = StringUtils.substringAfterLast(url, THUMBNAILS_IDENTITY);
		String thumbTag = StringUtils.substringBeforeLast(subString, ".");
		return StringUtils.replaceOnce(url, THUMBNAILS_IDENTITY + thumbTag, "");
	}

	// 获取url对应的缩略图地址列表
	private List<String> getCorrelationURLs(String url, List<Map<String, String>> thumbnailsParams) {
		// Returns all thumbnail URLs first and the original last; a blank URL gives an empty list.
		// Building each name through processPathString lets an unsupported extension throw
		// KDBizException.
		List<String> urls = new ArrayList<>();
		if (StringUtils.isNotBlank(url)) {
			String originalPicture = getOriginalPicture(url);

			for (Map<String, String> thumbnailsParameter : thumbnailsParams) {
				String thumbnailsTag = thumbnailsParameter.get(THUMBNAILS_TAG);
				String thumbnailsURL = processPathString(originalPicture, thumbnailsTag, "");
				urls.add(thumbnailsURL);
			}

			urls.add(originalPicture);
		}
		return urls;
	}

	/**
	 * A path containing no '.' is treated as a directory: the file name is appended and its
	 * extension is validated. Otherwise the path's own extension is validated, case-insensitively.
	 * Example: "/x//" with "p.JPG" gives "/x/p.JPG", and with tag "small"
	 * "/x/p_thumbnails_small.JPG". A '.' anywhere in the path, even in a directory, counts as
	 * having an extension.
	 */
	private static String processPathString(String srcPath, String thumbnailsTag, String fileName) {
		boolean isMatch;
		String distPath = srcPath.replace("//", "/");
		if (!distPath.contains(".")) {
			distPath = String.format("%s%s", distPath, fileName);
			isMatch = supportFormat.stream().anyMatch(format -> fileName.toLowerCase(Locale.ENGLISH).endsWith(format));
		} else {
			isMatch = supportFormat.stream().anyMatch(format -> srcPath.toLowerCase(Locale.ENGLISH).endsWith(format));
		}
		if (!isMatch) {
			String msgformat = ResManager.loadKDString("仅支持上传图片文件类型：%s", "ImageAction_2",
					BOS_PICTURE);
			String msg = String.format(msgformat, org.apache.commons.lang.StringUtils.join(supportFormat.toArray()));
			throw new KDBizException(new ErrorCode("NOSUPPORT_PICTURE_FORMAT", msg));
		}
		String ext = distPath.substring(StringUtils.lastIndexOf(distPath, "."));
		if (StringUtils.isNotBlank(thumbnailsTag)) {
			String prefix = distPath.substring(0, StringUtils.lastIndexOf(distPath, "."));
			distPath = String.format("%s_thumbnails_%s%s", prefix, thumbnailsTag, ext);
		}
		return distPath;
	}

	/**
	 * 根据文件后缀判定ContentType
	 * 
	 * @param fileName
	 * @return 文件后缀和ContentType的对应关系：<br/>
	 *         .jpeg=image/jpeg .jpg=image/jpg .jpe=image/jpe .jfif=image/jfif .gif=image/gif
	 *         .bmp=image/bmp .dib=image/dib .png=image/png .rle=image/rle .emf=image/x-emf
	 *         .pcx=image/x-pcx .dcx=application/x-dcx .pic=image/pict .tga=image/x-tga
	 *         .tif=image/tiff .wmf=image/x-wmf，其他为image/jpeg
	 */
	private String getContentType(String fileName) {
		// 文件的后缀名
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
		// Without a '.', lastIndexOf returns -1, so the whole name is compared. Matching ignores
		// case, and anything unlisted falls back to image/jpeg.
		if (ext.equalsIgnoreCase("jpeg")) {
			return IMAGE_JPEG;
		} else if (ext.equalsIgnoreCase("jpg")) {
			return "image/jpg";
		} else if (ext.equalsIgnoreCase("jpe")) {
			return "image/jpe";
		} else if (ext.equalsIgnoreCase("jfif")) {
			return "image/jfif";
		} else if (ext.equalsIgnoreCase("gif")) {
			return "image/gif";
		} else if (ext.equalsIgnoreCase("bmp")) {
			return "image/bmp";
		} else if (ext.equalsIgnoreCase("dib")) {
			return "image/dib";
		} else if (ext.equalsIgnoreCase("png")) {
			return "image/png";
		} else if (ext.equalsIgnoreCase("rle")) {
			return "image/rle";
		} else if (ext.equalsIgnoreCase("emf")) {
			return "image/x-emf";
		} else if (ext.equalsIgnoreCase("pcx")) {
			return "image/x-pcx";
		} else if (ext.equalsIgnoreCase("dcx")) {
			return "application/x-dcx";
		} else if (ext.equalsIgnoreCase("pic")) {
			return "image/pict";
		} else if (ext.equalsIgnoreCase("tga")) {
			return "image/x-tga";
		} else if (ext.equalsIgnoreCase("tif")) {
			return "image/tiff";
		} else if (ext.equalsIgnoreCase("wmf")) {
			return "image/x-wmf";
		}
		return IMAGE_JPEG;
	}

	/**
	 * Formats the current month in the default time zone; a new SimpleDateFormat is made per call
	 * because instances are not thread-safe.
	 */
	private String getDateStr() {
		Calendar cale = Calendar.getInstance();
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMM");
		return sf.format(cale.getTime());
	}

	/**
	 * Every item built here is tagged with the picture-field source, and its stream is only
	 * stored, not read.
	 */
	private FileItem createFileItem(String fileName, String path, InputStream in) {
		FileItemExt fileItemExt = new FileItemExt(fileName, path, in);
		fileItemExt.setSource(FileSource.PICTURE_FIELD);
		return fileItemExt;
	}

	/**
	 * 对路径进行处理
	 * 
	 * @param path
	 * @return
	 */
	private String dealPath(String path) {
		// The file service instance used for path handling comes from getFileService, and the cast
		// requires that method to return an ImgFileService.
		return ((ImgFileService) getFileService()).dealPath(path);
	}

}

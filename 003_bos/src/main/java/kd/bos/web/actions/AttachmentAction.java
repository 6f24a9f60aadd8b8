/*
 * Serves HTTP actions for attachments: inline preview, single and batch download, upload to
 * permanent storage or to the temporary file cache, deletion, and editor callbacks. Each public
 * action reads request parameters, resolves a storage path through HandleFactory or the request
 * body, and runs permission, rate-limit, name, type and size checks. It then calls the attachment
 * FileService and writes JSON or a file stream to the response. Validators signal an error they
 * have already written by throwing a KDBizException carrying the instance field returnErrorCode,
 * which preview swallows; shared state is a distributed cache for mobile localIds plus request
 * attributes such as permItem.
 */
package kd.bos.web.actions;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.grapecity.documents.excel.Workbook;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.attachment.util.AttachExceptionHandler;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.file.security.FileCheckResult;
import kd.bos.file.security.FileChecker;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileItemParser;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.fileservice.utils.FileTimeoutUtil;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.fileservice.utils.JsonUtil;
import kd.bos.fileservice.watermark.IWatermarkHandler;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.watermark.common.WaterMarkKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.service.attachment.PreviewCallBackService;
import kd.bos.service.attachment.extend.action.FileActionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionParam;
import kd.bos.service.attachment.extend.permission.FileTypeEnum;
import kd.bos.service.attachment.extend.permission.IFilePermissionExtension;
import kd.bos.service.attachment.extend.permission.PermissionResult;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.FileRecord;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.util.FileRecordUtil;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.svc.attachment.wps.pri.WpsPrivateHandle;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.svc.attachment.wps.v3.WpsV3Handle;
import kd.bos.svc.attachment.yozo.YozoDocumentHandle;
import kd.bos.svc.util.FileHandlerUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileNameUtils;
import kd.bos.util.FileUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.handler.HandleFactory;
import kd.bos.web.actions.utils.AttachmentUtil;
import kd.bos.web.actions.utils.FileOperationLog;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.bos.web.actions.utils.FileReqLimitUtil;
import kd.bos.web.actions.utils.FileUploadUrlUtil;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.io.IOUtils;

/**
 * Each instance holds its own returnErrorCode, so the identity comparison in preview only matches
 * exceptions raised by the same instance. The static helpers fileExtCheck, getMaxSize,
 * checkSpeSymbol and writeErrorMessage can be called without an instance.
 */
@SdkPublic
public class AttachmentAction {

    /**
     * Marker text tempfile/download.do?configKey. isTempFile treats any URL or path containing it
     * as a temporary-cache link, and getPathfromTempDownloadUrl keeps the text from this marker
     * onward.
     */
    private final static String TEMPFILE_DOWNLOAD_DO_CONFIG_KEY = "tempfile" + "/" + "download.do?configKey";
	private static Log log = LogFactory.getLog(AttachmentAction.class);
    private static final String ERROR = "error";
    private static final String FILE_NAME = "fileName";
    private static final String BOS_WEBACTIONS = "bos-webactions";
    private static final String BOS_ATTACHMENT = "bos-attachment";
    private static final String USER_AGENT = "USER-AGENT";
    private static final String CONTENT_DISPOSITION = "Content-Disposition";
    private static final String CONTENT_LENGTH = "Content-Length";
    private static final String UTF_8 = "UTF-8";
    private static final String STATUS = "status";
    private static final String DESCRIPTION = "description";
    private static final String SUCCESS = "success";
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    private static final String ANDORID = "Andorid";
    private static final String ANDROID = "Android";
    private static final String ATTACHMENT_FILENAME = "attachment;filename=\"";
    private static final String ATTACHMENT_FILENAME_UTF8 = "attachment;filename*=UTF-8''";
    /**
     * Prefix for distributed-cache keys that map a temporary file id to the localId sent by a
     * mobile upload; each entry is stored for 7200 seconds.
     */
    private static final String LOCAL_ID_KEY = "AttachmentAction:uploadFile:localIds:";
    /**
     * Substrings searched in the User-Agent by isIEBrowser; a match on any of them counts as IE,
     * which keeps the GBK charset in text preview.
     */
    private static final String[] IEBrowserSignals = {"MSIE", "Trident", "Edge"};
    private static final String KINGDEEYUNPAN = "https://www.yunzhijia.com";
    private static final String IMG_EXT = "bmp,gif,jpg,png,jpeg,dib,emf,jfif,jpe,rle,wmf,tif,pcx,tga,exif,fpx,svg,psd,cdr,pcd,dxf,ufo,eps,ai,raw,webp,avif";
    private static final String PDF_EXT = "pdf";
    /**
     * Built once at class load with an empty region name and shared by all instances; only the
     * mobile branch of uploadFile writes to it.
     */
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
    /**
     * The file service and the permission extension are looked up from their factories on every
     * call rather than held in a field.
     */
    protected static FileService getFileService() {
        return FileServiceFactory.getAttachmentFileService();
    }

    protected static IFilePermissionExtension getFilePermissionExtension(){
        return FilePermissionExtensionFactory.getFilePermissionExtension();
    }

    /**
     * Sentinel error code. Validators write the error JSON first and then throw a KDBizException
     * carrying this instance, and preview compares by identity to end quietly instead of
     * rethrowing.
     */
    private ErrorCode returnErrorCode  = new ErrorCode("return" , "do return");

    /**
     * Has three outcomes: the literal string false when there is no usable suffix, the BAD_EXT
     * enum name when no extension check knows the suffix, and otherwise the type from
     * FileContentTypeFactory or null if it has none. A null result makes doPreview skip
     * content-type validation and the inline Content-Disposition header.
     */
    private String getContentType(String fileName){
        Optional<String> fileSuffix = getFileSuffix(fileName);
        if(!fileSuffix.isPresent()){
            return "false";
        }
        boolean extExists = FileUtil.isExtExist(fileSuffix.get());
        // The custom extension check receives the built-in result, and its return value replaces
        // that result.
        extExists = AttachmentKit.isCustomExtExist(extExists, fileSuffix.get());
        if (!extExists) {
            return PreviewParams.BAD_EXT.getEnumName();
        }
        Optional<String> fileContentType = FileContentTypeFactory.getFileContentTypeBySuffix(fileSuffix.get());
        return fileContentType.orElse(null);
    }

    /**
     * Returns the text after the last dot: a.tar.gz gives gz, while readme (no dot) and a. (dot at
     * the end) both give empty.
     */
    private Optional<String> getFileSuffix(final String fileName){
        final int index = fileName.lastIndexOf('.');
        if(index < 0 || index == fileName.length() - 1){
            return Optional.empty();
        }
        return Optional.of(fileName.substring(fileName.lastIndexOf('.') + 1));
    }

    /**
     * Wraps doPreview. A KDBizException carrying returnErrorCode means the response is already
     * written, so the call ends normally. Any other KDBizException is rewrapped with its own code
     * and propagates, and other exceptions pass straight through.
     */
    @SuppressWarnings("unchecked")
    public void preview(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            this.doPreview(request, response);
        } catch (KDBizException e) {
            if (e.getErrorCode() == returnErrorCode) {
                return;
            } else{
                throw new KDBizException(e, e.getErrorCode());
            }
        }
    }

    /**
     * Steps run in a fixed order: operation context, permission item, then path and file name
     * (either may end the request through the sentinel), then preview type. Types 22, 21 and 4 go
     * to their handlers first. When a handler reports support false, previewType is reset to 0 so
     * that dealPreviewResult later uses the generic status dispatch rather than its handler
     * branch. Only after that is the cache stream opened and the file service preview run.
     */
    @SuppressWarnings("unchecked")
    private void doPreview(HttpServletRequest request, HttpServletResponse response) throws Exception {
        this.setOperationContext("bos", "", "", "preview", "preview");
        // Set before HandleFactory resolves the path, so the permission item is already on the
        // request at that point.
        request.setAttribute("permItem", "2NJ5VA7D2ONF");
        String path = this.getPathFromRequest(request, response);
        String fileName = this.getFileName(request, response, path);
        String previewType = ParamUtil.getPreviewType();
        Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        // Spreadsheet rendering needs the custom parameter SPREAD_JS_PREVIEW to parse as true and
        // a suffix of xls or xlsx in any case. For Book.XLSX with the parameter set to true this
        // is true; for Book.csv it is false.
        boolean spreadJsPreview = Boolean.parseBoolean(customParameterFromCache.get("SPREAD_JS_PREVIEW"))
                && getFileSuffix(fileName).isPresent() && ((getFileSuffix(fileName).get())
                .equalsIgnoreCase("xls") || (getFileSuffix(fileName).get())
                .equalsIgnoreCase("xlsx"));
        // previewType values compared here: 1 and 5 go to previewWPS with the yzj settings, 21 and
        // 22 to the Wps handlers, and 4 to YozoDocumentHandle. Any other value uses the default
        // converter.
        boolean yzjPreView = "1".equals(previewType);
        boolean customPreView = "5".equals(previewType);
        boolean wpsPreView = "21".equals(previewType);
        boolean yozoPreView = "4".equals(previewType);
        boolean wpsPrivatePreview = "22".equals(previewType);
        String formId = request.getParameter("fId");
        // The watermark for form id fId is computed once and shared by both Wps branches.
        Watermark watermarkInfo = AttachmentUtil.getWatermarkForWpsPreview(formId);
        if (wpsPrivatePreview) {
            Map<String, Object> wpsPreviewResult = WpsPrivateHandle.createWpsPreViewResult(path, watermarkInfo);
            boolean support = (Boolean) wpsPreviewResult.get("support");
            if (support) {
                this.dealPreviewResult(response, wpsPreviewResult, previewType);
                return;
            } else {
                previewType = "0";
            }
        }
        if (wpsPreView) {
            Map<String, Object> wpsPreviewResult;
            // ParamUtil.isWpsV3 selects the V3 handler; otherwise WpsPreviewHandle receives the
            // public Wps parameters.
            if (ParamUtil.isWpsV3()) {
                wpsPreviewResult = WpsV3Handle.getPreviewResult(path, watermarkInfo);
            } else {
                wpsPreviewResult = WpsPreviewHandle.createWpsPreViewResult(path, ParamUtil.getWpsPublicParam(true), watermarkInfo);
            }
            boolean support = (Boolean) wpsPreviewResult.get("support");
            if (support) {
                this.dealPreviewResult(response, wpsPreviewResult, previewType);
                return;
            } else {
                previewType = "0";
            }
        }
        if (yozoPreView) {
            Map<String, Object> watermarkForYozo = AttachmentUtil.getWatermarkForYozoPreview(formId);
			Map<String, Object> yozoPreviewResult = YozoDocumentHandle.createYozoPreViewResult(fileName, path, watermarkForYozo);
			boolean support = (Boolean) yozoPreviewResult.get("support");
			if (support) {
                this.dealPreviewResult(response, yozoPreviewResult, previewType);
                return;
			} else {
                previewType = "0";
			}
        }
        // For cached files the path is encrypted here. This happens after the handlers above have
        // used the plain path and before the cache stream and the preview use it.
        path = this.tryEncryptPath(request, path);
        Optional<InputStream> cacheInputStream = this.createCacheInputStream(request, path);
        String isFromCache = request.getParameter("isFromCache");
        String userAgent = request.getHeader(USER_AGENT);
        Map<String, Object> result = this.getPreViewResult(path, cacheInputStream, fileName, ParamUtil.getYzjParam(), isFromCache, yzjPreView, customPreView, spreadJsPreview, userAgent);
        // Watermarking may alter result. Its boolean return decides in injectResponseCharset
        // whether a text file is declared as PDF.
        boolean isAddWaterMark = WaterMarkKit.dealWaterMark(request, fileName, result, true);
        // Headers are added only when a content type was found. For a missing or unsupported
        // suffix, validateContentType ends the request through the sentinel before any header is
        // set.
        String contentType = this.getContentType(fileName);
        if (contentType != null) {
            this.validateContentType(response, fileName, contentType);
            this.injectResponseCharset(request, response, result, isAddWaterMark, contentType);
            // The name passes through getSecurityHeader before it is URL-encoded into the inline
            // header. Here a space stays as URLEncoder's plus sign, whereas the download headers
            // turn it into %20.
            fileName = FileSecurityUtil.getSecurityHeader(fileName);
            response.addHeader(CONTENT_DISPOSITION,
                "inline;filename=\"" + URLEncoder.encode(fileName, UTF_8) + "\"");
        }
        this.dealPreviewResult(response, result, previewType);
    }

    /**
     * Routes to one converter. Types 1 and 5 always use preViewAboutYJZ. A spreadsheet result is
     * kept only when its status equals SPREADJS_SUCCESS; otherwise the same request falls through
     * to yunPanConvertPreview. An empty cache Optional becomes null, and those methods read it
     * only when isFromCache parses as true.
     */
    private Map<String, Object> getPreViewResult(String path, Optional<InputStream> cacheInputStream, String fileName, Map<String, String> setting, String isFromCache, boolean yzjPreView, boolean customPreview, boolean spreadJsPreview, String userAgent) {
        if (yzjPreView || customPreview) {
            return this.preViewAboutYJZ(path, cacheInputStream.orElse(null), fileName, setting, isFromCache, userAgent);
        }
        if (spreadJsPreview) {
            Map<String, Object> result = this.spreadJsPreview(path, cacheInputStream.orElse(null), isFromCache);
            if (result.get(PreviewParams.STATUS.getEnumName()).equals(PreviewParams.SPREADJS_SUCCESS.getEnumName())) {
                return result;
            }
        }
        return this.yunPanConvertPreview(path, cacheInputStream.orElse(null), fileName, isFromCache, userAgent);
    }

    /**
     * Opens the workbook from the cached stream when isFromCache is true, otherwise from the file
     * service. It returns status SPREADJS_SUCCESS with the workbook JSON as result, or status
     * ERROR with the setErrorInfo map. Failures are logged and returned, never thrown, so the
     * caller can fall back.
     */
    private Map<String, Object> spreadJsPreview(String path, InputStream cacheInputStream, String isFromCache) {
        Map<String,Object> result = new HashMap<>();
        InputStream inputStream = Boolean.parseBoolean(isFromCache) ? cacheInputStream
            : FileServiceFactory.getAttachmentFileService().getInputStream(path);
        try {
            Workbook workbook = new Workbook();
            workbook.open(inputStream);
            String json = workbook.toJson();
            result.put(PreviewParams.STATUS.getEnumName(),PreviewParams.SPREADJS_SUCCESS.getEnumName());
            result.put(PreviewParams.RESULT.getEnumName(), json);
        } catch (Exception e){
            Map<String, Object> resultMsg = ExceptionUtil.setErrorInfo(e.getMessage());
            result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            result.put(PreviewParams.RESULT.getEnumName(), resultMsg);
            log.error("spreadJsPreview fail --- goto yunPanConvert", e);
        } finally {
            // Only a stream opened here is closed; the cached stream belongs to the caller.
            if (!Boolean.parseBoolean(isFromCache)) {
                FileSecurityUtil.safeClose(inputStream);
            }
        }
        return result;
    }

    /**
     * A KDException from the path handler is passed to AttachExceptionHandler. If that wrote a
     * response, the sentinel is thrown. Otherwise the exception is dropped, and the still-empty
     * path fails validatePath, which writes the empty-path error.
     */
    private String getPathFromRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String path = "";
        try {
            path = HandleFactory.getHandle(request).handler(request);
        } catch (KDException e) {
			if (AttachExceptionHandler.dealException(e, response)) {
				throw new KDBizException(e, this.returnErrorCode);
			}
		}
        this.validatePath(request, response, path);
        return path;
    }

    /**
     * Non-text types are set directly. text/plain is handed on because its final header depends on
     * the detected charset and the watermark.
     */
    private void injectResponseCharset(HttpServletRequest request, HttpServletResponse response, Map<String, Object> result, boolean hasWaterMark, String contentType) {
        if ("text/plain".equals(contentType)) {
            this.injectResponseCharsetIfContentTypeIsText(request, response, result, hasWaterMark);
        } else {
            response.setContentType(contentType);
        }
    }

    /**
     * Maps the charset that the preview detected: UTF-16LE to UNICODE, UTF-16BE to
     * UNICODE_BIG_ENDIAN, GBK to ANSI except for IE browsers, which keep GBK, and anything else to
     * the UTF_8 enum name. A watermarked text file is declared as application/pdf with that
     * charset. When no charset was detected nothing is set, and the response content type stays as
     * it was.
     */
    private void injectResponseCharsetIfContentTypeIsText(HttpServletRequest request, HttpServletResponse response, Map<String, Object> result, boolean hasWaterMark) {
        String charset = (String) result.get(PreviewParams.CHARSET.getEnumName());
        if (StringUtils.isNotEmpty(charset)) {
            switch (charset) {
                case "UTF-16LE":
                    charset = PreviewParams.UNICODE.getEnumName();
                    break;
                case "UTF-16BE":
                    charset = PreviewParams.UNICODE_BIG_ENDIAN.getEnumName();
                    break;
                case "GBK":
                    if (!this.isIEBrowser(request)) {
                        charset = PreviewParams.ANSI.getEnumName();
                    }
                    break;
                default:
                    charset = PreviewParams.UTF_8.getEnumName();
            }
            if (hasWaterMark) {
                response.setContentType("application/pdf;charset=" + charset);
            } else {
                response.setContentType("text/plain;charset=" + charset);
            }
        }
    }

    /**
     * 不能判断fileName后缀名不能为空
     */
    private void validateContentType(HttpServletResponse response, String fileName, String contentType) throws IOException {
        // Matches the literal strings that getContentType can return. For an unsupported a.exe,
        // the message shows .exe, the substring from the last dot. Both cases write the JSON error
        // and throw the sentinel.
        if ("false".equals(contentType)) {
            Map<String, Object> result = ExceptionUtil.setErrorInfo(ResManager.loadKDString("文件后缀名不存在", "AttachmentAction_2", BOS_WEBACTIONS, new Object[0]));
            this.dealResult(response, result);
            throw new KDBizException(this.returnErrorCode);
        }
        if ("badExt".equals(contentType)) {
            Map<String, Object> result = ExceptionUtil.setErrorInfo(String.format(
                ResManager.loadKDString("文件类型不支持预览:%s", "AttachmentAction_3", BOS_ATTACHMENT, new Object[0]),
                fileName.substring(fileName.lastIndexOf('.'))));
            this.dealResult(response, result);
            throw new KDBizException(this.returnErrorCode);
        }
    }

    /**
     * setting holds the yzj parameters and is logged in full. Cached files go through
     * previewFromCacheWPS with the stream already opened; all others go through previewWPS by
     * path.
     */
    private Map<String, Object> preViewAboutYJZ(String path, InputStream cacheInputStream, String fileName, Map<String, String> setting, String isFromCache, String userAgent) {
        log.info("kd.bos.web.actions.AttachmentAction.preViewAboutYJZ --- YzjConfig --- " + setting);
        Map<String, Object> result;
        if (Boolean.parseBoolean(isFromCache)) {
            result = getFileService().previewFromCacheWPS(fileName, path, userAgent, cacheInputStream, setting);
        } else {
            result = getFileService().previewWPS(fileName, path, userAgent, setting);
        }
        return result;
    }

    /**
     * Default converter, used for type 0 and as the fallback. The status in the returned map later
     * decides in dealPreviewResult whether JSON, a URL or a raw stream is written.
     */
    private Map<String, Object> yunPanConvertPreview(String path, InputStream cacheInputStream, String fileName,String isFromCache, String userAgent) {
        Map<String, Object> result;
        if (Boolean.parseBoolean(isFromCache)) {
            result = getFileService().previewFromCache(fileName, path, userAgent, cacheInputStream);
        } else {
            result = getFileService().preview(fileName, path, userAgent);
        }
        return result;
    }

    /**
     * Cached files take their name from the temporary cache entry and stored files from the last
     * path segment. An empty result ends the request through validateFileName.
     */
    private String getFileName(HttpServletRequest request, HttpServletResponse response, String path) throws IOException {
        String fileName;
        String isFromCache = request.getParameter("isFromCache");
        if (Boolean.parseBoolean(isFromCache)) {
            fileName = this.getFileNameFromCache(response, path);
        } else {
            fileName = this.getFileNameFromPath(path);
        }
        this.validateFileName(response, fileName);
        return fileName;
    }

    /**
     * Opens the cache entry only to read its name and closes the returned stream right away, so
     * createCacheInputStream fetches a fresh one later. A cache error string is written as JSON
     * and stops the request.
     */
    private String getFileNameFromCache(HttpServletResponse response, String path) throws IOException {
        Map<String, Object> fileInfoFromCache = this.getFileInfoFromCache(path);
        String errorInfo = (String) fileInfoFromCache.get(ERROR);
        if (StringUtils.isNotBlank(errorInfo)) {
            Map<String, Object> result = ExceptionUtil.setErrorInfo(errorInfo);
            this.dealResult(response, result);
            throw new KDBizException(this.returnErrorCode);
        }
        FileSecurityUtil.safeClose((InputStream) fileInfoFromCache.get("in"));
        return (String) fileInfoFromCache.get(FILE_NAME);
    }

    /**
     * /a/b/c.pdf gives c.pdf. A path without a slash is returned whole, and a path ending in a
     * slash gives an empty name.
     */
    private String getFileNameFromPath(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private void validateFileName(HttpServletResponse response, String fileName) throws IOException {
        if (StringUtils.isEmpty(fileName)) {
            Map<String, Object> result = ExceptionUtil.setErrorInfo(ResManager.loadKDString("请求的path中未包含文件信息,文件名不存在", "AttachmentAction_1", BOS_WEBACTIONS, new Object[0]));
            this.dealResult(response, result);
            throw new KDBizException(this.returnErrorCode);
        }
    }

    private boolean checkDownloadUrl(HttpServletResponse response , String downloadUrl) throws IOException {
        if (StringUtils.isBlank(downloadUrl)) {
            return true;
        }
        // 开关关闭时也校验：只从参数yzjurl或公有云的服务器取文件，前缀须到主机后的"/"为止
        String yzjUrl = this.getYZJUrl();
        if (StringUtils.isNotBlank(yzjUrl) && downloadUrl.startsWith(yzjUrl.replaceFirst("^(?i)https?:", "https:").replaceFirst("/*$", "/"))) {
            return true;
        }
        if (downloadUrl.startsWith(KINGDEEYUNPAN + "/")) {
            return true;
        }
        String errorMsg = ResManager.loadKDString("附件上传域名校验不通过，系统不允许上传。", "AttachmentAction_6", BOS_ATTACHMENT, new Object[0]);
        AttachmentAction.writeErrorMessage(response, errorMsg);
        return false;
    }

    /**
     * Only cache-backed requests are encrypted; stored-file paths are returned unchanged.
     */
    private String tryEncryptPath(HttpServletRequest request, String path) {
        String isFromCache = request.getParameter("isFromCache");
        if (Boolean.parseBoolean(isFromCache)) {
            path = EncreptSessionUtils.encryptSession(path);
        }
        return path;
    }

    @SuppressWarnings("unchecked")
    private Optional<InputStream> createCacheInputStream(HttpServletRequest request, String path) throws IOException {
        String isFromCache = request.getParameter("isFromCache");
        if (Boolean.parseBoolean(isFromCache)) {
            Map<String, Object> fileInfoFromCache = this.getFileInfoFromCache(path);
            String errorInfo = (String) fileInfoFromCache.get(ERROR);
            if (StringUtils.isBlank(errorInfo)) {
                return Optional.of((InputStream) fileInfoFromCache.get("in"));
            }
        }
        return Optional.empty();
    }

    /**
     * Blank means null, empty or whitespace only. The JSON error is written before the sentinel is
     * thrown.
     */
    private void validatePath(HttpServletRequest request, HttpServletResponse response, String path) throws IOException {
        if (kd.bos.util.StringUtils.isBlank(path)) {
            Map<String, Object> result = ExceptionUtil.setErrorInfo(ResManager.loadKDString("path为空,不存在", "AttachmentAction_0", BOS_WEBACTIONS, new Object[0]));
            this.dealResult(response, result);
            throw new KDBizException(this.returnErrorCode);
        }
    }

    /**
     * Always answers with JSON. A missing id gives error with a fixed description, a successful
     * removePreview gives success, and a failing removal gives error with the full stack trace
     * text.
     */
    public void removeExcelPreview(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> result = new HashMap<>();
        String id = request.getParameter("id");
        if (StringUtils.isEmpty(id)) {
            result.put(STATUS, ERROR);
            result.put(DESCRIPTION, "the param(id) can not be null!");
        } else {
            try {
                getFileService().removePreview(id);
                result.put(STATUS, SUCCESS);
            } catch (Exception e) {
                result.put(STATUS, ERROR);
                result.put(DESCRIPTION, ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }
    /**
     * Takes everything after the first path= and URL-decodes it, so a URL ending in
     * path=%2Fa%2Fb.txt yields /a/b.txt before dealPath. A URL without path= gives an empty
     * string.
     */
    private String getPathfromDownloadUrl(String url) throws IOException {
        String path = StringUtils.substringAfter(url, "path=");
        path = URLDecoder.decode(path, UTF_8);
        return FilePathUtil.dealPath(path, "attach");
    }
    /**
     * Keeps the marker and everything after it: any text followed by
     * tempfile/download.do?configKey=k&id=1 becomes tempfile/download.do?configKey=k&id=1 before
     * dealPath.
     */
    private String getPathfromTempDownloadUrl(String url) throws IOException {
        String path = TEMPFILE_DOWNLOAD_DO_CONFIG_KEY + StringUtils.substringAfter(url, TEMPFILE_DOWNLOAD_DO_CONFIG_KEY);
        return FilePathUtil.dealPath(path, "attach");
    }

    /**
     * Checks run in this order: name, permission item, path resolution, rate limit, the
     * type-plus-id lookup, missing path, existence, permission extension, then headers and
     * streaming. Every early return leaves success false, so the finally block logs the request as
     * a failed download. Only a completed stream sets success to true.
     */
    @SuppressWarnings("unchecked")
    public void download(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Boolean success = Boolean.FALSE;
        String fileName = "";
        try {
            fileName = request.getParameter(FILE_NAME);
            String path;
            // Permission item for download, placed on the request before HandleFactory resolves
            // the path.
            request.setAttribute("permItem", "2NJ5XVVCMBCL");
            path = HandleFactory.getHandle(request).handler(request);
            // The fileName parameter takes priority; without it the last segment of the resolved
            // path is used.
            if (StringUtils.isBlank(fileName) && path != null) {
                fileName = path.substring(path.lastIndexOf('/') + 1);
            }
            // Rate limiting runs before any existence or permission lookup.
            if (FileReqLimitUtil.checkLimitReq("download", 0)) {
                AttachmentAction.writeErrorMessage(request, response, AttachmentUtil.getUploadOrDownloadLimitTips("downloadlimit"));
                return;
            }
            String type = request.getParameter("type"); //获取type 通过附件信息获取.RPC方式
            // Callers may send type and id instead of a path; that lookup is used only when no
            // path was resolved.
            String id = request.getParameter("id");
            //兼容type+id
            if (StringUtils.isBlank(path) && StringUtils.isNotBlank(type) && StringUtils.isNotBlank(id)) {
                this.downloadFormAtt(id, type, request, response);
                return;
            }
            if (StringUtils.isBlank(path)) {
                AttachmentAction.writeErrorMessage(request, response, ResManager.loadKDString("参数错误：缺少path参数。", "AttachmentAction_17", BOS_WEBACTIONS, new Object[0]));
                return;
            }
            if (!getFileService().exists(path)) {
                // Third-party preview or edit callers get HTTP 500 so they see the failure, while
                // the body still carries the message.
                if (AttachmentUtil.isFrom3rdPreviewOrEdit(request)) {
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
                ActionUtil.writeResponseResult(response, ResManager.loadKDString("附件不存在！", "AttachmentAction_13", BOS_WEBACTIONS, new Object[0]));
                return;
            }
            FilePermissionParam filePermissionParam = new FilePermissionParam(request.getParameter("fId"), request.getParameter("appId"), path, FileTypeEnum.ATTACHMENT, request);
            PermissionResult permissionResult = getFilePermissionExtension().checkPermission(filePermissionParam);
            if (!permissionResult.getHasPermission()) {
                AttachmentAction.writeErrorMessage(request, response, permissionResult.getMsg());
                return;
            }
            String userAgent = request.getHeader(USER_AGENT);

            response.setCharacterEncoding(UTF_8);
            response.setContentType(APPLICATION_OCTET_STREAM);
            
			// The action extension may rename the file for this path before the header is built.
			fileName = FileActionExtensionFactory.getFileActionExtension().getFileName(path, fileName);
            fileName = FileSecurityUtil.getSecurityHeader(fileName);
            // Three Content-Disposition forms are used. A User-Agent containing ANDORID or ANDROID
            // gets the quoted filename form, fileHeader=1 gets an unquoted plain filename, and
            // every other request gets the filename*=UTF-8'' form. In all three, URLEncoder's plus
            // sign for a space is replaced by %20, so a b.txt becomes a%20b.txt.
            if (StringUtils.isNotBlank(userAgent) && (userAgent.contains(ANDORID) || userAgent.contains(ANDROID))) {
                response.addHeader(CONTENT_DISPOSITION,
                    ATTACHMENT_FILENAME + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20") + "\"");
            } else if (checkIsWpsEdit(request)){
                response.addHeader(CONTENT_DISPOSITION,
                    "attachment;filename=" + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20"));
            } else {
                response.addHeader(CONTENT_DISPOSITION,
                    ATTACHMENT_FILENAME_UTF8 + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20"));
            }
            // A Range header on a name ending in mp4 triggers partial content: the whole file is
            // first downloaded into memory, then breakpointContinuation writes the requested
            // slice. All other requests, ranged or not, get the full file.
            String rangeString = request.getHeader("Range");
            if (rangeString != null && fileName.endsWith("mp4")) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                getFileService().download(path, stream, userAgent);
                breakpointContinuation(request, response, stream);
                success = Boolean.TRUE;
                return;
            } else {
                this.doDownload(fileName, path, request, response , userAgent);
            }
            success = Boolean.TRUE;
        } catch (KDException e) {
            log.error(e);
            // 获取文件失败，异常捕获并返回给客户端http响应
            if (AttachmentUtil.isFrom3rdPreviewOrEdit(request)) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            if(AttachExceptionHandler.dealException(e, response)){
				return;
			}
            Map<String, String> result = new HashMap<>();
            result.put(STATUS, ERROR);
            String jsonResult = SerializationUtils.toJsonString(result);
            ActionUtil.writeResponseResult(response, jsonResult);
            return;
        } catch (Throwable e) {
            throw e;
        } finally {
            this.doFileDownloadLog(success, request, fileName);
        }
    }

    /**
     * source=preview marks a request coming from the preview converter: the string preview
     * replaces the User-Agent passed to the file service, and download watermarking is skipped.
     * Otherwise a required watermark sends the file through doWatermark, and plain files get a
     * Content-Length when it is known and are streamed by the file service.
     */
    private void doDownload(String fileName, String path, HttpServletRequest request, HttpServletResponse response, String userAgent) throws IOException {
        boolean isFromYunPan = StringUtils.equals(request.getParameter("source"), "preview");
        userAgent = isFromYunPan ? request.getParameter("source") : userAgent;
        boolean fromOnlyOffice = AttachmentPreviewUtil.fromOnlyOfficeDownLoad(request);
        boolean isAddDownloadWaterMark = WaterMarkKit.isAddDownloadWaterMark(fileName, request, fromOnlyOffice);
        if (isAddDownloadWaterMark && !isFromYunPan) {
            this.doWatermark(path, userAgent, request, fileName, response);
            return;
        }
        this.tryAddContentLengthHeader(path, response);
        getFileService().download(path, response, userAgent);
    }

    /**
     * 处理加水印
     */
    private void doWatermark(String path, String userAgent, HttpServletRequest request, String fileName, HttpServletResponse response) throws IOException {
        FileOutputStream fileOutputStream = null;
        OutputStream out = null;
        InputStream tempInputStream = null;
        InputStream waterMarked = null;
        try {
            // Downloads to a uniquely named temp file at IWatermarkHandler.TEMP_DIR plus tempFile
            // plus a dash-free UUID, registered with FileTimeoutUtil for removal after 120000 ms,
            // that is two minutes. A stream read back from that file is then watermarked.
            // Content-Length comes from available() of the watermarked stream. All four streams
            // are closed in finally, and exceptions are logged and rethrown.
            String tempFilePath = FileUtils.checkFileUrl(IWatermarkHandler.TEMP_DIR + "tempFile" + java.util.UUID.randomUUID().toString().replace("-", ""));
            // 定时器删除的文件
            FileTimeoutUtil.removeFile(tempFilePath, null, 120000L);
            fileOutputStream = new FileOutputStream(tempFilePath);
            getFileService().download(path, fileOutputStream, userAgent);
            tempInputStream = new FileInputStream(tempFilePath);
            waterMarked = WaterMarkKit.addWaterMark(request, fileName, tempInputStream);
            // 设置下载大小
            response.addHeader(CONTENT_LENGTH, String.valueOf(waterMarked.available()));
            out = response.getOutputStream();
            // Copies in 8192-byte chunks until read returns -1.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = waterMarked.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
			FileSecurityUtil.safeClose(fileOutputStream);
			FileSecurityUtil.safeClose(out);
			FileSecurityUtil.safeClose(waterMarked);
			FileSecurityUtil.safeClose(tempInputStream);
		}
    }

    /**
     * Adds Content-Length only for a positive size, so an empty file or one of unknown size
     * streams without it. A failed size lookup is logged and does not stop the download.
     */
    private void tryAddContentLengthHeader(String path, HttpServletResponse response) {
        try {
            long fileSize = getFileService().getFileSize(path);
            if(fileSize > 0){
                response.addHeader(CONTENT_LENGTH, fileSize + "");
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * When no file name was determined, falls back to the last segment of the request attribute
     * path, if that is a non-blank String. On success it writes an attachment log for the request;
     * on failure it writes an app log for entity number fId using the DOWNLOAD_FAIL name and
     * description format.
     */
    private void doFileDownloadLog(Boolean success, HttpServletRequest request, String fileName) {
        Object path = request.getAttribute("path");
        if (StringUtils.isBlank(fileName) && path instanceof String && StringUtils.isNotBlank(path)) {
            fileName = (String) path;
            fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        }
        String entityNum = request.getParameter("fId");
        if (success) {
            FileOperationLog.getInstance().createAttachLog(request, fileName);
        } else {
            FileOperationLog.getInstance().createAppLog(entityNum, FileOperationLog.FileOperationEnum.DOWNLOAD_FAIL.getOpName(),
                String.format(FileOperationLog.FileOperationEnum.DOWNLOAD_FAIL.getOpDescFormat(), fileName));
        }
    }


    /**
     * @param servletRequest ：请求行
     * @param servletResponse ：响应
     * @param outstream ：输出流
     * @description: 断点续传处理
     */
    private void breakpointContinuation(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
        ByteArrayOutputStream outstream) throws Exception {
        // The whole file is in memory, so its length comes from available() of the byte stream.
        // For Range bytes=100-199 on a 1000-byte file: start is 100, end is min(999, 199) = 199,
        // length is 100, and the header is bytes 100-199/1000. For bytes=500- the split drops the
        // trailing empty part, so only start is set, end stays 999, and the length is 500.
        InputStream in = new ByteArrayInputStream(outstream.toByteArray());
        /** 媒体文件的总长度 */
        long fileLength = in.available();
        /** 请求的开始值0 */
        long start = 0;
        /** 请求的文档结束值(总文件数-1) */
        long end = fileLength - 1;
        /** 媒体文件剩余待传输长度 */
        long contentLength = 0;
        /** 响应头Content-Range */
        String contentRange = "bytes ";
        BufferedInputStream bis = new BufferedInputStream(in);
        servletResponse.setHeader("Accept-Ranges", "bytes");
        String range = servletRequest.getHeader("Range");
        /** 关闭连接时，读取的最后位置 **/
        if (StringUtils.isNotBlank(range)) {
            /** 如果为断点续传，返回断点续传206 */
            servletResponse.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            // Removes every bytes= and splits on the dash. A suffix form such as bytes=-500 gives
            // an empty first part, which Long.parseLong rejects with NumberFormatException.
            String requestRange = range.replaceAll("bytes=", "");
            String[] split = requestRange.split("-");
            if (split.length == 1) {
                start = Long.parseLong(split[0].trim());
            } else if (split.length > 1) {
                start = Long.parseLong(split[0].trim());
                long requestEnd = Long.parseLong(split[1].trim());
                end = Math.min(end, requestEnd);
            }
            contentLength = end - start + 1;
        }
        // A start beyond the data gives a negative length, for example bytes=1200- on 1000 bytes
        // gives 999 - 1200 + 1 = -200, and is rejected with the parameter error.
        if (contentLength < 0) {
            throw new KDException(new ErrorCode("parameter is illegal",
                ResManager.loadKDString("参数不合法！", "AttachmentAction_12", BOS_WEBACTIONS, new Object[0])));
        }
        contentRange = new StringBuffer(contentRange).append(start).append("-").append(end).append("/")
            .append(fileLength).toString();
        servletResponse.setHeader(CONTENT_LENGTH, String.valueOf(contentLength));
        servletResponse.setHeader("Content-Range", contentRange);
        servletResponse.setHeader("Content-Type", "video/mp4");
        // All headers are set before any body byte is written; the stream is then advanced to
        // start.
        bis.skip(start);
        OutputStream bos = new BufferedOutputStream(servletResponse.getOutputStream());
        try {
            long sumReadLen = 0L;
            byte[] bytes = new byte[8192];
            // A range ending in a dash copies to the end of the data. A bounded range reads whole
            // 8192-byte blocks while at least one full block remains, then makes one final read
            // for the remainder. For a length of 100 the loop is skipped and a single read asks
            // for 100 bytes.
            if(!range.endsWith("-")){
                while (sumReadLen <= (contentLength - bytes.length)) {
                    int len = bis.read(bytes);
                    sumReadLen = sumReadLen + len;
                    bos.write(bytes, 0, len);
                }
                if (sumReadLen <= contentLength) {
                    int len = bis.read(bytes, 0, (int) (contentLength - sumReadLen));
                    bos.write(bytes, 0, len);
                }
            } else{
                int len;
                while ((len = bis.read(bytes)) != -1) {
                    bos.write(bytes, 0, len);
                }
            }
            bos.flush();
        } catch (Exception e) {
        } finally {
            // Closes the memory buffers and the response stream in one call.
            IOUtils.close(outstream, in, bos, bis);
        }

    }

    /**
     * Resolves path and fileName through the attachment service, using the AttachmentType for type
     * together with the id. It then applies the same existence check and the Android or UTF-8
     * Content-Disposition forms as download, without the fileHeader form, watermarking or
     * Content-Length.
     */
    private void downloadFormAtt(String id, String type, HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> map = (Map<String, Object>)DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(), "getAttachmentInfoById", new Object[] { AttachmentType.getTypeByValue(type), id });
        String path = map.get("path").toString();
        if (!getFileService().exists(path)) {
            if (AttachmentUtil.isFrom3rdPreviewOrEdit(request)) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            ActionUtil.writeResponseResult(response, ResManager.loadKDString("附件不存在！", "AttachmentAction_13", BOS_WEBACTIONS, new Object[0]));
            return;
        }
        String fileName = map.get(FILE_NAME).toString();
        String userAgent = request.getHeader(USER_AGENT);
        // 设置返回编码
        response.setCharacterEncoding(UTF_8);
        // 设置返回类型
        response.setContentType(APPLICATION_OCTET_STREAM);
        // 告诉浏览器用什么软件可以打开此文件
        fileName = FileSecurityUtil.getSecurityHeader(fileName);
        if (StringUtils.isNotBlank(userAgent) && (userAgent.contains(ANDORID) || userAgent.contains(ANDROID))) {
            response.addHeader(CONTENT_DISPOSITION,
                    ATTACHMENT_FILENAME + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20") + "\"");
        } else {
            response.addHeader(CONTENT_DISPOSITION,
                    ATTACHMENT_FILENAME_UTF8 + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20"));
        }
        getFileService().download(path, response, userAgent);
    }

    /**
     * 附件全部下载
     */
    @SuppressWarnings("unchecked")
    public void downloadAll(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// 限流检查
		if (FileReqLimitUtil.checkLimitReq("download", 0)) {
			AttachmentAction.writeErrorMessage(response,AttachmentUtil.getUploadOrDownloadLimitTips("downloadlimit"));
			return;
		}

		// Builds one zip from the listed files. The date stamps the zip name, and the entity
		// permission is checked unless the request already reports a right. Each fileInfo entry,
		// with url and optional name, is then turned into a storage path and filtered. Files that
		// remain are written to a fresh local directory (watermarked when required), zipped and
		// streamed. The directory and its files are deleted in finally.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String fId = request.getParameter("fId");
        String pageId = request.getParameter("pageId");
        Object billPkId = FilePremissionUtil.genBillPkId(pageId);
        String date = dateFormat.format(new Date());
		String fileName = this.getDownloadAllZipFileName(fId, date);
		// 校验是否有无权限的数据
        boolean hasRight = FilePremissionUtil.tryGetHasRightValue(request);
        // The entity-level check runs only when tryGetHasRightValue reports no right; it uses fId
        // and the bill primary key derived from pageId. A KDException answered by
        // AttachExceptionHandler ends the request; otherwise hasPermission stays true.
        if (!hasRight) {
            Map<String, Object> param = new HashMap<>();
            param.put("permItem", "2NJ5XVVCMBCL");
            param.put("entityNum", fId);
            param.put("billPkId", billPkId);
            List<Map<String, Object>> refEntityList = new ArrayList<>();
            refEntityList.add(param);
            Boolean hasPermission = Boolean.TRUE;
            try {
                hasPermission = FilePremissionUtil.hasEntityPermission(refEntityList);
            } catch (KDException e) {
                if (AttachExceptionHandler.dealException(e, response)) {
                    return;
                }
            }
            if (!hasPermission) {
                AttachmentAction.writeErrorMessage(response, FilePremissionUtil.genNoPermissionTips(fId, "2NJ5XVVCMBCL"));
                return;
            }
        }
        // fileInfo is parsed as a JSON array of string maps; only the url and name keys are read
        // below.
        List<Map<String, String>> fileInfoList = SerializationUtils.fromJsonString(request.getParameter("fileInfo"), ArrayList.class);
        List<BatchDownloadRequest.File> fileList = new ArrayList<>(fileInfoList.size());
        Map<String, String> urlMap = new HashMap<>();
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (Map<String, String> fileMap : fileInfoList) {
            String url = fileMap.get("url");
            String path = "";
            try {
                // Temporary links that the cache no longer holds are skipped silently; other links
                // are parsed for their path= value. A KDException during path handling either ends
                // the request or leaves path empty.
                if(this.isTempFile(url)){
                    if(!cache.exists(url)){
                        continue;
                    }
                    path = this.getPathfromTempDownloadUrl(url);
                }else{
                    path = this.getPathfromDownloadUrl(url);
                }
            } catch (KDException e) {
                log.error(e);
                if(AttachExceptionHandler.dealException(e, response)){
                    return;
                }
            }
            // Files that fail the permission extension are left out rather than failing the whole
            // zip.
            if (this.verifyFilePermissions(request, path)){
                continue;
            }
            // The entry name is the supplied name when it is non-blank, otherwise the last path
            // segment, and the action extension may then rename it.
            String newSingleFileName = fileMap.get("name");
            String subFile = path.substring(path.lastIndexOf('/') + 1);
            if (StringUtils.isNotBlank(newSingleFileName)) {
                subFile = newSingleFileName;
            }
			subFile = FileActionExtensionFactory.getFileActionExtension().getFileName(path, subFile);
            BatchDownloadRequest.File file = new BatchDownloadRequest.File(subFile, path);
            fileList.add(file);
            // urlMap is keyed by path, so a path listed twice becomes one zip entry, named by its
            // last occurrence.
            urlMap.put(path, subFile);
        }

        // An empty map covers expired temp files, denied files and an empty list alike, and all of
        // them get the expired-temporary-file message.
        if(urlMap.isEmpty()){
            AttachmentAction.writeErrorMessage(response, ResManager.loadKDString("不支持下载已过期的临时文件。", "AttachmentAction_16", BOS_ATTACHMENT, new Object[0]));
            return;
        }
        BatchDownloadRequest.File[] files = fileList.toArray(new BatchDownloadRequest.File[fileList.size()]);
        String userAgent = request.getHeader(USER_AGENT);
        fileName = FileActionExtensionFactory.getFileActionExtension().getFileName(fileName);
        BatchDownloadRequest batchDownloadRequest = new BatchDownloadRequest(fileName);
        // 设置文件列表
        batchDownloadRequest.setFiles(files);
        // 设置返回编码
        response.setCharacterEncoding(UTF_8);
        // 设置返回类型
        response.setContentType(APPLICATION_OCTET_STREAM);
        fileName = FileSecurityUtil.getSecurityHeader(fileName);
        File saveDir = null;
        BufferedInputStream bufferedInputStream = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            saveDir = FileHandlerUtil.createSaveDir("download_all");
            long freeSpace = saveDir.getFreeSpace();
            // The local directory must have at least getDownloadNeedFreeSpace bytes free;
            // otherwise the error is written before any header is set.
            if(freeSpace < AttachmentServiceHelper.getDownloadNeedFreeSpace()){
                log.error("[附件全部下载：磁盘空间不足：]大小为" + freeSpace);
                AttachmentAction.writeErrorMessage(response, String.format(ResManager.loadKDString("当前容器磁盘空间不足，请清理磁盘后再试。", "AttachUploadLimitPlugin_14",BOS_ATTACHMENT, new Object[0])));
                return;
            }
            if (StringUtils.isNotBlank(userAgent) && (userAgent.contains(ANDORID) || userAgent.contains(ANDROID))) {
                response.addHeader(CONTENT_DISPOSITION, ATTACHMENT_FILENAME + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20")
                    + "\"");
            } else {
                response.addHeader(CONTENT_DISPOSITION,
                    ATTACHMENT_FILENAME_UTF8 + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20"));
            }
            // Each source is opened from the temporary cache or from the file service, chosen by
            // the same isTempFile test on the stored path. It is watermarked when required and
            // flushed into saveDir under its entry name, and only then is the directory zipped.
            for (Map.Entry<String, String> entry : urlMap.entrySet()) {
                String name = entry.getValue();
                String url = entry.getKey();
                if(this.isTempFile(url)){
                    in = cache.getInputStream(url);
                }else{
                    in = getFileService().getInputStream(url);
                }
                boolean isAddDownloadWaterMark = WaterMarkKit.isAddDownloadWaterMark(name, request);
                if (isAddDownloadWaterMark) {
                    in = WaterMarkKit.addWaterMark(request, name, in);
                }
                FileHandlerUtil.flushToLocal(name, "", in, saveDir, true);
            }
            // The zip is read back from local disk and copied in 8192-byte chunks. An IOException
            // is only logged, and whatever was already written stays in the response.
            String zipForLocalUrl = FileHandlerUtil.createZipForLocal(fileName, "", saveDir, false);
            bufferedInputStream = new BufferedInputStream(new FileInputStream(zipForLocalUrl));
            out = response.getOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = bufferedInputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            log.error(e);
        }finally{
            FileSecurityUtil.safeClose(out);
            FileSecurityUtil.safeClose(bufferedInputStream);
            FileSecurityUtil.safeClose(in);
            // Files in saveDir are deleted one by one before the directory itself.
            if(saveDir != null){
                for(File dirFile : saveDir.listFiles()){
                    FileSecurityUtil.safeDeleteFile(dirFile);
                }
            }
            FileSecurityUtil.safeDeleteFile(saveDir);
        }
    }

    /**
     * Substring test for the temporary-download marker anywhere in the URL or path.
     */
    private boolean isTempFile(String url){
        return url.contains(TEMPFILE_DOWNLOAD_DO_CONFIG_KEY);
    }

    /**
     * Returns true when access is denied, the opposite sense of the permission result.
     */
    private boolean verifyFilePermissions(HttpServletRequest request, String path){
        FilePermissionParam filePermissionParam = new FilePermissionParam(request.getParameter("fId"), request.getParameter("appId"), path, FileTypeEnum.ATTACHMENT, request);
        PermissionResult permissionResult = getFilePermissionExtension().checkPermission(filePermissionParam);
        return !permissionResult.getHasPermission();
    }

    /**
     * Without fId, the localized all-attachments pattern is filled with the date. With fId, the
     * name is fId, an underscore, the yyyy-MM-dd date and .zip. The form caption replaces fId when
     * the form config is found, and lookup errors are logged and keep the fId name.
     */
    private String getDownloadAllZipFileName(String fId, String date){
		String fileName = String.format(ResManager.loadKDString("全部附件_%s.zip", "AttachmentAction_4", BOS_ATTACHMENT, new Object[0]),date);
        if(StringUtils.isBlank(fId)){
            return fileName;
        }
        fileName = fId + "_" + date + ".zip";
        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig(fId);
            if(formConfig != null){
                fileName = formConfig.getCaption().toString() + "_" + date + ".zip";
            }
        } catch (Exception e) {
            log.error(e);
        }
        return fileName;
    }

	/**
	 * 上传附件，tempstorage为true时存入临时文件缓存
	 */
    @SuppressWarnings("unchecked")
    public void upload(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // tempstorage=true stores the file in the temporary cache through uploadFile; otherwise
        // the request body is parsed and stored permanently by upload0. When uploads with a URL
        // are not enabled, the item path is replaced by a random attachment path derived from the
        // file name.
        boolean isTempStorage = Boolean.parseBoolean(request.getParameter("tempstorage"));
        if(isTempStorage){
            AttachmentAction.this.uploadFile(request, response);
        } else{
            FileItem fileItem = FileItemParser.parseHttpRequest(request);
            if (!FileUploadUrlUtil.isFileUploadWithUrl()) {
                fileItem.setPath(FileUploadUrlUtil.getAttachmentRandomUrl(fileItem.getFileName()));
            }
            this.upload0(fileItem, request, response, FileSource.UPLOAD_BUTTON);
        }
    }

    /**
     * 临时文件存储
     *
     * @param request
     * @param response
     */
    @SuppressWarnings({"unchecked", "resource"})
    public void uploadFile(HttpServletRequest request, HttpServletResponse response) {
        // Has two branches: type=mobile downloads each listed remote file by URL and caches it,
        // and any other request caches the single multipart file. Both run name, type, size and
        // rate checks before saving to the temporary file cache. Both then return client URLs
        // prefixed with the context path, log a FileRecord and register permission parameters. Any
        // exception reaches the outer catch, which lets AttachExceptionHandler answer a
        // KDException or writes a generic upload-failed JSON.
        try {
            String contentType = request.getContentType();
            // Default temporary lifetime in seconds; only the mobile timeouttest naming changes
            // it.
            int timeout = 7200;
            String type = request.getParameter("type");
            // 通过云之家上传的文件url的方式
            if ("mobile".equals(type)) {
                if (!FilePremissionUtil.checkUploadPermission(request, response, request.getParameter("appId"), request.getParameter("fId"), "2NJ5SR4NUEJ=")) {
                    return;
                }
                List<Map<String, Object>> listMaps = new ArrayList<>();
                List<FileRecord> recordList = new ArrayList<>(10);
                List<FilePermissionParam> permissionParamList = new ArrayList<>(10);

                String files = request.getParameter("files");
                // files is a JSON array. Each entry must carry downloadUrl and fileName, and may
                // carry fileExt, fileId, fileSize, fileTime and localId, which are echoed back in
                // the response.
                List<Object> jsonArray = JSON.parseArray(files);
                log.info("kd.bos.web.actions.AttachmentAction.uploadFile mobile ---- files" + files);
                for (Object object : jsonArray) {
                    JSONObject jsonObject = (JSONObject) object;
                    String downloadUrl = (String) jsonObject.get("downloadUrl");
                    log.info("kd.bos.web.actions.AttachmentAction.uploadFile mobile ---- downloadUrl " + downloadUrl);
                    String tempFileId = "";
                    String fileName = (String) jsonObject.get("fileName");
                    String urlLower = downloadUrl.toLowerCase(Locale.ENGLISH);
                    if (!urlLower.startsWith("https") && urlLower.startsWith("http")) {
                        String right = downloadUrl.substring(4);
                        downloadUrl = "https" + right;
                    }

                    // A URL outside the allowed prefixes ends the whole request, so entries
                    // already processed are not reported.
                    if (!this.checkDownloadUrl(response, downloadUrl)) {
                        return;
                    }

                    // One stream per entry serves both type detection and caching;
                    // try-with-resources closes it after each entry.
                    try (BufferedInputStream buffInputStream = new BufferedInputStream(AttachmentKit.getInputStreamByUrl(downloadUrl, false))) {
                        log.info("uploadFile InputStream.available() " + buffInputStream.available());
                        // 非webOffice模式需校验文件后缀名
                        if (!isWebOffice(contentType) && !fileExtCheck(fileName, response)) {
                            return;
                        }
                        // 校验文件名是否包含特殊字符
                        String speSymbol = null;
                        // isWebOffice is true for a null content type or one containing
                        // WebCtrlWebOffice. Those uploads skip both the suffix check and the
                        // special-character check.
                        if (!isWebOffice(contentType)) {
                            speSymbol = AttachmentAction.checkSpeSymbol(fileName, response);
                        }
                        if (StringUtils.isNotBlank(speSymbol)) {
                            AttachmentAction.writeErrorMessage(response, String.format(ResManager.loadKDString("文件名不能包含下列任何字符：%s。", "AttachmentAction_15",
                                            BOS_WEBACTIONS, new Object[0]), speSymbol));
                            return;
                        }
                        // 禁止上传的文件类型
                        if (this.isForbidUpload(request, response, fileName, buffInputStream)) {
                            return;
                        }
                        // 判断基于流的大小
                        URL url = new URL(downloadUrl);
                        // The size comes from a second connection to the same URL. When that
                        // connection reports no length, the body is skipped up to getMaxSize()+1
                        // bytes. With a 52428800-byte limit, a 60 MB body counts as 52428801 and
                        // fails checkMaxSize, while a 10-byte body counts as 10.
                        URLConnection urlCnn = url.openConnection();
                        long fileSize = urlCnn.getContentLengthLong();
                        // 未返回长度（分块传输）时按读到的字节数计，最多读到超出上限一个字节
                        if (fileSize < 0) {
                            try (InputStream sizeInputStream = urlCnn.getInputStream()) {
                                fileSize = IOUtils.skip(sizeInputStream, AttachmentAction.getMaxSize() + 1);
                            }
                        }
                        IOUtils.close(urlCnn);
                        // 文件大小校验
                        if (!AttachmentAction.checkMaxSize(response, fileSize)) {
                            return;
                        }
                        // 限流检查
                        if (FileReqLimitUtil.checkLimitReq("uploadFile", buffInputStream.available())) {
                            AttachmentAction.writeErrorMessage(response, AttachmentUtil.getUploadOrDownloadLimitTips("uploadlimit"));
                            return;
                        }
                        // 存放临时文件缓存
                        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                        log.info("before cache.saveAsUrl InputStream.available() " + buffInputStream.available());
                        // 文件名以timeouttest开头时从文件名解析临时文件超时时间，单位为分钟
                        if (fileName.toLowerCase(Locale.ENGLISH).startsWith("timeouttest")) {
                            // For timeouttest30.txt the remainder is 30.txt, the text before its
                            // last dot is 30, and the timeout becomes 1800 seconds.
                            String tempTime = fileName.replace("timeouttest", "");
                            // 7200 单位 : 秒
                            timeout = Integer.parseInt(tempTime.substring(0, tempTime.lastIndexOf('.'))) * 60;
                        }
                        // The cached copy is the stream returned by addSecurityWaterMark, which
                        // may be a different stream from buffInputStream.
                        InputStream finalInputStream = FileChecker.addSecurityWaterMark(fileName, buffInputStream);
                        String tempUrl = cache.saveAsUrl(fileName, finalInputStream, timeout);
                        // The temporary file id is the text after id= in the cache URL, and it
                        // keys the localId entry. A URL without id= leaves the id empty.
                        String[] split = tempUrl.split("id=");
                        if (split.length >= 2) {
                            tempFileId = split[1];
                        }
                        // The URL is encrypted before the context path is prefixed. A slash is
                        // added to the address only when it does not already end with one.
                        tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
                        String address = RequestContext.get().getClientFullContextPath();
                        if (!address.endsWith("/")) {
                            address += "/";
                        }
                        tempUrl = address + tempUrl;
                        Map<String, Object> maps = new HashMap<>();
                        maps.put("downloadUrl", tempUrl);
                        maps.put("fileExt", jsonObject.get("fileExt"));
                        maps.put("fileId", jsonObject.get("fileId"));
                        maps.put(FILE_NAME, fileName);
                        maps.put("fileSize", jsonObject.get("fileSize"));
                        maps.put("fileTime", jsonObject.get("fileTime"));
                        // localId is stored in the distributed cache for 7200 seconds under
                        // LOCAL_ID_KEY plus the file id, and it is echoed in the response.
                        Object localId = jsonObject.get("localId");
                        if (null != localId) {
                            redisCache.put(LOCAL_ID_KEY + tempFileId, (String) localId, 7200);
                            maps.put("localId", localId);
                        }
                        listMaps.add(maps);
                        FileRecord fileRecord = new FileRecord();
                        fileRecord.setUrl(tempUrl);
                        fileRecord.setType("1");
                        fileRecord.setUserId(RequestContext.get().getCurrUserId());
                        fileRecord.setCreateTime(new Date());
                        recordList.add(fileRecord);
                        FilePermissionParam filePermissionParam = new FilePermissionParam(request.getParameter("fId"), request.getParameter("appId"), tempUrl, FileTypeEnum.TEMPFILE, request);
                        permissionParamList.add(filePermissionParam);
                    }
                }
                // Records and permission parameters are collected per file and submitted once
                // after the loop; all results are then written together.
                FileRecordUtil.doLog(recordList);
                getFilePermissionExtension().dealPermissionParam(permissionParamList);
                writeTempUrls(response, listMaps);
                return;
            }
            // The multipart branch parses one FileItem and closes it in finally. A non-WebOffice
            // request that fails the suffix check skips the whole block below, because
            // fileExtCheck has already written the error.
            FileItem fileItem = FileItemParser.parseHttpRequest(request);
            try {
                InputStream inputStream = fileItem.getInputStream();
                BufferedInputStream buffInputStream = new BufferedInputStream(inputStream);
                log.info("uploadFile InputStream.available() " + buffInputStream.available());
                String fileName = fileItem.getFileName();
                log.info("kd.bos.web.actions.AttachmentAction.uploadFile fileName ---- " + fileName);
                // 上传权限校验
                if (!FilePremissionUtil.checkUploadPermission(request, response, fileItem.getAppId(), fileItem.getFId(), "2NJ5SR4NUEJ=", fileItem)) {
                    return;
                }
                // 非webOffice模式需校验文件后缀名
                if ((isWebOffice(contentType) || fileExtCheck(fileName, response))) {
                    // 校验文件名是否包含特殊字符
                    String speSymbol = null;
                    if (!isWebOffice(contentType)) {
                        speSymbol = AttachmentAction.checkSpeSymbol(fileName, response);
                    }
                    if (StringUtils.isNotBlank(speSymbol)) {
                        AttachmentAction.writeErrorMessage(response, String.format(ResManager.loadKDString("文件名不能包含下列任何字符：%s。", "AttachmentAction_15",
                                BOS_WEBACTIONS, new Object[0]), speSymbol));
                        return;
                    }
                    // 禁止上传的文件类型
                    if (this.isForbidUpload(request, response, fileName, buffInputStream)) {
                        return;
                    }
                    // 文件大小校验
                    if (!AttachmentAction.checkMaxSize(response, buffInputStream.available())) {
                        return;
                    }
                    // 限流检查
                    if (FileReqLimitUtil.checkLimitReq("uploadFile", buffInputStream.available())) {
                        AttachmentAction.writeErrorMessage(response, AttachmentUtil.getUploadOrDownloadLimitTips("uploadlimit"));
                        return;
                    }
                    // 存放临时文件缓存
                    TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    // The cache entry is named after the original fileItem name.
                    InputStream finalInputStream = FileChecker.addSecurityWaterMark(fileName, buffInputStream);
                    String tempUrl = cache.saveAsUrl(fileItem.getFileName(), finalInputStream, timeout);
                    // Encryption applies to mobilelocal uploads, whether marked by the request
                    // parameter or by the item type, and whenever isOnlyOfficePreView is true. In
                    // that last case the fId is also appended as a file id parameter.
                    if ("mobilelocal".equals(type) || "mobilelocal".equals(fileItem.getType()) || AttachmentPreviewUtil.isOnlyOfficePreView()) {
                        // 需要加密
                        tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
                    }
                    if (AttachmentPreviewUtil.isOnlyOfficePreView()) {
                        tempUrl = AttachmentPreviewUtil.addFileIdParam(tempUrl, fileItem.getFId());
                    }
                    String address = RequestContext.get().getClientFullContextPath();
                    if (!address.endsWith("/")) {
                        address += "/";
                    }
                    tempUrl = address + tempUrl;
                    FileRecord fileRecord = new FileRecord();
                    fileRecord.setUrl(tempUrl);
                    fileRecord.setType("1");
                    fileRecord.setUserId(RequestContext.get().getCurrUserId());
                    fileRecord.setCreateTime(new Date());
                    FileRecordUtil.doLog(Collections.singletonList(fileRecord));
                    FilePermissionParam filePermissionParam = new FilePermissionParam(fileItem.getFId(), fileItem.getAppId(), tempUrl, FileTypeEnum.TEMPFILE, request);
                    getFilePermissionExtension().dealPermissionParam(Collections.singletonList(filePermissionParam));
                    AttachmentAction.writeTempUrl(response, tempUrl);
                }
            } catch (Exception e) {
                throw e;
            } finally {
                fileItem.close();
            }
        } catch (Exception e) {
            try {
                log.error(e);
                // A KDException answered by AttachExceptionHandler ends the request here. Every
                // other failure gets the generic upload-failed JSON, and an IOException while
                // writing that JSON is only logged.
                if(e instanceof KDException && AttachExceptionHandler.dealException((KDException)e, response)){
                    return;
                }
                Map<String, String> result = new HashMap<>();
                result.put(STATUS, ERROR);
                String msg = ResManager.loadKDString("文件上传失败，请查日志分析。", "AttachmentAction_8", BOS_WEBACTIONS, new Object[0]);
                result.put(DESCRIPTION, msg);
                String jsonResult = SerializationUtils.toJsonString(result);
                ActionUtil.writeResponseJson(response, jsonResult);
            } catch (IOException e1) {
                log.error(e1);
            }
        }
    }

    /**
     * A missing Content-Type also counts as WebOffice, which turns off the suffix and
     * special-character checks in uploadFile.
     */
    private boolean isWebOffice(String contentType) {
        return contentType == null || contentType.contains("WebCtrlWebOffice");
    }

    /**
     * readme fails for having no dot, and a.t xt fails for a space in the text after the last dot.
     * Each failure writes its message before returning false.
     */
    public static boolean fileExtCheck(String fileName, HttpServletResponse response) throws IOException {
        if (!fileName.contains(".")) {
            AttachmentAction.writeErrorMessage(response, String.format(ResManager.loadKDString("%s文件无后缀名，不支持上传。", "AttachmentAction_15",
                    BOS_ATTACHMENT, new Object[0]), fileName));
            return false;
        }
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        if (ext.contains(" ")) {
            AttachmentAction.writeErrorMessage(response, String.format(ResManager.loadKDString("%s文件后缀名包含空格，不支持上传。", "AttachmentAction_27",
                    BOS_ATTACHMENT, new Object[0]), fileName));
            return false;
        }
        return true;
    }

    /**
     * Combines two limits, both in bytes. The file service limit is used as given, or 50*1024*1024
     * = 52428800 when the service reports 0. The public parameter maxuploadsize is in MB; when it
     * is set and not 0, it is converted and the smaller limit wins. A setting of 10 gives
     * min(10485760, 52428800) = 10485760, while 100 stays capped at 52428800. A non-numeric value
     * makes parseLong throw.
     */
    public static long getMaxSize() {
        Object sizeMb = DispatchServiceHelper.invokeBOSService("SystemParamService", "loadPublicParameterFromCache", new Object[]{"maxuploadsize" });
        // 文件服务未配置时默认50MB 50*1024*1024B
        long mcMaxSize = (getFileService().maxUploadSize() == 0) ? 50 * 1024 * 1024 : getFileService().maxUploadSize();
        if ((null == sizeMb) || "0".equals(sizeMb.toString())) {
            return mcMaxSize;
        }
        long size = Long.parseLong(String.valueOf(sizeMb));
        return Math.min(size * 1024 * 1024, mcMaxSize);
    }

    /**
     * 获取系统参数检查url开关是否开启
     */
    public boolean getCheckuploadurl() {
        // Reads the public parameter checkuploadurl. A missing value counts as off, and so does
        // any text other than a case-insensitive true.
        Object checkUploadUrlStr = DispatchServiceHelper.invokeBOSService("SystemParamService",
            "loadPublicParameterFromCache", new Object[]{"checkuploadurl" });
        if (checkUploadUrlStr == null) {
            return false;
        }
        return Boolean.parseBoolean(checkUploadUrlStr.toString());
    }

    /**
     * 获取云之家URL参数
     */
    private String getYZJUrl() {

        // Looks up the app parameter yzjurl for a fixed app id, view type 15, the root org from
        // IParameterHelperService and account book 0. A missing value gives an empty string, which
        // checkDownloadUrl treats as no configured prefix.
        AppParam appParam = new AppParam();
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");
        appParam.setOrgId(ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId());
        appParam.setActBookId(0L);
        Object yzjurlStr = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "yzjurl");
        if (yzjurlStr == null) {
            return "";
        }
        return yzjurlStr.toString();
    }

    /**
     * fileHeader=1 selects the unquoted filename header form in download.
     */
    private boolean checkIsWpsEdit(HttpServletRequest request) {
        return StringUtils.equals("1", request.getParameter("fileHeader"));
    }

    /**
     * 判断文件大小范围是否允许上传
     */
    private static boolean checkMaxSize(HttpServletResponse response, long fileSize) throws IOException {
        // A single file above getMaxSize is rejected with the over-size message. Otherwise the
        // total-size check for uploadFile runs with three times the single limit, for example
        // 157286400 bytes for a 52428800 limit. A zero-byte file passes the single-file test.
        long maxSize = AttachmentAction.getMaxSize();
        if (fileSize > maxSize) {
            FileReqLimitUtil.writeOverMaxSize(response, fileSize, maxSize);
            // 附件超过了限制
            return false;
        } else
            // 判断是否超过总文件大小限制
            if (!FileReqLimitUtil.checkTotalFileSize(response, "uploadFile", fileSize, maxSize * 3, "", true)) {
                return false;
            }
        return true;
    }

    /**
     * Writes url and status success; the multi-file form below instead nests the per-file maps
     * under files.
     */
    private static void writeTempUrl(HttpServletResponse response, String url) throws IOException {
        Map<String, Object> result = new HashMap<>();
        result.put("url", url);
        result.put(STATUS, SUCCESS);
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    private static void writeTempUrls(HttpServletResponse response, List<Map<String, Object>> listMaps)
        throws IOException {
        Map<String, Object> result = new HashMap<>();
        result.put("files", listMaps);
        result.put(STATUS, SUCCESS);
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    /**
     * Programmatic upload with no servlet request. upload0 receives a null request, so there is no
     * awet whitelist header and no permission parameters are registered. Errors that upload0 does
     * not handle itself become the generic upload-failed JSON.
     */
    public void upload2(String fileName, String path, InputStream in, HttpServletResponse servletResponse) {
        try {
            FileItem fileItem = this.createFileItem(fileName, path, in, FileSource.Unknown, null, null);
            this.upload0(fileItem, null, servletResponse, FileSource.Unknown);
        } catch (Exception e) {
            try {
                log.error(e);
                Map<String, String> result = new HashMap<>();
                result.put(STATUS, ERROR);
                String msg = ResManager.loadKDString("文件上传失败，请查日志分析。", "AttachmentAction_8", BOS_WEBACTIONS, new Object[0]);
                result.put(DESCRIPTION, msg);
                String jsonResult = SerializationUtils.toJsonString(result);
                ActionUtil.writeResponseJson(servletResponse, jsonResult);
            } catch (IOException e1) {
                log.error(e1);
            }
        }

    }

    /**
     * Keeps the given path when it contains a slash and isEncrptyPath is false. A null or
     * slash-free path, or isEncrptyPath set to true, yields a freshly generated path; when the
     * setting is on, the generated path replaces even a usable given one.
     */
    private String getNewFilePath(String oldPath, String fileName) {
        String selfPath = oldPath;
        boolean encryptPath = Boolean.parseBoolean(String.valueOf(
            DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(), "isEncrptyPath")));
        if (oldPath == null || !oldPath.contains("/")) {
            selfPath = generateAttPath(fileName);
        }
        if (!encryptPath) {
            return selfPath;
        }
        return generateAttPath(fileName);
    }

    /**
     * Normalises the system property attachment.rootpath to a leading slash and no trailing slash:
     * the default / becomes the empty string, and att/ becomes /att. It then appends the name that
     * FileNameUtils builds from tenant code, account id, a dash-free random UUID and the file
     * name.
     */
    private String generateAttPath(String fileName) {
        String rootPath = System.getProperty("attachment.rootpath", "/");
        if (!rootPath.startsWith("/")) {
            rootPath = "/" + rootPath;
        }
        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        String uuid = java.util.UUID.randomUUID().toString().replace("-", "");
        RequestContext rc = RequestContext.get();
        return rootPath + FileNameUtils.getAttachmentFileName(rc.getTenantCode(), rc.getAccountId(), uuid, fileName);
    }

    /**
     * 附正式上传服务
     *
     * @param fileItem
     * @param request
     * @param response
     */
    @SuppressWarnings("resource")
    private void upload0(FileItem fileItem, HttpServletRequest request, HttpServletResponse response,
        FileSource fileSource) throws IOException {
        // Permanent upload pipeline. Upload permission, suffix and special characters are checked
        // first, then, on the opened stream, rate limit, forbidden type and size; each failing
        // check writes its own error and returns. The target path is then chosen and passed
        // through dealPath, and the stream is wrapped by addSecurityWaterMark and uploaded, after
        // which a FileRecord and permission parameters are recorded. A single success or error
        // JSON is written at the end, except when AttachExceptionHandler has already answered.
        Map<String, Object> result = new HashMap<>();
        String fileName = fileItem.getFileName();
        // 上传权限校验
        if (!FilePremissionUtil.checkUploadPermission(request, response, fileItem.getAppId(), fileItem.getFId(),
            "2NJ5SR4NUEJ=", fileItem)) {
            return;
        }
        // 文件扩展处理 防止无后缀名的文件放行
        if (!(fileExtCheck(fileName, response))) {
            return;
        }
        // 校验文件名是否包含特殊字符
        String speSymbol = AttachmentAction.checkSpeSymbol(fileName, response);
        if (StringUtils.isNotBlank(speSymbol)) {
            AttachmentAction.writeErrorMessage(response, String.format(
                ResManager.loadKDString("文件名不能包含下列任何字符：%s。", "AttachmentAction_15", BOS_WEBACTIONS, new Object[0]),
                speSymbol));
            return;
        }
        try (InputStream inputStream = fileItem.getInputStream();
                BufferedInputStream buffInputStream = new BufferedInputStream(inputStream);) {
            // available() of the buffered stream serves as the size for logging, rate limiting and
            // the max-size check.
            log.info("upload0 InputStream.available() " + buffInputStream.available());
            // 限流检查
            if (FileReqLimitUtil.checkLimitReq("uploadFile", buffInputStream.available())) {
                AttachmentAction.writeErrorMessage(response, AttachmentUtil.getUploadOrDownloadLimitTips("uploadlimit"));
                return;
            }
            // 禁止上传的文件类型
            if (this.isForbidUpload(request, response, fileName, buffInputStream)) {
                return;
            }
            // 大小为0的文件允许上传
            if (!AttachmentAction.checkMaxSize(response, buffInputStream.available())) {
                return;
            }
            try {
                String path = this.getNewFilePath(fileItem.getPath(), fileItem.getFileName());
                try {
				    // A KDException answered by AttachExceptionHandler ends the upload. If it was
				    // not answered, the path from getNewFilePath is used without dealPath.
				    path = FilePathUtil.dealPath(path, "attach");
			    } catch (KDException e) {
				    if(AttachExceptionHandler.dealException(e, response)){
					    return;
				    }
			    }
                InputStream finalInputStream = FileChecker.addSecurityWaterMark(fileName, buffInputStream);
                // The item is rebuilt around the watermarked stream and the final path, keeping
                // name, source, appId and fId.
                fileItem = this.createFileItem(fileItem.getFileName(), path, finalInputStream, fileSource, fileItem.getAppId(), fileItem.getFId());
                // A plus sign in the path is replaced by an underscore, so /a/b+c.txt becomes
                // /a/b_c.txt. The item is rebuilt again so the service receives the new path.
                if (path.contains("+")) {
                    path = path.replace('+', '_');
                    fileItem = this.createFileItem(fileItem.getFileName(), path, finalInputStream, fileSource, fileItem.getAppId(), fileItem.getFId());
                }
                log.info("before FileService.upload InputStream.available() " + finalInputStream.available());
                String url = getFileService().upload(fileItem);
                result.put("url", url);
                result.put(STATUS, SUCCESS);
                FileRecord fileRecord = new FileRecord();
                fileRecord.setUrl(url);
                fileRecord.setType("1");
                fileRecord.setUserId(RequestContext.get().getCurrUserId());
                fileRecord.setCreateTime(new Date());
                FileRecordUtil.doLog(Collections.singletonList(fileRecord));
                // Only calls with a servlet request register permission parameters; upload2 passes
                // null and skips this step.
                if(request != null) {
                    FilePermissionParam filePermissionParam = new FilePermissionParam(fileItem.getFId(), fileItem.getAppId(), url, FileTypeEnum.ATTACHMENT, request);
                    getFilePermissionExtension().dealPermissionParam(Collections.singletonList(filePermissionParam));
                }
            } catch (Exception e) {
                // Failures not answered by AttachExceptionHandler put the full stack trace into
                // description.
                if(! (e instanceof KDException && AttachExceptionHandler.dealException((KDException)e, response))){
                    result.put(STATUS, ERROR);
                    try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw);) {
                        e.printStackTrace(pw);
                        String msg = sw.toString();
                        result.put(DESCRIPTION, msg);
                        log.error(e);
                    }
                }else{
				    return;
                }
            } finally {
                // Runs on every exit from the inner try, including the early return after an
                // answered dealPath failure.
                fileItem.close();
            }
            String jsonResult = SerializationUtils.toJsonString(result);
            ActionUtil.writeResponseJson(response, jsonResult);
        }
    }

    /**
     * <p>
     * 删除服务
     * </p>
     *
     * @param request
     * @param response
     */
    @SuppressWarnings("unchecked")
    public void remove(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Resolves the path with the delete permission item, deletes the stored file, then removes
        // its bill mapping record under attach. A failure before the mapping step leaves the
        // mapping in place. Errors not answered by AttachExceptionHandler return the stack trace
        // text.
        Map<String, Object> result = new HashMap<>();
        try {
            request.setAttribute("permItem", "2NJ5YJOIS+MJ");
            String path = HandleFactory.getHandle(request).handler(request);
            getFileService().delete(path);

            BillFileMappingWriter.removeMappingRecord(path,"attach");
            result.put(STATUS, SUCCESS);
        } catch (Exception e) {
            log.error(e);

            if(e instanceof KDException && AttachExceptionHandler.dealException((KDException)e, response)){
				return;
			}

            result.put(STATUS, ERROR);
            try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw);) {
                e.printStackTrace(pw);
                String msg = sw.toString();
                result.put(DESCRIPTION, msg);
            }
        }
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    /**
     * Serializes any map as JSON; the validators call it before throwing the sentinel.
     */
    private void dealResult(HttpServletResponse response, Map<String, Object> result) throws IOException {
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    /**
     * Chooses the body by status, in this order. An ERROR for type 1 sends status and description;
     * any other ERROR, or XLSX_SUCCESS, sends the nested result map. PDF_SUCCESS or
     * NOT_NEED_CHANGE streams the result InputStream, and URL sends url with SUCCESS. Types 21, 22
     * and 4 send the whole map, and SPREADJS_SUCCESS parses the workbook JSON into data. A status
     * matching none of these writes nothing.
     */
    private void dealPreviewResult(HttpServletResponse response, Map<String, Object> result, String previewType) throws IOException {
        String status = (String) result.get(PreviewParams.STATUS.getEnumName());
        Map<String, Object> mapResult = new HashMap<>();
        boolean yzjPreview = "1".equals(previewType);
        boolean wpsPreview = "21".equals(previewType);
        boolean wpsPrivatePreview = "22".equals(previewType);
        boolean yozoPreview = "4".equals(previewType);
        if (yzjPreview && PreviewParams.ERROR.getEnumName().equals(status)) {
            mapResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            mapResult.put(PreviewParams.DESCRIPTION.getEnumName(), result.get(PreviewParams.DESCRIPTION.getEnumName()));
            String jsonResult = SerializationUtils.toJsonString(mapResult);
            JsonUtil.writeResponseJson(response, jsonResult);
        } else if (PreviewParams.ERROR.getEnumName().equals(status) || PreviewParams.XLSX_SUCCESS.getEnumName().equals(status)) {
            mapResult = (Map<String, Object>)result.get(PreviewParams.RESULT.getEnumName());
            String jsonResult = SerializationUtils.toJsonString(mapResult);
            JsonUtil.writeResponseJson(response, jsonResult);
        } else if (PreviewParams.PDF_SUCCESS.getEnumName().equals(status) || PreviewParams.NOT_NEED_CHANGE.getEnumName().equals(status)) {
            InputStream in = (InputStream) result.get(PreviewParams.RESULT.getEnumName());
            JsonUtil.writeResponseStream(response, in);
        } else if (PreviewParams.URL.getEnumName().equals(status)) {
            mapResult.put("url", result.get(PreviewParams.RESULT.getEnumName()));
            mapResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.SUCCESS.getEnumName());
            String jsonResult = SerializationUtils.toJsonString(mapResult);
            JsonUtil.writeResponseJson(response, jsonResult);
        } else if(wpsPreview || wpsPrivatePreview || yozoPreview) {
            mapResult.putAll(result);
            String jsonResult = SerializationUtils.toJsonString(mapResult);
            JsonUtil.writeResponseJson(response, jsonResult);
        } else if(PreviewParams.SPREADJS_SUCCESS.getEnumName().equals(status)){
            mapResult.put(PreviewParams.STATUS.getEnumName(),PreviewParams.SUCCESS.getEnumName());
            mapResult.put("data",JSON.parseObject(String.valueOf(result.get(PreviewParams.RESULT.getEnumName())), HashMap.class));
            JsonUtil.writeResponseJson(response ,SerializationUtils.toJsonString(mapResult));
        }
    }

    /** 从临时文件缓存中读取文件名和输入流 **/
    private Map<String, Object> getFileInfoFromCache(String path) throws IOException {
        // Parses the text after the last question mark into name=value pairs, so a path ending in
        // ?configKey=k&id=7 gives configKey k and id 7. The result holds either error, or fileName
        // plus in. The cache must implement TempFileCacheDownloadable, and missing keys or an
        // expired entry produce localized errors. The caller receives the open stream and is
        // responsible for closing it.
        String param_path = path.substring(path.lastIndexOf('?') + 1, path.length());
        String[] params = param_path.split("&");
        HashMap<String, String> map = Maps.newHashMapWithExpectedSize(params.length);
        HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(2);
        for (String param : params) {
            String[] parameters = param.split("=");
            map.put(parameters[0], parameters[1]);
        }
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (!(cache instanceof TempFileCacheDownloadable)) {
            result.put(ERROR, cache.getClass().getName() + " must implements " + TempFileCacheDownloadable.class.getName());
            return result;
        }
        TempFileCacheDownloadable downloader = (TempFileCacheDownloadable) cache;
        String configKey = map.get("configKey");
        String id = map.get("id");
        if (StringUtils.isEmpty(configKey) || StringUtils.isEmpty(id)) {
            result.put(ERROR, ResManager.loadKDString("请求路径中configKey或id不存在,访问临时文件缓存失败", "AttachmentAction_9", BOS_WEBACTIONS, new Object[0]));
            return result;
        }
        TempFileCacheDownloadable.Content content = downloader.get(configKey, id);
        if (content == null) {
            result.put(ERROR, ResManager.loadKDString("从临时文件缓存中获取文件失败,缓存文件可能失效,请重新上传", "AttachmentAction_10", BOS_WEBACTIONS, new Object[0]));
            return result;
        }
        result.put(FILE_NAME, content.getFilename());
        result.put("in", content.getInputStream());
        return result;
    }

    /**
     * 校验文件是否禁止上传，请求头awet中可带白名单类型
     */
    private boolean isForbidUpload(HttpServletRequest request, HttpServletResponse response, String fileName, BufferedInputStream buffInputStream) throws IOException {
        // Returns true when FileChecker rejects the file, after writing the rejection. The types
        // from the awet header are passed to the checker as the whitelist.
        List<String> controlWhiteTypeList = this.tryGetControlWhiteTypeList(request);
        FileCheckResult fileCheckResult = FileChecker.isForbidUpload(buffInputStream, controlWhiteTypeList, fileName, false);
        if (!fileCheckResult.isCheckReuslt()) {
            this.writeForbidUploadErrorMessage(response, fileCheckResult);
        }
        // 非法文件直接不处理
        return !fileCheckResult.isCheckReuslt();
    }

    private void writeForbidUploadErrorMessage(HttpServletResponse response, FileCheckResult fileCheckResult) {
        Map<String, String> result = new HashMap<>();
        result.put(STATUS, ERROR);
        String msg = fileCheckResult.getErrorMsg();
        if (StringUtils.isBlank(msg)) {
            // Without a checker message, the text names the extension of the real file name
            // reported by the checker, that is, the text after its last dot.
            String fileName = fileCheckResult.getRealFileName();
            String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
            msg = String.format(ResManager.loadKDString("系统不允许上传该文件类型：%s，"
                            + "可前往公共设置-系统参数-附件图片参数-附件上传限制-禁止上传附件类型或文件服务器的附件上传黑名单修改设置值。",
                    "AttachmentAction_14", BOS_ATTACHMENT, new Object[0]), fileExt);
        }
        result.put(DESCRIPTION, msg);
        try {
            String jsonResult = SerializationUtils.toJsonString(result);
            ActionUtil.writeResponseJson(response, jsonResult);
        } catch (IOException e) {
            log.error(e);
        }
    }

    private List<String> tryGetControlWhiteTypeList(HttpServletRequest request) {
        // The awet header is base64-decoded and split on commas, with every dot removed, so
        // .pdf,.txt gives pdf and txt. A null request or a missing header gives an empty list. A
        // decode failure is logged, and the list is returned as collected so far.
        String awet = request == null ? null : request.getHeader("awet");
        List<String> controlWhiteTypeList = new ArrayList<>(10);
        try {
            if (StringUtils.isNotBlank(awet)) {
                awet = DecodeHandlerFactory.getDecodeHandler("base64").decode(awet);
                String[] controlWhiteTypeArray = awet.split(",");
                for (String controlWhiteType : controlWhiteTypeArray) {
                    controlWhiteTypeList.add(controlWhiteType.replace(".", ""));
                }
            }
            log.info("tryGetControlWhiteTypeList result is " + SerializationUtils.toJsonString(controlWhiteTypeList));
            return controlWhiteTypeList;
        } catch (Exception e) {
            log.error("tryGetControlWhiteTypeList --- failed to decrypt , source awet is " + awet);
            return controlWhiteTypeList;
        }
    }

    /**
     * Delegates to AttachmentServiceHelper. A non-blank return lists the disallowed characters,
     * which callers insert into their error message.
     */
    public static String checkSpeSymbol(String fileFullName, HttpServletResponse response){
        return AttachmentServiceHelper.checkSpeSymbol(fileFullName);
    }

    /**
     * Writes status error and description. The overload with a request also sets HTTP 500 and adds
     * result 20501007 and msg for third-party preview or edit callers.
     */
    public static void writeErrorMessage(HttpServletResponse response, String errorMessage)
            throws IOException {
        Map<String, String> result = new HashMap<>();
        result.put(STATUS, ERROR);
        result.put(DESCRIPTION, errorMessage);
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    public static void writeErrorMessage(HttpServletRequest request, HttpServletResponse response, String errorMessage)
        throws IOException {
        Map<String, Object> result = new HashMap<>();
        if (AttachmentUtil.isFrom3rdPreviewOrEdit(request)) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            result.put("result", 20501007);
            result.put("msg", errorMessage);
        }
        result.put(STATUS, ERROR); // 前端取得是status这个字段
        result.put(DESCRIPTION, errorMessage);
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    /**
     * 判断当前的浏览器是否是 IE 浏览器
     *
     * @param request 请求
     * @return 是否是IE浏览器 true,false
     */
    public boolean isIEBrowser(HttpServletRequest request) {
        // Reads the User-Agent header. null gives false; otherwise any IEBrowserSignals substring
        // gives true.
        String userAgent = request.getHeader("User-Agent");
        if (userAgent == null) {
            return false;
        }
        for (String signal : IEBrowserSignals) {
            if (userAgent.contains(signal)) {
                return true;
            }
        }
        return false;
    }

    /**  operation context的模板方法，提供此方法只是可以简洁代码，提高代码可读性  **/
    private void setOperationContext(String appId, String formId, String formname, String method, String opKey) {
        // Builds a new OperationContext from the given app, form, name, method and op key and
        // installs it through OperationContext.set. doPreview calls this before any other step.
        OperationContext oc = new OperationContext();
        oc.setAppId(appId);
        oc.setFormId(formId);
        oc.setFormName(formname);
        oc.setOpKey(opKey);
        oc.setOpMethod(method);
        OperationContext.set(oc);
    }

    /**
     * wps官方回调url 回调接口fileInfo
     * @param request 请求
     */
    public static void fileInfoForWps(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Hands the fileInfo callback entirely to PreviewCallBackService.
        PreviewCallBackService.fileInfoForWps(request, response);
    }

    /**
     * wps官方回调url 回调接口onNotify
     *
     * @param request 请求
     */
    public static void onNotifyForWps(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Only logs the request parameter map; nothing is written to the response.
        log.info("onNotifyForWps  ... get get get paramMap is " + SerializationUtils.toJsonString(request.getParameterMap()));
    }

    /**
     * Builds a FileItemExt from name, path and stream, tagged with source, appId and fId. appId
     * and fId may be null, as in upload2.
     */
    private FileItem createFileItem(String fileName, String path, InputStream in, FileSource fileSource, String appId, String fId){
        final FileItemExt fileItemExt = new FileItemExt(fileName, path, in);
        fileItemExt.setSource(fileSource);
        fileItemExt.setAppId(appId);
        fileItemExt.setFId(fId);
        return fileItemExt;
    }

    /**
     * onlyOffice编辑后保存回调
     *
     * @param request 请求
     */
    public void onlyOfficeEditCallback(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Hands the edit-save callback entirely to PreviewCallBackService.
        PreviewCallBackService.onlyOfficeEditCallback(request, response);
    }

}

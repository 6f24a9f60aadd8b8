/*
 * Serves temporary cached files over HTTP: print streams a file inline as PDF, and download
 * streams it as an attachment after a rate-limit check, a permission-extension check, a temp-file
 * check and one-time-link handling, with an optional watermark and a log entry on success. Both
 * obtain the file through the common temp file cache, which must implement
 * TempFileCacheDownloadable. Failures are answered with small JSON bodies written by
 * writeResponseJson. The static redisCache is the only shared state and records whether a one-time
 * link has already been used.
 */
package kd.bos.cache.tempfile;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Base64;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.attachment.util.AttachExceptionHandler;
import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.watermark.common.WaterMarkKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.extend.action.FileActionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionParam;
import kd.bos.service.attachment.extend.permission.FileTypeEnum;
import kd.bos.service.attachment.extend.permission.PermissionResult;
import kd.bos.web.actions.AttachmentAction;
import kd.bos.web.actions.utils.AttachmentUtil;
import kd.bos.web.actions.utils.FileOperationLog;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.bos.web.actions.utils.FileReqLimitUtil;

public class TempFileWebAction {
	private static Log log = LogFactory.getLog(TempFileWebAction.class);
	
	private static final String IMG_EXT = "bmp,gif,jpg,png,jpeg,dib,emf,jfif,jpe,rle,wmf,tif,pcx,tga,exif,fpx,svg,psd,cdr,pcd,dxf,ufo,eps,ai,raw,webp,avif";
    private static final String PDF_EXT = "pdf";
    private static final String BOS_ATTACHMENT = "bos-attachment";
    private static final String errorMessage = "{\"success\":\"false\",\"errorCode\":\"NO Permission!\"}";
    private static final String notFoundMessage = "{\"success\":\"false\",\"errorCode\":\"File NotFound\"}";
    private static final String IS_LOSE_EFFICACY = "is_Lose_Efficacy";
    /**
     * Static, so every instance reads and writes the same one-time-link flags; keys are
     * IS_LOSE_EFFICACY followed by the request's id parameter.
     */
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

	public TempFileWebAction() {
	}
	
	/**
	 * The content type is set before the download is attempted, so the JSON error paths below
	 * override it through writeResponseJson.
	 */
	public void print(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("application/pdf");
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

		// The cache implementation is pluggable, and only a TempFileCacheDownloadable can resolve
		// a request to file content, so any other implementation fails fast.
		if(!(cache instanceof TempFileCacheDownloadable)) {
			throw new RuntimeException(cache.getClass().getName() + " must implements " + TempFileCacheDownloadable.class.getName());
		}

		TempFileCacheDownloadable downloader = (TempFileCacheDownloadable) cache;
		TempFileCacheDownloadable.Content content = null;
		try {
		    content = downloader.download(request);
		}catch(KDException e) {
			// Only a KDException whose error code is "NO Permission!" becomes a JSON answer; any
			// other KDException is logged and rethrown to the caller.
			if(e.getErrorCode() != null && "NO Permission!".equals(e.getErrorCode().getCode())){
				writeResponseJson(response,errorMessage);
				return;
			}
			log.error(e);
			throw e;
		}
		if (content == null) {
			writeResponseJson(response,notFoundMessage);
			return;
		}
		
		try {
			// The URL-encoded name fills both the plain filename and the RFC 5987 filename*
			// parameter, so the header holds only ASCII.
			String encodeFileName = java.net.URLEncoder.encode(content.getFilename(),"UTF-8");
			String contentValue = String.format("inline; filename=\"%s\";filename*=utf-8''%s", encodeFileName,encodeFileName);
			response.setHeader("Content-Disposition",contentValue);
			try (OutputStream out = new BufferedOutputStream(response.getOutputStream())){
				try (InputStream input = content.getInputStream()) {
					ByteStreams.copy(input, out);
					out.flush();
				}
			}
		} catch (IOException e) {
			// Stream failures are logged with the full request URI and query, and are not
			// rethrown.
			log.error(String.format("error when download %s", request.getRequestURI()+"?"+request.getQueryString()),e);
		}
	}
	
	public void download(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The limit check and the permission check return before the try/finally, so a rejected
		// request never reaches the download log.
		if (FileReqLimitUtil.checkLimitReq("download", 0)) {
			AttachmentAction.writeErrorMessage(request, response, AttachmentUtil.getUploadOrDownloadLimitTips("downloadlimit"));
			return;
		}
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

		if(!(cache instanceof TempFileCacheDownloadable)) {
			throw new RuntimeException(cache.getClass().getName() + " must implements " + TempFileCacheDownloadable.class.getName());
		}

		// The permission extension receives the full URL, so the query string is appended when
		// present, for example /download?id=1 rather than /download.
		StringBuffer url = request.getRequestURL();
		if (request.getQueryString()!=null) {
			url.append("?").append(request.getQueryString());
		}
		FilePermissionParam filePermissionParam = new FilePermissionParam(request.getParameter("fId"),request.getParameter("appId"),url.toString(), FileTypeEnum.TEMPFILE,request);
		PermissionResult permissionResult = FilePermissionExtensionFactory.getFilePermissionExtension().checkPermission(filePermissionParam);
		if(!permissionResult.getHasPermission()){
			AttachmentAction.writeErrorMessage(request, response,permissionResult.getMsg());
			return;
		}
		TempFileCacheDownloadable downloader = (TempFileCacheDownloadable) cache;
		TempFileCacheDownloadable.Content content = null;
		String fileName = request.getParameter("fileName");
		Boolean success = Boolean.FALSE;
		try {
			try{
				// Order matters: the temp-file check runs first, then the one-time link is
				// consumed, and only then is the content fetched.
				FilePremissionUtil.checkTempFile(request,true);
				dealDisposableUrl(request);
				content = downloader.download(request);
			}catch(KDException e){
				log.error(e);
				// When dealException does not handle the error, content stays null and the request
				// falls through to the not-found JSON below.
				if (AttachExceptionHandler.dealException(e,response)){
					return;
				}
			}
			if (content == null) {
				writeResponseJson(request,response,notFoundMessage);			
				return;
			}
			
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/octet-stream");
            // An explicit fileName parameter takes precedence; the cached file's own name is used
            // only when that parameter is blank.
            if (StringUtils.isBlank(fileName)) {
                fileName = content.getFilename();
            }
            
            String agent = request.getHeader("USER-AGENT");
			fileName = FileActionExtensionFactory.getFileActionExtension().getFileName(fileName);
			boolean isFireFox = (agent != null && agent.toLowerCase().indexOf("firefox") > 0);
			fileName = FileSecurityUtil.getSecurityHeader(fileName);
			// URLEncoder writes spaces as '+', so they are replaced, for example "a b.doc" gives
			// "a+b.doc" and then "a%20b.doc".
			if(checkIsWpsEdit(request)) {
				response.addHeader("Content-Disposition", "attachment;filename=" + java.net.URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20"));
			}else if (isFireFox) {
				// Firefox gets an RFC 2047 encoded word, =?UTF-8?B?<Base64 of the UTF-8 bytes>?=,
				// as the plain filename value.
				String rFileName = "=?UTF-8?B?" + (new String(Base64.getEncoder().encode(fileName.getBytes("UTF-8"))))+ "?=";
				response.addHeader("Content-Disposition", "attachment;filename=" + rFileName);
			} else{
				// Other agents get the RFC 5987 filename*=UTF-8'' form with the same '+' to %20
				// replacement.
				String rFileName = java.net.URLEncoder.encode(fileName, "UTF-8");
				response.addHeader("Content-Disposition", "attachment;filename*=UTF-8''" + rFileName.replaceAll("\\+", "%20"));
			}

			try {
				try (OutputStream out = new BufferedOutputStream(response.getOutputStream());){
					try (InputStream tempInputStream = content.getInputStream()) {
						// The possibly watermarked stream is what gets copied, so the bytes sent
						// can differ from the cached file.
						InputStream inputStream = addWaterMark(fileName,request,tempInputStream);
						ByteStreams.copy(inputStream, out);
						out.flush();
						// Set only after the whole copy and flush finish, so a partial or failed
						// transfer is not logged as a download.
						success = Boolean.TRUE;
					}
				}
			} catch (IOException e) {
				log.error(String.format("error when download %s", request.getRequestURI() + "?" + request.getQueryString()), e);
			}
		}finally {
			// Runs on the early returns inside the try as well, but success is still false there,
			// so nothing is logged.
			doFileDownloadLog(success, request, fileName);
		}
	}

	/**
	 * Implements one-time links: the flag "false" is switched to "true" and the download proceeds,
	 * "true" rejects the request, and a missing or other value places no limit.
	 */
	private void dealDisposableUrl(HttpServletRequest request) {
		String redisKey = IS_LOSE_EFFICACY + request.getParameter("id");
		String loseEfficacy = redisCache.get(redisKey);
		if(StringUtils.equals("false",loseEfficacy)) {
			redisCache.put(redisKey,"true");
		}else{
			if(StringUtils.equals("true",loseEfficacy)) {
				throw new KDException(new ErrorCode("Invalid Path!", ResManager.loadKDString("文件下载链接失效!", "AttachmentAction_29",BOS_ATTACHMENT,new Object[0])));
			}
		}
	}

	/**
	 * Returns either a new watermarked stream or the same input stream unchanged.
	 */
	private InputStream addWaterMark(String fileName, HttpServletRequest request, InputStream tempInputStream) {
        //流不能copy两次，所以这里判断需要水印就加，不再做加了返回原文件输入流处理了。
		boolean isFromYunPan = StringUtils.equals(request.getParameter("source"), "preview");
		boolean fromOnlyOffice = AttachmentPreviewUtil.fromOnlyOfficeDownLoad(request);
		boolean isAddDownloadWaterMark = WaterMarkKit.isAddDownloadWaterMark(fileName,request,fromOnlyOffice);
        // Requests whose source parameter is "preview" never get a download watermark, even when
        // WaterMarkKit asks for one.
        if (isAddDownloadWaterMark && !isFromYunPan) {
            return WaterMarkKit.addWaterMark(request,fileName,tempInputStream);
        }
		return tempInputStream;
	}

	/**
	 * Writes an attachment operation log entry only when success is true.
	 */
	private void doFileDownloadLog(Boolean success, HttpServletRequest request, String fileName) {
		if (success) {
			FileOperationLog.getInstance().createAttachLog(request, fileName);
		}
	}

	/**
	 * A fileHeader parameter of exactly "1" selects the plain percent-encoded filename header
	 * instead of the browser-specific forms.
	 */
	private boolean checkIsWpsEdit(HttpServletRequest request) {
		return StringUtils.equals("1",request.getParameter("fileHeader"));
	}
	
	/**
	 * Closing the writer also closes the response output stream, so nothing can be written to the
	 * response after this call.
	 */
	public void writeResponseJson(ServletResponse response, CharSequence result) throws IOException {
		response.setContentType("text/json;charset=utf-8");
    	try (Writer writer=new OutputStreamWriter(new BufferedOutputStream(response.getOutputStream()),"utf-8")) {
    		writer.write(result.toString());
    		writer.flush();
        }
	}

	public void writeResponseJson(HttpServletRequest request,HttpServletResponse response, CharSequence result) throws IOException {
		// Third-party preview or edit callers get status 500 along with the JSON body; everyone
		// else keeps the default status.
		if (AttachmentUtil.isFrom3rdPreviewOrEdit(request)) {
			// 第三方预览/编辑请求返回500状态码
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		writeResponseJson(response,result);
	}

	public void testPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String content = request.getParameter("content");
		String filename = request.getParameter("filename");

		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// Stores the UTF-8 bytes of the content parameter (an empty array when it is absent) for
		// 5*60000 ms, which is five minutes, and returns the URL that serves it.
		String url = cache.saveAsUrl(filename, content == null ? new byte[0] : content.getBytes(Charsets.UTF_8), 5*60000);
				
		String result = "{'success':'true';'url':" + url + "}";
		writeResponseJson(response,result);
	}
	
	/**
	 * Writes a fixed success status JSON body.
	 */
	public void remove(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	String result = "{\"status\":\"success\"}";
		writeResponseJson(response,result);
	}

}

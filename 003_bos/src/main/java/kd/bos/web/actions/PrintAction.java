/*
 * Serves the print-related HTTP endpoints: client print-service registration, print-job and status
 * calls, printer and config sync, template image upload, resource and print-result download, and
 * formula validation. Most endpoints first run a tenant-gated print-template permission check.
 * They then read query parameters or a JSON body, forward the values through DispatchServiceHelper
 * to a remote print service, and write the outcome back as JSON. download is the single entry for
 * files and routes on which of rcId, attachId and taskId are present. The class keeps no
 * per-request state; its static fields are constants, a logger and a cache handle.
 */
package kd.bos.web.actions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileItemParser;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.form.FormService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.PrintPermissionUtil;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.AttachmentUtil;

import org.apache.commons.io.IOUtils;

/**
 * 打印相关的 HTTP 接口：打印任务、打印服务注册与同步、打印模板资源的上传与下载、公式校验等。<br/>
 */
public class PrintAction
{
	/**
	 * Keys and values shared by the JSON maps that the endpoints write back, so every response
	 * uses the same field names.
	 */
	private static final String MESSAGE = "message";
	private static final String BOS_WEBACTIONS = "bos-webactions";
	private static final String ACCOUNT_ID = "accountId";
	private static final String SERVICE_ID = "serviceId";
	private static final String PRINT_SERVICE = "PrintService";
	private static final String SUCCESSFUL = "successful";
	private static final String STATUS = "status";
	private static final String ERROR = "error";
	private static final String DESCRIPTION = "description";
	/** 表单标识*/
	private static final String BOS_MANAGEPRINTTPL = "bos_manageprinttpl";
	private static final String PROJECT_NAME = "bos-print-business";
	private static final String PERMISSION_ERROR_MESSAGE = "无权限访问打印模板";
	private static Log log = LogFactory.getLog(PrintAction.class);
	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
	private static final String BOS_ATTACHMENT = "bos-attachment";

	/**
	 * 打印机状态接口，当前不做任何处理。<br/>
	 */
	public void testConfig(HttpServletRequest request, HttpServletResponse response)
			throws IOException
	{
	}

	/**
	 * 根据客户端的账户 ID 和服务 ID 从微服务获取打印任务。<br/>
	 */
	public void getPrintJobs(HttpServletRequest request, HttpServletResponse response)
			throws IOException
	{
		// Throws KDBizException before anything is read when the tenant enforces print permissions
		// and the user lacks the modify item.
		checkModifyPermission();
		String accountId = request.getParameter(ACCOUNT_ID);
		String serviceId = request.getParameter(SERVICE_ID);
		// accountId and serviceId come from the query string, and the job list returned by the
		// print service is serialized unchanged.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> jobs = (List<Map<String, Object>>) DispatchServiceHelper
				.invokeBOSService(PRINT_SERVICE, "getPrintJobs", new Object[] { accountId, serviceId });

		ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(jobs));
	}

	/**
	 * Asks the print service to set a job's status and echoes jobId and status together with the
	 * boolean result and a localized message.
	 */
	public void updateStatus(HttpServletRequest request, HttpServletResponse response)
			throws IOException
	{
		checkModifyPermission();
		String jobId = request.getParameter("jobId");
		String status = request.getParameter(STATUS);
		log.info("开始调用微服务来更新状态 , job ID: " + jobId);
		// The remote call returns a Boolean that is unboxed here, and its value alone picks which
		// message is put in the response.
		boolean isSuccessful = (boolean) DispatchServiceHelper.invokeBOSService(PRINT_SERVICE,
				"updateStatus", new Object[] { jobId, status });
		log.info("结束更新状态 , 结果为: " + isSuccessful);
		Map<String, Object> items = new HashMap<>();
		items.put("jobId", jobId);
		items.put(STATUS, status);
		items.put(SUCCESSFUL, isSuccessful);
		if (isSuccessful)
		{
			items.put(MESSAGE,
					ResManager.loadKDString("更新状态成功。", "PrintAction_1", "bos-webactions"));
		}
		else
		{
			items.put(MESSAGE,
					ResManager.loadKDString("更新状态失败。", "PrintAction_7", "bos-webactions"));
		}
		
		ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(items));
	}

	/**
	 * Forwards id, formid and billtypeid to the print service to bump a print count, then echoes
	 * them back with the outcome; no permission check runs first.
	 */
	public void updatePrintCount(HttpServletRequest request, HttpServletResponse response)
			throws IOException
	{
		String pkId = request.getParameter("id");
		String formId = request.getParameter("formid");
		String billTypeId = request.getParameter("billtypeid");
		log.info("开始调用微服务来更新打印次数 , pkId: " + pkId);
		boolean successful = (boolean) DispatchServiceHelper.invokeBOSService(PRINT_SERVICE,
				"UpdatePrintCount", new Object[] { pkId, formId, billTypeId });
		log.info("结束打印次数 , 结果为: " + successful);
		Map<String, Object> items = new HashMap<>();
		items.put("pkId", pkId);
		items.put("formId", formId);
		items.put("billtypeid", billTypeId);
		items.put(SUCCESSFUL, successful);
		if (successful)
		{
			items.put(MESSAGE, "更新打印次数成功。");
		}
		else
		{
			items.put(MESSAGE, "更新打印次数失败。");
		}
		ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(items));
	}

	/**
	 * 该接口接收从客户端来的注册消息，将客户端的注册信息通知微服务。<br/>
	 */
	public void registerService(HttpServletRequest request, HttpServletResponse response)
			throws IOException
	{
		// The body is a JSON object carrying accountId, serviceId and serviceName, and all three
		// are read as strings.
		checkModifyPermission();
		String postStr = getRequestPostStr(request);

		@SuppressWarnings("unchecked")
		Map<String, String> requestMap = SerializationUtils.fromJsonString(postStr,
				Map.class);
		String accountId = requestMap.get(ACCOUNT_ID);
		String serviceId = requestMap.get(SERVICE_ID);
		String serviceName = requestMap.get("serviceName");
		log.info("开始注册打印服务, accountId = " + accountId + ", serviceId = " + serviceId);
		String id = (String) DispatchServiceHelper.invokeBOSService(PRINT_SERVICE, "registerService",
				new Object[] { accountId, serviceId, serviceName });
		Map<String, Object> items = new HashMap<>();
		items.put("id", id);
		// Success is derived from the returned id: a null, empty or whitespace-only id gives
		// success false, while any other id gives true.
		items.put("success", !StringUtils.isBlank(id));
		log.info("注册打印服务结束，Service ID为：" + id);

		ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(items));
	}

	/**
	 * 该接口接收从客户端来的需要同步的打印机列表，将客户端打印机配置信息通知微服务。<br/>
	 */
	public void syncPrinter(HttpServletRequest request, HttpServletResponse response)
			throws IOException
	{
		// Guarded by the view permission, whereas syncConfig requires the modify permission.
		checkViewPermission();
		String postStr = getRequestPostStr(request);
		@SuppressWarnings("unchecked")
		Map<String, String> requestMap = SerializationUtils.fromJsonString(postStr,
				Map.class);
		String serviceId = requestMap.get(SERVICE_ID);
		// printers is a JSON string nested inside the body and is parsed a second time. For
		// example, {"serviceId":"s1","printers":"{\"p1\":\"x\"}"} yields the map {p1=x}.
		@SuppressWarnings("unchecked")
		Map<String, String> printers = SerializationUtils
				.fromJsonString(requestMap.get("printers"), Map.class);
		log.info("开始调用微服务来同步配置。");
		boolean isSuccessful = (boolean) DispatchServiceHelper.invokeBOSService(PRINT_SERVICE,
				"syncPrinter", new Object[] { serviceId, printers });
		Map<String, Object> items = new HashMap<>();
		if (isSuccessful)
		{
			items.put(MESSAGE,
					ResManager.loadKDString("同步打印机成功。", "PrintAction_2", "bos-webactions"));
		}
		else
		{
			items.put(MESSAGE,
					ResManager.loadKDString("同步打印机失败。", "PrintAction_3", "bos-webactions"));
		}
		items.put(SUCCESSFUL, isSuccessful);
		log.info("同步打印机结束，结果为：" + isSuccessful);
		ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(items));
	}

	/**
	 * 该接口接收从客户端来的需要同步的配置列表，将客户端配置信息通知微服务。<br/>
	 */
	public void syncConfig(HttpServletRequest request, HttpServletResponse response)
			throws IOException
	{
		// Same request shape as syncPrinter plus accountId, and the parsed printers map is
		// forwarded to the syncConfig operation.
		checkModifyPermission();
		String postStr = getRequestPostStr(request);
		@SuppressWarnings("unchecked")
		Map<String, String> requestMap = SerializationUtils.fromJsonString(postStr,
				Map.class);
		String accountId = requestMap.get(ACCOUNT_ID);
		String serviceId = requestMap.get(SERVICE_ID);
		@SuppressWarnings("unchecked")
		Map<String, String> printers = SerializationUtils
				.fromJsonString(requestMap.get("printers"), Map.class);
		log.info("开始调用微服务来同步配置。");
		boolean isSuccessful = (boolean) DispatchServiceHelper.invokeBOSService(PRINT_SERVICE,
				"syncConfig", new Object[] { accountId, serviceId, printers });
		Map<String, Object> items = new HashMap<>();
		if (isSuccessful)
		{
			items.put(MESSAGE,
					ResManager.loadKDString("同步配置成功。", "PrintAction_4", "bos-webactions"));
		}
		else
		{
			items.put(MESSAGE,
					ResManager.loadKDString("已同步配置失败。", "PrintAction_5", "bos-webactions"));
		}
		items.put(SUCCESSFUL, isSuccessful);
		log.info("同步配置结束，结果为：" + isSuccessful);
		ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(items));
	}

	/**
	 * Reads the whole request body as bytes, using the declared Content-Length when there is one.
	 */
	private static byte[] getRequestPostBytes(HttpServletRequest request) throws IOException
	{
		int contentLength = request.getContentLength();
		// A negative length means no length was declared, so the body is read to end of stream
		// instead.
		if (contentLength < 0)
		{
			return IOUtils.toByteArray(request.getInputStream());
		}
		byte[] buffer = new byte[contentLength];
		// A single read may return fewer bytes than asked, so the loop advances the offset i until
		// contentLength bytes arrive or the stream ends.
		for (int i = 0; i < contentLength;)
		{
			int readlen = request.getInputStream().read(buffer, i, contentLength - i);
			if (readlen == -1)
			{
				break;
			}
			i += readlen;
		}
		return buffer;
	}

	/**
	 * Decodes the body with the request's declared charset and falls back to UTF-8 when none is
	 * declared.
	 */
	private static String getRequestPostStr(HttpServletRequest request) throws IOException
	{
		byte[] buffer = getRequestPostBytes(request);
		String charEncoding = request.getCharacterEncoding();
		if (charEncoding == null)
		{
			charEncoding = "UTF-8";
		}
		return (new String(buffer, charEncoding));
	}

	/**
	 * 废弃
	 */
	@Deprecated
	public void open(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
	}

	/**
	 * 废弃
	 */
	@Deprecated
	public static void downLoadByUrl(String urlStr, String fileName, String savePath)
			throws IOException
	{
	}

	/**
	 * 废弃
	 */
	@Deprecated
	public static byte[] readInputStream(InputStream inputStream) throws IOException
	{
		// Copies the stream in 1024-byte chunks until read returns -1, and leaves the input stream
		// open for the caller to close.
		byte[] buffer = new byte[1024];
		int len;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while ((len = inputStream.read(buffer)) != -1)
		{
			bos.write(buffer, 0, len);
		}
		bos.close();
		return bos.toByteArray();
	}

	/**
	 * 该 action 给前端提供了表单模型的接口，返回的是对象模型配置的 json 数据。<br/>
	 */
	public void getDomainModel(HttpServletRequest request, HttpServletResponse response)
			throws IOException
	{
		checkViewPermission();
		String appId = request.getParameter("appId");
		// A missing appId routes the call to the "bos" application, and the same default is used
		// in upload, downloadRc and validatePrintFormula.
		appId = (appId == null) ? "bos" : appId;
		String formModel = (String) DispatchServiceHelper.invokeBOSServiceByAppId(appId,
				"BosPrintBusinessService", "getDomainModel", new Object[0]);

		// The service already returns a JSON string, so it is written as-is without
		// reserialization.
		ActionUtil.writeResponseJson(response, formModel);
	}

	/**
	 * 该 action 将前端上传的图片保存到图片文件服务器，并登记为打印模板资源。<br/>
	 * 只能上传图片类型的文件。<br/>
	 */
	public void upload(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		checkModifyPermission();
		// Matching is exact on the suffix including case, so ".jpg" and ".JPG" pass but ".Jpg" or
		// ".gif" fall into the rejection branch.
		List<String> supportFormat = Arrays.asList(".jpg", ".JPG", ".png", ".PNG",".jpeg",".JPEG",".bmp",".BMP");// 支持的文件格式
		Map<String, Object> result = new HashMap<String, Object>();
		// Any exception in the block, including a missing printtplid or a failed upload, is turned
		// into a status "0" response carrying the exception message, so the client always gets
		// JSON.
		try
		{
			String printtplid = request.getParameter("printtplid");
			// The replacement string "\\+" yields a literal plus sign, so a received "a b" is
			// restored to "a+b".
			printtplid = printtplid.replaceAll(" ", "\\+");// 参数中的"+"会被解码为空格,需转换回来
			FileItem fileItem = FileItemParser.parseHttpRequest(request);
			String fileName = fileItem.getFileName();
			// The suffix keeps its leading dot for the format check. A file name with no dot makes
			// lastIndexOf return -1, substring(-1) throws, and the catch below reports it.
			String fileSuffix = fileName.substring(fileName.lastIndexOf("."));
			if (supportFormat.contains(fileSuffix))
			{
				String appId = request.getParameter("appId");
				appId = (appId == null) ? "bos" : appId;
				String FMT_IMAGE = "/%s/%s/%s/%s/%s/%s";
				String tenantId = RequestContext.get().getTenantId();
				String accountId = RequestContext.get().getAccountId();
				String userId = RequestContext.get().getUserId();
				String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
				// Builds the storage path from context ids, a yyyyMM stamp and a random UUID. For
				// tenant t1, account a1, user u1 and file logo.PNG the path is
				// /t1/a1/printtpl/<yyyyMM>/u1/<uuid>.PNG.
				String path = String.format(FMT_IMAGE, tenantId, accountId,
						"printtpl", getDateStr(), userId, UUID.randomUUID() + "." + suffix);
				FileItemExt fileItemExt = new FileItemExt(fileItem.getFileName(),
						path, fileItem.getInputStream());
				fileItemExt.setCreateNewFileWhenExists(true);
				fileItemExt.setSource(FileSource.PRINT_TPL_RESOURCE);
				// The image is stored first, and the returned url is then registered as a template
				// resource through saveFile, which yields the resource id.
				String url = FileServiceFactory.getImageFileService().upload(fileItemExt);
				Map<String, Object> param = new HashMap<>();
				param.put("url", url);
				param.put("printtplid", printtplid);
				param.put("fileName", fileName);
				// saveFile's result is cast to Long and unboxed; a null result would throw here
				// and be reported by the catch.
				long rcId =	(Long) DispatchServiceHelper.invokeBOSServiceByAppId(appId, 
						"BosPrintBusinessService", "saveFile", new Object[]{param});
				//添加新增资源的权限
				PrintPermissionUtil.setMetaRcPermission(Collections.singletonList(String.valueOf(rcId)));
				result.put("rcId", String.valueOf(rcId));
				result.put("fileName", fileName);
				result.put(STATUS, "1");
			}else {
				result.put(STATUS, "0");
				result.put(MESSAGE,ResManager.loadKDString("仅支持上传.jpg,.jpeg,.png,.bmp类型的图片。", "PrintAction_6", "bos-webactions"));
			}
		}
		catch (Exception e)
		{
			log.error(e);
			result.put(STATUS, "0");
			result.put(MESSAGE, e.getMessage());
		}
		String jsonResult = SerializationUtils.toJsonString(result);

		ActionUtil.writeResponseJson(response, jsonResult);
	}

	/**
	 * Returns the current month as yyyyMM, which becomes one directory level of the upload path.
	 */
	private String getDateStr()
	{
		Calendar cale = Calendar.getInstance();
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMM");
		return sf.format(cale.getTime());
	}

	/**
	 * 该 action 给前端提供了资源及打印结果的下载服务。<br/>
	 */
	public void download(HttpServletRequest request, HttpServletResponse response)
			throws IOException
	{
		// The branch is picked by which parameters are non-empty: rcId wins over everything,
		// attachId with taskId selects a print-result attachment, attachId alone selects a single
		// image, and anything else is rejected.
		String rcId = request.getParameter("rcId");
		String attachId = request.getParameter("attachId");
		String taskId = request.getParameter("taskId");
		try
		{
			if (StringUtils.isNotEmpty(rcId)) {
				downloadRc(request, response);//资源下载
			} else if (StringUtils.isNotEmpty(attachId)&&StringUtils.isNotEmpty(taskId)) {
				downloadAttach(request, response);
			} else if (StringUtils.isNotEmpty(attachId)&&StringUtils.isEmpty(taskId)) {
				downloadSingleImage(request, response);
			} else {
				writeErrorMessage(response, "param is illegal, please check.");
			}
		}
		catch (Exception e)
		{
			writeErrorMessage(response, e.getMessage());
			log.error(e);
		}
	}
	
	/**
	 * Looks up a print result by attachId alone, passing a 5 * 1000L = 5000 ms bound to the
	 * helper.
	 */
	private void downloadSingleImage(HttpServletRequest request, HttpServletResponse response) throws IOException{
		String attachId = request.getParameter("attachId");
		Tuple<PrtTaskResult, PrtTaskResult.Attach> tuple = PrtTaskResultServiceHelper.loopGetPrtResult(attachId, 5 * 1000L);
		PrtTaskResult prtResult = tuple.item1;
		PrtTaskResult.Attach attach = tuple.item2;
		// Both parts of the tuple must be present, otherwise the download fails as "file does not
		// exist".
		if (prtResult == null || attach == null) {
			throw new KDException(new ErrorCode("File Not Exist",
					ResManager.loadKDString("附件不存在,请检查","AttachmentAction_11", "bos-webactions")));
		}
		// The mobile flag is set only when isMobile is exactly "true", and checkPermission then
		// skips the form-level check.
		boolean isMobile = StringUtils.equals(request.getParameter("isMobile"), "true");
		boolean hasPermission = checkPermission(isMobile, prtResult);
		if (!hasPermission) {
			log.info("PrtTaskResult:" + SerializationUtils.toJsonString(prtResult));
			throw new KDException(new ErrorCode("NO Permission!",
					ResManager.loadKDString("无访问权限!","AttachmentAction_11", "bos-webactions")));
		}
		String filePath = attach.getFilePath();
		String fileName = attach.getFileName();
		// Single images are always sent inline with their own content type and are always read
		// from the temp-file store.
		setDownloadResponseHeader(response, fileName, false);
		getAttachmentFromTempFileCache(response, filePath);
	}

	/**
	 * Loads a task's print result, with tempAttach set to "true" choosing temporary results, and
	 * then picks one attachment by id.
	 */
	private void downloadAttach(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String taskId = request.getParameter("taskId");
		String attachId = request.getParameter("attachId");
		String tempAttach = request.getParameter("tempAttach");
		boolean isMobile = StringUtils.equals(request.getParameter("isMobile"), "true");
		PrtTaskResult prtResult = PrtTaskResultServiceHelper.getPrtResult(taskId, StringUtils.equals(tempAttach, "true"));
		if (prtResult == null) {
			throw new KDException(new ErrorCode("File Not Exist",
					ResManager.loadKDString("附件不存在,请检查","AttachmentAction_11", "bos-webactions")));
		}
		boolean hasPermission = checkPermission(isMobile, prtResult);
		if (!hasPermission) {
			log.info("PrtTaskResult:" + SerializationUtils.toJsonString(prtResult));
			throw new KDException(new ErrorCode("NO Permission!",
					ResManager.loadKDString("无访问权限!","AttachmentAction_11", "bos-webactions")));
		}
		// The first attachment whose id equals attachId is taken; if none matches, the download
		// fails as not found.
		List<PrtTaskResult.Attach> attachList = prtResult.getAttach();
		PrtTaskResult.Attach attach = null;
		for (PrtTaskResult.Attach att : attachList) {
			if (StringUtils.equals(attachId, att.getAttachId())) {
				attach = att;
				break;
			}
		}
		if (attach == null) {
			throw new KDException(new ErrorCode("File Not Exist",
					ResManager.loadKDString("附件不存在,请检查","AttachmentAction_11", "bos-webactions")));
		}
		String filePath = attach.getFilePath();
		String fileName = attach.getFileName();
		String forceDownload = request.getParameter("downloadAttach");
		// downloadAttach=true switches the content type to application/octet-stream;
		// Content-Disposition stays inline either way.
		setDownloadResponseHeader(response, fileName, "true".equals(forceDownload));
		// Disk type "2" means the file is streamed from the temp-file store; any other type is
		// served by the attachment file service.
		if ("2".equals(prtResult.getDiskType())) {
			getAttachmentFromTempFileCache(response, filePath);
		} else {
			FileServiceFactory.getAttachmentFileService().download(filePath, response, request.getHeader("USER-AGENT"));
		}
	}

	/**
	 * Streams a temp file into the response in 2048-byte chunks; try-with-resources closes the
	 * input stream even when the copy fails.
	 */
	private void getAttachmentFromTempFileCache(HttpServletResponse response, String filePath) throws IOException {
		ServletOutputStream outputStream = response.getOutputStream();
		try (InputStream inputStream = PrintFileUtil.getFileInputStream(filePath, "2")) {
			// A null stream means the temp file is expired or absent, and the KDBizException
			// reaches download's handler as a JSON error.
			if (inputStream == null) {
				throw new KDBizException("Temp File Is Expired or Not Exist.");
			}
			IOUtils.copy(inputStream, outputStream, 2048);
			response.setStatus(HttpServletResponse.SC_OK);
		}
	}

    /**
     * Sets the charset, content type, an Expires time three days ahead and an inline
     * Content-Disposition. 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which fits in an int.
     */
    private void setDownloadResponseHeader(HttpServletResponse response, String fileName, boolean forceDownload)
            throws UnsupportedEncodingException {
        response.setCharacterEncoding("UTF-8");
        String contentType = AttachmentUtil.getFileContentType(fileName);
        if (forceDownload) {
            contentType = "application/octet-stream";
        }
        response.setContentType(contentType);
        response.setDateHeader("Expires", System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000);
        String encodeFileName = URLEncoder.encode(fileName, "UTF-8");
        // The same URL-encoded name fills both filename and filename* so that clients reading
        // either form see it.
        String contentValue = String.format("inline; filename=\"%s\";filename*=utf-8''%s", encodeFileName, encodeFileName);
        response.setHeader("Content-Disposition", contentValue);
    }

    /**
     * 校验权限。
     * @param isMobile
     * @param prtResult 打印结果对象
     * @return
     */
    private boolean checkPermission( boolean isMobile, PrtTaskResult prtResult) {
        String userId = prtResult.getUserId();
        String formId = prtResult.getFormId();
        String appId = prtResult.getAppId();
        if(!StringUtils.equals(userId, String.valueOf(RequestContext.get().getCurrUserId()))) {
            log.info("curUserId:" + RequestContext.get().getCurrUserId() + "------userId:"+ userId);
            return false;
        }
        if(isMobile) {
            return true;
        }
		IAttachmentService service = ServiceFactory.getService(IAttachmentService.class);
		boolean checkTempFilePermission = service.checkFilePermission();
        if(!checkTempFilePermission) {
            return true;
        }
        // Form-level checking applies only when the result carries a formId; without one the
        // request is allowed.
        if(StringUtils.isNotBlank(formId)) {
			// The permission call is routed to the form's own app, with "bos" as the fallback, and
			// a blank appId on the result takes that routed app.
			String routeAppId = ServiceFactory.getService(FormService.class).getAppId(formId);
			if (StringUtils.isBlank(routeAppId)) {
				routeAppId = "bos";
			}
			if(StringUtils.isBlank(appId)) {
				appId = routeAppId;
			}
            // Long.parseLong is safe here because userId already equalled the current numeric user
            // id. A reply that is not a Boolean counts as denied.
            Object hasPermission = DispatchServiceHelper.invokeBOSServiceByAppId(routeAppId,
                    "PermissionService", "checkPermission",
                    new Object[] {Long.parseLong(userId), appId, formId, "4730fc9e000000ac"});
            if(hasPermission instanceof Boolean) {
                return (Boolean) hasPermission;
            }
            return false;
        }
        return true;
    }

	/**
	 * 根据资源id下载资源
	 *
	 * @param request  资源id
	 * @param response 资源内容
	 * @throws IOException
	 */
	private void downloadRc(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Fetches resource info by numeric rcId; a non-numeric rcId throws NumberFormatException,
		// which download reports as a JSON error.
		String appId = request.getParameter("appId");
		appId = (appId == null) ? "bos" : appId;
		String rcId = request.getParameter("rcId");
		@SuppressWarnings("unchecked")
		Map<String, Object> rcInfo = (Map<String, Object>) DispatchServiceHelper
				.invokeBOSServiceByAppId(appId, "BosPrintBusinessService", "getFileInfo", new Object[]{Long.parseLong(rcId)});
		if (rcInfo != null && !rcInfo.isEmpty()) {
			String path = (String) rcInfo.get("url");
			String fileName = (String) rcInfo.get("fileName");
			String userAgent = request.getHeader("USER-AGENT");
			response.setCharacterEncoding("UTF-8");
			String contentType = AttachmentUtil.getFileContentType(fileName);
			response.setContentType(contentType);
			boolean isImage;
			// An application/octet-stream type is accepted only for .ttf or .ttc fonts, compared
			// case-insensitively; any other such file is refused. Fonts skip the powerscope check.
			if ("application/octet-stream".equals(contentType)) {
				// 只对字体文件做处理
				String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
				if (StringUtils.equalsIgnoreCase("ttf", ext) || StringUtils.equalsIgnoreCase("ttc", ext)) {
					String ATTACHMENT_FILENAME_UTF8 = "attachment;filename*=UTF-8''";
					// URLEncoder encodes spaces as "+", and this replace turns them into "%20", so
					// "my font.ttf" becomes "my%20font.ttf".
					response.addHeader("Content-Disposition", ATTACHMENT_FILENAME_UTF8 + URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20"));
					// 365 * 24 * 60 * 60 = 31,536,000 seconds is used for both Expires (multiplied
					// by 1000 as a long) and Cache-Control max-age.
					final long FONT_CACHE_SECONDS = 365 * 24 * 60 * 60;
					response.setDateHeader("Expires", System.currentTimeMillis() + 1000 * FONT_CACHE_SECONDS);
					response.setHeader("Cache-Control", "max-age=" + FONT_CACHE_SECONDS);
					isImage = false;
				} else {
					//非法资源被尝试下载
					throw new KDException(new ErrorCode("NO Permission!",
							ResManager.loadKDString("无访问权限!","AttachmentAction_11", "bos-webactions")));
				}
			} else {
				// Any content type other than application/octet-stream takes the image route. A
				// powerscope of "1" skips the per-resource permission check, and any other value,
				// including absent, requires it.
				Object powerscope = rcInfo.get("powerscope");
				if (!"1".equals(powerscope)) {
					boolean hasPermission = PrintPermissionUtil.checkMetaRcPermission(rcId);
					if(!hasPermission) {
						throw new KDException(new ErrorCode("NO Permission!",
								ResManager.loadKDString("无访问权限!","AttachmentAction_11", "bos-webactions")));
					}
				}
				isImage = true;
				final long IMAGE_CACHE_MILLISECONDS = 3 * 24 * 60 * 60 * 1000;
				response.setDateHeader("Expires", System.currentTimeMillis() + IMAGE_CACHE_MILLISECONDS);
			}
			// Every ".." is stripped from a non-empty url before it reaches a file service, so
			// "a/../b" becomes "a//b"; images and fonts go to different file services.
			if (StringUtils.isNotEmpty(path)) {
				path = path.replace("..", "");
				if (isImage) {
					FileServiceFactory.getImageFileService().download(path, response, userAgent);
				} else {
					FileServiceFactory.getAttachmentFileService().download(path, response, userAgent);
				}
			} else {
				// With no url, the resource content is taken from the "data" bytes in the info map
				// and written directly.
				byte[] bytes = (byte[]) rcInfo.get("data");
				ServletOutputStream outputStream = response.getOutputStream();
				outputStream.write(bytes);
			}
		} else {
			// An empty or null info map yields a JSON error saying the file does not exist, not an
			// exception.
			writeErrorMessage(response, ResManager.loadKDString("文件不存在", "PrintAction_1", "bos-attachment"));
		}
	}

	/**
	 * 废弃，调用时直接抛出无权限异常。<br/>
	 */
	@Deprecated
	public void deleteFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
		throw new KDBizException(ResManager.loadKDString("无权限访问打印模板", "ManagePrintTplListPlugin_1", "bos-print-business"));
	}

	/**
	 * 写入返回异常
	 */
	private void writeErrorMessage(HttpServletResponse response, String errorMessage) throws IOException {
		// Produces {"status":"error","description":<message>}, the error shape used by download
		// and its branches.
		Map<String, String> result = new HashMap<>();
		result.put(STATUS, ERROR);
		result.put(DESCRIPTION, errorMessage);
		String jsonResult = SerializationUtils.toJsonString(result);
		ActionUtil.writeResponseJson(response, jsonResult);
	}

	/**
	 * 检查模板公式的合法性
	 */
	public void validatePrintFormula(HttpServletRequest request, HttpServletResponse response) throws IOException {
		checkViewPermission();
		String appId = request.getParameter("appId");
		appId = (appId == null) ? "bos" : appId;
		// Reads the whole body into a buffer that starts at 10240 bytes and doubles each time it
		// fills, for example 10240 to 20480, so a read always has room and only -1 or 0 ends the
		// loop.
		ServletInputStream is = request.getInputStream();
		int nRead = 1;
		int nTotalRead = 0;
		byte[] bytes = new byte[10240];
		while (nRead > 0) {
			if (nTotalRead == bytes.length) {
				bytes = Arrays.copyOf(bytes, bytes.length * 2);
			}
			nRead = is.read(bytes, nTotalRead, bytes.length - nTotalRead);
			if (nRead > 0) {
				nTotalRead = nTotalRead + nRead;
			}
		}
		// The body is always decoded as UTF-8 here, whatever charset the request declares.
		String requestParamString = new String(bytes, 0, nTotalRead, "utf-8");
		@SuppressWarnings("unchecked")
		Map<String, Object> requestParam = SerializationUtils.fromJsonString(requestParamString, Map.class);
		String cellType = (String) requestParam.get("cellType");
		// dataSource is passed on only for "Detail" cells and is null for every other cellType.
		String dataSource = "Detail".equals(cellType) ? (String) requestParam.get("dataSource") : null;
		String tplVersion = (String) requestParam.get("tplVersion");
		@SuppressWarnings("unchecked")
		List<Object> formulaData = (List<Object>) requestParam.get("formulaData");
		// An empty formulaData list never reaches the service, and the fixed text "do not enter
		// the content." is written as the response instead.
		if (!formulaData.isEmpty()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper
					.invokeBOSServiceByAppId(appId, "BosPrintBusinessService", "validatePrintFormula", new Object[]{formulaData, dataSource, tplVersion});
			String jsonResult = SerializationUtils.toJsonString(result);
			ActionUtil.writeResponseJson(response, jsonResult);
		} else {
			ActionUtil.writeResponseJson(response, "do not enter the content.");
		}
	}

	/**
	 * 校验打印模版权限
	 * @param permissionItemId bos_manageprinttpl的权限项标识
	 * @return 有权限，无权限
	 */
	private static boolean checkPermission(String permissionItemId) {
		// Enforcement is on only when the tenant property print.limit is exactly "true"; for any
		// other value, or when it is unset, every user is allowed.
		String limit = SystemPropertyUtils.getProptyByTenant("print.limit", RequestContext.get().getTenantId());
		if (limit != null && "true".equals(limit)) {
			// The check runs for the current user with organization 0L against the
			// bos_manageprinttpl form and the given permission item.
			long userId = Long.parseLong(RequestContext.get().getUserId());
			// 返回 1 表示有权限
			int permissionResult = PermissionServiceHelper
					.checkFunctionPermission(userId, 0L, BOS_MANAGEPRINTTPL, permissionItemId);
			return permissionResult == 1;
		}
		return true;
	}

	/**
	 * 打印模版修改权限校验(modify)
	 */
	private void checkModifyPermission() {
		// Each guarded endpoint calls this or checkViewPermission before touching the request, so
		// a denied user gets the exception and no service call is made.
		boolean hasPermission = checkPermission("4715a0df000000ac");
		if (!hasPermission) {
			throw new KDBizException(ResManager.loadKDString("无权限访问打印模板", "ManagePrintTplListPlugin_11", "bos-print-business"));
		}
	}

	/**
	 * 打印模版查看权限校验(view)
	 */
	private void checkViewPermission() {
		boolean hasPermission = checkPermission("47150e89000000ac");
		if (!hasPermission) {
			throw new KDBizException(ResManager.loadKDString("无权限访问打印模板", "ManagePrintTplListPlugin_1", "bos-print-business"));
		}
	}
}

package kd.bos.web.actions.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.form.FormMetadataCache;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.web.actions.AttachmentAction;

/**
 * File permission checks. A stored file is reached through the bills that refer to it (bos_bill_file_mapping): the
 * user needs the permission item on the entity of one of them. A file no bill refers to, and every file while the
 * attachment service's file permission switch is off, is open.
 */
public class FilePremissionUtil {

	/**
	 * Also the item used when an action sets no permItem on the request, and for temp file
	 * downloads.
	 */
	public static final String DOWNLOAD_ITEM = "2NJ5XVVCMBCL";
	private static final String BOS_WEBACTIONS = "bos-webactions";
	private static final String BOS_ATTACHMENT = "bos-attachment";
	private static final String PERM_ITEM = "permItem";
	private static final String ENTITY_NUM = "entityNum";

	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

	private FilePremissionUtil() {
	}

	/**
	 * Whether an earlier step of this request has already granted the file (request attribute hasRight).
	 */
	public static boolean tryGetHasRightValue(HttpServletRequest request) {
		// Going through String.valueOf, both Boolean.TRUE and the string "true" grant. A missing
		// attribute reads as "null" and does not.
		return request != null && Boolean.parseBoolean(String.valueOf(request.getAttribute("hasRight")));
	}

	/**
	 * The path of {permItem, path} when the user may reach it, else KDException "NO Permission!".
	 */
	public static String checkFilePremission(Map<String, Object> param) {
		String path = (String) param.get("path");
		// The maps come fresh from the query, so writing the permItem into them touches nothing
		// stored.
		List<Map<String, Object>> refs = getFileRefListByPath(path, true);
		for (Map<String, Object> ref : refs) {
			ref.put(PERM_ITEM, param.get(PERM_ITEM));
		}
		// A file that no bill refers to is returned without asking the permission service.
		if (!refs.isEmpty() && !hasEntityPermission(refs)) {
			throw noPermission();
		}
		return path;
	}

	/**
	 * The bills that refer to the stored file: {entityNum, billPkId, appId} each.
	 */
	public static List<Map<String, Object>> getFileRefListByPath(String path, boolean isAttachment) {
		List<Map<String, Object>> refs = new ArrayList<>();
		// The same path may be mapped both as attach and as image; only rows of the asked file
		// type count.
		QFilter[] filters = {new QFilter("path", "=", path), new QFilter("filetype", "=", isAttachment ? "attach" : "image")};
		for (DynamicObject row : QueryServiceHelper.query("bos_bill_file_mapping", "entitynum,billpkid,appid", filters)) {
			Map<String, Object> ref = new HashMap<>(4);
			ref.put(ENTITY_NUM, row.getString("entitynum"));
			ref.put("billPkId", row.getString("billpkid"));
			ref.put("appId", row.getString("appid"));
			refs.add(ref);
		}
		return refs;
	}

	/**
	 * Whether the user holds the permission item of one of the {permItem, entityNum, billPkId} (an entry without an
	 * entity is open).
	 */
	public static Boolean hasEntityPermission(List<Map<String, Object>> refs) {
		IAttachmentService service = ServiceFactory.getService(IAttachmentService.class);
		// With the file permission switch off, every file is open whatever the refs hold.
		if (refs.isEmpty() || !service.checkFilePermission()) {
			return Boolean.TRUE;
		}
		RequestContext rc = RequestContext.get();
		// One grant is enough: the loop stops at the first ref that passes.
		for (Map<String, Object> ref : refs) {
			String entityNum = (String) ref.get(ENTITY_NUM);
			// An entry with a blank entity passes. Only a result of 1 grants, and a null permItem
			// is sent as the string "null".
			if (StringUtils.isBlank(entityNum) || PermissionServiceHelper.checkFunctionPermission(rc.getCurrUserId(),
					rc.getOrgId(), entityNum, String.valueOf(ref.get(PERM_ITEM))) == 1) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Checks a temp file download: a temp file that an upload tied to an entity (cache TempFileCheckId:id or
	 * ReportTempFileCheckId:id, {entityNum, appId}) needs the download (or preview) permission on it.
	 */
	public static void checkTempFile(HttpServletRequest request, boolean isDownload) {
		String id = request.getParameter("id");
		// The TempFileCheckId key is read first. A temp file under neither key is served without a
		// check.
		String value = cache.get("TempFileCheckId:" + id);
		if (StringUtils.isBlank(value)) {
			value = cache.get("ReportTempFileCheckId:" + id);
		}
		if (StringUtils.isBlank(value)) {
			return;
		}
		Map<String, Object> ref = SerializationUtils.fromJsonString(value, Map.class);
		// Any permItem stored with the entry is replaced by the download or preview item.
		ref.put(PERM_ITEM, isDownload ? DOWNLOAD_ITEM : "2NJ5VA7D2ONF");
		List<Map<String, Object>> refs = new ArrayList<>(1);
		refs.add(ref);
		if (!hasEntityPermission(refs)) {
			throw noPermission();
		}
	}

	/**
	 * The bill of a form page: nothing in this project records which bill a page shows, so there is none (null).
	 */
	public static Object genBillPkId(String pageId) {
		return null;
	}

	public static String genNoPermissionTips(String fId, String permItem) {
		String form = fId;
		try {
			// Any runtime failure, such as an unknown form, leaves the id as the form's name in
			// the tip.
			form = FormMetadataCache.getFormConfig(fId).getCaption().getLocaleValue();
		} catch (RuntimeException e) {
			// an unknown form is named by its id
		}
		return String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "FilePremissionUtil_0",
				BOS_ATTACHMENT), form, permItemName(permItem));
	}

	private static String permItemName(String permItem) {
		// String.valueOf keeps a null item out of the switch, which would throw on null. It falls
		// to default and is shown as given.
		switch (String.valueOf(permItem)) {
			case DOWNLOAD_ITEM:
				return ResManager.loadKDString("下载附件", "FilePremissionUtil_1", BOS_ATTACHMENT);
			case "2NJ5VA7D2ONF":
				return ResManager.loadKDString("预览附件", "FilePremissionUtil_2", BOS_ATTACHMENT);
			case "2NJ5YJOIS+MJ":
				return ResManager.loadKDString("删除附件", "FilePremissionUtil_3", BOS_ATTACHMENT);
			case "2NJ5SR4NUEJ=":
				return ResManager.loadKDString("上传附件", "FilePremissionUtil_4", BOS_ATTACHMENT);
			default:
				return permItem;
		}
	}

	/**
	 * Checks the item on the form fId itself, not on a bill. On refusal the tip is written to the
	 * response and false is returned.
	 */
	public static boolean checkUploadPermission(HttpServletRequest request, HttpServletResponse response, String appId,
			String fId, String permItem) throws IOException {
		Map<String, Object> ref = new HashMap<>(4);
		ref.put(PERM_ITEM, permItem);
		ref.put(ENTITY_NUM, fId);
		ref.put("appId", appId);
		List<Map<String, Object>> refs = new ArrayList<>(1);
		refs.add(ref);
		// An earlier grant is tried first, so granted requests never reach the permission service.
		if (tryGetHasRightValue(request) || hasEntityPermission(refs)) {
			return true;
		}
		AttachmentAction.writeErrorMessage(response, genNoPermissionTips(fId, permItem));
		return false;
	}

	public static boolean checkUploadPermission(HttpServletRequest request, HttpServletResponse response, String appId,
			String fId, String permItem, FileItem fileItem) throws IOException {
		return checkUploadPermission(request, response, appId, fId, permItem);
	}

	private static KDException noPermission() {
		return new KDException(new ErrorCode("NO Permission!",
				ResManager.loadKDString("无访问权限!", "AttachmentAction_11", BOS_WEBACTIONS)));
	}
}

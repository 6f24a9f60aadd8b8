/*
 * Implements the attachment manager service. It reads one extension service from the public
 * parameter "managerservice" and calls it around attachment operations. beforeSendData writes the
 * file-to-bill mapping and then lets the extension filter the list through checkAttachPerm.
 * beforeDoOperation asks the extension through checkOpRight whether the operation may go on.
 * afterDoOperation saves one operation log row per attachment and then notifies the extension.
 * packageAttachmentInfo turns raw attachment field values into AttachmentInfo objects, using the
 * cached form config and the current RequestContext; the class keeps no instance state of its own.
 */
package kd.bos.service.attachment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.util.AttachmentOpLogUtil;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.events.attach.manager.AttachOpEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentModel;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 附件管理服务实现类
 */
public class AttachmentManagerService implements IAttachmentManagerService {

	private static final Log log = LogFactory.getLog(AttachmentManagerService.class);

	/**
	 * These keys are read from the configured service map through String.valueOf, so a missing key
	 * becomes the text "null" rather than a null reference.
	 */
	private static final String FACTORY_QUALIFIED_PREFIX = "factoryqualifiedprefix";
	private static final String SERVICE_NAME = "servicename";
	private static final String APPID = "appid";
	// 数据实体
	private static final String ENTITY_BOS_ATTACH_OPLOG = "bos_attachment_oplog"; // 附件操作日志

	// 操作日志相关字段
	private static final String FIELD_USER = "user";
	private static final String FIELD_USERNAME = "username";
	private static final String FIELD_ORG = "org";
	private static final String FIELD_ORG_NAME = "orgname";
	private static final String FIELD_OPTYPE = "optype";
	private static final String FIELD_OPTIME = "optime";
	private static final String FIELD_CLIENTTYPE = "clienttype";
	private static final String FIELD_FILENAME = "filename";
	private static final String FIELD_FILEEXT = "fileext";
	private static final String FIELD_BIZOBJ = "bizobj";
	private static final String FIELD_BIZOBJ_NAME = "bizobjname";
	private static final String FIELD_DESCRIPTION = "description";
	private static final String FIELD_URL = "url";
	private static final String FIELD_BILLNO = "billno";	
	private static final String FIELD_FILELOCATION = "filelocation";
	private static final String FIELD_ATTTYPE = "atttype";		
	private static final String FIELD_ATTKEY = "attkey";		
	private static final String FIELD_ATTPKID = "attpkid";
	private static final String FIELD_BILLPKID = "billpkid";
	private static final String FIELD_CLIENTIP = "clientip";
	
	/**
	 * Keys looked up in the raw attachment maps handled by getAttachmentInfo.
	 */
	private static final String BILL_PK_ID = "billPkId";
	private static final String BOS_ATTACHMENT = "bos-attachment";
	private static final String ENTITY_NUM = "entityNum";

	/**
	 * Returns an empty list when the public parameters are absent or "managerservice" is blank.
	 * Otherwise it parses that JSON into a single map and wraps it, so the list has at most one
	 * entry. Every caller loops over the result, so with nothing configured the extension calls
	 * are simply skipped.
	 */
	public List<Map<String, Object>> loadServiceList() {
		Map<String, Object> configs = ParameterReader.loadPublicParameterFromCache();
		if (configs == null)
			return new ArrayList<Map<String, Object>>();
		String serviceInfos = (String) configs.get("managerservice");// 获取字符串格式的全局配置
		if (StringUtils.isBlank(serviceInfos))
			return new ArrayList<Map<String, Object>>();// 空格式
		log.info("附件管理服务注册全局插件:" + serviceInfos);
		// The JSON is expected to be an object carrying the factoryqualifiedprefix, appid and
		// servicename keys read by the callers.
		Map<String, Object> services = SerializationUtils.fromJsonString(serviceInfos, Map.class);
		List<Map<String, Object>> serviceList = new ArrayList<>();
		serviceList.add(services);
		return serviceList;
	}

	/**
	 * The mapping is written before any filtering, so it covers every attachment passed in,
	 * including ones the extension later drops. Each service's returned list replaces infos, so
	 * the caller gets whatever the extension left.
	 */
	public List<AttachmentInfo> beforeSendData(List<AttachmentInfo> infos) {
		// 附件与单据映射写入
		BillFileMappingWriter.syncWriteFileBillMapping(infos);
		List<Map<String, Object>> serviceList = this.loadServiceList();
		for (Map<String, Object> row : serviceList) {
			String factoryQualifiedPrefix = String.valueOf(row.get(FACTORY_QUALIFIED_PREFIX));
			String appId = String.valueOf(row.get(APPID));
			String serviceName = String.valueOf(row.get(SERVICE_NAME));
			// A serialization failure here is only logged; it does not stop the permission check.
			try {
				log.info("附件服务AttachmentManagerService.beforeSendData前数据 : -----" + JSONUtils.toString(infos));
			} catch (IOException e) {
				log.error(e);
			}

			// 反射调用校验方法
			infos = (List<AttachmentInfo>) DispatchServiceHelper.invokeService(factoryQualifiedPrefix, appId,
					serviceName, "checkAttachPerm", new Object[] { infos });
			// Logs the list returned by checkAttachPerm, so comparing it with the earlier log line
			// shows what the extension removed or changed.
			try {
				log.info("附件服务AttachmentManagerService.beforeSendData后数据 : -----" + JSONUtils.toString(infos));
			} catch (IOException e) {
				log.error(e);
			}
		}
		return infos;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> beforeDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType) {
		List<Map<String, Object>> serviceList = this.loadServiceList();
		Map<String, Object> map = new HashMap<>();
		map.put("enable", true);
		for (Map<String, Object> row : serviceList) {
			String factoryQualifiedPrefix = String.valueOf(row.get(FACTORY_QUALIFIED_PREFIX));
			String appId = String.valueOf(row.get(APPID));
			String serviceName = String.valueOf(row.get(SERVICE_NAME));
			AttachOpEvent event = new AttachOpEvent(opType, infos);
			// 反射调用校验方法
			event = (AttachOpEvent) DispatchServiceHelper.invokeService(factoryQualifiedPrefix, appId, serviceName,
					"checkOpRight", new Object[] { event });
			if (event.isCancel()) {
				map.put("enable", false);
				map.put("cancleMsg", event.getCancelMsg());
			}
		}
		return map;
	}

	@Override
	public void afterDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType) {
		List<Map<String, Object>> serviceList = this.loadServiceList();
		// 写文件操作日志
		doLog(infos, opType);

		for (Map<String, Object> row : serviceList) {
			String factoryQualifiedPrefix = String.valueOf(row.get(FACTORY_QUALIFIED_PREFIX));
			String appId = String.valueOf(row.get(APPID));
			String serviceName = String.valueOf(row.get(SERVICE_NAME));
			AttachOpEvent event = new AttachOpEvent(opType, infos);
			// 反射执行方法
			DispatchServiceHelper.invokeService(factoryQualifiedPrefix, appId, serviceName, "afterDoOperation",
					new Object[] { event });
		}

	}

	/**
	 * Null or empty input saves nothing. Otherwise it builds one log object per attachment, in
	 * list order. All rows share the same operation time and are saved in one batch at the end.
	 */
	private void doLog(List<AttachmentInfo> infos, AttachmentOpType opType) {
		if (CollectionUtils.isEmpty(infos))
			return;
		RequestContext rc = RequestContext.get();
		Date now = new Date();
		DynamicObject[] oplogArr = new DynamicObject[infos.size()];
		int index = 0;
		for (AttachmentInfo info : infos) {
			DynamicObject attOpLog = BusinessDataServiceHelper.newDynamicObject(ENTITY_BOS_ATTACH_OPLOG);
			attOpLog.set(FIELD_USER, rc.getCurrUserId());
			// 匿名用户的名字记录为匿名
			if (rc.getCurrUserId() <= 0) {
				attOpLog.set(FIELD_USERNAME, ResManager.loadKDString("匿名", "AttachmentOptLog_3", BOS_ATTACHMENT));
			} else {
				attOpLog.set(FIELD_USERNAME, rc.getUserName());
			}
			
			attOpLog.set(FIELD_ORG, rc.getOrgId());
			// 获取不到组织名称记录为未知组织
			if (rc.getOrgId() == 0) {
				attOpLog.set(FIELD_ORG_NAME, ResManager.loadKDString("未知组织", "AttachmentOptLog_4", BOS_ATTACHMENT));
			} else {
				QFilter idFilter = new QFilter("id", "=", rc.getOrgId());
				QFilter[] filters = new QFilter[] { idFilter };
				DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name", filters);
				if (org == null) {
					attOpLog.set(FIELD_ORG_NAME, ResManager.loadKDString("未知组织", "AttachmentOptLog_4", BOS_ATTACHMENT));
				} else {
					attOpLog.set(FIELD_ORG_NAME, org.getLocaleString("name"));
				}
			}
			attOpLog.set(FIELD_OPTYPE, opType.getValue());
			attOpLog.set(FIELD_OPTIME, now);
			attOpLog.set(FIELD_CLIENTTYPE, AttachmentOpLogUtil.converString(info.getClient()));
			attOpLog.set(FIELD_FILENAME, AttachmentOpLogUtil.converString(info.getFileName()));
			// The extension is derived from the file name already converted and stored in the log
			// row, not from the info's own ext value.
			attOpLog.set(FIELD_FILEEXT, AttachmentOpLogUtil.getExtFromFileName(attOpLog.getString(FIELD_FILENAME))); // 文件类型

			attOpLog.set(FIELD_BIZOBJ, AttachmentOpLogUtil.converString(info.getEntityNum()));
			
			// 对象名称
			if (StringUtils.isEmpty(info.getEntityNum())) {
				attOpLog.set(FIELD_BIZOBJ_NAME, ResManager.loadKDString("空对象", "AttachmentOptLog_1", BOS_ATTACHMENT));
			} else {
				String formDisplayName = getFormDisplayName(info.getEntityNum());
				attOpLog.set(FIELD_BIZOBJ_NAME, formDisplayName);
			}
			attOpLog.set(FIELD_CLIENTIP, rc.getLoginIP());
			String param = "";
			// 描述
			if (AttachmentOpType.Rename == opType) { // 重命名，则显示为重命名xxx
				param = AttachmentOpLogUtil.converString(info.getFileName());
			}
			// 自定义标签的操作类型。标签和具体的参数
			if (AttachmentOpType.Mark == opType) { // 标签，则显示为修改标签为xx
				param = AttachmentOpLogUtil.converString(info.getMark());
			}
			// 生成文件描述
			attOpLog.set(FIELD_DESCRIPTION, AttachmentOpLogUtil.genOpDescription(opType, param));

			// url
			String downloadUrl = AttachmentOpLogUtil.converString(info.getDownloadUrl());
			// The location type is computed once from the download URL, then used both to extract
			// the path and as the stored filelocation value.
			String locationType = AttachmentOpLogUtil.getLocationTypeByUrlV1(downloadUrl);
			String url = AttachmentOpLogUtil.getPathFromUrl(downloadUrl, locationType); // 得到文件全路径
			// Caps the stored path at 450 characters; for example, a 500-character path keeps only
			// its first 450.
			if(url.length() > 450) {
				url = url.substring(0, 450);
			}
			attOpLog.set(FIELD_URL, url);
			
			// 单据
			String billNo = AttachmentOpLogUtil.converString(info.getBillno());
			// An empty bill number is stored as the localized "empty" label rather than blank.
			attOpLog.set(FIELD_BILLNO, StringUtils.isEmpty(billNo) ? ResManager.loadKDString("空", "AttachmentOptLog_2", BOS_ATTACHMENT) : billNo);
			
			// 位置
			attOpLog.set(FIELD_FILELOCATION, locationType); // 文件位置
			attOpLog.set(FIELD_ATTTYPE, AttachmentOpLogUtil.converString(info.getAttSourceType().getValue()));
			attOpLog.set(FIELD_ATTKEY, AttachmentOpLogUtil.converString(info.getAttKey()));
			attOpLog.set(FIELD_ATTPKID, info.getAttPkId());
			// The bill primary key arrives as a string and is converted to a long for the log row.
			attOpLog.set(FIELD_BILLPKID, AttachmentOpLogUtil.convertoLong(info.getBillPkId()));
			oplogArr[index++] = attOpLog;
		}
		SaveServiceHelper.save(oplogArr);
	}

	/**
	 * 根据表单标识获取表单的标题
	 * 
	 * @param entityNum 表单标识
	 * @return 表单标题
	 */
	private String getFormDisplayName(String entityNum) {
		String formConfigStr = "";
		FormConfig formConfig;
		try {
			MetadataService metadataService = (MetadataService) ServiceFactory.getService("MetadataService");
			formConfigStr = metadataService.loadFormConfig(entityNum);
			if (StringUtils.isBlank(formConfigStr))
				return entityNum;
			formConfig = (FormConfig) ControlTypes.fromJsonStringToObj(formConfigStr);
		} catch (Exception e) {
			log.error(e);
			// 取得内容转换为类失败，转化为老的模型
			try {
				formConfig = SerializationUtils.fromJsonString(formConfigStr, FormConfig.class);
			} catch (Exception ex) {
				log.error(ex);
				return entityNum;
			}
		}
		// A null config yields the "empty object" label; otherwise the caption is returned in the
		// current locale.
		if (StringUtils.isBlank(formConfig))
			return ResManager.loadKDString("空对象", "AttachmentOptLog_1", BOS_ATTACHMENT);
		return formConfig.getCaption().getLocaleValue();
	}

	/**
	 * Keeps the input order and size. Elements are iterated as Object, so a Map goes through
	 * getAttachmentInfo and any other value is treated as a download URL via String.valueOf.
	 */
	public List<AttachmentInfo> packageAttachmentInfo(List<Map<String, Object>> attachs,
			AttachmentModel attachmentModel) {
		List<AttachmentInfo> resultList = new ArrayList<AttachmentInfo>(attachs.size());
		AttachmentInfo attachmentInfo;
		for (Object attach : attachs) {
			if (attach instanceof Map) {
				// 创建新的节点
				attachmentInfo = getAttachmentInfo(attachmentModel, (Map<String, Object>) attach);
			} else {
				attachmentInfo = createNewAttachmentInfoWithUrl(attachmentModel, attach);
			}
			resultList.add(attachmentInfo);
		}
		return resultList;
	}

	/**
	 * File name and extension are parsed from the URL text. Creation and modification times both
	 * take the current time. File size, attachment pk id, mark and client are not set on this
	 * path.
	 */
	private AttachmentInfo createNewAttachmentInfoWithUrl(AttachmentModel attachmentModel, Object attach) {
		Date now = new Date();
		RequestContext rc = RequestContext.get();
		FormConfig formConfig = FormMetadataCache.getFormConfig(attachmentModel.getName());
		String entityNum = formConfig.getEntityTypeId();
		String appId = formConfig.getAppId();
		String url = String.valueOf(attach);
		AttachmentInfo attachmentInfo = new AttachmentInfo();
		attachmentInfo.setAttSourceType(AttachmentType.attachmentfield);
		attachmentInfo.setFieldType(attachmentModel.getFieldType());
		attachmentInfo.setFieldKey(attachmentModel.getKey());

		attachmentInfo.setFileName(AttachmentOpLogUtil.getFileName(url));
		attachmentInfo.setExt(AttachmentOpLogUtil.getFileExt(url));
		attachmentInfo.setEntityNum(entityNum);
		attachmentInfo.setAppId(appId);
		attachmentInfo.setAttKey(attachmentModel.getKey());
		attachmentInfo.setBillPkId(attachmentModel.getBillPkId());
		attachmentInfo.setDownloadUrl(url);
		attachmentInfo.setCreateTime(now);
		attachmentInfo.setCreateUserId(rc.getUserId());
		attachmentInfo.setModifyTime(now);
		attachmentInfo.setBillno(attachmentModel.getBillno());
		return attachmentInfo;
	}

	/**
	 * The entity number from the form config takes priority; the map's entityNum is used only when
	 * the config has none. "size" must be present, since its toString is parsed as a long.
	 * "attPkId" must be a Long or absent.
	 */
	private AttachmentInfo getAttachmentInfo(AttachmentModel attachmentModel, Map<String, Object> attach) {
		RequestContext rc = RequestContext.get();
		Date now = new Date();
		AttachmentInfo attachmentInfo = new AttachmentInfo();
		FormConfig formConfig = FormMetadataCache.getFormConfig(attachmentModel.getName());
		String entityNum = formConfig.getEntityTypeId();
		String appId = formConfig.getAppId();
		Map<String, Object> attMap = attach;
		attachmentInfo.setAttSourceType(AttachmentType.attachmentfield);
		attachmentInfo.setEntityNum(entityNum != null ? entityNum : (String) attMap.get(ENTITY_NUM));
		attachmentInfo.setAttKey(attachmentModel.getKey());
		attachmentInfo.setBillPkId((String) attMap.get(BILL_PK_ID));
		attachmentInfo.setAttPkId((Long) attMap.get("attPkId"));
		attachmentInfo.setExt((String) attMap.get("type"));
		attachmentInfo.setFileName((String) attMap.get("name"));
		attachmentInfo.setFileSize(Long.parseLong(attMap.get("size").toString()));
		attachmentInfo.setDownloadUrl(attMap.get("url") == null ? "" : (String) attMap.get("url"));
		// The preview URL is the download URL with download.do replaced by preview.do; for example
		// ".../download.do?id=1" becomes ".../preview.do?id=1". An empty URL stays empty.
		attachmentInfo.setPreviewUrl(attachmentInfo.getDownloadUrl().replace("download.do", "preview.do"));
		attachmentInfo.setMark(attMap.get("description") == null ? "" : (String) attMap.get("description"));
		attachmentInfo.setAppId(appId);
		attachmentInfo.setFieldType(attachmentModel.getFieldType());
		attachmentInfo.setFieldKey(attachmentModel.getKey());
		// The time starts as now. A createdate that is a Date or Long overrides it, while any
		// other type leaves the current time.
		if (attMap.containsKey("createdate")) {
			now = new Date();
			Object createdate = attMap.get("createdate");
			if (createdate instanceof Date) {
				now = (Date) createdate;
			}
			if (createdate instanceof Long) {
				now = new Date((Long) createdate);
			}
		}
		// uploadTime is checked last, so when both keys exist it wins; it must hold a Long.
		if (attMap.containsKey("uploadTime")) {
			now = new Date((Long) attMap.get("uploadTime"));
		}
		attachmentInfo.setCreateTime(now);
		attachmentInfo.setCreateUserId(rc.getUserId());
		attachmentInfo.setModifyTime(now);
		attachmentInfo.setBillno(attachmentModel.getBillno());
		// The client label is derived from the model's web flag and later copied into the log
		// row's client type by doLog.
		attachmentInfo.setClient(attachmentModel.isWeb() ? "web" : "mobile");
		return attachmentInfo;
	}

	/**
	 * Writes only the file-to-bill mapping, without running the extension's permission check that
	 * beforeSendData adds.
	 */
	public void syncWriteFileBillMapping(List<AttachmentInfo> infos) {
		BillFileMappingWriter.syncWriteFileBillMapping(infos);
	}
	
}

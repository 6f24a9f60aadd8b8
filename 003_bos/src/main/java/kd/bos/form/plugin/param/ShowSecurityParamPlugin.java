/*
 * Fills the security parameter form from JVM and tenant system properties when a new form is
 * created. The trigger is an empty cached security parameter set, or a marker value in the public
 * parameter template that forces this even when a set exists. afterCreateNewData reads the cache
 * and passes the result through testMigrate. If the map is empty, migrateMcData builds a key/value
 * map from system properties with genMcParamMap, then doMigrateMcData copies those values into the
 * form model fields.
 */
package kd.bos.form.plugin.param;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.session.SystemPropertyUtils;

public class ShowSecurityParamPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		IParameterReaderService reader = ServiceSvcFactory.getService(IParameterReaderService.class);
		// Only an empty result leads to the form being filled from system properties; a saved
		// parameter set keeps the form's own values.
		Map<String, Object> securityParam = reader.loadPublicParameterFromCache("bos_filesecurityparam");
		// 测试迁移代码
		securityParam = testMigrate(securityParam);
		if (securityParam.size() == 0) {
			migrateMcData();
		}
		
	}

	/**
	 * Returns a new empty map when the template's forbidfiletype entry equals the marker string,
	 * so the caller fills the form anyway; otherwise returns the input unchanged. String.valueOf
	 * turns a missing entry into the text "null", which never matches the marker.
	 */
	private Map<String, Object> testMigrate(Map<String, Object> securityParam) {
		IParameterReaderService reader = ServiceSvcFactory.getService(IParameterReaderService.class);
		Map<String, Object> publicParameterConfig = reader.loadPublicParameterFromCache("bos_publicparametertpl");
		String forbidfiletype = String.valueOf(publicParameterConfig.get("forbidfiletype")); // 强制迁移安全历史数据
		if ("isMigrateHistoricalDataForSecurityParamView".equals(forbidfiletype)) {
			securityParam = new HashMap<>();
		}
		return securityParam;
	}
	
	private void migrateMcData() {
		HashMap<String, Object> mcParamMap = genMcParamMap();
		doMigrateMcData(mcParamMap);
		
	}

	/**
	 * Values are a mix of Strings ("true"/"false") and Booleans, and the two class-name entries
	 * are null when their property is unset, so the model fields receive null in that case.
	 */
	private void doMigrateMcData(HashMap<String, Object> mcParamMap) {
		getModel().setValue("attpreviewable", mcParamMap.get("fileserver.attachment.preview"));
		getModel().setValue("attpermission", mcParamMap.get("check.file.permission"));
		getModel().setValue("attpermissionimpldetail", mcParamMap.get("file.permission.ext.impl.classname"));
		getModel().setValue("downloadimpldetail", mcParamMap.get("file.action.ext.impl.classname"));
		// 文件安全配置
		getModel().setValue("excelsecurity", mcParamMap.get("check.file.security"));
		getModel().setValue("pdfsecurity", mcParamMap.get("check.file.pdf"));
		getModel().setValue("compresssecurity", mcParamMap.get("check.file.zip"));
		// 导出文件权限控制参数

		getModel().setValue("exportpermission", mcParamMap.get("check.export.permission"));
	}
	
	
	/**
	 * Defaults when a property is unset: preview "false", file permission "true", export
	 * permission "false". The three check.file.* entries are read per tenant, with defaults false,
	 * false and true. RequestContext.get() must return a context here.
	 */
	private HashMap<String, Object> genMcParamMap() {
		HashMap<String, Object> mcParamMap = new HashMap<>();
		mcParamMap.put("fileserver.attachment.preview", System.getProperty("fileserver.attachment.preview", "false"));
		mcParamMap.put("check.file.permission", System.getProperty("check.file.permission", "true"));
		mcParamMap.put("file.permission.ext.impl.classname", System.getProperty("file.permission.ext.impl.classname"));
		mcParamMap.put("file.action.ext.impl.classname", System.getProperty("file.action.ext.impl.classname"));
		mcParamMap.put("check.file.security", SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(),
				"check.file.security", Boolean.FALSE));
		mcParamMap.put("check.file.pdf", SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(),
				"check.file.pdf", Boolean.FALSE));
		mcParamMap.put("check.file.zip", SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(),
				"check.file.zip", Boolean.TRUE));
		mcParamMap.put("check.export.permission", System.getProperty("check.export.permission", "false"));
		return mcParamMap;
	}

}

package kd.bos.service.attachment.extend.permission;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.UrlUtil;

/**
 * Adds no check of its own (the bill permissions are checked before it). A temp file uploaded for a form is tied to
 * it for the temp file's lifetime (cache TempFileCheckId:id, {entityNum, appId}), which the temp file download
 * checks and logs.
 */
public class DefaultFilePermissionExtension implements IFilePermissionExtension {

	/**
	 * Seconds, so 2 hours.
	 */
	private static final int TEMP_FILE_TIMEOUT = 7200;

	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

	@Override
	public PermissionResult checkPermission(FilePermissionParam param) {
		// Always allows. The empty message is never shown, because there is no refusal.
		return new PermissionResult(true, "");
	}

	@Override
	public void dealPermissionParam(List<FilePermissionParam> params) {
		for (FilePermissionParam param : params) {
			String id = UrlUtil.getParam(param.getUrl(), "id");
			// Only temp files with a form id and an "id" in their url are registered; others are
			// skipped without a trace.
			if (param.getFileType() != FileTypeEnum.TEMPFILE || StringUtils.isBlank(param.getFId()) || StringUtils.isBlank(id)) {
				continue;
			}
			Map<String, Object> ref = new HashMap<>(2);
			ref.put("entityNum", param.getFId());
			ref.put("appId", param.getAppId());
			// The same id again overwrites the entry and starts the 2 hours anew.
			cache.put("TempFileCheckId:" + id, SerializationUtils.toJsonString(ref), TEMP_FILE_TIMEOUT);
		}
	}
}

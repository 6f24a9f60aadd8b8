package kd.bos.svc.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

/**
 * The permission registered for a report export file: the report puts {permissionItemId, ...} under
 * "ReportExportPermission:" + attachId in the distributed cache.
 */
public class PermissionParam {

	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

	private PermissionParam() {
	}

	/** The registered map, empty when the file has none. */
	public static Map<String, Object> getPermissionParam(String attachId) {
		// A blank id never reaches the cache.
		String value = StringUtils.isBlank(attachId) ? null : cache.get("ReportExportPermission:" + attachId);
		if (StringUtils.isBlank(value)) {
			// A new map each time, so callers may change it.
			return new HashMap<>(0);
		}
		// The stored value must be a JSON object.
		return SerializationUtils.fromJsonString(value, Map.class);
	}
}

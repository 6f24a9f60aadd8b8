package kd.bos.form.attachment.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.web.DispatchServiceHelper;

/**
 * The attachment preview configuration: the system parameter previewconfig, a JSON object with previewtype ("0"
 * default, "1" cloud converter, "3" onlyoffice, "4" yozo, "5" custom, "21" WPS, "22" WPS private) and the settings of the
 * chosen preview server: WPS cloud "wps.appid", "wps.appsecret" and the v3 switch "wpsv3", private WPS
 * "wpsPrivateAppId", "wpsPrivateSecret", "wpsPrivateServerUrl", Yozo "yozoServerUrl", "yozoAppId". Online editing reads
 * the WPS keys from the system parameter editconfig, an object of the same keys.
 */
public class ParamUtil {

	private ParamUtil() {
	}

	private static Map<String, Object> config() {
		return config(true);
	}

	private static Map<String, Object> config(boolean isPreview) {
		// Edit settings come from editconfig, everything else from previewconfig.
		return getPublicParam(isPreview ? "previewconfig" : "editconfig");
	}

	/** A system parameter that holds a JSON object (empty when unset). */
	public static Map<String, Object> getPublicParam(String key) {
		Object value = DispatchServiceHelper.invokeBOSService("SystemParamService", "loadPublicParameterFromCache", key);
		// The cached parameter may already be a parsed object.
		if (value instanceof Map) {
			return (Map<String, Object>) value;
		}
		// A stored JSON text is parsed. Null or blank gives an empty map, so callers need no null
		// check.
		return value == null || StringUtils.isBlank(value.toString()) ? new HashMap<>(0) : JSON.parseObject(value.toString());
	}

	public static String getPreviewType() {
		Object type = config().get("previewtype");
		// A missing or blank previewtype means the default preview, "0".
		return type == null || StringUtils.isBlank(type.toString()) ? "0" : type.toString();
	}

	/** The settings of the cloud (or custom) document converter: the configuration's text entries. */
	public static Map<String, String> getYzjParam() {
		return text(config());
	}

	/** Whether the WPS cloud is reached through its WebOffice v3 callbacks (previewconfig key wpsv3). */
	public static boolean isWpsV3() {
		// A missing key reads as "null", so false.
		return Boolean.parseBoolean(String.valueOf(config().get("wpsv3")));
	}

	/** The WPS cloud app of preview or edit: wps.appid, wps.appsecret. */
	public static Map<String, Object> getWpsPublicParam(boolean isPreview) {
		return pick(config(isPreview), "wps.appid", "wps.appsecret");
	}

	/** The private WPS server of preview or edit: wpsPrivateAppId, wpsPrivateSecret, wpsPrivateServerUrl. */
	public static Map<String, String> getWpsPrivateParam(boolean isPreview) {
		return text(pick(config(isPreview), "wpsPrivateAppId", "wpsPrivateSecret", "wpsPrivateServerUrl"));
	}

	/** The Yozo server of the preview: yozoServerUrl, yozoAppId. */
	public static Map<String, String> getYozoParam() {
		return text(pick(config(), "yozoServerUrl", "yozoAppId"));
	}

	private static Map<String, Object> pick(Map<String, Object> config, String... keys) {
		Map<String, Object> param = new HashMap<>(4);
		for (String key : keys) {
			// Keys with a null value are left out rather than put as null.
			if (config.get(key) != null) {
				param.put(key, config.get(key));
			}
		}
		return param;
	}

	private static Map<String, String> text(Map<String, Object> config) {
		Map<String, String> param = new HashMap<>(4);
		// Values become text, e.g. the number 8080 becomes "8080".
		config.forEach((k, v) -> param.put(k, v == null ? null : v.toString()));
		return param;
	}
}

package kd.bos.form.attachment.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.web.DispatchServiceHelper;

/**
 * The attachment preview configuration: the system parameter previewconfig, a JSON object with previewtype ("0"
 * default, "1" cloud converter, "3" onlyoffice, "4" yozo, "5" custom, "21" WPS, "22" WPS private) and the settings of the
 * chosen preview server.
 */
public class ParamUtil {

	private ParamUtil() {
	}

	private static Map<String, Object> config() {
		Object value = DispatchServiceHelper.invokeBOSService("SystemParamService", "loadPublicParameterFromCache", "previewconfig");
		if (value instanceof Map) {
			return (Map<String, Object>) value;
		}
		return value == null || StringUtils.isBlank(value.toString()) ? new HashMap<>(0) : JSON.parseObject(value.toString());
	}

	public static String getPreviewType() {
		Object type = config().get("previewtype");
		return type == null || StringUtils.isBlank(type.toString()) ? "0" : type.toString();
	}

	/** The settings of the cloud (or custom) document converter: the configuration's text entries. */
	public static Map<String, String> getYzjParam() {
		Map<String, String> param = new HashMap<>(8);
		for (Map.Entry<String, Object> e : config().entrySet()) {
			param.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
		}
		return param;
	}

	/** Plain: WPS v3 switch (configuration key wpsv3), to be finished with the WPS issue. */
	public static boolean isWpsV3() {
		return Boolean.parseBoolean(String.valueOf(config().get("wpsv3")));
	}

	/** Plain: the WPS cloud app (keys wps.appid, wps.appsecret), to be finished with the WPS issue. */
	public static Map<String, Object> getWpsPublicParam(boolean isPreview) {
		return new HashMap<>(config());
	}

	/** Plain: the private WPS server (wpsPrivateAppId, wpsPrivateSecret, wpsPrivateServerUrl), for the WPS issue. */
	public static Map<String, String> getWpsPrivateParam(boolean isPreview) {
		return getYzjParam();
	}
}

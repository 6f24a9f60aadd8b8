/*
 * Static helpers for the attachment parameter forms. setValue4PreviewConfig turns a preview
 * configuration, given as a JSON string or as any object serialized to JSON, into a map. It then
 * writes a localized label for its previewtype into the display field. formatConfigTips builds a
 * localized, comma-separated summary of upload count limits per second, minute, hour and day.
 * getDefaultUploadLimit supplies the default limit map in the same key layout that
 * formatConfigTips reads.
 */
package kd.bos.form.plugin.param.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;

public class ParamDealUtil {
    private static final String FIELD_PREVIEWCONFIG_SHOWINFO = "previewconfig_show";
    private static final String BOS_ATTACHMENT = "bos-attachment";
    private static final String FIELD_SECONDLIMIT = "secondlimit";
    private static final String FIELD_MINUTELIMIT = "minutelimit";
    private static final String FIELD_HOURLIMIT = "hourlimit";
    private static final String FIELD_DAYLIMIT = "daylimit";
    /**
     * Default daily upload count; it is the only limit set in the default map.
     */
    private static final String DEFAULT_UPLOAD_TIMES = "150000";

    /**
     * A non-String argument is serialized to JSON and parsed back, so any bean or map with a
     * previewtype property yields the same map shape as a JSON string.
     */
    public static void setValue4PreviewConfig(IDataModel dataModel, Object data) {
        Map<String, String> map;
        if (data instanceof String) {
            map = SerializationUtils.fromJsonString(data.toString(), Map.class);
        } else {
            map = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data), Map.class);
        }
        // 设置显示值
        switch (map.get("previewtype")) {
            case "0":  // 默认方式
                dataModel.setValue(FIELD_PREVIEWCONFIG_SHOWINFO, ResManager.loadKDString("默认方式",
                        "AttachPreviewType_0", BOS_ATTACHMENT));
                break;
            case "1": // 云之家预览方式
                dataModel.setValue(FIELD_PREVIEWCONFIG_SHOWINFO, ResManager.loadKDString("云之家预览方式",
                        "AttachPreviewType_1", BOS_ATTACHMENT));
                break;
            case "2": // WPS在线预览
                dataModel.setValue(FIELD_PREVIEWCONFIG_SHOWINFO, ResManager.loadKDString("WPS在线预览",
                        "AttachPreviewType_2", BOS_ATTACHMENT));
                break;
            case "3": // onlyoffice在线预览
                dataModel.setValue(FIELD_PREVIEWCONFIG_SHOWINFO, ResManager.loadKDString("onlyoffice在线预览",
                        "AttachPreviewType_3", BOS_ATTACHMENT));
                break;
            default:
                break;
        }
    }

    // 格式化配置提示字符串
    public static String formatConfigTips(Map<String, String> configContentMap) {
        StringBuilder configTips = new StringBuilder();
        String secondlimit = configContentMap.get(FIELD_SECONDLIMIT);
        String minutelimit = configContentMap.get(FIELD_MINUTELIMIT);
        String hourlimit = configContentMap.get(FIELD_HOURLIMIT);
        String daylimit = configContentMap.get(FIELD_DAYLIMIT);
        // A limit is appended only when it is non-blank and parses to a value above zero.
        // Non-numeric text makes Long.parseLong throw NumberFormatException out of this method.
        if (StringUtils.isNotBlank(secondlimit + minutelimit + hourlimit + daylimit)) {
            // 依次拼接配置提示串
            if (StringUtils.isNotBlank(secondlimit) && Long.parseLong(secondlimit) > 0) {
                // Example with the default templates: minutelimit "10", daylimit "150000", others
                // blank gives "10次/分钟，150000次/天，" before the trailing separator is removed.
                configTips.append(String.format(ResManager.loadKDString(
                        "%1$s次/秒%2$s", "AttachUploadLimitPlugin_1", BOS_ATTACHMENT
                ), secondlimit, "，"));
            }
            if (StringUtils.isNotBlank(minutelimit) && Long.parseLong(minutelimit) > 0) {
                configTips.append(String.format(ResManager.loadKDString(
                        "%1$s次/分钟%2$s", "AttachUploadLimitPlugin_2", BOS_ATTACHMENT
                ), minutelimit, "，"));
            }
            if (StringUtils.isNotBlank(hourlimit) && Long.parseLong(hourlimit) > 0) {
                configTips.append(String.format(ResManager.loadKDString(
                        "%1$s次/小时%2$s", "AttachUploadLimitPlugin_3", BOS_ATTACHMENT
                ), hourlimit, "，"));
            }
            if (StringUtils.isNotBlank(daylimit) && Long.parseLong(daylimit) > 0) {
                configTips.append(String.format(ResManager.loadKDString(
                        "%1$s次/天%2$s", "AttachUploadLimitPlugin_4", BOS_ATTACHMENT
                ), daylimit, "，"));
            }
            // 去掉最后一个"，"
            if (configTips.length() != 0) {
                // Each appended fragment ends with the one-character separator passed as the
                // second format argument, so removing the last character drops only the final
                // separator.
                configTips.deleteCharAt(configTips.length() - 1);
            }
        }
        return configTips.toString();
    }

    // 默认上传次数限制
    public static Map<String, String> getDefaultUploadLimit() {
        // Passed to formatConfigTips, this map yields just "150000次/天", because blank limits are
        // skipped.
        Map<String, String> config = new HashMap<>();
        config.put(FIELD_SECONDLIMIT, "");
        config.put(FIELD_MINUTELIMIT, "");
        config.put(FIELD_HOURLIMIT, "");
        config.put(FIELD_DAYLIMIT, DEFAULT_UPLOAD_TIMES);
        return config;
    }
}

/*
 * Builds signed WPS online-office links for previewing or editing an attachment, and serves the
 * file description that WPS later requests by key. A path first becomes a WpsPreviewInfo.
 * Temp-file download URLs are resolved from the FILEINFO cache, and other paths from the bill file
 * mapping table plus an attachment size. Either way, the code falls back to the stored file size
 * and the last path segment when the name or size is missing. convertBillFillMapping writes file
 * and user JSON into wpsOldCallbackFileInfo under a random key, and createWpsPreViewUrl signs that
 * key into the link. getFileInfoById reads the same entry back and renews its lifetime;
 * saveFileAndSendMessage stores returned content as a temp file.
 */
package kd.bos.svc.attachment.preview;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.attachment.util.SupportPreviewTypeConstant;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.SyncStatus;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.attachment.wps.dto.WpsFileInfo;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.url.UrlService;
import kd.bos.web.actions.utils.AttachmentUtil;

import org.apache.commons.lang3.StringUtils;

public class WpsPreviewHandle {

    /**
     * Only read here, by getWpsPreviewInfoByTempFile, under keys of the form "FileInfo:" plus the
     * temp file id.
     */
    private static DistributeSessionlessCache fileInfoRedisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("FILEINFO", new DistributeCacheHAPolicy(true, true));
    /**
     * Holds the callback JSON under "PREVIEW" or "EDIT" plus a UUID. The prefix chosen when
     * writing must match the isPreview flag later passed to getFileInfoById, or the lookup misses.
     */
    private static final DistributeSessionlessCache wpsOldCallbackFileInfo = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("wpsOldCallbackFileInfo", new DistributeCacheHAPolicy(true, true));

    private static Log log = LogFactory.getLog(WpsPreviewHandle.class);

    /**
     * 文档类型映射：w:文字; s:表格; p:演示; f:PDF
     */
    private static final Map<String, Set<String>> fileTypeMapping = new HashMap<>(4);

    static {

        // The four sets share no extension, so getFileType gives the same answer whatever order
        // the HashMap iterates in. All entries are lowercase because lookups lowercase the
        // extension first.
        String[] wFileTypes = "doc,dot,wps,wpt,docx,dotx,docm,dotm,rtf,txt,xml,mhtml,mht,html,htm,uof".split(",");
        Set<String> wSet = new HashSet<>(Arrays.asList(wFileTypes));
        fileTypeMapping.put("w", wSet);

        String[] sFileTypes = "xls,xlt,et,xlsx,xltx,csv,xlsm,xltm,ett".split(",");
        Set<String> sSet = new HashSet<>(Arrays.asList(sFileTypes));
        fileTypeMapping.put("s", sSet);

        String[] pFileTypes = "ppt,pptx,pptm,ppsx,ppsm,pps,potx,potm,dpt,dps,pot".split(",");
        Set<String> pSet = new HashSet<>(Arrays.asList(pFileTypes));
        fileTypeMapping.put("p", pSet);

        // Splitting a string with no comma still yields a one-element array, so "f" maps to just
        // "pdf".
        String[] fFileTypes = "pdf".split(",");
        Set<String> fSet = new HashSet<>(Arrays.asList(fFileTypes));
        fileTypeMapping.put("f", fSet);
    }

    /**
     * 生成preview的访问链接
     * 
     * @throws Exception
     */
    public static Map<String, Object> createWpsPreViewResult(String path, Map<String, Object> previewSetting)
        throws Exception {

        return createWpsPreViewResult(path, previewSetting, new Watermark());

    }

    /**
     * 生成preview的访问链接
     * 
     * @throws Exception
     */
    public static Map<String, Object> createWpsPreViewResult(String path, Map<String, Object> previewSetting,
        Watermark watermark) throws Exception {

        // Missing keys become empty strings, which String.valueOf later passes on unchanged into
        // the signature and URL.
        Object appId = previewSetting.getOrDefault("wps.appid", "");
        Object appSecret = previewSetting.getOrDefault("wps.appsecret", "");
        String wpsPreviewUrl = createWpsPreViewUrl(path, appId, appSecret, false, "", watermark);
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("status", "success");
        resultMap.put("url", wpsPreviewUrl);
        resultMap.put("support", true);
        // "NOTSUPPORT" is the sentinel createWpsPreViewUrl returns for an unsupported extension in
        // preview mode. The url entry still carries it.
        if ("NOTSUPPORT".equals(wpsPreviewUrl)) {
            resultMap.put("status", "error");
            resultMap.put("support", false);
        }
        return resultMap;
    }

    /**
     * 生成WpsPreView的访问Url,可能包含编辑
     */
    protected static String createWpsPreViewUrl(String path, Object appId, Object appSecret, boolean isEdit,
        String rootPageId, Watermark watermark) throws Exception {

        WpsPreviewInfo wpsPreviewInfo = queryBillFillMapping(path);
        String fileName = wpsPreviewInfo.getName();

        log.info("createWpsPreViewUrl get filename is:" + fileName);

        // Takes the text after the last dot: "Report.v2.DOCX" gives "DOCX", matched
        // case-insensitively below. A name with no dot gives the whole name, because lastIndexOf
        // returns -1.
        String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
        // 不是编辑功能，且不支持类型，显示提示页面
        if (!isEdit && !supportWpsPreview(fileType)) {
            // Returned before any cache entry is written, so an unsupported preview leaves nothing
            // in wpsOldCallbackFileInfo.
            return "NOTSUPPORT";
        }

        // The returned cache key is sent to WPS as _w_id, and WPS hands it back when it asks
        // getFileInfoById for the file description.
        String wpsFileInfoId = convertBillFillMapping(wpsPreviewInfo, isEdit, watermark);

        // attPkId
        String attPkId = wpsPreviewInfo.getId();
        // 根据文件名后缀，判断文件类型如w,s,p等文件编码
        String type = getFileType(fileName);
        // 传递参数
        Map<String, String> paramMap = new HashMap<>(2);
        // Only these entries, plus _w_fname when editing, go into the signature. isPreview and p
        // are appended to the URL without being signed.
        paramMap.put("_w_appid", String.valueOf(appId));
        paramMap.put("_w_id", wpsFileInfoId);
        if (isEdit) {
            paramMap.put("_w_fname", fileName);
        }

        // 获取签名
        String signature = WpsPerviewSignture.getSignature(paramMap, String.valueOf(appSecret));
        // "1" here is the same value getFileInfoById tests to pick the PREVIEW prefix; anything
        // else selects EDIT.
        String isPreview = isEdit ? "0" : "1";
        String wpsPreviewUrl = "https://wwo.wps.cn/office/" + type + "/" + attPkId + "?_w_appid=" + appId
            + "&_w_id=" + wpsFileInfoId + "&_w_signature=" + signature + "&isPreview=" + isPreview;
        if (isEdit) {
            // The file name is URL-encoded in the link but signed in raw form from paramMap.
            wpsPreviewUrl = wpsPreviewUrl + "&p=" + rootPageId + "&_w_fname="
                + URLEncoder.encode(fileName, StandardCharsets.UTF_8);
        }
        // The whole assembled link, signature included, is passed through getEncreptURL before
        // being returned.
        return AttachmentServiceHelper.getEncreptURL(wpsPreviewUrl);
    }

    /**
     * 根据文件后缀，返回类型分类(w:文字; s:表格; p:演示; f:PDF)
     */
    protected static String getFileType(String fileName) {

        // Examples: "a.XLSX" gives "xlsx", which is in the "s" set, so "s". "a." gives an empty
        // extension and "w". "a.zip" matches no set and also gives "w".
        String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
        if (StringUtils.isEmpty(fileExt)) {
            return "w";
        }
        for (Map.Entry<String, Set<String>> entry : fileTypeMapping.entrySet()) {
            if (entry.getValue().contains(fileExt.toLowerCase(Locale.ENGLISH))) {
                return entry.getKey();
            }
        }
        return "w";
    }

    /**
     * 构建wps文件放到redis
     * 
     * @return 缓存的key
     */
    protected static String convertBillFillMapping(WpsPreviewInfo wpsPreviewInfo, boolean isEdit,
        Watermark watermark) {

        Map<String, Object> resultMap = new HashMap<>(16);
        Map<String, Object> fileMap = new HashMap<>(16);
        Map<String, Object> userMap = new HashMap<>(16);

        // User id and name come from the calling thread's request context. They are recorded as
        // creator, modifier and the acting user.
        RequestContext requestContext = RequestContext.get();

        String userId = requestContext.getUserId();
        String userName = requestContext.getUserName();

        // 以s为单位的10位时间戳
        long now = getSecondTimestamp();
        String id = wpsPreviewInfo.getId();
        // 文件信息
        fileMap.put("id", id);
        fileMap.put("name", wpsPreviewInfo.getName());
        // 修改请求中的version字段作为版本号,以s为单位的10位时间戳
        fileMap.put("version", getSecondTimestamp());
        fileMap.put("size", wpsPreviewInfo.getSize());
        fileMap.put("creator", userId);
        // create_time and modify_time share one reading, while version takes a second reading, so
        // it can be one second later.
        fileMap.put("create_time", now);
        fileMap.put("modifier", userId);
        fileMap.put("modify_time", now);

        String attUrl = wpsPreviewInfo.getDownloadUrl();
        // Temp-file URLs are already complete and are only encrypted. Other paths are encoded
        // first, then expanded to a full attachment URL, then encrypted.
        if (wpsPreviewInfo.getDownloadUrl() != null
            && wpsPreviewInfo.getDownloadUrl().contains("tempfile/download.do?configKey")) {

            attUrl = AttachmentServiceHelper.getEncreptURL(attUrl);
        } else {
            // 编码 附件path 避免附件名里面特殊字符，导致下载不成功的问题
            attUrl = AttachmentUtil.encodePath(attUrl);
            // 拼装附件全路径
            attUrl = AttachmentServiceHelper.getEncreptURL(UrlService.getAttachmentFullUrl(attUrl));
        }
        // Marks the download as coming from WPS so the download handler can tell these requests
        // apart.
        attUrl = AttachmentUtil.addDownloadSourceParam(attUrl, "&isFromWps=1");

        fileMap.put("download_url", attUrl);

        // 有水印，且不是编辑时
        if (!isEdit && StringUtils.isNotBlank(watermark.getValue())) {
            // A watermark is added only in preview mode with a non-blank value; edit sessions
            // never carry one.
            fileMap.put("watermark", watermark);
        }

        resultMap.put("file", fileMap);
        userMap.put("id", userId);
        userMap.put("name", userName);
        if (isEdit) {
            // Permission follows isEdit alone: "write" for edit, "read" for preview.
            userMap.put("permission", "write");
        } else {
            userMap.put("permission", "read");
        }
        resultMap.put("user", userMap);
        resultMap.put("code", 200);
        resultMap.put("message", "sucess");

        // This JSON, with file, user, code and message, is exactly what getFileInfoById returns to
        // WPS.
        String jsonResult = SerializationUtils.toJsonString(resultMap);
        // 放入缓存,需要key
        String uuid = UUID.randomUUID().toString();

        log.info("获取fileInfoForWps参数完成，key is " + uuid + " , value is " + jsonResult);

        // 编辑缓存8小时，预览缓存5分钟
        if (isEdit) {
            // Edit entries live eight hours and preview entries five minutes. getFileInfoById
            // renews these same lifetimes each time it reads an entry.
            wpsOldCallbackFileInfo.put("EDIT" + uuid, jsonResult, 8, TimeUnit.HOURS);
        } else {
            wpsOldCallbackFileInfo.put("PREVIEW" + uuid, jsonResult, 5, TimeUnit.MINUTES);
        }

        // Returns the bare UUID; the PREVIEW or EDIT prefix is added again on lookup from the
        // isPreview flag.
        return uuid;
    }

    /**
     * getWpsPreviewInfo
     * 
     * @throws Exception
     */
    protected static WpsPreviewInfo queryBillFillMapping(String path) throws Exception {

        WpsPreviewInfo wpsPreviewInfo;

        // Uses the same substring test as convertBillFillMapping, so both agree on whether a path
        // is a temp-file URL.
        if (path.contains("tempfile/download.do?configKey")) {
            wpsPreviewInfo = getWpsPreviewInfoByTempFile(path);
        } else {
            wpsPreviewInfo = getWpsPreviewInfoByFile(path);
        }

        // 如果找不到文件的名称或者大小为0
        if (StringUtils.isBlank(wpsPreviewInfo.getName()) || wpsPreviewInfo.getSize() == 0) {

            // Triggered by a blank name or a size of zero, including when no mapping row or cache
            // entry was found. The fallback also replaces any id that was found with a new random
            // one.
            wpsPreviewInfo = tryToCreateWpsPreview(path);
        }

        return wpsPreviewInfo;

    }

    private static WpsPreviewInfo tryToCreateWpsPreview(String path) {
        log.info("try to get fileInfo, path is " + path);
        try {
            // A random UUID with its dashes removed serves as the id, since no mapping row
            // supplies one.
            String attPkId = UUID.randomUUID().toString().replace("-", "");
            // 获取文件大小
            Long size = Long.parseLong(String.valueOf(AttachmentServiceHelper.getFileSizeByPath(path)));
            // 获取name
            String name = path.substring(path.lastIndexOf("/") + 1);
            // The name is the text after the last "/", so "a/b/report.pdf" gives "report.pdf".
            return new WpsPreviewInfo(attPkId, path, name, size);
        } catch (Exception e) {
            // Any failure, including a size that does not parse as a long, is logged and rethrown
            // as a KDException.
            log.error(e);
            throw new KDException("can not get wpsPreviewUrl param : " + e);
        }
    }

    private static WpsPreviewInfo getWpsPreviewInfoByFile(String path) {
        String attPkId = StringUtils.EMPTY;
        String name = StringUtils.EMPTY;
        Long size = 0L;
        // Only mapping rows whose path matches exactly and whose sync status is Success are
        // considered.
        QFilter pathEquals = new QFilter("path", "=", path);
        QFilter syncStatusEquals = new QFilter("syncStatus", "=", SyncStatus.Success.getValue());

        QFilter[] qFilters = {pathEquals, syncStatusEquals};

        String selectFields = "attPkId,fieldtype,filename,path";
        DynamicObject billFileMapping =
            BusinessDataServiceHelper.loadSingleFromCache("bos_bill_file_mapping", selectFields, qFilters);

        if (null == billFileMapping) {
            // An empty name and zero size here make queryBillFillMapping fall back to
            // tryToCreateWpsPreview.
            return new WpsPreviewInfo(attPkId, path, name, size);
        }

        String fieldtype = billFileMapping.getString("fieldtype");
        name = billFileMapping.getString("filename");
        // The id is kept as an object so it can serve directly as the primary key for the
        // attachment lookups below.
        Object attPkIdObj = billFileMapping.getLong("attPkId");
        attPkId = String.valueOf(attPkIdObj);

        // Attachment-panel files take their size from bos_attachment.fattachmentsize, and
        // attachment-edit fields from bd_attachment.size. Other field types keep size 0, which
        // again forces the fallback.
        if (FieldType.AttachmentPanel.getValue().equals(fieldtype)) {
            selectFields = "fattachmentsize";
            DynamicObject attachmentPanel =
                BusinessDataServiceHelper.loadSingleFromCache(attPkIdObj, "bos_attachment", selectFields);
            size = attachmentPanel.getLong(selectFields);
        } else if (FieldType.AttachmentEdit.getValue().equals(fieldtype)) {
            selectFields = "size";
            DynamicObject attachmentPanel =
                BusinessDataServiceHelper.loadSingleFromCache(attPkIdObj, "bd_attachment", selectFields);
            size = attachmentPanel.getLong(selectFields);
        }

        return new WpsPreviewInfo(attPkId, path, name, size);

    }

    private static WpsPreviewInfo getWpsPreviewInfoByTempFile(String path) {
        String attPkId = StringUtils.EMPTY;
        String name = StringUtils.EMPTY;
        Long size = 0L;

        // The URL's "id" parameter selects the cache entry "FileInfo:" plus that id.
        String tempFileId = UrlUtil.getParam(path, "id");
        String fileInfoMapJson = fileInfoRedisCache.get("FileInfo:" + tempFileId);

        log.info("get fileInfoMapJson is " + fileInfoMapJson);

        if (StringUtils.isNotBlank(fileInfoMapJson)) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            Map<String, Object> fileInfoMap = SerializationUtils.fromJsonString(fileInfoMapJson, Map.class);
            // uid, name and size are read from the cached JSON. A missing entry leaves empty
            // values and size 0.
            attPkId = String.valueOf(fileInfoMap.get("uid"));
            name = String.valueOf(fileInfoMap.get("name"));
            size = Long.parseLong(String.valueOf(fileInfoMap.get("size")));
        }

        return new WpsPreviewInfo(attPkId, path, name, size);
    }

    /**
     * 获取当前的10位时间戳
     */
    private static long getSecondTimestamp() {

        Date date = new Date();
        String timestamp = String.valueOf(date.getTime());
        int length = timestamp.length();
        if (length > 3) {
            // Dropping the last three digits of the millisecond time divides it by 1000:
            // 1234567890123 becomes 1234567890.
            return Long.parseLong(timestamp.substring(0, length - 3));
        }

        // Reached only when the millisecond value has three digits or fewer.
        return 0;
    }

    /**
     * getFileInfoForWps
     */
    public static String getFileInfoById(String id, String isPreview) {

        String callbackInfo;
        // 这里更新缓存
        boolean preview = StringUtils.equals(isPreview, "1");
        if (preview) {
            callbackInfo = wpsOldCallbackFileInfo.get("PREVIEW" + id);
            // Writing the value back restarts its lifetime, so an entry that keeps being read
            // stays alive past its original expiry.
            wpsOldCallbackFileInfo.put("PREVIEW" + id, callbackInfo, 5, TimeUnit.MINUTES);
        } else {
            log.info("start callback wps public old edit info");
            callbackInfo = wpsOldCallbackFileInfo.get("EDIT" + id);
            wpsOldCallbackFileInfo.put("EDIT" + id, callbackInfo, 8, TimeUnit.HOURS);
        }

        log.info("wps public old callback file info is:" + callbackInfo);

        return callbackInfo;
    }

    /**
     * 格式是否支持预览
     */
    public static boolean supportWpsPreview(final String fileExt) {
        // The comparison ignores case, and a null extension never matches, so the method returns
        // false.
        for (String type : SupportPreviewTypeConstant.wpsPublicSupportPreview) {
            if (type.equalsIgnoreCase(fileExt)) {
                return true;
            }
        }
        return false;
    }

    protected static String saveFileAndSendMessage(String identifyType, String fileName, InputStream in, String wId,
        Integer version) throws IOException {

        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The size is read from available() before saveAsFullUrl consumes the stream.
        long size = in.available();
        // The temp file is kept for 2*60*60 = 7200 time units.
        String tempUrl = cache.saveAsFullUrl(fileName, in, 2 * 60 * 60);
        // An event is sent only when identifyType is non-blank. Its payload is built from the temp
        // URL and the WPS file id.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(identifyType)) {
            // 发布事件
            MsgSendFactory.getSender().send(identifyType,
                SerializationUtils.toJsonString(AttachmentUtil.assembleParam(tempUrl, wId)));
        }
        // The download URL in the response is the encrypted-session form of the temp URL. The
        // result is serialized as {"file": ...}.
        WpsFileInfo wpsFileInfo =
            new WpsFileInfo(wId, fileName, version, size, EncreptSessionUtils.encryptSession(tempUrl));
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("file", wpsFileInfo);
        return SerializationUtils.toJsonString(resultMap);
    }
}

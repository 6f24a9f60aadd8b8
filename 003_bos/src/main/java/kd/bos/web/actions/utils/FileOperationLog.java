/*
 * Records file download operations. createAppLog writes a generic application log entry through
 * ILogService. createAttachLog turns a download request into an AttachmentInfo and hands it to the
 * attachment manager service as a DownloadFromUrl operation. It first skips requests that carry a
 * pageId (on mobile, only when a Referer is also present). It then resolves the path, form id and
 * app id from request parameters, falling back to a temporary-file check entry in the distributed
 * cache keyed by the request's id. The single shared instance is reached through getInstance.
 */
package kd.bos.web.actions.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.attachment.util.AttachmentOpLogUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.login.emun.MultiLangEnumBridge;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 操作日志
 */
public class FileOperationLog {

    public enum FileOperationEnum {
        /**
         * Each constant carries a numeric type, a localised operation name and a description
         * format with one %s slot.
         */
        DOWNLOAD_SUCCESS(1, new MultiLangEnumBridge("文件下载", "FileOperationLog_0", "bos-attachment"),
                new MultiLangEnumBridge("下载文件%s成功", "FileOperationLog_1", "bos-attachment")),
        DOWNLOAD_FAIL(2, new MultiLangEnumBridge("文件下载", "FileOperationLog_0", "bos-attachment"),
                new MultiLangEnumBridge("下载文件%s失败", "FileOperationLog_2", "bos-attachment"));

        private int type;

        FileOperationEnum(int type, MultiLangEnumBridge opNameBridge,
                MultiLangEnumBridge opDescFormatBridge) {
            this.type = type;
            this.opNameBridge = opNameBridge;
            this.opDescFormatBridge = opDescFormatBridge;
        }

        private MultiLangEnumBridge opNameBridge = null;

        private MultiLangEnumBridge opDescFormatBridge = null;

        /**
         * The text is loaded through the bridge on each call rather than stored in the constant.
         */
        public String getOpName() {
            return opNameBridge.loadKDString();
        }

        public String getOpDescFormat() {
            return opDescFormatBridge.loadKDString();
        }
    }

    private static final String PAGE_ID = "pageId";
    private static final String APP_ID = "appId";

    /**
     * Created when the class loads. The constructor is private, so this is the only instance.
     */
    private static FileOperationLog fileOperationLog = new FileOperationLog();

    /**
     * Looked up once, when the single instance is created.
     */
    private ILogService service = ServiceFactory.getService(ILogService.class);

    private FileOperationLog() {}

    public static FileOperationLog getInstance() {
        return fileOperationLog;
    }

    /**
     * The shared distributed cache from which createAttachLog reads temporary-file check entries.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
    /**
     * 临时上传文件校验标识的缓存前缀
     */
    private static final String ATTACHMENT_CHECKID = "TempFileCheckId:";
    /**
     * 报表临时文件校验标识的缓存前缀
     */
    private static final String REPORT_CHECKID = "ReportTempFileCheckId:";
    private static final String ID_MAP_KEY = "id";

    private static final String I_ATTACHMENT_MANAGER_SERVICE = "IAttachmentManagerService";

    public void createAppLog(String bizObjID, String opName, String opDesc) {
        AppLogInfo appLogInfo = new AppLogInfo();
        // bizObjID is used as a form number to find the owning application id.
        appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(bizObjID));
        appLogInfo.setBizObjID(bizObjID);
        appLogInfo.setOpName(opName);
        appLogInfo.setOpDescription(opDesc);
        service.addLog(appLogInfo);
    }

    /**
     * 创建附件下载日志
     * 
     * @param request
     * @param fileName
     */
    public void createAttachLog(HttpServletRequest request, String fileName) {
        // Anything not detected as a mobile agent counts as web.
        boolean isWeb = !FileClientUtil.checkAgentIsMobile(request);
        // web端且有pageId时，不记录日志
        if (isWeb && StringUtils.isNotEmpty(request.getParameter(PAGE_ID))) {
            return;
        }
        // 移动端有pageId且有Referer时，不记录日志
        if (!isWeb && StringUtils.isNotEmpty(request.getParameter(PAGE_ID))
                && StringUtils.isNotEmpty(request.getHeader("Referer"))) {
            return;
        }
        
        String path = request.getParameter("path");
        // 没有path参数时，根据请求地址拼接路径
        if (StringUtils.isEmpty(path) || path.length() < 1) {
            // Without a path parameter, the logged path is rebuilt from the request URL.
            path = dealPathWithOutPath(request);
        } else {
            // 去掉path中开头多余的”/“
            while (path.startsWith("//")) {
                // Leaves exactly one leading slash: "///a" becomes "//a" and then "/a".
                path = path.substring(1);
            }
        }

        RequestContext rc = RequestContext.get();
        AttachmentInfo attachmentInfo = new AttachmentInfo();
        attachmentInfo.setAttSourceType(AttachmentType.attachmenturl);
        // 用formid作为entitynum
        String fid = request.getParameter("fId");
        // fId takes precedence over formid.
        if (StringUtils.isEmpty(fid)) {
            fid = request.getParameter("formid");
        }
        // 没有appId时，取路由应用id
        String appId = request.getParameter(APP_ID);
        if (StringUtils.isEmpty(appId)) {
            appId = request.getParameter("routeappid");
        }
        // The cache is consulted only when neither appId nor routeappid is present. The id
        // parameter is tried under the upload prefix first, then under the report prefix.
        if (StringUtils.isEmpty(appId)) {
            // 从临时文件校验缓存中取实体和应用
            String id = request.getParameter(ID_MAP_KEY);
            String value = cache.get(ATTACHMENT_CHECKID + id);
            if (StringUtils.isBlank(value)) {
                value = cache.get(REPORT_CHECKID + id);
            }
            Map<String, Object> refEntityMap = null;
            if (StringUtils.isNotBlank(value)) {
                // The cached value is JSON text holding entityNum and appId.
                refEntityMap = SerializationUtils.fromJsonString(value, Map.class);
            }
            if (!CollectionUtils.isEmpty(refEntityMap)) {
                if (refEntityMap.containsKey("entityNum")) {
                    // A cached entityNum replaces any fId or formid already read.
                    fid = refEntityMap.get("entityNum").toString();
                }
                if (refEntityMap.containsKey(APP_ID)) {
                    appId = refEntityMap.get(APP_ID).toString();
                }
            }
        }

        if (StringUtils.isNotEmpty(fid)) {
            attachmentInfo.setEntityNum(fid);
        }
        if (StringUtils.isNotEmpty(appId)) {
            attachmentInfo.setAppId(appId);
        } else {
            // With no app id from any source, a fixed placeholder app name is stored.
            attachmentInfo.setAppId("空应用");
        }

        // 单据编号
        String billNo = request.getParameter("billNo");
        attachmentInfo.setBillno(billNo);
        
        attachmentInfo.setExt(AttachmentOpLogUtil.getExtFromFileName(fileName));
        attachmentInfo.setFileName(fileName);
        
        attachmentInfo.setFilelocation(AttachmentOpLogUtil.getLocationTypeByUrlV1(path));
        attachmentInfo.setDownloadUrl(path);
        attachmentInfo
                .setPreviewUrl(attachmentInfo.getDownloadUrl().replace("download.do", "preview.do"));
        attachmentInfo.setMark("");
        attachmentInfo.setFieldKey("");
        attachmentInfo.setFieldType(FieldType.Single);
        attachmentInfo.setBillPkId("");
        Date now = new Date();
        attachmentInfo.setCreateTime(now);
        // The creating user comes from the current request context.
        attachmentInfo.setCreateUserId(rc.getUserId());
        attachmentInfo.setModifyTime(now);
        attachmentInfo.setClient(isWeb ? "web" : "mobile");
        List<AttachmentInfo> resultList = new ArrayList<>(16);
        resultList.add(attachmentInfo);
        IAttachmentManagerService managerService = (IAttachmentManagerService)ServiceFactory
                .getService(I_ATTACHMENT_MANAGER_SERVICE);
        // The entry is submitted as DownloadFromUrl; the manager service does the actual
        // recording.
        managerService.afterDoOperation(resultList, AttachmentOpType.DownloadFromUrl);
    }

    /**
     * 没有path参数时，根据请求地址拼接日志中的路径
     * @param request
     * @return
     */
    private static String dealPathWithOutPath(HttpServletRequest request) {
        String path;
        // 有configKey和id时，只拼接这两个参数
        if (StringUtils.isNotEmpty(request.getParameter("configKey")) &&
                StringUtils.isNotEmpty(request.getParameter("id"))) {
            // When both configKey and id are present, only those two parameters are kept in the
            // logged URL. Otherwise the full query string is appended after "?".
            path = request.getRequestURL().append("?configKey=")
                .append(request.getParameter("configKey")).append("&id=")
                .append(request.getParameter("id")).toString();
        } else {
            path = request.getRequestURL().append("?").append(request.getQueryString()).toString();
        }
        return path;
    }

}

/*
 * Serves WPS v3 document callbacks from a cache that is filled when a preview or edit session is
 * opened. getPreviewResult and getWpsV3FileId resolve an attachment path through
 * queryBillFillMapping. They then build file info, a download URL, permissions and an optional
 * watermark, and store them as JSON under "PREVIEW" plus the file id for five minutes, or "EDIT"
 * plus the id for eight hours. callBackDispatch later takes the file id from the request URI and
 * picks the cache key by whether the X-User-Query header carries a "p" value. It refreshes the
 * entry's lifetime and answers according to a numeric method code.
 */
package kd.bos.svc.attachment.wps.v3;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileItemParser;
import kd.bos.form.attachment.util.SupportPreviewTypeConstant;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.svc.attachment.preview.WpsPreviewInfo;
import kd.bos.svc.attachment.wps.dto.WpsUserInfo;
import kd.bos.svc.attachment.wps.edit.WpsEditHandle;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.svc.attachment.wps.v3.dto.FileDownLoadVo;
import kd.bos.svc.attachment.wps.v3.dto.FileInfoVo;
import kd.bos.svc.attachment.wps.v3.dto.PermissionVo;
import kd.bos.svc.attachment.wps.v3.dto.WpsCacheVo;
import kd.bos.svc.attachment.wps.v3.dto.WpsResponseVo;
import kd.bos.url.UrlService;
import kd.bos.web.actions.utils.AttachmentUtil;
import kd.bos.web.actions.utils.FilePathUtil;

import org.apache.commons.lang.StringUtils;

public class WpsV3Handle extends WpsPreviewHandle {
    private static final Log log = LogFactory.getLog(WpsV3Handle.class);
    /**
     * Shared between the fill side (generateFileInfoAndFillCache) and the read side
     * (callBackDispatch); each value is a WpsCacheVo serialized as JSON.
     */
    private static final DistributeSessionlessCache wpsV3CallbackFileInfo = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("wpsV3CallbackFileInfo", new DistributeCacheHAPolicy(true, true));

    /**
     * Method codes: "1" file info, "2" permissions, "3" download URL, "4" upload, "5" users, "6"
     * watermark; returns a serialized WpsResponseVo.
     */
    public static String callBackDispatch(HttpServletRequest request, String method) {
        String requestUri = request.getRequestURI();
        log.info("wps v3 callback get requestUri is:" + requestUri);
        String[] splits = requestUri.split("/");
        // For method "1" the id is the last URI segment; other methods have one segment after the
        // id, so "/a/abc/upload" splits into "", "a", "abc", "upload" and yields "abc".
        String fileId = splits[splits.length - 1];
        if (!"1".equals(method)) {
            fileId = splits[splits.length - 2];
        }
        log.info("wps v3 call back get file id is:" + fileId);
        // A blank "p" value in the header means a preview session; a present one means an edit
        // session.
        boolean isPreview = StringUtils.isBlank(getIdentifyParam(request));
        String cacheInfo;
        if (isPreview) {
            cacheInfo = wpsV3CallbackFileInfo.get("PREVIEW" + fileId);
            if (StringUtils.isNotEmpty(cacheInfo)) {
                // Putting the found value back restarts its expiry, so the entry survives as long
                // as callbacks keep coming; nothing is written when the entry is missing.
                wpsV3CallbackFileInfo.put("PREVIEW" + fileId, cacheInfo, 5L, TimeUnit.MINUTES);
            }
        } else {
            log.info("wps v3 get cache info is edit");
            cacheInfo = wpsV3CallbackFileInfo.get("EDIT" + fileId);
            if (StringUtils.isNotEmpty(cacheInfo)) {
                wpsV3CallbackFileInfo.put("EDIT" + fileId, cacheInfo, 8L, TimeUnit.HOURS);
            }
        }
        log.info("wps v3 call back get fileInfo from cache is:" + cacheInfo);
        WpsResponseVo responseVo = new WpsResponseVo();
        // On a cache hit the code is 0, even for an unrecognized method, which then leaves the
        // data empty.
        if (StringUtils.isNotEmpty(cacheInfo)) {
            WpsCacheVo cacheVo = SerializationUtils.fromJsonString(cacheInfo, WpsCacheVo.class);
            responseVo.setCode(0);
            String logStr = "";
            if ("1".equals(method)) {
                logStr = "get file info";
                responseVo.setData(cacheVo.getFileInfoVo());
            } else if ("2".equals(method)) {
                logStr = "get permission info";
                responseVo.setData(cacheVo.getPermissionVo());
            } else if ("3".equals(method)) {
                logStr = "get url info";
                responseVo.setData(cacheVo.getUrl());
            } else if ("4".equals(method)) {
                logStr = "upload file";
                // The returned file info is the one cached when the session was created;
                // dealEditedFile does not change it.
                dealEditedFile(request, fileId);
                responseVo.setData(cacheVo.getFileInfoVo());
            } else if ("5".equals(method)) {
                logStr = "users";
                responseVo.setData(getUserInfo(request));
            } else if ("6".equals(method)) {
                logStr = "watermark";
                responseVo.setData(cacheVo.getWatermark());
            }
            log.info("wps v3 call back " + logStr);
        } else if ("5".equals(method)) {
            log.info("wps v3 call back users");
            responseVo.setData(getUserInfo(request));
        } else {
            responseVo.setCode(-1);
            responseVo.setData(new FileInfoVo());
        }
        return SerializationUtils.toJsonString(responseVo);
    }

    /**
     * Uses a fresh Watermark, which is cached only when its value is non-empty.
     */
    public static Map<String, Object> getPreviewResult(String path) throws Exception {
        return getPreviewResult(path, new Watermark());
    }

    /**
     * A "NOTSUPPORT" id switches status to "error" and support to false; otherwise the map carries
     * the cache id for the WPS client.
     */
    public static Map<String, Object> getPreviewResult(String path, Watermark watermark) throws Exception {
        String fileId = generateFileInfo(path, true, watermark);
        Map<String, Object> result = new HashMap<>();
        result.put("fileId", fileId);
        result.put("status", "success");
        result.put("support", true);
        if ("NOTSUPPORT".equals(fileId)) {
            result.put("status", "error");
            result.put("support", false);
        }
        return result;
    }

    /**
     * Temp file download URLs are used as they are; otherwise the "path" query parameter is
     * URL-decoded as UTF-8, normalized by FilePathUtil.dealPath, and a leading "//" is collapsed,
     * so "//a/b.docx" becomes "/a/b.docx".
     */
    public static String getWpsV3FileId(String url, Boolean isPreview) throws Exception {
        String path;
        if (url.contains("tempfile/download.do?configKey")) {
            path = url;
        } else {
            String paramPath = UrlUtil.getParam(url, "path");
            String decodedPath = FilePathUtil.dealPath(URLDecoder.decode(paramPath, "UTF-8"), "attach");
            log.info("getWpsV3FileId path is:" + decodedPath);
            if (decodedPath.startsWith("//")) {
                decodedPath = decodedPath.replaceFirst("//", "/");
            }
            path = decodedPath;
        }
        return generateFileInfo(path, isPreview, new Watermark());
    }

    /**
     * Edit sessions skip the type check. Previews need the text after the last dot to be in the
     * supported list; a name without a dot is checked whole, because lastIndexOf returns -1 and
     * the substring starts at 0.
     */
    private static String generateFileInfo(String path, boolean isPreview, Watermark watermark) throws Exception {
        WpsPreviewInfo wpsPreviewInfo = queryBillFillMapping(path);
        String fileName = wpsPreviewInfo.getName();
        log.info("wps v3 generateFileInfo get filename is:" + fileName);
        if (!isPreview || supportWpsV3Preview(fileName.substring(fileName.lastIndexOf(".") + 1))) {
            if (path.contains("tempfile/download.do?configKey")) {
                // Temp files get a random 32-character id (a UUID without dashes), so each call
                // creates a separate cache entry.
                wpsPreviewInfo.setId(UUID.randomUUID().toString().replace("-", ""));
            }
            generateFileInfoAndFillCache(wpsPreviewInfo, isPreview, watermark);
            return wpsPreviewInfo.getId();
        }
        return "NOTSUPPORT";
    }

    /**
     * Needs a RequestContext on the current thread; its user id becomes the creator, the modifier
     * and the permission owner.
     */
    private static void generateFileInfoAndFillCache(WpsPreviewInfo wpsPreviewInfo, boolean isPreview, Watermark watermark) {
        RequestContext requestContext = RequestContext.get();
        String userId = requestContext.getUserId();
        WpsCacheVo cacheVo = new WpsCacheVo();
        cacheVo.setFileInfoVo(setFileInfo(wpsPreviewInfo, userId));
        cacheVo.setUrl(dealDownloadUrl(wpsPreviewInfo.getDownloadUrl()));
        cacheVo.setPermissionVo(setPermissionInfo(userId, isPreview));
        if (isPreview && StringUtils.isNotEmpty(watermark.getValue())) {
            cacheVo.setWatermark(watermark);
        }
        String allInfo = SerializationUtils.toJsonString(cacheVo);
        log.info("wps v3 saved info is:" + allInfo);
        if (isPreview) {
            wpsV3CallbackFileInfo.put("PREVIEW" + wpsPreviewInfo.getId(), allInfo, 5L, TimeUnit.MINUTES);
        } else {
            wpsV3CallbackFileInfo.put("EDIT" + wpsPreviewInfo.getId(), allInfo, 8L, TimeUnit.HOURS);
        }
    }

    private static FileInfoVo setFileInfo(WpsPreviewInfo wpsPreviewInfo, String userId) {
        // One timestamp in seconds serves as version, create time and modify time, so sessions
        // opened in different seconds report different versions.
        int timeStamp = AttachmentUtil.getSecondTimestamp();
        FileInfoVo fileInfoVo = new FileInfoVo();
        fileInfoVo.setId(wpsPreviewInfo.getId());
        // Math.toIntExact throws ArithmeticException for sizes beyond the int range, about 2 GB.
        fileInfoVo.setSize(Math.toIntExact(wpsPreviewInfo.getSize()));
        fileInfoVo.setName(wpsPreviewInfo.getName());
        fileInfoVo.setVersion(timeStamp);
        fileInfoVo.setCreator_id(userId);
        fileInfoVo.setCreate_time(timeStamp);
        fileInfoVo.setModifier_id(userId);
        fileInfoVo.setModify_time(timeStamp);
        return fileInfoVo;
    }

    private static FileDownLoadVo dealDownloadUrl(String path) {
        String downloadUrl;
        // Temp file URLs are already complete; other paths are encoded and expanded into a full
        // attachment URL before both are encrypted and tagged with isFromWps=1.
        if (path.contains("tempfile/download.do?configKey")) {
            downloadUrl = path;
        } else {
            String encodedPath = AttachmentUtil.encodePath(path);
            downloadUrl = UrlService.getAttachmentFullUrl(encodedPath);
        }
        String encryptedUrl = AttachmentServiceHelper.getEncreptURL(downloadUrl);
        String sourceUrl = AttachmentUtil.addDownloadSourceParam(encryptedUrl, "&isFromWps=1");
        FileDownLoadVo vo = new FileDownLoadVo();
        vo.setUrl(sourceUrl);
        return vo;
    }

    private static PermissionVo setPermissionInfo(String userId, boolean isPreview) {
        // Print is always allowed and history never; comment and update are enabled only for edit
        // sessions.
        PermissionVo permissionVo = new PermissionVo(userId, 1, 0, 0, 0, 0);
        permissionVo.setHistory(0);
        permissionVo.setPrint(1);
        permissionVo.setComment(isPreview ? 0 : 1);
        permissionVo.setUpdate(isPreview ? 0 : 1);
        return permissionVo;
    }

    /**
     * Parses the multipart upload and saves it to the temp file cache for 7200. Any failure is
     * logged and rethrown as KDException, so callBackDispatch fails instead of answering code 0.
     * The stream is closed in finally, and it is still null when parsing failed.
     */
    private static void dealEditedFile(HttpServletRequest request, String fileId) {
        InputStream in = null;
        try {
            FileItem fileItem = FileItemParser.parseHttpRequest(request);
            in = fileItem.getInputStream();
            String fileName = fileItem.getFileName();
            log.info("wps v3 get file name is:" + fileName);
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String rootPageId = getIdentifyParam(request);
            String tempUrl = cache.saveAsFullUrl(fileName, in, 7200);
            if (StringUtils.isNotBlank(rootPageId)) {
                log.info("wps v3 start send message");
                // The message goes only to a page named by "p" and pairs the temp URL with the
                // file id.
                MsgSendFactory.getSender().send(rootPageId, SerializationUtils.toJsonString(AttachmentUtil.assembleParam(tempUrl, fileId)));
            }
        } catch (Exception e) {
            log.error("wps v3 save file error:", e);
            throw new KDException(e, new ErrorCode("WPS V3 ERROR SAVE FILE", e.getMessage()), new Object[0]);
        } finally {
            FileSecurityUtil.safeClose(in);
        }
    }

    /**
     * Parses the header as query pairs: "a=1&p=xyz" gives "xyz", and when "p" appears more than
     * once the last one wins. A pair such as "p=a=b" splits into three parts and is ignored.
     * Returns "" when the header or "p" is absent.
     */
    private static String getIdentifyParam(HttpServletRequest request) {
        String identifyParam = request.getHeader("X-User-Query");
        log.info("wps v3 get custom param is:" + identifyParam);
        String rootPageId = "";
        if (StringUtils.isNotEmpty(identifyParam)) {
            for (String param : identifyParam.split("&")) {
                String[] kv = param.split("=");
                if (kv.length == 2 && kv[0].equals("p")) {
                    rootPageId = kv[1];
                }
            }
        }
        return rootPageId;
    }

    private static List<WpsUserInfo> getUserInfo(HttpServletRequest request) {
        List<WpsUserInfo> list = new ArrayList<>();
        // Repeated "user_ids" parameters; when there are none, an empty list is returned without a
        // lookup.
        String[] userIds = request.getParameterValues("user_ids");
        log.info("wps v3 get user info id is:" + Arrays.toString(userIds));
        if (null != userIds) {
            list = WpsEditHandle.getUserInfoList(userIds);
        }
        return list;
    }

    /**
     * Compares ignoring case, so "DOCX" matches a listed "docx".
     */
    private static boolean supportWpsV3Preview(String fileType) {
        for (String type : SupportPreviewTypeConstant.wpsPublicV3SupportPreview) {
            if (type.equalsIgnoreCase(fileType)) {
                return true;
            }
        }
        return false;
    }
}

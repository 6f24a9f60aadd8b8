/*
 * Servlet entry points for WPS and Yozo document callbacks. Several handlers only log the request
 * URL and parameters and write no response, while renameForWps answers with an empty JSON string.
 * saveFileForWps parses the uploaded file and routes it to the private-deployment, Yozo or default
 * WPS save handler based on request flags, then writes that handler's result, or a 500 on failure.
 * getUserInfoForWps turns the ids parameter into user records through WpsEditHandle.
 */
package kd.bos.svc.attachment.wps.action;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileItemParser;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.attachment.wps.edit.WpsEditHandle;
import kd.bos.svc.attachment.wps.pri.WpsPrivateHandle;
import kd.bos.svc.attachment.yozo.YozoDocumentHandle;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class WpsAttachAction {

    private static Log log = LogFactory.getLog(WpsAttachAction.class);

    /**
     * Acknowledges a rename with status 200 and an empty payload; the requested name is never
     * read.
     */
    public static void renameForWps(HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        log.info("enter renameForWps");
        String resData = "";
        response.setStatus(HttpServletResponse.SC_OK);
        ActionUtil.writeResponseJson(response, resData);
        return;
    }

    /**
     * online, version and history only log the full URL and the parameters as JSON, so the
     * response gets no explicit status or body.
     */
    public static void online(HttpServletRequest request, HttpServletResponse response) {
        log.info("online  ... getRequestURL() is " + request.getRequestURL().toString());
        log.info("online  ... get paramMap is " + SerializationUtils.toJsonString(request.getParameterMap()));
    }

    public static void version(HttpServletRequest request, HttpServletResponse response) {
        log.info("version  ... getRequestURL() is " + request.getRequestURL().toString());
        log.info("version  ... get paramMap is " + SerializationUtils.toJsonString(request.getParameterMap()));
    }

    public static void history(HttpServletRequest request, HttpServletResponse response) {
        log.info("history  ... getRequestURL() is " + request.getRequestURL().toString());
        log.info("history  ... get paramMap is " + SerializationUtils.toJsonString(request.getParameterMap()));
    }

    /**
     * The file id and flags are resolved first, then the request body is parsed, and then exactly
     * one handler stores the file.
     */
    public static void saveFileForWps(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        log.info("enter saveFileForWps");
        InputStream in = null;
        try{
            String identifyType = request.getParameter("p");
            String fileId = request.getHeader("x-weboffice-file-id");
            log.info("wps save file get fileId is:" + fileId);
            // Each flag is true only for the exact value "1", and a missing parameter counts as
            // false; if both are "1", the private branch wins.
            boolean isPrivate = "1".equals(request.getParameter("isPrivate"));
            boolean isYozo = "1".equals(request.getParameter("isYozo"));
            // The default WPS route keeps the id from the x-weboffice-file-id header, while the
            // Yozo route replaces it with the fileId query parameter.
            if (isPrivate){
                fileId = request.getHeader("X-Weboffice-File-Id");
            }else if (isYozo){
                fileId = request.getParameter("fileId");
            }
            log.info("get param p is:" + identifyType);

            FileItem fileItem = FileItemParser.parseHttpRequest(request);
            in = fileItem.getInputStream();
            String fileName = fileItem.getFileName();
            log.info("get file name from file item:" + fileName);
            String resData;
            if (isPrivate){
                resData = WpsPrivateHandle.saveFile(identifyType, fileName, in, fileId);
            }else if (isYozo){
                resData = YozoDocumentHandle.saveDocument(identifyType, fileName, in, fileId);
            }else {
                resData = WpsEditHandle.saveFile(identifyType, fileName, in, fileId);
            }
            response.setStatus(HttpServletResponse.SC_OK);
            ActionUtil.writeResponseJson(response, resData);
        }catch (Exception e){
            log.error("saveFileForWps error", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            ActionUtil.writeResponseJson(response, "saveFileForWps error");
        }finally {
            // This runs on every path, and in is still null when parsing failed before the stream
            // was obtained.
            FileSecurityUtil.safeClose(in);
        }
    }

    public static void createNewFileForWps(HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        log.info("createNewFileForWps  ... getRequestURL() is " + request.getRequestURL().toString());
        log.info("createNewFileForWps  ... get paramMap is " + SerializationUtils.toJsonString(request.getParameterMap()));
    }

    public static void getUserInfoForWps(HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        log.info("enter getUserInfoForWps");
        // WpsEditHandle parses each ids value as a long, so a non-numeric value throws
        // NumberFormatException out of this method, and a request without ids passes null, which
        // fails in that loop.
        String[] userIds = request.getParameterValues("ids");
        String resData = WpsEditHandle.getUserInfoForWps(userIds);
        response.setStatus(HttpServletResponse.SC_OK);
        ActionUtil.writeResponseJson(response, resData);
        return;
    }
}

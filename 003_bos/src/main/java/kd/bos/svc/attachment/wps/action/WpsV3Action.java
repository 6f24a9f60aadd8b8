/*
 * Thin servlet entry points for WPS v3 callbacks: each method logs its entry, hands the request to
 * WpsV3Handle.callBackDispatch with a fixed code string, and writes the returned string as JSON.
 * No status is set here, and exceptions propagate to the caller.
 */
package kd.bos.svc.attachment.wps.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.attachment.wps.v3.WpsV3Handle;

public class WpsV3Action {

    private static final Log log = LogFactory.getLog(WpsV3Action.class);
    /**
     * The codes do not follow declaration order: file info uses "1", permission "2", download "3",
     * upload "4", user "5" and watermark "6", and changing a code reroutes the callback.
     */
    public static void fileInfoCallBack(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        log.info("enter fileInfoCallBack");
        String result = WpsV3Handle.callBackDispatch(request, "1");
        ActionUtil.writeResponseJson(response, result);
    }
    public static void downloadCallBack(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        log.info("enter downloadCallBack");
        String result = WpsV3Handle.callBackDispatch(request, "3");
        ActionUtil.writeResponseJson(response, result);
    }
    public static void permissionCallBack(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        log.info("enter permissionCallBack");
        String result = WpsV3Handle.callBackDispatch(request, "2");
        ActionUtil.writeResponseJson(response, result);
    }
    public static void uploadCallBack(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        log.info("enter uploadCallBack");
        String result = WpsV3Handle.callBackDispatch(request, "4");
        ActionUtil.writeResponseJson(response, result);
    }
    public static void userCallBack(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        log.info("enter userCallBack");
        String result = WpsV3Handle.callBackDispatch(request, "5");
        ActionUtil.writeResponseJson(response, result);
    }
    /**
     * Watermark requests take the same dispatch path as the others and differ only by the code
     * "6".
     */
    public static void watermarkCallBack(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        log.info("enter userCallBack");
        String result = WpsV3Handle.callBackDispatch(request, "6");
        ActionUtil.writeResponseJson(response, result);
    }

}

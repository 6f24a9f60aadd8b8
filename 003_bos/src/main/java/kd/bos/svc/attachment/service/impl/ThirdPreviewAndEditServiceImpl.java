/*
 * Supplies a minimal implementation of the third-party hook that only logs the requested URI and
 * never writes a status or body to the response.
 */
package kd.bos.svc.attachment.service.impl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.attachment.service.ThirdPreviewAndEditService;

public class ThirdPreviewAndEditServiceImpl implements ThirdPreviewAndEditService {

    private static final Log log = LogFactory.getLog(ThirdPreviewAndEditServiceImpl.class);
    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response) {
        // getRequestURI returns the path without the query string, so request parameters are not
        // logged here.
        String requestUri = request.getRequestURI();
        log.info("get request uri is:" + requestUri);
    }
}

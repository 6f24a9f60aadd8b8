// Stand-in for the private WPS server's link API, served by the web host under its own prefix
// (web.servlet.wpsserver). GET /open/api/{preview|edit}/v1/files/<id>/link?type=... signed WPS-4: the header
// Wps-Docs-Authorization "WPS-4 <accessKey>:<hex HMAC-SHA256 of "WPS-4" + method + path without /open + "?" + query
// + Content-type + Wps-Docs-Date>" under the secret. It knows the access key and secret of wpsserver.accessKey and
// wpsserver.secretKey and answers {"code":200,"data":{"link":...}} (the server's office page of that file, carrying
// the query on), or {"code":40003,"msg":...} on a bad signature.
package kd.bos.host.outside;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.host.HostSettings;

public class WpsPrivateServer extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Pattern LINK = Pattern.compile("/open(/api/(preview|edit)/v1/files/([^/]+)/link)");

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Matcher m = LINK.matcher(req.getPathInfo() == null ? "" : req.getPathInfo());
        if (!m.matches()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String signed = m.group(1) + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
        String data = "WPS-4" + req.getMethod() + signed + req.getHeader("Content-type") + req.getHeader("Wps-Docs-Date");
        String expected = "WPS-4 " + HostSettings.get("wpsserver.accessKey") + ":"
                + new HmacUtils(HmacAlgorithms.HMAC_SHA_256, HostSettings.get("wpsserver.secretKey")).hmacHex(data);
        String answer;
        if (expected.equals(req.getHeader("Wps-Docs-Authorization"))) {
            String base = req.getRequestURL().substring(0, req.getRequestURL().indexOf("/open/"));
            answer = "{\"code\":200,\"data\":{\"link\":\"" + base + "/weboffice/office/" + req.getParameter("type") + "/"
                    + m.group(3) + "?" + req.getQueryString() + "\"}}";
        } else {
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            answer = "{\"code\":40003,\"msg\":\"invalid signature\"}";
        }
        ActionUtil.writeResponseJson(resp, answer);
    }
}

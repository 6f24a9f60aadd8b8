// Stand-in for the platform's file service: writes a JSON answer or a stream to the response.
package kd.bos.fileservice.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;

public final class JsonUtil {

    private JsonUtil() {
    }

    public static void writeResponseJson(HttpServletResponse response, String json) throws IOException {
        ActionUtil.writeResponseJson(response, json);
    }

    public static void writeResponseStream(HttpServletResponse response, InputStream in) throws IOException {
        try (InputStream input = in) {
            OutputStream out = response.getOutputStream();
            input.transferTo(out);
            out.flush();
        }
    }
}

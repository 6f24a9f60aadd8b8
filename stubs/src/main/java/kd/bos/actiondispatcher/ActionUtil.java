// Stand-in for the platform's action dispatcher: writes an action's answer.
package kd.bos.actiondispatcher;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletResponse;

public final class ActionUtil {

    private ActionUtil() {
    }

    public static void writeResponseJson(ServletResponse response, String json) throws IOException {
        write(response, "application/json;charset=UTF-8", json);
    }

    public static void writeResponseResult(ServletResponse response, String result) throws IOException {
        write(response, "text/plain;charset=UTF-8", result);
    }

    private static void write(ServletResponse response, String contentType, String text) throws IOException {
        response.setContentType(contentType);
        OutputStream out = response.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}

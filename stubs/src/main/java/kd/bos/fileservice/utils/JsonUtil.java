// Stand-in for the platform's file service: writes a JSON answer or a stream to the response.
package kd.bos.fileservice.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public final class JsonUtil {

    private JsonUtil() {
    }

    public static void writeResponseJson(HttpServletResponse response, String json) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        OutputStream out = response.getOutputStream();
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public static void writeResponseStream(HttpServletResponse response, InputStream in) throws IOException {
        try (InputStream input = in) {
            OutputStream out = response.getOutputStream();
            input.transferTo(out);
            out.flush();
        }
    }
}

// Stand-in for the platform's file service: the error map of a failed preview.
package kd.bos.fileservice.utils;

import java.util.HashMap;
import java.util.Map;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    public static Map<String, Object> setErrorInfo(String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", "error");
        result.put("description", msg);
        return result;
    }
}

// Stand-in for the platform's JSON helper (fastjson does the work).
package kd.bos.util;

import java.io.IOException;

import kd.bos.dataentity.serialization.SerializationUtils;

public final class JSONUtils {

    private JSONUtils() {
    }

    public static String toString(Object obj) throws IOException {
        return SerializationUtils.toJsonString(obj);
    }
}

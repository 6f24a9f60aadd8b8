// Stand-in for the platform: the stored path of a new attachment, /<tenant>/<account>/attachment/<yyyyMMdd>/<uuid>/<name>.
package kd.bos.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileNameUtils {

    private FileNameUtils() {
    }

    public static String getAttachmentFileName(String tenantCode, String accountId, String uuid, String fileName) {
        return "/" + tenantCode + "/" + accountId + "/attachment/" + new SimpleDateFormat("yyyyMMdd").format(new Date())
                + "/" + uuid + "/" + fileName;
    }
}

// Stand-in for the platform's file service: the watermark handler's working folder (the JVM's temp folder).
package kd.bos.fileservice.watermark;

import java.io.File;

public interface IWatermarkHandler {

    String TEMP_DIR = System.getProperty("java.io.tmpdir") + File.separator;
}

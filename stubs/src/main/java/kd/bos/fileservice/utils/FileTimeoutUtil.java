// Stand-in for the platform's file service: deletes a working file after a delay.
package kd.bos.fileservice.utils;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class FileTimeoutUtil {

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "file-timeout");
        t.setDaemon(true);
        return t;
    });

    private FileTimeoutUtil() {
    }

    /** Deletes path (and second, when given) delayMs from now. */
    public static void removeFile(String path, File second, long delayMs) {
        TIMER.schedule(() -> {
            new File(path).delete();
            if (second != null) {
                second.delete();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }
}

// Stand-in for the portal's upload to the management centre: the stream is stored in the folder
// <filestore.dir>/mc/<tenant>/<isv>/<destPath>/<name> and recorded in t_mc_webclientfile (replacing a file of the
// same tenant, key, folder and name).
package kd.bos.portal.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostSettings;
import kd.bos.portal.dto.MCUploadFileDto;

public final class MCUploadFileUtil {

    private MCUploadFileUtil() {
    }

    public static void setWebClientFiles(MCUploadFileDto dto) throws IOException {
        Path folder = Paths.get(HostSettings.fileStoreDir(), "mc", safe(dto.getTenantId()), safe(dto.getIsv()), safe(dto.getDestPath()));
        Path target = folder.resolve(safe(dto.getName()));
        Files.createDirectories(folder);
        try (InputStream in = dto.getInputStream()) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        Object[] key = {dto.getTenantId(), dto.getKeys(), dto.getDestPath(), dto.getName()};
        DB.update(DBRoute.base, "DELETE FROM t_mc_webclientfile WHERE ftenantid = ? AND fkeys = ? AND fdestpath = ? AND fname = ?", key);
        DB.update(DBRoute.base, "INSERT INTO t_mc_webclientfile (ftenantid, fkeys, fdcid, fisv, fdestpath, fname, fservertype, "
                + "fneedupdate, ffileserverpath, fstoredpath) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {dto.getTenantId(), dto.getKeys(), dto.getDcid(), dto.getIsv(), dto.getDestPath(), dto.getName(),
                    dto.getServerType(), dto.isNeedUpdate(), dto.getFileServerPath(), target.toString()});
    }

    /** The last segment of a name, so that a file stays in its folder. */
    private static String safe(String name) {
        Path p = name == null || name.isEmpty() ? null : Paths.get(name).getFileName();
        return p == null ? "_" : p.toString();
    }
}

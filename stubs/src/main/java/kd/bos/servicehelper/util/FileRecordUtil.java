// Stand-in for the platform: writes the records of stored files to t_bas_filerecord.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.FileRecord;

public final class FileRecordUtil {

    private FileRecordUtil() {
    }

    public static void doLog(List<FileRecord> records) {
        List<Object[]> rows = new ArrayList<>();
        for (FileRecord r : records) {
            rows.add(new Object[] {DB.genLongId("t_bas_filerecord"), r.getUrl(), r.getType(), r.getUserId(),
                    r.getCreateTime()});
        }
        if (!rows.isEmpty()) {
            DB.executeBatch(DBRoute.log, "INSERT INTO t_bas_filerecord (fid, furl, ftype, fuserid, fcreatetime) VALUES (?, ?, ?, ?, ?)", rows);
        }
    }
}

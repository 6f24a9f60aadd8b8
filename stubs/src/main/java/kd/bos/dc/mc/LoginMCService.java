// Stand-in for the management centre's client: data by tenant and key in t_mc_data, and the file lists given by
// URL in t_mc_webclientfile (each call replaces the list of its tenant and key).
package kd.bos.dc.mc;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.webclient.File;
import kd.bos.mc.webclient.WebClientFiles;

public class LoginMCService {

    public static LoginMCService create() {
        return new LoginMCService();
    }

    public void setMCData(String tenantId, String key, String value) throws Exception {
        DB.update(DBRoute.base, "MERGE INTO t_mc_data (ftenantid, fkey, fvalue) KEY (ftenantid, fkey) VALUES (?, ?, ?)",
                new Object[] {tenantId, key, value});
    }

    public String getMCData(String tenantId, String key) throws Exception {
        return DB.query(DBRoute.base, "SELECT fvalue FROM t_mc_data WHERE ftenantid = ? AND fkey = ?",
                new Object[] {tenantId, key}, rs -> rs.next() ? rs.getString(1) : null);
    }

    public void setWebClientFiles(WebClientFiles client) throws Exception {
        DB.update(DBRoute.base, "DELETE FROM t_mc_webclientfile WHERE ftenantid = ? AND fkeys = ?",
                new Object[] {client.getTenantId(), client.getKeys()});
        for (File file : client.getFiles()) {
            DB.update(DBRoute.base, "INSERT INTO t_mc_webclientfile (ftenantid, fkeys, fdcid, fisv, fdestpath, fname, "
                    + "fservertype, fneedupdate, ffileserverpath) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[] {client.getTenantId(), client.getKeys(), client.getDcid(), client.getIsv(),
                        file.getDestPath(), file.getName(), file.getServerType(), file.isNeedUpdate(), file.getFileServerPath()});
        }
    }
}

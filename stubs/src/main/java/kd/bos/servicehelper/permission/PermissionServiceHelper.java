// Stand-in for the platform's permission service: a user has a permission item on an entity when t_perm_userperm
// holds the row (user, entity, item).
package kd.bos.servicehelper.permission;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /** 1 when granted, else 0. */
    public static int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId) {
        // orgId is ignored here, unlike the platform, which checks the permission within that org.
        return DB.query(DBRoute.base, "SELECT COUNT(*) FROM t_perm_userperm WHERE fuserid = ? AND fentitynum = ? AND fpermitemid = ?",
                new Object[] {userId, entityNum, permItemId}, rs -> rs.next() && rs.getInt(1) > 0 ? 1 : 0);
    }
}

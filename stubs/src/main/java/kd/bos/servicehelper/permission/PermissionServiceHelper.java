// Stand-in for the platform's permission service: a user holds the permission items granted to him in the table
// t_perm_userfunc (user, entity, item).
package kd.bos.servicehelper.permission;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /** 1 when the user holds the item on the entity, else 0. */
    public static int checkFunctionPermission(long userId, long orgId, String entityNumber, String permItemId) {
        return hasPermission(userId, entityNumber, permItemId) ? 1 : 0;
    }

    public static boolean hasPermission(long userId, String entityNumber, String permItemId) {
        return DB.query(DBRoute.base, "SELECT COUNT(*) FROM t_perm_userfunc WHERE fuserid = ? AND fentitynum = ? AND fpermitemid = ?",
                new Object[] {userId, entityNumber, permItemId}, rs -> rs.next() && rs.getInt(1) > 0);
    }
}

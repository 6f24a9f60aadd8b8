/*
 * Records and checks which print resources the current user may read, in t_print_rcpermission.
 * setMetaRcPermission inserts one row per id for the user, and checkMetaRcPermission looks for
 * such a row.
 */
package kd.bos.svc.util.print;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The print template resources a user may read: those he uploaded (t_print_rcpermission).
 */
public class PrintPermissionUtil {

	private PrintPermissionUtil() {
	}

	public static boolean checkMetaRcPermission(String rcId) {
		// True only when at least one row links rcId to the current user.
		return DB.query(DBRoute.base, "SELECT COUNT(*) FROM t_print_rcpermission WHERE frcid = ? AND fuserid = ?",
				new Object[] { rcId, RequestContext.get().getCurrUserId() }, rs -> rs.next() && rs.getInt(1) > 0);
	}

	public static void setMetaRcPermission(List<String> rcIds) {
		List<Object[]> rows = new ArrayList<>();
		for (String rcId : rcIds) {
			rows.add(new Object[] { rcId, RequestContext.get().getCurrUserId() });
		}
		DB.executeBatch(DBRoute.base, "INSERT INTO t_print_rcpermission (frcid, fuserid) VALUES (?, ?)", rows);
	}
}

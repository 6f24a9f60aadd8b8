package kd.bos.svc.util.print;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Reads the results of print tasks that the print service records (t_print_task and its files in
 * t_print_taskattach).
 */
public class PrtTaskResultServiceHelper {

	private static final String FINISHED = "finished";
	private static final long POLL_MILLIS = 200L;

	private PrtTaskResultServiceHelper() {
	}

	/**
	 * The finished task with its files; tempAttach picks the tasks whose files are kept only for a while.
	 * Null while the task runs or when there is none.
	 */
	public static PrtTaskResult getPrtResult(String taskId, boolean tempAttach) {
		PrtTaskResult result = DB.query(DBRoute.base,
				"SELECT ftaskid, fuserid, fformid, fappid, fdisktype, fstatus FROM t_print_task WHERE ftaskid = ? AND ftemp = ?",
				new Object[] { taskId, tempAttach }, rs -> rs.next() ? read(rs) : null);
		if (result == null || !FINISHED.equals(result.getStatus())) {
			return null;
		}
		List<PrtTaskResult.Attach> attach = DB.query(DBRoute.base,
				"SELECT fattachid, ffilepath, ffilename FROM t_print_taskattach WHERE ftaskid = ? ORDER BY fattachid",
				new Object[] { taskId }, rs -> {
					List<PrtTaskResult.Attach> list = new java.util.ArrayList<>();
					while (rs.next()) {
						PrtTaskResult.Attach a = new PrtTaskResult.Attach();
						a.setAttachId(rs.getString(1));
						a.setFilePath(rs.getString(2));
						a.setFileName(rs.getString(3));
						list.add(a);
					}
					return list;
				});
		result.setAttach(attach);
		return result;
	}

	private static PrtTaskResult read(java.sql.ResultSet rs) throws java.sql.SQLException {
		PrtTaskResult result = new PrtTaskResult();
		result.setTaskId(rs.getString(1));
		result.setUserId(rs.getString(2));
		result.setFormId(rs.getString(3));
		result.setAppId(rs.getString(4));
		result.setDiskType(rs.getString(5));
		result.setStatus(rs.getString(6));
		return result;
	}

	/**
	 * Waits up to timeout milliseconds for the task that generates the file to finish, and answers the task with
	 * that file; both are null when it does not finish in time.
	 */
	public static Tuple<PrtTaskResult, PrtTaskResult.Attach> loopGetPrtResult(String attachId, long timeout) {
		long deadline = System.currentTimeMillis() + timeout;
		while (true) {
			Object[] owner = DB.query(DBRoute.base,
					"SELECT a.ftaskid, t.ftemp FROM t_print_taskattach a JOIN t_print_task t ON t.ftaskid = a.ftaskid WHERE a.fattachid = ?",
					new Object[] { attachId }, rs -> rs.next() ? new Object[] { rs.getString(1), rs.getBoolean(2) } : null);
			PrtTaskResult result = owner == null ? null : getPrtResult((String) owner[0], (Boolean) owner[1]);
			if (result != null) {
				for (PrtTaskResult.Attach attach : result.getAttach()) {
					if (attachId.equals(attach.getAttachId())) {
						return new Tuple<>(result, attach);
					}
				}
			}
			if (System.currentTimeMillis() >= deadline) {
				return new Tuple<>(null, null);
			}
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return new Tuple<>(null, null);
			}
		}
	}
}

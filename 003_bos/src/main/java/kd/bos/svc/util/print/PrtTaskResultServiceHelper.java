package kd.bos.svc.util.print;

import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Reads the results of print tasks that the print service records (t_print_task and its files in
 * t_print_taskattach); a task counts once its status is "finished".
 */
public class PrtTaskResultServiceHelper {

	private static final String FINISHED = "finished";
	/**
	 * The pause between polls, in milliseconds.
	 */
	private static final long POLL_MILLIS = 200L;

	private PrtTaskResultServiceHelper() {
	}

	/**
	 * The finished task with its files; tempAttach picks the tasks whose files are kept only for a while.
	 * Null while the task runs or when there is none.
	 */
	public static PrtTaskResult getPrtResult(String taskId, boolean tempAttach) {
		// Gives null when the task is not finished or when its temp flag differs from tempAttach.
		PrtTaskResult result = DB.query(DBRoute.base,
				"SELECT fuserid, fformid, fappid, fdisktype FROM t_print_task WHERE ftaskid = ? AND ftemp = ? AND fstatus = ?",
				new Object[] { taskId, tempAttach, FINISHED }, rs -> {
					// Only the first matching row is read.
					if (!rs.next()) {
						return null;
					}
					PrtTaskResult r = new PrtTaskResult();
					r.userId = rs.getString(1);
					r.formId = rs.getString(2);
					r.appId = rs.getString(3);
					r.diskType = rs.getString(4);
					return r;
				});
		if (result != null) {
			// Files are read only for a finished task, ordered by attach id.
			DB.query(DBRoute.base, "SELECT fattachid, ffilepath, ffilename FROM t_print_taskattach WHERE ftaskid = ? ORDER BY fattachid",
					new Object[] { taskId }, rs -> {
						while (rs.next()) {
							PrtTaskResult.Attach a = new PrtTaskResult.Attach();
							a.attachId = rs.getString(1);
							a.filePath = rs.getString(2);
							a.fileName = rs.getString(3);
							result.attach.add(a);
						}
						return null;
					});
		}
		return result;
	}

	/**
	 * Waits up to timeout milliseconds for the task that generates the file to finish, and answers the task with
	 * that file; both are null when it does not finish in time.
	 */
	public static Tuple<PrtTaskResult, PrtTaskResult.Attach> loopGetPrtResult(String attachId, long timeout) {
		// A timeout of 0 or less still makes one attempt.
		long deadline = System.currentTimeMillis() + timeout;
		while (true) {
			// The finished task is found from the file, so the caller needs neither the task id
			// nor its temp flag.
			Object[] task = DB.query(DBRoute.base, "SELECT t.ftaskid, t.ftemp FROM t_print_taskattach a "
					+ "JOIN t_print_task t ON t.ftaskid = a.ftaskid WHERE a.fattachid = ? AND t.fstatus = ?",
					new Object[] { attachId, FINISHED }, rs -> rs.next() ? new Object[] { rs.getString(1), rs.getBoolean(2) } : null);
			PrtTaskResult result = task == null ? null : getPrtResult((String) task[0], (Boolean) task[1]);
			if (result != null) {
				// If the file is not in the task's list, polling goes on.
				for (PrtTaskResult.Attach attach : result.getAttach()) {
					if (attachId.equals(attach.getAttachId())) {
						return new Tuple<>(result, attach);
					}
				}
			}
			// The deadline is checked after each attempt, so the wait can overrun by about one
			// pause and one query.
			if (System.currentTimeMillis() >= deadline) {
				return new Tuple<>(null, null);
			}
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				// The interrupt flag is set again, and the wait ends as if it had timed out.
				Thread.currentThread().interrupt();
				return new Tuple<>(null, null);
			}
		}
	}
}

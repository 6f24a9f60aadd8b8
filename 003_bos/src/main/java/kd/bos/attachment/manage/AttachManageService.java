package kd.bos.attachment.manage;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The attachment centre's register of stored files (table t_bas_attachcenter): each upload gets a record with its
 * number, path, size and content digest. A number (or a recorded path) leads back to the path; several records may
 * share one path, and the stored file is only dropped with the last of them.
 */
public class AttachManageService {

	/**
	 * Every query filters on this fkind, so the attach and image registers never see each other's
	 * records.
	 */
	private final String kind;

	public AttachManageService() {
		this("attach");
	}

	protected AttachManageService(String kind) {
		this.kind = kind;
	}

	public String saveAttach(AttachInfo info) {
		// The batch returns one number per info, so index 0 is this one.
		return saveAttach(Collections.singletonList(info)).get(0);
	}

	public List<String> saveAttach(List<AttachInfo> infos) {
		List<String> numbers = new ArrayList<>(infos.size());
		List<Object[]> rows = new ArrayList<>(infos.size());
		// All rows of one call share this creation time and creator.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (AttachInfo info : infos) {
			// 32 hex characters: a random UUID without its dashes.
			String number = UUID.randomUUID().toString().replace("-", "");
			// Numbers are returned in the order of the infos.
			numbers.add(number);
			rows.add(new Object[] {DB.genLongId("t_bas_attachcenter"), number, kind, info.getName(), info.getExt(),
					info.getPath(), info.getBizAppId(), info.getIdentify(), info.getSource(), info.getOrgId(),
					info.getSize(), RequestContext.get().getCurrUserId(), now});
		}
		DB.executeBatch(DBRoute.base, "INSERT INTO t_bas_attachcenter (fid, fnumber, fkind, fname, fext, fpath, fbizappid, "
				+ "fidentify, fsource, forgid, fsize, fcreatorid, fcreatetime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", rows);
		return numbers;
	}

	/**
	 * The path of a number or of a recorded path; null when the centre does not know it.
	 */
	public String getAttachPath(String pathOrNo) {
		Object[] record = find(pathOrNo);
		return record == null ? null : (String) record[1];
	}

	/**
	 * Drops the record of a number (or the latest record of a path). The answer holds the path and how many records
	 * shared it before; an unknown value is answered as its own path with no record.
	 */
	public AttachIdentify removeAttach(String pathOrNo) {
		Object[] record = find(pathOrNo);
		if (record == null) {
			return new AttachIdentify(pathOrNo, 0);
		}
		String path = (String) record[1];
		// Counted before the delete, so the removed record is included: a count of 1 means it was
		// the last one for this path.
		int count = DB.query(DBRoute.base, "SELECT COUNT(*) FROM t_bas_attachcenter WHERE fkind = ? AND fpath = ?",
				new Object[] {kind, path}, rs -> rs.next() ? rs.getInt(1) : 0);
		DB.update(DBRoute.base, "DELETE FROM t_bas_attachcenter WHERE fid = ?", new Object[] {record[0]});
		return new AttachIdentify(path, count);
	}

	/** {fid, fpath} of the record, or null. */
	protected Object[] find(String pathOrNo) {
		if (pathOrNo == null) {
			return null;
		}
		// Highest fid first, and only the first row is read. The value may match a number (after
		// toNumber) or a path.
		return DB.query(DBRoute.base, "SELECT fid, fpath FROM t_bas_attachcenter WHERE fkind = ? AND (fnumber = ? OR fpath = ?) "
				+ "ORDER BY fid DESC", new Object[] {kind, toNumber(pathOrNo), pathOrNo},
				rs -> rs.next() ? new Object[] {rs.getLong(1), rs.getString(2)} : null);
	}

	/** The number a caller's value stands for. */
	protected String toNumber(String pathOrNo) {
		// The plain register uses the value unchanged.
		return pathOrNo;
	}
}

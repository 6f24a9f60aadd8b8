// Stand-in for the platform's print micro-service, called by name: the print clients (services) that register, their
// printers and configuration, the print jobs queued for them and the print counts of bills, all in H2 tables.
package kd.bos.print.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PrintServiceImpl {

    /** Registers the client under its service id (a new one when it has none yet) and answers that id. */
    public String registerService(String accountId, String serviceId, String serviceName) {
        String id = serviceId == null || serviceId.trim().isEmpty() ? UUID.randomUUID().toString().replace("-", "") : serviceId;
        DB.update(DBRoute.base, "MERGE INTO t_print_service (fserviceid, faccountid, fservicename) KEY (fserviceid) VALUES (?, ?, ?)",
                new Object[] {id, accountId, serviceName});
        return id;
    }

    private static boolean registered(String serviceId) {
        return DB.query(DBRoute.base, "SELECT COUNT(*) FROM t_print_service WHERE fserviceid = ?", new Object[] {serviceId},
                rs -> rs.next() && rs.getInt(1) > 0);
    }

    /** Replaces the printers of a registered client; false for an unknown client. */
    public boolean syncPrinter(String serviceId, Map<String, String> printers) {
        if (!registered(serviceId)) {
            return false;
        }
        DB.update(DBRoute.base, "DELETE FROM t_print_printer WHERE fserviceid = ?", new Object[] {serviceId});
        store("INSERT INTO t_print_printer (fserviceid, fkey, fvalue) VALUES (?, ?, ?)", new Object[] {serviceId}, printers);
        return true;
    }

    /** Replaces the configuration of a registered client of the account; false for an unknown client. */
    public boolean syncConfig(String accountId, String serviceId, Map<String, String> config) {
        if (!registered(serviceId)) {
            return false;
        }
        DB.update(DBRoute.base, "DELETE FROM t_print_config WHERE faccountid = ? AND fserviceid = ?", new Object[] {accountId, serviceId});
        store("INSERT INTO t_print_config (faccountid, fserviceid, fkey, fvalue) VALUES (?, ?, ?, ?)",
                new Object[] {accountId, serviceId}, config);
        return true;
    }

    private static void store(String sql, Object[] owner, Map<String, String> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<String, String> e : entries.entrySet()) {
            Object[] row = new Object[owner.length + 2];
            System.arraycopy(owner, 0, row, 0, owner.length);
            row[owner.length] = e.getKey();
            row[owner.length + 1] = String.valueOf(e.getValue());
            rows.add(row);
        }
        DB.executeBatch(DBRoute.base, sql, rows);
    }

    /** The jobs still waiting for the client of the account, oldest first. */
    public List<Map<String, Object>> getPrintJobs(String accountId, String serviceId) {
        return DB.query(DBRoute.base, "SELECT fid, fprinter, ffileurl, fstatus FROM t_print_job "
                + "WHERE faccountid = ? AND fserviceid = ? AND fstatus = 'waiting' ORDER BY fcreatetime",
                new Object[] {accountId, serviceId}, rs -> {
                    List<Map<String, Object>> jobs = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> job = new HashMap<>();
                        job.put("jobId", rs.getString(1));
                        job.put("printer", rs.getString(2));
                        job.put("fileUrl", rs.getString(3));
                        job.put("status", rs.getString(4));
                        jobs.add(job);
                    }
                    return jobs;
                });
    }

    /** Sets a job's status; false when there is no such job. */
    public boolean updateStatus(String jobId, String status) {
        return DB.update(DBRoute.base, "UPDATE t_print_job SET fstatus = ? WHERE fid = ?", new Object[] {status, jobId}) > 0;
    }

    /** Adds one to the print count of the bill; false when the bill is not named. */
    public boolean UpdatePrintCount(String pkId, String formId, String billTypeId) {
        if (pkId == null || pkId.isEmpty() || formId == null || formId.isEmpty()) {
            return false;
        }
        int updated = DB.update(DBRoute.base, "UPDATE t_print_count SET fcount = fcount + 1 WHERE fformid = ? AND fpkid = ?",
                new Object[] {formId, pkId});
        if (updated == 0) {
            DB.update(DBRoute.base, "INSERT INTO t_print_count (fformid, fpkid, fbilltypeid, fcount) VALUES (?, ?, ?, 1)",
                    new Object[] {formId, pkId, billTypeId});
        }
        return true;
    }
}

/*
 * Drives the print endpoints over HTTP against the host database. It covers client registration,
 * printer and config sync, job polling, print counts, template resources, print task results and
 * the designer helpers. Fixture rows are written straight into tables with sql() and read back
 * with count(). @AfterEach sets the user, print-limit and file-permission properties back to null,
 * so no test inherits another's settings. Permission grants are rows of user, form and item in
 * t_perm_userperm.
 */
package kd.bos.web.actions;

import static kd.bos.host.WebKit.PDF;
import static kd.bos.host.WebKit.PNG;
import static kd.bos.host.WebKit.desc;
import static kd.bos.host.WebKit.get;
import static kd.bos.host.WebKit.json;
import static kd.bos.host.WebKit.post;
import static kd.bos.host.WebKit.prop;
import static kd.bos.host.WebKit.text;
import static kd.bos.host.WebKit.upload;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class PrintActionTest {

    /**
     * A header name, sent with the value "utf-8" on requests that expect a 500 answer.
     */
    static final String UTF8 = "Accept-Charset";

    static void sql(String sql, Object... params) {
        DB.update(DBRoute.base, sql, params);
    }

    /**
     * Answers the first column of the first row as an int, or 0 when the query returns no row.
     */
    static int count(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * Gives null when the response lacks the header.
     */
    static String header(HttpResponse<byte[]> r, String name) {
        return r.headers().firstValue(name).orElse(null);
    }

    @AfterEach
    void reset() {
        prop("context.userId", null);
        prop("print.limit", null);
        prop("tenant01.print.limit", null);
        prop("check.file.permission", null);
    }

    @Test
    void printClientRegistersSyncsAndTakesItsJobs() throws Exception {
        // When a serviceId is given, registration answers it unchanged.
        assertEquals("{\"success\":true,\"id\":\"svc-t\"}",
                text(post("print/registerService.do", "{\"accountId\":\"1001\",\"serviceId\":\"svc-t\",\"serviceName\":\"Desk\"}")));
        // Without one, a 32-character id is generated.
        assertTrue(json(post("print/registerService.do", "{\"accountId\":\"1001\"}")).get("id").toString().matches("\\w{32}"));
        // printers is a JSON string inside the JSON body, and its two entries become two printer
        // rows.
        assertEquals("{\"message\":\"同步打印机成功。\",\"successful\":true}",
                text(post("print/syncPrinter.do", "{\"serviceId\":\"svc-t\",\"printers\":\"{\\\"HP\\\":\\\"A4\\\",\\\"Epson\\\":\\\"A5\\\"}\"}")));
        assertEquals(2, count("SELECT COUNT(*) FROM t_print_printer WHERE fserviceid = ?", "svc-t"));
        // A service that was never registered cannot sync.
        assertEquals("{\"message\":\"同步打印机失败。\",\"successful\":false}",
                text(post("print/syncPrinter.do", "{\"serviceId\":\"svc-none\",\"printers\":\"{}\"}")));
        // syncConfig stores the copies value as the string "2" in a config row for the service.
        assertEquals(true, json(post("print/syncConfig.do",
                "{\"accountId\":\"1001\",\"serviceId\":\"svc-t\",\"printers\":\"{\\\"copies\\\":2}\"}")).get("successful"));
        assertEquals(1, count("SELECT COUNT(*) FROM t_print_config WHERE fserviceid = ? AND fvalue = ?", "svc-t", "2"));
        // JT2 is already printed and JT3 belongs to another service, so only JT1 should be listed.
        sql("INSERT INTO t_print_job VALUES ('JT1', '1001', 'svc-t', 'HP', 'u1', 'waiting', CURRENT_TIMESTAMP),"
                + " ('JT2', '1001', 'svc-t', 'HP', 'u2', 'printed', CURRENT_TIMESTAMP), ('JT3', '1001', 'svc-x', 'HP', 'u3', 'waiting', CURRENT_TIMESTAMP)");
        String jobs = "print/getPrintJobs.do?accountId=1001&serviceId=svc-t";
        assertEquals("[{\"jobId\":\"JT1\",\"printer\":\"HP\",\"fileUrl\":\"u1\",\"status\":\"waiting\"}]", text(get(jobs)));
        // Marking JT1 printed drops it from the list.
        assertEquals(true, json(get("print/updateStatus.do?jobId=JT1&status=printed")).get("successful"));
        assertEquals("[]", text(get(jobs)));
    }

    @Test
    void printLimitAsksForThePermissionItems() throws Exception {
        String register = "{\"accountId\":\"1001\",\"serviceId\":\"svc-p\"}";
        // Grants user 1002 one item on bos_manageprinttpl; without print.limit, registration
        // succeeds.
        sql("MERGE INTO t_perm_userperm VALUES (1002, 'bos_manageprinttpl', '47150e89000000ac')");
        prop("context.userId", "1002");
        assertEquals("svc-p", json(post("print/registerService.do", register)).get("id"));
        prop("print.limit", "true");
        // With print.limit on, 1002's item is not enough, and registration fails with a 500
        // carrying the permission exception.
        HttpResponse<byte[]> refused = post("print/registerService.do", register);
        assertEquals(500, refused.statusCode());
        assertTrue(text(refused).contains("KDBizException: 无权限访问打印模板"));
        assertEquals(500, get("print/getPrintJobs.do?accountId=1001&serviceId=svc-p", UTF8, "utf-8").statusCode());
        // syncPrinter still succeeds while the limit is on.
        assertEquals(true, json(post("print/syncPrinter.do", "{\"serviceId\":\"svc-p\",\"printers\":\"{}\"}")).get("successful"));
        prop("print.limit", null);
        // The tenant-prefixed property switches the same check on for tenant01.
        prop("tenant01.print.limit", "true");
        prop("context.userId", "1001");
        assertEquals(500, post("print/registerService.do", register).statusCode());
        // The item granted to 1001 here satisfies the check, unlike 1002's.
        sql("MERGE INTO t_perm_userperm VALUES (1001, 'bos_manageprinttpl', '4715a0df000000ac')");
        assertEquals("svc-p", json(post("print/registerService.do", register)).get("id"));
    }

    @Test
    void updatePrintCountRaisesTheBillsCount() throws Exception {
        String url = "print/updatePrintCount.do?id=777&formid=gl_voucher&billtypeid=bt1";
        get(url);
        // The answer echoes the form, bill id and bill type.
        assertEquals("{\"formId\":\"gl_voucher\",\"pkId\":\"777\",\"billtypeid\":\"bt1\",\"message\":\"更新打印次数成功。\",\"successful\":true}",
                text(get(url)));
        assertEquals(2, count("SELECT fcount FROM t_print_count WHERE fformid = 'gl_voucher' AND fpkid = '777'"));
        // Without an id the update fails.
        assertEquals("更新打印次数失败。", json(get("print/updatePrintCount.do?formid=gl_voucher")).get("message"));
    }

    @Test
    void templateImagesAreUploadedAndDownloadedWithTheirHeaders() throws Exception {
        // The '+' in printtplid is kept literally, as the 't+1' row count shows, and the
        // upper-case .PNG extension is accepted.
        Map<String, Object> done = json(upload("print/upload.do?printtplid=t+1", "logo.PNG", PNG));
        assertEquals("1", done.get("status"));
        String rcId = done.get("rcId").toString();
        assertEquals(1, count("SELECT COUNT(*) FROM t_print_resource WHERE fid = ? AND fprinttplid = 't+1'", Long.parseLong(rcId)));
        // A gif is refused: status "0" marks failure where the upload above answered "1".
        assertEquals("{\"message\":\"仅支持上传.jpg,.jpeg,.png,.bmp类型的图片。\",\"status\":\"0\"}",
                text(upload("print/upload.do?printtplid=t1", "a.gif", PNG)));
        HttpResponse<byte[]> image = get("print/download.do?rcId=" + rcId);
        assertArrayEquals(PNG, image.body());
        assertEquals("image/png;charset=utf-8", header(image, "Content-Type"));
        assertTrue(header(image, "Expires") != null);
        // Two resource rows are inserted directly: a font with four bytes of content and a text
        // file.
        sql("INSERT INTO t_print_resource VALUES (8001, 't1', NULL, '黑 体.ttf', '0', X'00010000'), (8002, 't1', NULL, 'a.txt', '1', X'61')");
        HttpResponse<byte[]> font = get("print/download.do?rcId=8001");
        assertArrayEquals(new byte[] {0, 1, 0, 0}, font.body());
        // A font goes out as octet-stream, with its name percent-encoded in filename* (the space
        // as %20) and a one-year cache: 31536000 s = 365 x 86400.
        assertEquals("application/octet-stream;charset=utf-8", header(font, "Content-Type"));
        assertEquals("attachment;filename*=UTF-8''%E9%BB%91%20%E4%BD%93.ttf", header(font, "Content-Disposition"));
        assertEquals("max-age=31536000", header(font, "Cache-Control"));
        // The text resource is refused for the same user.
        assertEquals("无访问权限!", desc(get("print/download.do?rcId=8002")));
        assertEquals("文件不存在", desc(get("print/download.do?rcId=8009")));
        prop("context.userId", "1002");
        // Another user may not fetch this template image.
        assertEquals("无访问权限!", desc(get("print/download.do?rcId=" + rcId)));
    }

    @Test
    void printResultsGoToTheirOwnUser() throws Exception {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The temp cache answers a URL that the task attachment row then points to.
        String temp = cache.saveAsUrl("凭证.pdf", PDF, 600);
        sql("INSERT INTO t_print_task VALUES ('PT1', '1001', NULL, NULL, '2', 'finished', TRUE)");
        sql("INSERT INTO t_print_taskattach VALUES ('PA1', 'PT1', ?, '凭证.pdf')", temp);
        HttpResponse<byte[]> r = get("print/download.do?taskId=PT1&attachId=PA1&tempAttach=true");
        assertArrayEquals(PDF, r.body());
        assertEquals("application/pdf;charset=utf-8", header(r, "Content-Type"));
        // The inline disposition carries the name percent-encoded in both filename and filename*.
        assertEquals("inline; filename=\"%E5%87%AD%E8%AF%81.pdf\";filename*=utf-8''%E5%87%AD%E8%AF%81.pdf", header(r, "Content-Disposition"));
        assertEquals("application/octet-stream;charset=utf-8",
                header(get("print/download.do?taskId=PT1&attachId=PA1&tempAttach=true&downloadAttach=true"), "Content-Type"));
        // Without tempAttach=true, and for an unknown attachment id, the answer is the
        // missing-attachment message.
        assertEquals("附件不存在,请检查", desc(get("print/download.do?taskId=PT1&attachId=PA1")));
        assertEquals("附件不存在,请检查", desc(get("print/download.do?taskId=PT1&attachId=PA9&tempAttach=true")));
        // a stored result of a voucher needs the open item of the voucher, unless file permissions are off
        String path = AttachmentActionTest.store("r.pdf", PDF);
        sql("INSERT INTO t_print_task VALUES ('PT2', '1001', 'gl_voucher', NULL, '1', 'finished', FALSE)");
        sql("INSERT INTO t_print_taskattach VALUES ('PA2', 'PT2', ?, 'r.pdf')", path);
        String stored = "print/download.do?taskId=PT2&attachId=PA2";
        assertEquals("无访问权限!", desc(get(stored)));
        // The mobile flag lets the task's user 1001 through without the voucher item.
        assertArrayEquals(PDF, get(stored + "&isMobile=true").body());
        prop("check.file.permission", "false");
        // With check.file.permission false, the item is not needed either.
        assertArrayEquals(PDF, get(stored).body());
        prop("check.file.permission", null);
        // After 1001 is granted the voucher item, the plain request succeeds.
        sql("MERGE INTO t_perm_userperm VALUES (1001, 'gl_voucher', '4730fc9e000000ac')");
        assertArrayEquals(PDF, get(stored).body());
        prop("context.userId", "1002");
        // User 1002 is refused on 1001's task, mobile or not.
        assertEquals("无访问权限!", desc(get(stored)));
        assertEquals("无访问权限!", desc(get(stored + "&isMobile=true")));
        prop("context.userId", null);
        cache.remove(temp);
        // Once the temp file is removed, the attachment is reported as expired or missing.
        assertEquals("Temp File Is Expired or Not Exist.", desc(get("print/download.do?taskId=PT1&attachId=PA1&tempAttach=true")));
    }

    @Test
    void aSingleResultWaitsForItsTask() throws Exception {
        // PT3 starts as running, and the thread below marks it finished after 600 ms.
        String temp = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("late.pdf", PDF, 600);
        sql("INSERT INTO t_print_task VALUES ('PT3', '1001', NULL, NULL, '2', 'running', FALSE)");
        sql("INSERT INTO t_print_taskattach VALUES ('PA3', 'PT3', ?, 'late.pdf')", temp);
        new Thread(() -> {
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                return;
            }
            sql("UPDATE t_print_task SET fstatus = 'finished' WHERE ftaskid = 'PT3'");
        }).start();
        // Only attachId is given; the call answers the file once the task is finished, so it has
        // to wait for the thread.
        HttpResponse<byte[]> r = get("print/download.do?attachId=PA3");
        assertArrayEquals(PDF, r.body());
        assertEquals("application/pdf;charset=utf-8", header(r, "Content-Type"));
        // A taskId without an attachId is rejected as an illegal parameter.
        assertEquals("param is illegal, please check.", desc(get("print/download.do?taskId=PT3")));
    }

    @Test
    void designerGetsTheModelAndTheFormulaVerdict() throws Exception {
        List<?> entities = (List<?>) json(get("print/getDomainModel.do")).get("entities");
        // Entities are compared as parsed JSON objects, so key order does not matter.
        assertTrue(entities.contains(JSON.parseObject("{\"number\":\"gl_voucher\",\"name\":\"凭证\",\"modelType\":\"BillFormModel\"}")));
        Map<String, Object> verdict = json(post("print/validatePrintFormula.do",
                "{\"cellType\":\"Detail\",\"dataSource\":\"entry\",\"formulaData\":[\"SUM(a)\",\"IF(a>1\"]}"));
        assertEquals(false, verdict.get("success"));
        assertEquals("entry", verdict.get("dataSource"));
        // Errors list only the failing formulas, with a zero-based index: 1 is the second entry,
        // whose bracket is unclosed.
        assertEquals("[{\"index\":1,\"formula\":\"IF(a>1\",\"message\":\"unclosed (\"}]", JSON.toJSONString(verdict.get("errors")));
        // Without a cellType the answer leaves dataSource out.
        assertEquals(null, json(post("print/validatePrintFormula.do", "{\"dataSource\":\"entry\",\"formulaData\":[\"1\"]}")).get("dataSource"));
        // An empty formula list is answered in plain text, not JSON.
        assertEquals("do not enter the content.", text(post("print/validatePrintFormula.do", "{\"formulaData\":[]}")));
        // A 10240-character dataSource comes back whole.
        String source = "e".repeat(10240);
        assertEquals(source, json(post("print/validatePrintFormula.do",
                "{\"cellType\":\"Detail\",\"dataSource\":\"" + source + "\",\"formulaData\":[\"1\"]}")).get("dataSource"));
    }

    @Test
    void deprecatedEntriesAnswerAsWritten() throws Exception {
        // These deprecated entries answer an empty body.
        assertEquals("", text(get("print/testConfig.do")));
        assertEquals("", text(get("print/open.do")));
        // deleteFile fails as a 500 carrying the print-template permission exception.
        HttpResponse<byte[]> r = get("print/deleteFile.do", UTF8, "utf-8");
        assertEquals(500, r.statusCode());
        assertTrue(text(r).contains("KDBizException: 无权限访问打印模板"));
        // readInputStream answers every byte of the stream.
        assertArrayEquals(PDF, PrintAction.readInputStream(new ByteArrayInputStream(PDF)));
    }
}

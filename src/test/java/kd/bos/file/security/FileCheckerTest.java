/*
 * Checks FileChecker's upload screening both through the attachment upload endpoint and by calling
 * it directly. Archives, a PDF with an open action and CSV cells that start with '=' are built in
 * memory and sent through up, which reduces the JSON reply to "ok" or the error description.
 * Switches are changed with prop and param, each of which returns the old value, and finally
 * blocks put those values back along with any saved security parameters. The remaining tests check
 * that the zip check releases file descriptors and how the control's whitelist and the system's
 * whitelist combine.
 */
package kd.bos.file.security;

import static kd.bos.host.HostKit.forms;
import static kd.bos.host.HostKit.run;
import static kd.bos.host.WebKit.json;
import static kd.bos.host.WebKit.param;
import static kd.bos.host.WebKit.prop;
import static kd.bos.host.WebKit.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.junit.jupiter.api.Test;

import com.sun.management.UnixOperatingSystemMXBean;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class FileCheckerTest {

    private static final byte[] TXT = "plain text".getBytes(StandardCharsets.UTF_8);

    /**
     * Builds a two-entry archive in memory. toByteArray runs after the zip stream is closed, so
     * the central directory has been written.
     */
    private static byte[] zip(String name, byte[] content, String name2, byte[] content2) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.putNextEntry(new ZipEntry(name2));
            zip.write(content2);
        }
        return out.toByteArray();
    }

    /**
     * Builds a one-page PDF that runs JavaScript when opened; save finishes writing before the
     * bytes are taken.
     */
    private static byte[] jsPdf() throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.addPage(new PDPage());
            doc.getDocumentCatalog().setOpenAction(new PDActionJavaScript("app.alert(1);"));
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** The upload's answer: "ok" or its error description. */
    private static String up(String name, byte[] content) throws Exception {
        // The upload reply is JSON. A "success" status counts as ok; anything else yields the
        // description text.
        Map<String, Object> r = json(upload("attachment/upload.do", name, content));
        return "success".equals(r.get("status")) ? "ok" : String.valueOf(r.get("description"));
    }

    @Test
    void securityChecksRefuseWhenTheirSwitchesAreOn() throws Exception {
        // The second entry has zero bytes, which the zip check refuses by name.
        byte[] empty = zip("a.txt", TXT, "b.txt", new byte[0]);
        // 3,000,000 zero bytes compress to a tiny entry, a ratio that the zip check treats as
        // unsafe.
        byte[] bomb = zip("a.txt", TXT, "zeros.txt", new byte[3_000_000]);
        byte[] inner = zip("a.txt", TXT, "run.exe", kd.bos.host.WebKit.EXE);
        // The second cell starts with '=', so a spreadsheet would read it as a formula.
        byte[] csv = "name,value\nfoo,=cmd|' /C calc'!A0\n".getBytes(StandardCharsets.UTF_8);
        byte[] pdf = jsPdf();
        String refused = "上传失败，文件中存在恶意信息，安全校验不通过。";
        // defaults: zips checked, pdf and excel not
        assertEquals("b.txt文件内容为空，不允许上传。", up("e.zip", empty));
        assertEquals(refused, up("b.zip", bomb));
        assertEquals("i.zip压缩包内包含run.exe文件在系统配置黑名单范围内，不支持上传。", up("i.zip", inner));
        // A nested archive with an upper-case name is opened too, and the executable inside it is
        // still found.
        assertEquals("o.zip压缩包内包含run.exe文件在系统配置黑名单范围内，不支持上传。", up("o.zip", zip("a.txt", TXT, "INNER.ZIP", inner)));
        assertEquals("ok", up("j.pdf", pdf));
        assertEquals("ok", up("d.csv", csv));
        // The zip switch is scoped by tenant id, whereas the pdf and security switches are global.
        String tenant = kd.bos.context.RequestContext.get().getTenantId();
        // Each prop call returns the previous value, kept in old so the finally block can restore
        // it.
        String[] old = {prop(tenant + ".check.file.zip", "false"), prop("check.file.pdf", "true"), prop("check.file.security", "true"),
            prop("csv.formula.list", "=HYPERLINK,=IMPORTXML")};
        try {
            // With the tenant's zip check off, the archive with an empty entry is accepted.
            assertEquals("ok", up("e.zip", empty));
            assertEquals(refused, up("j.pdf", pdf));
            assertEquals(refused, up("d.csv", csv));
            // A formula in the first column is refused as well.
            assertEquals(refused, up("f.csv", "name,value\n=cmd|' /C calc'!A0,1\n".getBytes(StandardCharsets.UTF_8)));
            // the tenant's formulas are read for each file, not piled up in the shared list
            Field formulas = FileChecker.class.getDeclaredField("csvFormulaList");
            formulas.setAccessible(true);
            // After several CSV checks, the static list still holds exactly one entry.
            assertEquals(1, ((List<?>) formulas.get(null)).size());
            assertEquals("ok", up("p.csv", "name,value\nfoo,1\n".getBytes(StandardCharsets.UTF_8)));
            // once the security parameters are saved they decide
            run(forms(), "open bos_filesecurityparam", "set pdfsecurity false", "set compresssecurity true", "op save");
            assertEquals("ok", up("j.pdf", pdf));
            assertEquals(refused, up("b.zip", bomb));
        } finally {
            // Deletes the saved parameters so that the properties decide again in other tests.
            DB.update(DBRoute.base, "DELETE FROM t_bas_publicparameter WHERE fformid = ?", new Object[] {"bos_filesecurityparam"});
            prop(tenant + ".check.file.zip", old[0]);
            prop("check.file.pdf", old[1]);
            prop("check.file.security", old[2]);
            prop("csv.formula.list", old[3]);
        }
    }

    @Test
    void zipCheckClosesTheArchive() throws Exception {
        byte[] zip = zip("a.txt", TXT, "b.txt", TXT);
        // The cast works only on a Unix-like JVM, which this test needs in order to count
        // descriptors.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long before = os.getOpenFileDescriptorCount();
        // Twenty checks in a row: one leaked descriptor per check would add about 20, well above
        // the tolerance of 10.
        for (int i = 0; i < 20; i++) {
            try (InputStream in = FileChecker.fileSecurityVerification(new ByteArrayInputStream(zip), "a.zip")) {
                // The returned stream still yields every byte of the original archive.
                assertEquals(zip.length, in.readAllBytes().length);
            }
        }
        assertTrue(os.getOpenFileDescriptorCount() - before < 10);
    }

    /**
     * Calls the check directly with a buffered stream and false as the last flag.
     */
    private static FileCheckResult check(String name, byte[] content, List<String> controlWhiteList) {
        return FileChecker.isForbidUpload(new BufferedInputStream(new ByteArrayInputStream(content)), controlWhiteList, name, false);
    }

    @Test
    void forbiddenAndWhiteListedTypes() {
        // With only pdf allowed by the control, a txt file is refused and its name is reported
        // unchanged.
        FileCheckResult r = check("a.txt", TXT, List.of("pdf"));
        assertFalse(r.isCheckReuslt());
        assertEquals("a.txt", r.getRealFileName());
        assertTrue(check("a.pdf", kd.bos.host.WebKit.PDF, List.of("pdf")).isCheckReuslt());
        // With the last flag true, the same txt file passes.
        assertTrue(FileChecker.isForbidUpload(new BufferedInputStream(new ByteArrayInputStream(TXT)), List.of("pdf"), "a.txt", true)
                .isCheckReuslt());
        // Sets the system whitelist to pdf and png and keeps the old value for the finally block.
        String old = param("bos_publicparametertpl", "whitelist", "pdf,png");
        try {
            // With no control list, the system whitelist alone decides.
            assertFalse(check("a.txt", TXT, null).isCheckReuslt());
            assertTrue(check("a.png", kd.bos.host.WebKit.PNG, null).isCheckReuslt());
            // the control's list narrows the system's, or replaces it when they share nothing
            assertFalse(check("a.png", kd.bos.host.WebKit.PNG, List.of("pdf")).isCheckReuslt());
            assertTrue(check("a.txt", TXT, List.of("txt")).isCheckReuslt());
        } finally {
            param("bos_publicparametertpl", "whitelist", old);
        }
        // an executable named .txt is checked as the .exe it is
        r = check("a.txt", kd.bos.host.WebKit.EXE, null);
        // The real name takes its extension from the content, not from the given name.
        assertEquals("a.exe", r.getRealFileName());
    }
}

/*
 * Exercises the attachment actions over the embedded web host. Upload is checked along with its
 * refusals for bad content, a blocked type, a missing extension and the size limit, and with its
 * temp storage. The other tests cover upload2 writing its JSON answer to a servlet response,
 * download with and without watermark stamping, and inline preview, including text rendered as PDF
 * and SpreadJS data. They also cover zipping several files, the mobile upload's server check, and
 * removal with the bill mapping row. A public parameter changed in a test is written back in a
 * finally block, using the old value that param returns.
 */
package kd.bos.web.actions;

import static kd.bos.host.WebKit.EXE;
import static kd.bos.host.WebKit.PDF;
import static kd.bos.host.WebKit.PNG;
import static kd.bos.host.WebKit.TXT;
import static kd.bos.host.WebKit.desc;
import static kd.bos.host.WebKit.enc;
import static kd.bos.host.WebKit.get;
import static kd.bos.host.WebKit.json;
import static kd.bos.host.WebKit.param;
import static kd.bos.host.WebKit.text;
import static kd.bos.host.WebKit.upload;
import static kd.bos.host.WebKit.uploaded;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

class AttachmentActionTest {

    static String store(String name, byte[] content) throws Exception {
        // Uploads under app A1GL and form gl_voucher and answers the stored path.
        return uploaded(upload("attachment/upload.do", name, content, "appId", "A1GL", "fId", "gl_voucher"));
    }

    @Test
    void uploadStoresTheFileOrRefusesIt() throws Exception {
        String path = store("a.pdf", PDF);
        // Stored paths are tenant, user, attachment, an eight-digit segment, a 32-character
        // segment, then the file name.
        assertTrue(path.matches("/tenant01/1001/attachment/\\d{8}/\\w{32}/a\\.pdf"), path);
        assertArrayEquals(PDF, FileServiceFactory.getAttachmentFileService().getInputStream(path).readAllBytes());
        // Executable content under a .png name is refused as an illegal file, while an .exe name
        // is refused by its type.
        assertEquals("禁止上传非法文件。", desc(upload("attachment/upload.do", "x.png", EXE)));
        assertTrue(desc(upload("attachment/upload.do", "x.exe", EXE)).startsWith("系统不允许上传该文件类型：exe，"));
        assertEquals("x文件无后缀名，不支持上传。", desc(upload("attachment/upload.do", "x", TXT)));
        String old = param("bos_publicparametertpl", "maxuploadsize", "1");
        try {
            // maxuploadsize counts megabytes: 2 << 20 bytes is 2 MiB, reported as 2.00MB against
            // the 1.00MB limit.
            assertEquals("文件大小2.00MB超过了上传限制1.00MB。", desc(upload("attachment/upload.do", "big.txt", new byte[2 << 20])));
        } finally {
            param("bos_publicparametertpl", "maxuploadsize", old);
        }
        // Both routes keep the file in the temp-file cache and answer a tempfile download URL
        // rather than a stored path.
        for (String url : new String[] {"attachment/upload.do?tempstorage=true", "attachment/uploadFile.do"}) {
            String temp = uploaded(upload(url, "t.txt", TXT));
            assertTrue(temp.contains("/tempfile/download.do?configKey=tempfile&id="), temp);
            assertArrayEquals(TXT, CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(temp).readAllBytes());
        }
    }

    @Test
    void upload2StoresTheGivenStreamWithoutARequest() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Collects what upload2 writes. Only write(int) is overridden, because OutputStream's
        // array writes fall back to it.
        ServletOutputStream out = new ServletOutputStream() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }

            @Override
            public void write(int b) {
                body.write(b);
            }
        };
        // A dynamic proxy stands in as the response: getOutputStream answers out and every other
        // call answers null, which upload2 tolerates here.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> "getOutputStream".equals(m.getName()) ? out : null);
        new AttachmentAction().upload2("api.txt", "/tenant01/1001/attachment/api/api.txt", new ByteArrayInputStream(TXT), response);
        Map<String, Object> answer = JSON.parseObject(body.toString(StandardCharsets.UTF_8));
        assertEquals("success", answer.get("status"), answer.toString());
        assertArrayEquals(TXT, FileServiceFactory.getAttachmentFileService().getInputStream((String) answer.get("url")).readAllBytes());
        // Cleared so that the second answer parses on its own.
        body.reset();
        new AttachmentAction().upload2("x.exe", "/tenant01/1001/attachment/api/x.exe", new ByteArrayInputStream(EXE), response);
        assertTrue(JSON.parseObject(body.toString(StandardCharsets.UTF_8)).getString("description").startsWith("系统不允许上传该文件类型：exe，"));
    }

    @Test
    void downloadStreamsTheFileAndStampsPdfAndImagesWhenMarksAreOn() throws Exception {
        String pdf = store("合同.pdf", PDF);
        HttpResponse<byte[]> r = get("attachment/download.do?path=" + enc(pdf));
        assertArrayEquals(PDF, r.body());
        // The name is sent in filename* as UTF-8 percent-encoded bytes.
        assertEquals("attachment;filename*=UTF-8''%E5%90%88%E5%90%8C.pdf", r.headers().firstValue("Content-Disposition").get());
        assertEquals("附件不存在！", text(get("attachment/download.do?path=" + enc("/tenant01/none.pdf"))));
        String png = store("p.png", PNG);
        String txt = store("t.txt", TXT);
        // under the refusing licence the licence mark decides; this parameter value turns its download mark on
        String old = param("bos_publicparametertpl", "forbidfiletype", "downloadWatermarkForTest");
        try {
            byte[] stamped = get("attachment/download.do?fId=gl_voucher&path=" + enc(pdf)).body();
            // The stamped PDF differs in bytes but still loads with its single page.
            assertFalse(java.util.Arrays.equals(PDF, stamped));
            try (PDDocument doc = PDDocument.load(stamped)) {
                assertEquals(1, doc.getNumberOfPages());
            }
            byte[] image = get("attachment/download.do?fId=gl_voucher&path=" + enc(png)).body();
            assertFalse(java.util.Arrays.equals(PNG, image));
            // The stamped image still decodes as an image 120 pixels wide.
            assertEquals(120, ImageIO.read(new ByteArrayInputStream(image)).getWidth());
            // A text file is not stamped on download.
            assertArrayEquals(TXT, get("attachment/download.do?fId=gl_voucher&path=" + enc(txt)).body());
        } finally {
            param("bos_publicparametertpl", "forbidfiletype", old);
        }
        // Once the parameter is written back, the same download comes back unstamped.
        assertArrayEquals(PDF, get("attachment/download.do?fId=gl_voucher&path=" + enc(pdf)).body());
    }

    @Test
    void previewAnswersInlineStreamsErrorsAndSpreadJs() throws Exception {
        HttpResponse<byte[]> r = get("attachment/preview.do?path=" + enc(store("a.pdf", PDF)));
        assertArrayEquals(PDF, r.body());
        assertEquals("application/pdf", r.headers().firstValue("Content-Type").get());
        assertEquals("inline;filename=\"a.pdf\"", r.headers().firstValue("Content-Disposition").get());
        // a text file is previewed under the blank text mark, laid out as a PDF
        r = get("attachment/preview.do?path=" + enc(store("gbk.txt", TXT)));
        // The leading %PDF- shows that the text was rendered as a PDF, and the content type keeps
        // the gbk charset.
        assertEquals("%PDF-", new String(r.body(), 0, 5, "ISO-8859-1"));
        assertEquals("application/pdf;charset=gbk", r.headers().firstValue("Content-Type").get());
        // so is any other text under the form's mark
        r = get("attachment/preview.do?fId=gl_voucher&path=" + enc(store("d.csv", TXT)));
        assertEquals("%PDF-", new String(r.body(), 0, 5, "ISO-8859-1"));
        r = get("attachment/preview.do?path=" + enc(store("p.png", PNG)));
        assertEquals("image/png", r.headers().firstValue("Content-Type").get());
        // preview marks are on under the licence: the image comes back stamped
        assertFalse(java.util.Arrays.equals(PNG, get("attachment/preview.do?fId=gl_voucher&path=" + enc(store("p.png", PNG))).body()));
        // The refusal names the extension of the file name, here .docx, whatever the content is.
        assertEquals("{\"description\":\"文件类型不支持预览:.docx\",\"status\":\"error\"}",
                text(get("attachment/preview.do?path=" + enc(store("d.docx", xlsx())))));
        String xlsx = store("b.xlsx", xlsx());
        assertEquals("文件类型不支持预览:.xlsx", desc(get("attachment/preview.do?path=" + enc(xlsx))));
        // With SPREAD_JS_PREVIEW on, an xlsx preview answers the workbook as data in which the
        // sheet name Data appears; the parameter is cleared to null afterwards.
        param("bos_customparameter", "SPREAD_JS_PREVIEW", "true");
        try {
            Map<String, Object> result = json(get("attachment/preview.do?path=" + enc(xlsx)));
            assertEquals("success", result.get("status"));
            assertTrue(JSON.toJSONString(result.get("data")).contains("\"Data\""));
        } finally {
            param("bos_customparameter", "SPREAD_JS_PREVIEW", null);
        }
    }

    static byte[] xlsx() throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            book.createSheet("Data").createRow(0).createCell(0).setCellValue(42);
            book.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void downloadAllZipsStoredAndTempFiles() throws Exception {
        String temp = uploaded(upload("attachment/uploadFile.do", "t.txt", TXT));
        // Four entries: an absolute URL, two nameless entries for two stored PNGs, and a temp-file
        // URL cut to start at tempfile/.
        String fileInfo = JSON.toJSONString(List.of(
                Map.of("url", "http://host/attachment/download.do?path=" + enc(store("a.pdf", PDF)), "name", "合同.pdf"),
                Map.of("url", "attachment/download.do?path=" + enc(store("p.png", PNG)), "name", ""),
                Map.of("url", "attachment/download.do?path=" + enc(store("p.png", PNG)), "name", ""),
                Map.of("url", temp.substring(temp.indexOf("tempfile/")), "name", "temp.txt")));
        HttpResponse<byte[]> r = get("attachment/downloadAll.do?fId=gl_voucher&fileInfo=" + enc(fileInfo));
        // The zip name is 凭证_ plus today's yyyy-MM-dd date. enc writes spaces as +, while the
        // header carries %20.
        assertTrue(r.headers().firstValue("Content-Disposition").get().endsWith(enc("凭证_").replace("+", "%20")
                + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + ".zip"));
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.body()))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName() + ":" + zip.readAllBytes().length);
            }
        }
        // Entry order is not asserted, so the names are sorted. Nameless entries take the stored
        // name, and the second p.png becomes p(1).png.
        names.sort(null);
        assertEquals(List.of("p(1).png:" + PNG.length, "p.png:" + PNG.length, "temp.txt:" + TXT.length, "合同.pdf:" + PDF.length), names);
    }

    @Test
    void mobileUploadFetchesOnlyFromTheMobilePlatformsServer() throws Exception {
        String refused = "附件上传域名校验不通过，系统不允许上传。";
        // A URL on this host is refused before any fetch is made.
        assertEquals(refused, desc(mobile(kd.bos.host.WebKit.base() + "attachment/m.txt")));
        String old = param("83bfebc8000037ac", "yzjurl", "https://127.0.0.1:1");
        try {
            // The same host on port 10 instead of the configured port 1 is still refused, so the
            // port is part of the check.
            assertEquals(refused, desc(mobile("https://127.0.0.1:10/m.txt")));
            // the configured server passes the check; nothing answers there
            assertEquals("文件上传失败，请查日志分析。", desc(mobile("http://127.0.0.1:1/m.txt")));
        } finally {
            param("83bfebc8000037ac", "yzjurl", old);
        }
    }

    static HttpResponse<byte[]> mobile(String url) throws Exception {
        // files is a JSON array of downloadUrl and fileName, URL-encoded into the query.
        return get("attachment/uploadFile.do?type=mobile&appId=A1GL&fId=gl_voucher&files="
                + enc("[{\"downloadUrl\":\"" + url + "\",\"fileName\":\"m.txt\"}]"));
    }

    @Test
    void removeDeletesTheFileAndItsBillMapping() throws Exception {
        String path = store("r.pdf", PDF);
        kd.bos.mservice.attachment.AttachmentInfo info = new kd.bos.mservice.attachment.AttachmentInfo();
        info.setDownloadUrl("attachment/download.do?path=" + enc(path));
        info.setEntityNum("gl_voucher");
        info.setBillPkId("1");
        // Writes the mapping row, so the test can then see remove delete it.
        kd.bos.attachment.util.BillFileMappingWriter.syncWriteFileBillMapping(List.of(info));
        kd.bos.orm.query.QFilter[] byPath = {new kd.bos.orm.query.QFilter("path", "=", path)};
        assertTrue(QueryServiceHelper.exists("bos_bill_file_mapping", byPath));
        assertEquals("{\"status\":\"success\"}", text(get("attachment/remove.do?path=" + enc(path))));
        assertFalse(FileServiceFactory.getAttachmentFileService().exists(path));
        assertFalse(QueryServiceHelper.exists("bos_bill_file_mapping", byPath));
        // removeExcelPreview answers success for id 1 and refuses a request without an id.
        assertEquals("{\"status\":\"success\"}", text(get("attachment/removeExcelPreview.do?id=1")));
        assertEquals("the param(id) can not be null!", desc(get("attachment/removeExcelPreview.do")));
    }
}

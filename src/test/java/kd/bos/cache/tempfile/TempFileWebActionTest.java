/*
 * Drives the temp file actions over HTTP: a PDF uploaded through the attachment action is
 * downloaded, printed inline, spent as a one-time link, written by testPut and removed, and bad
 * requests are checked for their JSON error answers.
 */
package kd.bos.cache.tempfile;

import static kd.bos.host.WebKit.get;
import static kd.bos.host.WebKit.text;
import static kd.bos.host.WebKit.upload;
import static kd.bos.host.WebKit.uploaded;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;

class TempFileWebActionTest {

    private static final byte[] PDF = kd.bos.host.WebKit.PDF;

    @Test
    void tempFilesDownloadPrintAndOneTimeLinks() throws Exception {
        String url = uploaded(upload("attachment/uploadFile.do", "t.pdf", PDF));
        // Keeps the URL from tempfile/ on, relative as the other get calls are.
        url = url.substring(url.indexOf("tempfile/"));
        HttpResponse<byte[]> r = get(url, "User-Agent", "Mozilla/5.0 Firefox/120.0");
        assertArrayEquals(PDF, r.body());
        // For a Firefox agent the download names the file in an encoded word, not in plain quotes
        // as print does below.
        assertEquals("attachment;filename==?UTF-8?B?dC5wZGY=?=", r.headers().firstValue("Content-Disposition").get());
        r = get(url.replace("download.do", "print.do"));
        assertArrayEquals(PDF, r.body());
        assertEquals("application/pdf", r.headers().firstValue("Content-Type").get());
        assertTrue(r.headers().firstValue("Content-Disposition").get().startsWith("inline; filename=\"t.pdf\""));
        // An id with no stored file answers File NotFound.
        assertEquals("{\"success\":\"false\",\"errorCode\":\"File NotFound\"}", text(get("tempfile/download.do?configKey=tempfile&id=gone")));
        // A print request without any id is refused as NO Permission!, not as a missing file.
        assertEquals("{\"success\":\"false\",\"errorCode\":\"NO Permission!\"}", text(get("tempfile/print.do?configKey=tempfile")));
        // a one-time link: the first download spends it
        String id = url.substring(url.indexOf("id=") + 3);
        // Seeding this entry for the id is what makes the next download the link's last: the
        // following one answers Invalid Path.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("").put("is_Lose_Efficacy" + id, "false");
        assertArrayEquals(PDF, get(url).body());
        assertEquals("{\"errorCode\":\"Invalid Path!\",\"description\":\"文件下载链接失效!\",\"status\":\"error\"}", text(get(url)));
        String put = text(get("tempfile/testPut.do?content=hello&filename=h.txt"));
        assertTrue(put.startsWith("{'success':'true';'url':tempfile/download.do?configKey=tempfile&id="), put);
        // The URL in the testPut answer ends one character before the answer does, so that last
        // character is dropped.
        assertEquals("hello", text(get(put.substring(put.indexOf("tempfile/"), put.length() - 1))));
        // Remove answers success even with no id given.
        assertEquals("{\"status\":\"success\"}", text(get("tempfile/remove.do")));
    }
}

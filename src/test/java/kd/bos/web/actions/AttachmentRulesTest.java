/*
 * Checks the attachment download rules through HTTP calls against the running host. A PDF is
 * uploaded and mapped to a voucher bill. Download paths are then collapsed, decoded and checked. A
 * report-export permission record held in the distributed cache decides what one user may fetch.
 * An hourly download limit is counted per user. prop and param give back the previous value, so
 * each finally block can restore the setting it changed.
 */
package kd.bos.web.actions;

import static kd.bos.host.WebKit.PDF;
import static kd.bos.host.WebKit.enc;
import static kd.bos.host.WebKit.get;
import static kd.bos.host.WebKit.param;
import static kd.bos.host.WebKit.prop;
import static kd.bos.host.WebKit.text;
import static kd.bos.host.WebKit.upload;
import static kd.bos.host.WebKit.uploaded;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.cache.CacheFactory;
import kd.bos.mservice.attachment.AttachmentInfo;

class AttachmentRulesTest {

    /**
     * The JSON body that each refused request is compared against, character for character.
     */
    private static final String NO_PERMISSION = "{\"errorCode\":\"NO Permission!\",\"description\":\"无访问权限!\",\"status\":\"error\"}";

    @Test
    void reportExportPathsAreCollapsedDecodedCheckedAndPermittedByTheirItem() throws Exception {
        String path = uploaded(upload("attachment/upload.do", "r.pdf", PDF));
        AttachmentInfo info = new AttachmentInfo();
        info.setDownloadUrl(path);
        info.setEntityNum("gl_voucher");
        // Mapping the uploaded path to gl_voucher makes the later permission checks look at the
        // voucher's items.
        BillFileMappingWriter.syncWriteFileBillMapping(List.of(info));
        // A bare "/" path is refused while r1 has no report permission record yet.
        assertEquals(NO_PERMISSION, text(get("attachment/download.do?attachId=r1&path=%2F")));
        // doubled slashes are collapsed and the path is decoded once more
        assertArrayEquals(PDF, get("attachment/download.do?attachId=r1&path=" + enc(enc(path.replace("/", "//")))).body());
        // A path that climbs out of the tenant with ".." gets the invalid-path error instead of a
        // file.
        assertEquals("{\"errorCode\":\"Invalid Path!\",\"description\":\"非法的文件路径。\",\"status\":\"error\"}",
                text(get("attachment/download.do?attachId=r1&path=" + enc("/tenant01/../etc/passwd"))));
        // The key is "ReportExportPermission:" followed by the attachId, so only r1 is given this
        // permission item.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("")
                .put("ReportExportPermission:r1", "{\"permissionItemId\":\"2NJ5VA7D2ONF\"}");
        String user = prop("context.userId", "1002");
        try {
            // user 1002 may only preview the voucher's files: the report's item is preview, the default is download
            assertArrayEquals(PDF, get("attachment/download.do?attachId=r1&path=" + enc(path)).body());
            assertEquals(NO_PERMISSION, text(get("attachment/download.do?attachId=r2&path=" + enc(path))));
            assertEquals(NO_PERMISSION, text(get("attachment/download.do?path=" + enc(path))));
            assertEquals(NO_PERMISSION, text(get("attachment/remove.do?path=" + enc(path))));
        } finally {
            prop("context.userId", user);
        }
    }

    @Test
    void requestsOverTheRateLimitAreRefused() throws Exception {
        String path = enc(uploaded(upload("attachment/upload.do", "l.pdf", PDF)));
        // With hourlimit 2 each user may fetch twice, and the third request gets the tip instead
        // of bytes.
        String old = param("bos_publicparametertpl", "downloadlimit", "{\"hourlimit\":\"2\"}");
        String user = prop("context.userId", "1003");
        try {
            assertArrayEquals(PDF, get("attachment/download.do?path=" + path).body());
            assertArrayEquals(PDF, get("attachment/download.do?path=" + path).body());
            String tip = text(get("attachment/download.do?path=" + path));
            // The tip embeds the parameter's JSON as an escaped string, hence the backslashed
            // quotes.
            assertTrue(tip.contains("下载次数超过限制{\\\"hourlimit\\\":\\\"2\\\"}"), tip);
            // downloadAll is refused with the same tip, so it shares the user's limit with
            // download.
            assertEquals(text(get("attachment/downloadAll.do?fileInfo=[]")), tip);
            // Another user starts with a fresh count.
            prop("context.userId", "1004");
            assertArrayEquals(PDF, get("attachment/download.do?path=" + path).body());
        } finally {
            param("bos_publicparametertpl", "downloadlimit", old);
            prop("context.userId", user);
        }
    }
}

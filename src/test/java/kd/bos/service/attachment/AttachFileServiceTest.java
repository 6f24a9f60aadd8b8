package kd.bos.service.attachment;

import static kd.bos.host.WebKit.PDF;
import static kd.bos.host.WebKit.enc;
import static kd.bos.host.WebKit.get;
import static kd.bos.host.WebKit.prop;
import static kd.bos.host.WebKit.text;
import static kd.bos.host.WebKit.upload;
import static kd.bos.host.WebKit.uploaded;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class AttachFileServiceTest {

    private static List<Object> record(String number) {
        return DB.query(DBRoute.base, "SELECT fpath, fsize, fidentify, fname FROM t_bas_attachcenter WHERE fnumber = ?",
                new Object[] {number}, rs -> rs.next() ? List.of(rs.getString(1), rs.getLong(2), rs.getString(3), rs.getString(4)) : List.of());
    }

    @Test
    void attachmentCentreRecordsUploadsAndKeepsSharedFilesUntilTheLastReference() throws Exception {
        String[] old = {prop("enable_attachment_center", "true"), prop("attachment.path.encrypt", "true")};
        try {
            String number = uploaded(upload("attachment/upload.do", "c.pdf", PDF));
            assertTrue(number.matches("\\w{32}"), number);
            List<Object> rec = record(number);
            assertTrue(rec.get(0).toString().endsWith("/c.pdf"));
            assertEquals(List.of((long) PDF.length, DigestUtils.md5Hex(PDF), "c.pdf"), rec.subList(1, 4));
            assertArrayEquals(PDF, get("attachment/download.do?path=" + number).body());
            prop("attachment.path.encrypt", null);
            prop("attachment.upload.withurl", "true");
            String path = uploaded(upload("attachment/upload.do", "s.pdf", PDF, "path", "/tenant01/shared/s.pdf"));
            assertEquals(path, uploaded(upload("attachment/upload.do", "s.pdf", PDF, "path", path)));
            get("attachment/remove.do?path=" + enc(path));
            assertArrayEquals(PDF, get("attachment/download.do?path=" + enc(path)).body());
            get("attachment/remove.do?path=" + enc(path));
            assertEquals("附件不存在！", text(get("attachment/download.do?path=" + enc(path))));
        } finally {
            prop("enable_attachment_center", old[0]);
            prop("attachment.path.encrypt", old[1]);
            prop("attachment.upload.withurl", null);
        }
    }
}

package kd.bos.service.attachment;

import static kd.bos.host.WebKit.PDF;
import static kd.bos.host.WebKit.enc;
import static kd.bos.host.WebKit.get;
import static kd.bos.host.WebKit.param;
import static kd.bos.host.WebKit.upload;
import static kd.bos.host.WebKit.uploaded;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.events.attach.manager.AttachOpEvent;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentModel;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.FieldType;

class AttachmentManagerServiceTest {

    /** A manager plug-in as an app registers it in the parameter managerservice. */
    public static class Plugin {
        static final List<String> AFTER = new ArrayList<>();

        public List<AttachmentInfo> checkAttachPerm(List<AttachmentInfo> infos) {
            return infos.stream().filter(i -> !i.getFileName().startsWith("secret")).collect(Collectors.toList());
        }

        public AttachOpEvent checkOpRight(AttachOpEvent event) {
            event.setCancel(event.getOpType() == AttachmentOpType.Delete);
            event.setCancelMsg("locked");
            return event;
        }

        public void afterDoOperation(AttachOpEvent event) {
            AFTER.add(event.getOpType() + ":" + event.getInfos().size());
        }
    }

    /** The newest op log row, waiting a little for the one a download writes after its answer. */
    private static List<Object> lastLog(String fileName) throws InterruptedException {
        for (int i = 0; i < 40 && !fileName.equals(lastLog().get(0)); i++) {
            Thread.sleep(50);
        }
        return lastLog();
    }

    private static List<Object> lastLog() {
        return DB.query(DBRoute.base, "SELECT filename, fileext, optype, bizobj, bizobjname, username, orgname, billno, "
                + "filelocation, url, description FROM bos_attachment_oplog ORDER BY id DESC", rs -> {
                    List<Object> row = new ArrayList<>();
                    boolean found = rs.next();
                    for (int i = 1; i <= 11; i++) {
                        row.add(found ? rs.getString(i) : null);
                    }
                    return row;
                });
    }

    @Test
    void downloadsAreLoggedAndTheRegisteredPluginIsAsked() throws Exception {
        String path = uploaded(upload("attachment/upload.do", "log.pdf", PDF));
        get("attachment/download.do?fId=gl_voucher&path=" + enc(path));
        assertEquals(List.of("log.pdf", "pdf", "7", "gl_voucher", "凭证", "zhangsan", "测试组织", "空", "fileserver", path,
                "通过链接下载附件"), lastLog("log.pdf"));
        // a failed download goes to the app log
        get("attachment/download.do?fId=gl_voucher&path=" + enc("/tenant01/none.pdf"));
        assertEquals("下载文件none.pdf失败", DB.query(DBRoute.log, "SELECT opdescription FROM bos_applog ORDER BY id DESC",
                rs -> rs.next() ? rs.getString(1) : null));

        AttachmentManagerService service = new AttachmentManagerService();
        AttachmentModel model = new AttachmentModel();
        model.setName("gl_voucher");
        model.setKey("attachmentpanel");
        model.setBillno("PZ-0088");
        model.setFieldType(FieldType.AttachmentPanel);
        model.setWeb(true);
        List attachs = List.of(
                Map.of("attPkId", 7L, "type", "pdf", "name", "open.pdf", "size", 9, "url", "attachment/download.do?path=" + enc(path),
                        "billPkId", "11", "uploadTime", 1767225600000L),
                "attachment/download.do?path=" + enc("/tenant01/secret.pdf"));
        List<AttachmentInfo> infos = service.packageAttachmentInfo(attachs, model);
        assertEquals("attachment/preview.do?path=" + enc(path), infos.get(0).getPreviewUrl());
        assertEquals(9L, infos.get(0).getFileSize());
        assertEquals(new Date(1767225600000L), infos.get(0).getCreateTime());
        assertEquals(List.of("open.pdf", "secret.pdf"), infos.stream().map(AttachmentInfo::getFileName).collect(Collectors.toList()));
        assertEquals(2, service.beforeSendData(infos).size());
        assertEquals(Map.of("enable", true), service.beforeDoOperation(infos, AttachmentOpType.Delete));
        String old = param("bos_publicparametertpl", "managerservice",
                "{\"factoryqualifiedprefix\":\"kd.bos.service.attachment\",\"appid\":\"bos\",\"servicename\":\"AttachmentManagerServiceTest$Plugin\"}");
        try {
            assertEquals(List.of("open.pdf"), service.beforeSendData(infos).stream().map(AttachmentInfo::getFileName).collect(Collectors.toList()));
            assertEquals(Map.of("enable", false, "cancleMsg", "locked"), service.beforeDoOperation(infos, AttachmentOpType.Delete));
            assertEquals(Map.of("enable", true), service.beforeDoOperation(infos, AttachmentOpType.Download));
            service.afterDoOperation(infos.subList(0, 1), AttachmentOpType.Rename);
            assertEquals(List.of("Rename:1"), Plugin.AFTER);
            List<Object> log = lastLog();
            assertEquals("重命名为open.pdf", log.get(10));
            assertEquals("PZ-0088", log.get(7));
        } finally {
            param("bos_publicparametertpl", "managerservice", old);
        }
        // beforeSendData wrote the bill mapping of the attachments
        assertEquals(1, (int) DB.query(DBRoute.base, "SELECT COUNT(*) FROM bos_bill_file_mapping WHERE path = ? AND billpkid = '11'",
                new Object[] {path}, rs -> rs.next() ? rs.getInt(1) : 0));
    }
}

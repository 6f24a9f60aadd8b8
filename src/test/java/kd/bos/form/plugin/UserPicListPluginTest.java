package kd.bos.form.plugin;

import static kd.bos.host.HostKit.forms;
import static kd.bos.host.HostKit.run;
import static kd.bos.host.WebKit.PNG;
import static kd.bos.host.WebKit.get;
import static kd.bos.host.WebKit.prop;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.WebKit;

class UserPicListPluginTest {

    static final FileService IMAGES = FileServiceFactory.getImageFileService();

    @BeforeAll
    static void imageFileServer() throws Exception {
        prop("image.fileserver", WebKit.base() + "imagefileserver/");
    }

    /** Gives users 1001 and 1002 a new avatar of that name, each in a folder of its own; answers their paths. */
    static String[] avatars(String name) {
        String[] paths = new String[2];
        for (int i = 0; i < 2; i++) {
            paths[i] = "/tenant01/1001/test/" + UUID.randomUUID().toString().replace("-", "") + "/" + name;
            IMAGES.upload(new FileItem(name, paths[i], new ByteArrayInputStream(PNG)));
            DB.update(DBRoute.base, "UPDATE bos_user SET picturefield = ? WHERE id = ?", new Object[] {paths[i], 1001 + i});
        }
        return paths;
    }

    /** Runs the toolbar item on both users; checks the answer, the new files and that the old are gone. */
    static void check(String item, String answer, String[] old, String prefix, boolean encoded) throws Exception {
        List<String> lines = run(forms(), "open bos_user", "select 1001,1002", "item toolbarap " + item);
        assertTrue(lines.contains("success: " + answer), lines.toString());
        for (int i = 0; i < 2; i++) {
            String now = DB.query(DBRoute.base, "SELECT picturefield FROM bos_user WHERE id = ?", new Object[] {1001 + i},
                    rs -> rs.next() ? rs.getString(1) : null);
            assertTrue(now.matches(old[i].substring(0, old[i].lastIndexOf('/')) + "/" + prefix + "\\w{8}\\.png"), now);
            assertFalse(IMAGES.exists(old[i]));
            assertArrayEquals(PNG, IMAGES.getInputStream(now).readAllBytes());
            assertEquals(encoded, !Arrays.equals(PNG, get("imagefileserver" + now).body()));
        }
    }

    @Test
    void encryptAllStoresTheAvatarsAgainEncoded() throws Exception {
        check("encryptall", "加密成功，加密条数：2", avatars("a.png"), "kdimg", true);
        // the image file server answers the stored file also when images go through the attachment centre
        String centre = prop("enable_attachment_center", "true");
        try {
            check("encryptall", "加密成功，加密条数：2", avatars("b.png"), "kdimg", true);
        } finally {
            prop("enable_attachment_center", centre);
        }
        // a user without an avatar is passed over
        DB.update(DBRoute.base, "MERGE INTO bos_user (id, number, name) VALUES (?, ?, ?)", new Object[] {1003, "wangwu", "王五"});
        assertTrue(run(forms(), "open bos_user", "item toolbarap encryptall").contains("success: 暂无需要加密的人员头像。"));
    }

    @Test
    void reuploadAllStoresEncodedAvatarsAgainPlain() throws Exception {
        check("reuploadall", "重新上传成功，成功条数：2", avatars("kdimga.png"), "", false);
        assertTrue(run(forms(), "open bos_user", "item toolbarap reuploadall").contains("success: 暂无需要重新上传的人员加密头像。"));
    }
}

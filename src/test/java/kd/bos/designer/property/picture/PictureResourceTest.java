/*
 * Drives the picture-resource pages end to end: each test feeds command strings to a FormsHost
 * through HostKit.run, checks the lines the host prints, and then confirms the effect in the
 * database with QueryServiceHelper or raw DB queries. The isv.id system property decides whose
 * resources are listed and where imports land. Setting it to an empty string makes a test act as
 * the vendor, and the @AfterEach hook removes it again. Small helpers build inputs and read
 * outputs: script fetches a generated SQL script from the temp-file cache, zip writes an archive
 * of tiny PNGs and returns the upload command for it, and picture reads a saved row back by its
 * url. Tests that add rows, create categories or rename a table undo this in finally blocks, so
 * the seeded rows that later tests count on stay as they were.
 */
package kd.bos.designer.property.picture;

import static kd.bos.host.HostKit.line;
import static kd.bos.host.HostKit.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.property.picture.common.PictureResourceKit;
import kd.bos.host.FormsHost;
import kd.bos.host.HostKit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Picture resources driven through the forms host, on the sample of db/002.sql. */
class PictureResourceTest {

    /**
     * Removes the property entirely rather than resetting it to empty, so a test that switched to
     * the vendor cannot leave the next test running as the vendor.
     */
    @AfterEach
    void defaultIsv() {
        System.clearProperty("isv.id");
    }

    /**
     * Turns the host's output into the text of the generated script: it takes the "open url" line,
     * strips the prefix to get the cache key, and reads that temp file as UTF-8.
     */
    static String script(List<String> lines) throws IOException {
        // Example: a line "open url abc" yields the key "abc"; this relies on the script being
        // opened as a URL in the output.
        String url = line(lines, "open url ").substring("open url ".length());
        // The try-with-resources closes the cache stream once the bytes are read.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void listShowsTheIsvsResourcesAndGeneratesTheirScript() throws IOException {
        FormsHost host = HostKit.forms();
        // As the default ISV, the list shows the ISV's row 4009 but hides row 4001, which only the
        // vendor sees further down.
        List<String> own = run(host, "open ide_picresourcelist");
        assertTrue(own.stream().anyMatch(l -> l.contains("id=4009")) && own.stream().noneMatch(l -> l.contains("id=4001")));
        // Generating with no row selected yields only the selection tip and no script.
        assertEquals(List.of("tip: 请选中一行再进行操作。"), run(host, "item toolbarap bargensql"));
        // Selects two rows first, so the generated script covers both and comes back as an "open
        // url" line.
        String sql = script(run(host, "select 4009,4010", "item toolbarap bargensql"));
        // the ISV's own category first, then each row with the format and path it was saved with
        assertTrue(sql.indexOf("'icons.isvdemo' , 'isvdemo'") < sql.indexOf("(4009 , 'isvdemo' , 'isvdemo_spring'"), sql);
        // The background row keeps its stored type, format, path, timestamp and category 3112 in
        // the generated insert.
        assertTrue(sql.contains("'image' , 'png' , '/images/pc/bg/' , {ts'2023-03-01 09:00:00'} , 3112 );"), sql);
        // The multilingual part of the insert carries the zh_CN name twice.
        assertTrue(sql.contains("'zh_CN','铃铛' , '铃铛' );"), sql);
        // Batch import opens the import form modally with the batchinput callback; only the first
        // output line is compared.
        assertEquals(List.of("show form ide_importresource Modal callback batchinput params {}"),
                run(host, "item toolbarap barbatchimport").subList(0, 1));
        // Closing the list is expected to report the ISV's two picture rows.
        assertTrue(run(host, "close").contains("list ide_pictureresediter: 2 rows"));

        // An empty isv.id switches to the vendor view. Row 4091 is inserted with no isv, and its
        // name holds a quote, written as two quotes in SQL.
        System.setProperty("isv.id", "");
        DB.update(DBRoute.base, "INSERT INTO ide_pictureresediter (id, fname, fpath, furl0) VALUES (4091, 'it''s', '/x/', '/x/a.png')", null);
        try {
            // A fresh host is used so that no state from the ISV session carries over.
            List<String> vendor = run(HostKit.forms(), "open ide_picresourcelist", "select 4001,4091", "item toolbarap bargensql");
            sql = script(vendor);
            // The vendor's script has no category inserts and leaves out row 4091, even though
            // that row was selected.
            assertFalse(sql.contains("t_bas_resourcecategory") || sql.contains("4091"), sql);
            assertTrue(sql.contains("'' , '/images/pc/common/logo.png' , '/images/pc/common/logo.png'"), sql);
            // In the vendor view the ISV's row 4009 no longer appears in the list.
            assertTrue(run(HostKit.forms(), "open ide_picresourcelist").stream().noneMatch(l -> l.contains("id=4009")));
        } finally {
            // Runs even when an assertion above fails, so row 4091 never leaks into other tests.
            DB.update(DBRoute.base, "DELETE FROM ide_pictureresediter WHERE id = 4091", null);
        }
    }

    /** Uploads a zip of small PNG pictures under those names. */
    static String zip(Path dir, String name, String... entries) throws IOException {
        // Writes each entry as a 2x2 RGB PNG. The archive is closed before the command is
        // returned, so the file is complete when the host reads it.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(dir.resolve(name)))) {
            for (String e : entries) {
                z.putNextEntry(new ZipEntry(e));
                // ImageIO.write leaves the zip stream open, so the next putNextEntry can follow.
                ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", z);
            }
        }
        // Returns the host command for uploading to the attachment panel, not the path itself.
        return "upload attachmentpanelap " + dir.resolve(name);
    }

    /**
     * Looks up the single picture row with this furl0. It also returns the category's long number
     * and the number of its parent, so a test can check which category tree the picture landed in.
     */
    static DynamicObject picture(String url) {
        return QueryServiceHelper.queryOne("ide_pictureresediter", "fname, fpath, ftype, categoryid, categoryid.longnumber, "
                + "categoryid.parent.number", new QFilter[] {new QFilter("furl0", "=", url)});
    }

    @Test
    void importChecksTheZipLayoutAndSavesThePicturesInTheirCategories(@TempDir Path dir) throws Exception {
        try {
            FormsHost host = HostKit.forms();
            // Opening the import form from the list makes the import return its result to that
            // list.
            run(host, "open ide_picresourcelist", "item toolbarap barbatchimport");
            // The archive's top folder is docs, so neither icons nor images is at the root and the
            // whole zip is refused.
            assertEquals(List.of("error: 压缩包的根目录下必须存在名称icons或images的目录!"), run(host, zip(dir, "a.zip", "docs/images/a.png"), "click btnok"));
            // Mixes a picture in a subfolder, an existing icon and a non-picture entry named
            // readme; the import still succeeds.
            List<String> done = run(host, zip(dir, "isv.zip", "images/sub/welcome.png", "icons/bell.png", "readme"), "click btnok");
            // The first line is the JSON message handed back to the parent list.
            assertEquals("return to parent: {\"message\":\"导入资源成功。\",\"successful\":true}", done.get(0));
            // bell.png was there already; welcome.png goes to a new category of the ISV under the pictures
            assertTrue(done.contains("list ide_pictureresediter: 3 rows"), done.toString());
            // The sub folder is dropped: welcome.png is saved under the ISV's globalimgs images
            // path.
            DynamicObject welcome = picture("/isv/isvdemo/globalimgs/images/welcome.png");
            // The category id is generated, so it is read from the row itself. Only its long
            // number and parent are fixed.
            assertEquals("ide_pictureresediter{fname=welcome, fpath=/isv/isvdemo/globalimgs/images/, ftype=image, categoryid="
                    + welcome.get("categoryid") + ", categoryid.longnumber=images.isvdemo, categoryid.parent.number=images}",
                    welcome.toString());
            // The uploaded archive is also recorded under this management-centre key by its file
            // name.
            assertTrue(ImportPicResourcePlugin.getMcData("_tenant_login_config_resoure").contains("\"name\":\"isv.zip\""));
            // Reads the stored path of the uploaded zip; the file must really exist on disk.
            String stored = DB.query(DBRoute.base, "SELECT fstoredpath FROM t_mc_webclientfile WHERE fname = 'isv.zip'", null,
                    rs -> rs.next() ? rs.getString(1) : null);
            assertTrue(Files.exists(Path.of(stored)));

            // The vendor imports under stricter rules on picture paths.
            System.setProperty("isv.id", "");
            FormsHost vendor = HostKit.forms();
            run(vendor, "open ide_importresource");
            String refused = "error: 压缩包中存在图片的路径不符合规范";
            // A root folder other than icons or images makes the whole archive fail, even though
            // one entry is valid.
            assertTrue(run(vendor, zip(dir, "b.zip", "images/pc/a.png", "pictures/b.png"), "click btnok").get(0).startsWith(refused));
            // A dot in a folder name breaks the path rule, as pathRules also shows.
            assertTrue(run(vendor, zip(dir, "c.zip", "icons/pc/tool.bar/a.png"), "click btnok").get(0).startsWith(refused));
            // A picture at the archive's root fails with a different message, about reading the
            // archive from the cache.
            assertTrue(run(vendor, zip(dir, "d.zip", "a.png"), "click btnok").get(0).startsWith("error message (无法从缓存中获取压缩包"));
            run(vendor, zip(dir, "e.zip", "icons/pc/toolbar/print.png", "images/pc/newfolder/moon.png"), "click btnok");
            // print.png goes into the existing category 3212. Its path is stored without the
            // leading slash and its name keeps the extension.
            DynamicObject print = picture("/icons/pc/toolbar/print.png");
            assertEquals("print.png|icons/pc/toolbar|icon|3212", String.join("|", print.getString("fname"), print.getString("fpath"),
                    print.getString("ftype"), print.getString("categoryid")));
            // A folder that matches no category is saved with no category at all.
            assertEquals(null, picture("/images/pc/newfolder/moon.png").get("categoryid"));
        } finally {
            // Deletes the imported rows, on the assumption that their ids are above 5000, and
            // removes the category created for welcome.png.
            DB.update(DBRoute.base, "DELETE FROM ide_pictureresediter WHERE id > 5000", null);
            DB.update(DBRoute.base, "DELETE FROM bos_resourcecategory WHERE longnumber = 'images.isvdemo'", null);
        }
    }

    @Test
    void importStopsWhenTheUploadToTheManagementCentreFails(@TempDir Path dir) throws IOException {
        // Renaming the management-centre file table makes recording the uploaded zip fail; the
        // finally block renames it back.
        DB.update(DBRoute.base, "ALTER TABLE t_mc_webclientfile RENAME TO t_mc_webclientfile_x", null);
        try {
            FormsHost host = HostKit.forms();
            run(host, "open ide_importresource");
            List<String> failed = run(host, zip(dir, "f.zip", "images/f.png"), "click btnok");
            // The failure surfaces as an error message that names the upload to the management
            // centre.
            assertTrue(line(failed, "error message").startsWith("error message (上传到管理中心失败)"));
            // No line returns to a parent, so the import is not reported as done.
            assertTrue(failed.stream().noneMatch(l -> l.startsWith("return to parent")), failed.toString());
        } finally {
            DB.update(DBRoute.base, "ALTER TABLE t_mc_webclientfile_x RENAME TO t_mc_webclientfile", null);
        }
    }

    @Test
    void editorTakesThePathOfTheCategoryChecksItAndSaves() {
        FormsHost host = HostKit.forms();
        // The path and url fields start disabled, so they are filled from the chosen category.
        assertTrue(run(host, "open ide_pictureresediter").contains("disabled: fpath, furl0"));
        // Choosing category 3212 fills fpath, and the field passes the path check; the passed tip
        // repeats the allowed characters.
        assertTrue(run(host, "set categoryid 3212").contains("field tip fpath passed: 仅支持英文字符、数字、-、_、空格和/"));
        // A '#' in the path fails the character rule and shows the same text as an error tip.
        assertEquals(List.of("field tip fpath: 仅支持英文字符、数字、-、_、空格和/"), run(host, "set fpath /icons/pc/tool#bar/"));
        // Saving while fpath is invalid is cancelled.
        assertEquals("operation save cancelled", line(run(host, "set ffilename copy", "set fformat png", "op save"), "operation"));
        // The characters are valid, but the path does not start with icons or images, so the
        // category rule refuses it.
        List<String> other = run(host, "set fpath /others/pc/", "op save");
        assertTrue(line(other, "tip: ").startsWith("tip: 路径错误时提示分类路径格式不符合规范"));
        // With a valid path the save succeeds, and the output line carries the new primary key.
        List<String> saved = run(host, "set fpath /icons/pc/toolbar/", "set fname 复制", "op save");
        String pk = line(saved, "saved ide_pictureresediter ").substring("saved ide_pictureresediter ".length());
        DynamicObject row = QueryServiceHelper.queryOne("ide_pictureresediter", "furl0, categoryid, isv, fname",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(pk))});
        // furl0 is built from path, file name and format: "/icons/pc/toolbar/" + "copy" + ".png".
        // The row is also stamped with the current ISV.
        assertEquals("/icons/pc/toolbar/copy.png|3212|isvdemo|复制", row.getString("furl0") + "|" + row.get("categoryid")
                + "|" + row.get("isv") + "|" + row.getString("fname"));
        // Removes the saved row by its key so the picture counts in other tests stay fixed.
        DB.update(DBRoute.base, "DELETE FROM ide_pictureresediter WHERE id = ?", new Object[] {Long.valueOf(pk)});

        // a stored name with two dots is saved back as it was
        DB.update(DBRoute.base, "INSERT INTO ide_pictureresediter (id, fname, categoryid, fformat, fpath, furl0) VALUES "
                + "(4092, 'a', 3111, 'png', '/images/pc/common/', '/images/pc/common/logo.v2.png')", null);
        try {
            // Opens an existing row from the selector and saves it unchanged through the editor.
            run(HostKit.forms(), "open ide_pictureselector", "row showentry 2", "click btnedit", "op save");
            // The url still has both dots, so saving did not rebuild the name from the part before
            // the first dot.
            assertEquals("/images/pc/common/logo.v2.png", DB.query(DBRoute.base, "SELECT furl0 FROM ide_pictureresediter WHERE id = 4092",
                    null, rs -> rs.next() ? rs.getString(1) : null));
        } finally {
            DB.update(DBRoute.base, "DELETE FROM ide_pictureresediter WHERE id = 4092", null);
        }
    }

    @Test
    void pictureSelectorListsSearchesAndReturnsThePicture() {
        FormsHost host = HostKit.forms();
        // itemId and propertyName come back unchanged in the JSON returned on OK.
        List<String> open = run(host, "open ide_pictureselector itemId=p1 propertyName=picture");
        // The picture tab lists the pc picture categories in order.
        assertTrue(open.contains("Listbox piclistboxap: items [{\"content\":\"通用图片\",\"id\":\"3111\"},{\"content\":\"背景图片\",\"id\":\"3112\"}]"));
        // the ISV's own icon category joins the pc ones
        assertTrue(line(open, "Listbox iconlistboxap").endsWith("{\"content\":\"示例开发商\",\"id\":\"3290\"}]"));
        // Add opens the editor modally in add mode.
        assertTrue(line(run(host, "click btnadd"), "show form").startsWith("show form ide_pictureresediter Modal callback add params"));
        // Selecting category 3112 shows its pictures, with urls made absolute for display.
        assertTrue(run(host, "close", "listbox piclistboxap 3112").contains("  row 1: showentry{id=4009, name=春天, url0=http://127.0.0.1:8090/images/pc/bg/spring.png}"));
        // a search keeps to the selected category of the tab
        assertEquals("Listbox piclistboxap: items [{\"content\":\"通用图片\",\"id\":\"3111\"},{\"content\":\"背景图片\",\"id\":\"3112\"}]",
                line(run(host, "tab tabap pictabpage"), "Listbox"));
        // Search terms are separated by commas, and results stay inside the selected category
        // 3112.
        List<String> found = run(host, "search btnsearch logo,bg");
        assertEquals(List.of("  row 0: showentry{id=4003, name=海边, url0=http://127.0.0.1:8090/images/pc/bg/sea.png}",
                "  row 1: showentry{id=4009, name=春天, url0=http://127.0.0.1:8090/images/pc/bg/spring.png}"),
                found.subList(found.indexOf("update view showentry") + 1, found.size()));
        // A double click previews the picture at that row index.
        assertEquals(List.of("picture view [http://127.0.0.1:8090/images/pc/bg/spring.png] at 1"), run(host, "dblrow showentry 1"));
        // Edit opens the editor in view mode, passing the row id, its category and the "selector"
        // origin.
        assertEquals("show form ide_pictureresediter Modal callback view params {\"id\":4009,\"categoryid\":\"3112\",\"from\":\"selector\"}",
                run(host, "click btnedit").get(0));
        // OK returns the name and the relative url, not the absolute display url.
        assertEquals("return to parent: {\"itemId\":\"p1\",\"propertyName\":\"picture\",\"name\":\"春天\",\"value\":\"/images/pc/bg/spring.png\"}",
                run(host, "close", "click btnok").get(0));

        // A mobile form model switches the picture tab to the mobile categories.
        assertTrue(run(HostKit.forms(), "open ide_pictureselector modelType=MobUserGuideFormModel")
                .contains("Listbox piclistboxap: items [{\"content\":\"移动通用图片\",\"id\":\"3121\"}]"));
        FormsHost icons = HostKit.forms();
        // isPC=false shows mobile icon categories in the icon selector.
        assertTrue(run(icons, "open ide_iconselector isPC=false").contains("Listbox listboxap: items [{\"content\":\"移动通用图标\",\"id\":\"3221\"}]"));
        // A blank search is refused with a message instead of listing everything.
        assertEquals(List.of("message: 请输入标题或标签"), run(icons, "search btnsearch  "));
        // Choosing the first row returns only the icon's relative path.
        assertEquals("return to parent: {\"value\":\"/icons/mobile/common/scan.png\"}", run(icons, "row entryentity 0", "click btnok").get(0));
    }

    @Test
    void pathSelectorReturnsTheAppPathInLowerCase() {
        FormsHost host = HostKit.forms();
        // The cloud tree lists each cloud's path with its name.
        assertTrue(run(host, "open ide_selectpicpath").contains("TreeView cloudtreeview: add node /biz(业务云) with /common/(公共), /FI/(财务云), /HR/(人力云)"));
        // Clicking a cloud loads its apps into the second tree.
        assertTrue(run(host, "tree cloudtreeview /HR/").contains("TreeView apptreeview: add node /HR/(应用) with /HR/hspm/(人事管理), /HR/trm/(培训管理)"));
        // The app path comes back lower-cased: "/HR/hspm/" becomes "/hr/hspm/".
        assertEquals("return to parent: {\"path\":\"/hr/hspm/\",\"name\":\"人事管理\"}", run(host, "tree apptreeview /HR/hspm/", "click btnconfilm").get(0));
        // a cloud clicked after an app returns the cloud's name
        assertEquals("return to parent: {\"path\":\"/fi/\",\"name\":\"财务云\"}", run(HostKit.forms(), "open ide_selectpicpath",
                "tree cloudtreeview /HR/", "tree apptreeview /HR/hspm/", "tree cloudtreeview /FI/", "click btnconfilm").get(0));
    }

    @Test
    void pathRules() {
        // Letters, digits, '-', '_', spaces and '/' pass, and an empty path passes too.
        assertTrue(PictureResourceKit.checkPathValidity("/images/pc/my-bg_2 x/"));
        assertTrue(PictureResourceKit.checkPathValidity(""));
        // A dot or a non-ASCII character fails the character check.
        assertFalse(PictureResourceKit.checkPathValidity("/images/pc/a.b/"));
        assertFalse(PictureResourceKit.checkPathValidity("/images/图片/"));
        // A category path must start with lower-case icons or images, with or without a leading
        // slash.
        assertTrue(PictureResourceKit.checkPathCategoryValidity("icons/a/"));
        assertTrue(PictureResourceKit.checkPathCategoryValidity("/images"));
        assertFalse(PictureResourceKit.checkPathCategoryValidity("/Images/a/"));
        // The folder must be the first segment, so "/isv/images/" and "a/icons/" fail.
        assertFalse(PictureResourceKit.checkPathCategoryValidity("/isv/images/"));
        assertFalse(PictureResourceKit.checkPathCategoryValidity("a/icons/"));
    }
}

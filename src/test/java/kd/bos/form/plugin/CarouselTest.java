package kd.bos.form.plugin;

import static kd.bos.host.HostKit.line;
import static kd.bos.host.HostKit.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.FormsHost;
import kd.bos.host.HostKit;
import kd.bos.url.UrlService;

/** The carousel forms driven through the forms host. */
class CarouselTest {

    @Test
    void picturesAreAddedPreviewedAndRemoved(@TempDir Path dir) throws IOException {
        FormsHost host = HostKit.forms();
        run(host, "open bos_carouselpictures");
        assertTrue(line(run(host, "click carouselfigureap"), "upload dialog imageap").contains("\"multiple\":true"));
        String[] urls = new String[2];
        for (int i = 0; i < 2; i++) {
            File png = dir.resolve("slide" + i + ".png").toFile();
            ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);
            urls[i] = JSON.parseObject(line(run(host, "upload imageap " + png), "uploaded ").substring(9)).getString("url");
        }
        assertEquals("  row 1: entryentity{picturefield=" + urls[1] + "}", line(run(host, "show"), "  row 1"));
        assertEquals(List.of("picture view [" + UrlService.getCheckAuthImageUrl(urls[1]) + "] at 1"),
                run(host, "row entryentity 1", "click buttonpreview"));
        List<String> deleted = run(host, "click buttondelete", "show");
        assertTrue(deleted.contains("entry entryentity: 1 rows") && deleted.contains("  row 0: entryentity{picturefield=" + urls[0] + "}"));
        assertTrue(run(host, "set picturefield null 0", "show").contains("entry entryentity: 0 rows"));
    }

    @Test
    void managerFiltersByCloudAppAndFormAndReplaces() {
        FormsHost host = HostKit.forms();
        List<String> open = run(host, "open bos_carouselfiguremanager");
        assertTrue(open.contains("tree root root(全部) with cloud_C1FI(财务云), cloud_C2HR(人力云)"));
        assertTrue(open.contains("list bos_carouselbase: 5 rows") && open.contains("hidden: btnnew, btnedit, btndel"));
        // a cloud covers its apps' extensions too; an app shows its extension's forms under it
        line(run(host, "tree treeview cloud_C1FI"), "list bos_carouselbase: 4 rows");
        List<String> app = run(host, "tree treeview app_A1GL");
        assertTrue(app.contains("tree node app_A1GL children: E1VOUCHER(凭证), E1ACCOUNT(会计科目), E1GLXBILL(调整凭证)"));
        line(app, "list bos_carouselbase: 3 rows");
        List<String> form = run(host, "tree treeview E1GLXBILL");
        assertTrue(form.contains("list bos_carouselbase: 1 rows") && line(form, "  ").contains("number=CF003"));
        line(run(host, "tree treeview cloud_C2HR"), "list bos_carouselbase: 1 rows");
        line(run(host, "tree treeview root"), "list bos_carouselbase: 5 rows");
        assertEquals(List.of("show form bos_replacecarouselbase Modal params {}"), run(host, "select 104", "item toolbarap btnreplace"));
    }

    @Test
    void pickerReturnsTheSelectedRowOrAsksForOne() {
        FormsHost host = HostKit.forms();
        run(host, "open ide_carouselfigurelist itemId=c1 propertyName=CarouselNumber");
        assertEquals(List.of("tip: 请选择一条数据", "Button btnok: click cancelled"), run(host, "click btnok"));
        List<String> lines = run(host, "select 102", "click btnok");
        assertEquals("return to parent: [{\"itemId\":\"c1\",\"propertyName\":\"CarouselNumber\",\"alias\":\"会计科目轮播图\",\"value\":\"CF002\"}]", lines.get(0));
        assertEquals("closed ide_carouselfigurelist", lines.get(1));
        // a row without a name is returned by its number alone
        DB.update(DBRoute.base, "UPDATE bos_carouselbase SET name = NULL WHERE id = 105", new Object[0]);
        try {
            assertEquals("return to parent: [{\"itemId\":\"c1\",\"propertyName\":\"CarouselNumber\",\"value\":\"CF005\"}]", line(run(host,
                    "open ide_carouselfigurelist itemId=c1 propertyName=CarouselNumber", "select 105", "click btnok"), "return"));
        } finally {
            DB.update(DBRoute.base, "UPDATE bos_carouselbase SET name = '员工档案轮播图' WHERE id = 105", new Object[0]);
        }
    }
}

/*
 * Drives the watermark settings page through a forms host. A tree of clouds, apps and forms
 * chooses which form a setting applies to, and each field change prints which fields are shown or
 * hidden and the preview call sent to the page. TO_VOUCHER is the shared command sequence that
 * opens the page and clicks down to the voucher form. The save and delete test checks the database
 * through rows() and checks that save evicts stale entries from both the local and the distributed
 * cache.
 */
package kd.bos.designer.watermark;

import static kd.bos.host.HostKit.line;
import static kd.bos.host.HostKit.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.FormsHost;
import kd.bos.host.HostKit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The watermark settings page driven through the forms host. */
class WaterMarkPluginTest {

    /**
     * Opens the page and clicks cloud, app and form in turn, which leaves the voucher form as the
     * selected node.
     */
    private static final String[] TO_VOUCHER = {"open bos_watermarksetting", "tree paratree C1FI", "tree paratree A1GL",
            "tree paratree gl_voucher"};

    @Test
    void browseAndSearchTheTree() {
        FormsHost host = HostKit.forms();
        // Only the root with its two clouds is added at first; the levels below load on expand.
        assertTrue(run(host, "open bos_watermarksetting").contains("TreeView paratree: add node rootNode(全部) with C1FI(财务云), C2HR(人力云)"));
        // the disabled app 培训管理 and the report model 科目余额表 are left out; the extension's form joins its master
        assertEquals(List.of("TreeView paratree: add nodes A2HS(人事管理)"), run(host, "expand paratree C2HR"));
        // Expanding C1FI and then A1GL, the run yields only the app's form nodes.
        assertEquals(List.of("TreeView paratree: add nodes gl_voucher(凭证), bd_accountview(会计科目), glext_adjust(调整凭证)"),
                run(host, "expand paratree C1FI", "expand paratree A1GL"));
        // The first search focuses the first matching node and shows its name in the range label.
        List<String> first = run(host, "search searchap 管理");
        line(first, "TreeView paratree: focus node A1AR(应收管理)");
        assertEquals("Label watermarkrange: text 应收管理", line(first, "Label watermarkrange"));
        // Repeating the same search moves on to the next match.
        line(run(host, "search searchap 管理"), "TreeView paratree: focus node A2HS(人事管理)");
        // Once the matches are used up, the search reports that it has finished instead of
        // wrapping around.
        assertEquals(List.of("success: 已经完成搜索。"), run(host, "search searchap 管理"));
        assertEquals(List.of("tip: 未搜索到相关结果。"), run(host, "search searchap 无此项"));
    }

    @Test
    void editShowsFieldsAndPreviewsForTheUser() {
        FormsHost host = HostKit.forms();
        assertEquals("Label watermarkrange: text 凭证", line(run(host, TO_VOUCHER), "Label watermarkrange"));
        // Text type shows the text fields and sends a preview built from sample user data.
        List<String> text = run(host, "set type 1");
        assertEquals("shown: texttype, fontsize, color, globalalpha, applyrange, tipsflex", line(text, "shown"));
        assertTrue(line(text, "invoke livepreview.setWatermarkPreview").contains("\"text\":\"张三1234\",\"textType\":\"3\",\"type\":\"1\""));
        // Changing the text type changes the sample text in the preview.
        assertTrue(line(run(host, "set texttype 4"), "invoke").contains("\"text\":\"张三ZS001\""));
        assertEquals("shown: text", line(run(host, "set texttype 1"), "shown"));
        // Picture type shows the picture field and hides every text field.
        List<String> picture = run(host, "set type 2");
        assertEquals("shown: picture", line(picture, "shown"));
        assertEquals("hidden: texttype, text, fontsize, color", line(picture, "hidden"));
        assertEquals("show form ide_pictureselector Modal callback picture params {}", run(host, "click picture").get(0));
        // Picking a row in the picture selector puts that picture's relative path into the
        // preview.
        assertTrue(line(run(host, "row showentry 1", "click btnok"), "invoke").contains("\"picture\":\"/images/pc/common/logo.png\""));
        run(host, "set type 5");
        assertEquals(List.of("show form ide_plugins Modal callback plugin params {\"value\":[],\"formId\":\"bos_watermarksetting\"}"),
                run(host, "click plugin"));
        // Simulates the plugin dialog returning a list; the page stores that list in its plugin
        // field.
        run(host, "return {\"value\":[{\"ClassName\":\"x.Y\"}]}");
        assertTrue(run(host, "show").contains("field plugin = [{\"ClassName\":\"x.Y\"}]"));
    }

    @Test
    void saveReplacesTheRowAndClearsCachesDeleteAsksFirst() {
        FormsHost host = HostKit.forms();
        run(host, TO_VOUCHER);
        // Cache keys are built from tenant and account joined by '_'.
        String ta = RequestContext.get().getTenantId() + "_" + RequestContext.get().getAccountId();
        LocalMemoryCache local = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(ta, "waterMark", new CacheConfigInfo());
        DistributeSessionlessCache redis = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("");
        // Stale entries are put in both caches so the test can prove that save evicts them.
        local.put("waterMark_" + ta + "_gl_voucher", "old");
        redis.put(ta + "_waterMark", "waterMark_C1FI_A1GL_gl_voucher", "old");
        // Saves once as text type, then changes the text type for a second save.
        run(host, "set type 1", "item toolbarap bar_save", "set texttype 4");
        List<String> saved = run(host, "item toolbarap bar_save");
        assertTrue(saved.contains("success: 保存成功。"));
        assertNull(local.get("waterMark_" + ta + "_gl_voucher"));
        assertNull(redis.get(ta + "_waterMark", "waterMark_C1FI_A1GL_gl_voucher"));
        DynamicObjectCollection rows = rows();
        // The second save replaces the first row rather than adding one, so the voucher has a
        // single row with the latest text type.
        assertEquals(1, rows.size());
        assertEquals("4", rows.get(0).getString("texttype"));

        // Delete first asks for confirmation; answering no keeps the row.
        assertEquals("confirm (OKCancel): 删除该配置后，将无法恢复，确定要删除该配置？", line(run(host, "item toolbarap bar_delete"), "confirm"));
        run(host, "confirm no");
        assertEquals(1, rows().size());
        run(host, "item toolbarap bar_delete");
        assertTrue(run(host, "confirm yes").contains("success: 删除成功。"));
        assertTrue(rows().isEmpty());
    }

    @Test
    void pluginTypePreviewsTheCustomPluginsMark() {
        FormsHost host = HostKit.forms();
        run(host, TO_VOUCHER);
        run(host, "set type 5", "click plugin");
        // Returning a custom plugin class makes the preview use that plugin's text, whose lines
        // are joined by "\n".
        String preview = line(run(host, "return {\"value\":[{\"ClassName\":\"kd.bos.form.testplugin.WaterMarkerCustomPluginTest\"}]}"), "invoke");
        assertTrue(preview.contains("\"text\":\"张三\\n1234\\n君不见黄河之水天上来\""), preview);
        // The plugin also turns on the download watermark flag in the preview.
        assertTrue(preview.contains("\"addDownloadWatermark\":true"), preview);
    }

    /**
     * Returns the object-level watermark rows saved for the voucher form.
     */
    private static DynamicObjectCollection rows() {
        return QueryServiceHelper.query("bos_watermark", "id,texttype",
                new QFilter[] {new QFilter("level", "=", "object"), new QFilter("objectid", "=", "gl_voucher")});
    }
}

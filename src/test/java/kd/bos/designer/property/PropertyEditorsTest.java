/*
 * Runs the designer's status list, upload config and thumbnail parameter dialogs in a form host,
 * feeding them commands and checking the tips, shown rows and the JSON each returns to its parent.
 * Each host keeps its open form between run calls, so later commands in a test act on the state
 * earlier ones left.
 */
package kd.bos.designer.property;

import static kd.bos.host.HostKit.line;
import static kd.bos.host.HostKit.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.FormsHost;
import kd.bos.host.HostKit;
import kd.bos.url.UrlService;

/** The designer's status list, upload config and thumbnail editors. */
class PropertyEditorsTest {

    /**
     * One combined message is shown for every kind of bad thumbnail row: scale, tag form or
     * repeated tag.
     */
    private static final String THUMBS_FAIL = "error: 【缩放比例】值无效,【缩略图标识】不能重复，且只能为字母数字和下划线";

    /**
     * The prefix "return to parent: " is exactly 18 characters, so substring(18) leaves only the
     * JSON; an array answer yields its first object.
     */
    private static JSONObject returned(List<String> lines) {
        Object data = JSON.parse(line(lines, "return to parent: ").substring(18));
        return data instanceof JSONArray ? ((JSONArray) data).getJSONObject(0) : (JSONObject) data;
    }

    @Test
    void statusListFillsCombosTakesAPictureAndReturnsWithItsAlias() {
        FormsHost host = HostKit.forms();
        // A bill with one entry: handler is a user field in the entry, auditdate a date field on
        // the header and remark a text field.
        String context = "[[{\"_Type_\":\"BillEntity\",\"Id\":\"h\"},{\"_Type_\":\"EntryEntity\",\"Id\":\"e\",\"Name\":\"明细\"},"
                + "{\"_Type_\":\"UserField\",\"Key\":\"handler\",\"Name\":\"经办人\",\"ParentId\":\"e\"},"
                + "{\"_Type_\":\"DateTimeField\",\"Key\":\"auditdate\",\"Name\":\"审核日期\"},{\"_Type_\":\"TextField\",\"Key\":\"remark\"}]]";
        List<String> open = run(host, "open ide_statuslist context=" + context);
        // Each combo holds an empty item and only the field of its kind, named by its entity, so
        // remark is offered in neither.
        assertTrue(open.contains("ComboEdit operationerkey: items =, handler=明细.经办人"));
        assertTrue(open.contains("ComboEdit operationdatekey: items =, auditdate=单据头.审核日期"));
        assertEquals("show form ide_pictureselector Modal callback selectImage params {}", run(host, "click statusimage").get(0));
        // Row indices are zero-based: operationerkey is set on the second status, which the return
        // lists at index 1.
        run(host, "row showentry 1", "click btnok", "set operationerkey handler 1");
        JSONObject back = returned(run(host, "click btnok"));
        // With no value given the dialog starts from four default statuses, and the alias joins
        // their names in row order.
        assertEquals("创建,审核中,已审核,重新审核", back.getString("alias"));
        JSONObject first = back.getJSONArray("value").getJSONObject(0);
        assertEquals("/images/pc/common/logo.png", first.getString("statusimage"));
        // Status Ids start at 1 while rows start at 0.
        assertEquals(1, first.getIntValue("Id"));
        assertEquals("handler", back.getJSONArray("value").getJSONObject(1).getString("operationerkey"));
        // a given value replaces the defaults; its picture is shown under the host's address
        run(host, "open ide_statuslist value=[{\"statuskey\":\"X\",\"statusname\":\"草稿\",\"statusimage\":\"images/x.png\"}]");
        List<String> given = run(host, "show");
        // A relative picture path is shown with the host's domain context URL in front of it.
        assertTrue(given.contains("entry entrystatuscontrol: 1 rows") && line(given, "  row 0").contains(
                "statusimage=" + UrlService.getDomainContextUrl() + "images/x.png, statuskey=X, statusname=草稿"));
    }

    @Test
    void statusListRefusesBlankOrRepeatedKeysAndNames() {
        FormsHost host = HostKit.forms();
        run(host, "open ide_statuslist");
        // Each check needs the earlier errors fixed first, as every run keeps the row edits made
        // before it: a repeated key, then a blank key, then a repeated name, then a blank name.
        assertEquals(List.of("tip: 状态值重复！"), run(host, "set statuskey a 1", "click btnok"));
        assertEquals(List.of("tip: 状态值不能为空！"), run(host, "set statuskey null 1", "click btnok"));
        assertEquals(List.of("tip: 状态名称重复！"), run(host, "set statuskey E 1", "set statusname 创建 1", "click btnok"));
        assertEquals(List.of("tip: 状态名称不能为空！"), run(host, "set statusname null 1", "click btnok"));
        // Once row 1 has a unique key and name, confirming succeeds and the new name takes the
        // second place in the alias.
        assertEquals("创建,新建,已审核,重新审核", returned(run(host, "set statusname 新建 1", "click btnok")).getString("alias"));
    }

    @Test
    void uploadConfigReturnsItsUrlParameters() {
        FormsHost host = HostKit.forms();
        run(host, "open ide_uploadconfig itemId=u1 value={\"Multiple\":true,\"Suffix\":\"png\",\"LimitSize\":2048,"
                + "\"Url\":\"image/uploadImage.do?tempstorage=true\",\"TempStorage\":true}");
        JSONObject option = returned(run(host, "click btnok")).getJSONObject("value");
        // The suffix is appended after the query the URL already carries.
        assertEquals("image/uploadImage.do?tempstorage=true&suffix=png", option.getString("Url"));
        assertTrue(option.getBoolean("Multiple") && option.getBoolean("TempStorage") && option.getIntValue("LimitSize") == 2048);
        // an old query is dropped; the parameters follow in the order tempstorage, uncompresspic, suffix
        String[][] cases = {{"a.do"}, {"a.do?suffix=pdf", "set Suffix pdf"},
                {"a.do?uncompresspic=true&suffix=pdf", "set UnCompresspic true", "set Suffix pdf"},
                {"a.do?tempstorage=true&uncompresspic=true", "set TempStorage true", "set UnCompresspic true"}};
        for (String[] c : cases) {
            run(host, "open ide_uploadconfig value={\"Url\":\"a.do?old=1\"}");
            // Only the commands after the expected URL are run.
            run(host, Arrays.copyOfRange(c, 1, c.length));
            assertEquals(c[0], returned(run(host, "click btnok")).getJSONObject("value").getString("Url"));
        }
    }

    @Test
    void thumbnailParametersAreCheckedAndReturned() {
        FormsHost host = HostKit.forms();
        // Each toolbar click adds a row, giving row 0 (0.5, small) and row 1 (tag big).
        run(host, "open ide_thumbnailsparam propertyName=ThumbnailsParam", "item advcontoolbarap advconbaritemap",
                "item advcontoolbarap advconbaritemap", "set scale 0.5 0", "set thumbnailstag small 0", "set thumbnailstag big 1");
        // Row 1 is reset to a valid scale 1 and tag big before each bad edit, so only that edit
        // can fail: scales 0 and 1.01 are refused while 0.5 and 1 pass, a hyphen is refused and
        // small repeats row 0.
        for (String bad : new String[] {"set scale 0 1", "set scale 1.01 1", "set thumbnailstag big-1 1", "set thumbnailstag small 1"}) {
            run(host, "set scale 1 1", "set thumbnailstag big 1");
            assertEquals(List.of(THUMBS_FAIL), run(host, bad, "click btnconfirm"), bad);
        }
        // An underscore is accepted; the scales come back as strings in row order, and the dialog
        // closes after returning.
        List<String> ok = run(host, "set thumbnailstag big_1 1", "click btnconfirm");
        assertEquals("[{\"scale\":\"0.5\",\"thumbnailsTag\":\"small\"},{\"scale\":\"1\",\"thumbnailsTag\":\"big_1\"}]",
                returned(ok).getJSONArray("value").toJSONString());
        assertEquals("closed ide_thumbnailsparam", ok.get(1));
        // the saved parameters open read-only
        List<String> saved = run(host, "open ide_thumbnailsparam context=[[{\"ThumbnailsParam\":[{\"thumbnailsTag\":\"s\",\"scale\":\"0.5\"}]}]]");
        // Opened with saved parameters, the dialog hides its confirm and toolbar buttons and locks
        // the scale of every row.
        assertTrue(saved.contains("hidden: btnconfirm, advconbaritemap, advconbaritemap1") && saved.contains("FieldEdit scale: disabled in every row"));
    }
}

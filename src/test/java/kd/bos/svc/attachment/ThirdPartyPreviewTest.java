/*
 * Drives the third-party office preview and edit flows end to end over the embedded web host. A
 * test first writes the preview and edit parameters with config, then stores a document through
 * upload.do and asks preview.do for a link. It then calls the callbacks that the outside server
 * would call and checks their file info, permission, watermark, download and save answers. Saves
 * are checked through saved, which expects the content at the answered download URL and a
 * saveOfficeDocument push to the page. SAVED keeps the original parameter values and web.port so
 * that restore can put them back after all tests.
 */
package kd.bos.svc.attachment;

import static kd.bos.host.WebKit.PNG;
import static kd.bos.host.WebKit.TXT;
import static kd.bos.host.WebKit.enc;
import static kd.bos.host.WebKit.get;
import static kd.bos.host.WebKit.json;
import static kd.bos.host.WebKit.param;
import static kd.bos.host.WebKit.post;
import static kd.bos.host.WebKit.prop;
import static kd.bos.host.WebKit.text;
import static kd.bos.host.WebKit.upload;
import static kd.bos.host.WebKit.uploaded;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.control.UrlUtil;
import kd.bos.host.WebKit;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.svc.attachment.preview.WpsPerviewSignture;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.svc.attachment.wps.edit.WpsEditHandle;
import kd.bos.svc.attachment.wps.pri.WpsPrivateHandle;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.svc.attachment.wps.v3.WpsV3Handle;
import kd.bos.web.actions.utils.AttachmentUtil;

/** WPS cloud v1, private WPS, WPS v3, Yozo and OnlyOffice over the web host, and their rules. */
class ThirdPartyPreviewTest {

    /**
     * Built once: a one-paragraph Word document made with POI, used as the stored content of every
     * office document here.
     */
    static final byte[] DOCX = docx();
    /**
     * Every watermark checked below is expected to carry this licence type string as its text.
     */
    static final String MARK = LicenseServiceHelper.getLicenseType();
    /**
     * Original values keyed by parameter name, plus web.port. putIfAbsent keeps only the first old
     * value, so config calls in later tests never overwrite the value that restore must write
     * back.
     */
    private static final Map<String, String> SAVED = new HashMap<>();

    /**
     * A static initialiser cannot throw checked exceptions, so any POI failure is wrapped as
     * IllegalStateException.
     */
    private static byte[] docx() {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText("WPS");
            doc.write(out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Preview type, v3 switch and the private server's secret; every server at this host, edit alike. */
    static void config(String type, boolean v3, String secret) throws Exception {
        // The members shared by both parameters. The private server URL points at this host under
        // wpsserver, so links built from it lead back here.
        String servers = "\"wps.appid\":\"app1\",\"wps.appsecret\":\"sec1\",\"wpsPrivateAppId\":\"wpsak01\",\"wpsPrivateSecret\":\""
                + secret + "\",\"wpsPrivateServerUrl\":\"" + WebKit.base() + "wpsserver\"";
        // Writes editconfig and then previewconfig. param returns the value it replaced, and SAVED
        // records that value only on the first write of each key.
        for (String[] kv : new String[][] {{"editconfig", "{" + servers + "}"}, {"previewconfig", "{\"previewtype\":\"" + type
                + "\",\"wpsv3\":" + v3 + "," + servers + ",\"yozoServerUrl\":\"" + WebKit.base() + "yozo/view\",\"yozoAppId\":\"yz\"}"}}) {
            SAVED.putIfAbsent(kv[0], param("bos_publicparametertpl", kv[0], kv[1]));
        }
    }

    /** The URLs that the host hands out lead to it: web.port is its port while these tests run. */
    @BeforeAll
    static void port() throws Exception {
        String base = WebKit.base();
        SAVED.put("web.port", prop("web.port", base.substring(base.lastIndexOf(':') + 1, base.length() - 1)));
    }

    @AfterAll
    static void restore() {
        // web.port is taken out of SAVED first, so the loop below writes back only the public
        // parameters.
        prop("web.port", SAVED.remove("web.port"));
        SAVED.forEach((k, v) -> param("bos_publicparametertpl", k, v));
    }

    static String store(String name, byte[] content) throws Exception {
        return uploaded(upload("attachment/upload.do", name, content));
    }

    static JSONObject preview(String path) throws Exception {
        return json(get("attachment/preview.do?fId=gl_voucher&path=" + enc(path)));
    }

    /** The answer of a URL that the host handed out. */
    static HttpResponse<byte[]> follow(String url, String... headers) throws Exception {
        // Strips the host base so the rest can be fetched through get. The URL must begin with
        // WebKit.base().
        return get(url.substring(WebKit.base().length()), headers);
    }

    static String download(String path) {
        return "attachment/download.do?path=" + enc(path);
    }

    /** The last push: {page, message}. */
    static String[] lastPush() {
        // Needs at least one sent push; on an empty list get(-1) throws IndexOutOfBoundsException.
        List<String[]> sent = MsgSendFactory.sent();
        return sent.get(sent.size() - 1);
    }

    /** The saved file's answer: it is in the temp-file cache with the content, and was pushed to the page. */
    static JSONObject saved(HttpResponse<byte[]> response, String page, String fileId, byte[] content) throws Exception {
        JSONObject file = json(response).getJSONObject("file");
        assertEquals(fileId, file.get("id"));
        assertArrayEquals(content, follow(file.getString("download_url")).body());
        assertEquals(page, lastPush()[0]);
        // The pushed message is a one-element array whose saveOfficeDocument action carries the
        // file key and the same download URL that the answer gave.
        assertEquals("[{\"p\":[{\"fileKey\":\"" + fileId + "\",\"url\":\"" + file.getString("download_url")
                + "\"}],\"a\":\"saveOfficeDocument\"}]", lastPush()[1]);
        return file;
    }

    @Test
    void wpsCloudLinkLeadsThroughTheFileInfoCallbackToTheFileAndEditsAreSaved() throws Exception {
        // With previewtype 21 and v3 off, the preview link is expected on the WPS cloud host.
        config("21", false, "wpssk01");
        String path = store("合同.docx", DOCX);
        JSONObject r = preview(path);
        String url = r.getString("url");
        assertTrue(r.getBooleanValue("support") && url.startsWith("https://wwo.wps.cn/office/w/") && url.endsWith("&isPreview=1"), url);
        // The _w_id taken from the link is the key that the file-info callback takes; isPreview=1
        // answers read permission.
        JSONObject info = json(get("attachment/fileInfoForWps.do?isPreview=1&_w_id=" + UrlUtil.getParam(url, "_w_id")));
        JSONObject file = info.getJSONObject("file");
        assertEquals("合同.docx", file.get("name"));
        assertEquals(DOCX.length, file.getIntValue("size"));
        assertEquals("read", info.getJSONObject("user").get("permission"));
        assertArrayEquals(DOCX, follow(file.getString("download_url")).body());
        // the preview entry is not an edit entry
        assertEquals(404, get("attachment/fileInfoForWps.do?isPreview=0&_w_id=" + UrlUtil.getParam(url, "_w_id")).statusCode());
        // WPS shows no picture: the handler says so and the preview falls back to the default one
        String png = store("p.png", PNG);
        assertEquals(false, WpsPreviewHandle.createWpsPreViewResult(png, ParamUtil.getWpsPublicParam(true)).get("support"));
        assertArrayEquals(PNG, get("attachment/preview.do?path=" + enc(png)).body());

        // The edit link carries the page as p, so a later save can push to that page.
        String edit = WpsEditHandle.createWpsEditUrl(download(path), "page1");
        assertTrue(edit.contains("?_w_appid=app1&") && edit.endsWith("&isPreview=0&p=page1&_w_fname=" + enc("合同.docx")), edit);
        // a name with spaces, & and # reads back whole from the link, and the link's signature is that of the name
        String odd = WpsEditHandle.createWpsEditUrl(download(store("a b&c#合.docx", DOCX)), "page1");
        assertEquals("a b&c#合.docx", UrlUtil.getParam(odd, "_w_fname"));
        // getSignature over the app id, the file id and the name with sec1 must equal the link's
        // signature re-encoded with enc.
        assertEquals(enc(UrlUtil.getParam(odd, "_w_signature")), WpsPerviewSignture.getSignature(Map.of("_w_appid", "app1",
                "_w_id", UrlUtil.getParam(odd, "_w_id"), "_w_fname", UrlUtil.getParam(odd, "_w_fname")), "sec1"));
        String id = UrlUtil.getParam(edit, "_w_id");
        info = json(get("attachment/fileInfoForWps.do?isPreview=0&_w_id=" + id));
        assertEquals("write", info.getJSONObject("user").get("permission"));
        String fileId = info.getJSONObject("file").getString("id");
        // The save finds its file through the x-weboffice-file-id header, and the first save
        // reports version 1.
        file = saved(upload("wps/saveFileForWps.do?p=page1", new String[] {"x-weboffice-file-id", fileId}, "合同.docx", TXT),
                "page1", fileId, TXT);
        assertEquals(1, file.getIntValue("version"));
        assertEquals("[{\"id\":\"1001\",\"name\":\"张三\"},{\"id\":\"1002\",\"name\":\"李四\"}]",
                text(get("wps/getUserInfoForWps.do?ids=1001&ids=1002")));
    }

    @Test
    void privateWpsLinkComesSignedFromTheServerAndEachSaveBumpsTheVersion() throws Exception {
        config("22", false, "wpssk01");
        String path = store("p.docx", DOCX);
        String url = preview(path).getString("url");
        assertTrue(url.startsWith(WebKit.base() + "wpsserver/weboffice/office/w/") && url.endsWith("&isPrivate=1&isPreview=1"), url);
        // The private file id is the last path segment before the query: .../office/w/abc?x=1
        // gives abc.
        String id = url.substring(url.lastIndexOf('/') + 1, url.indexOf('?'));
        // Private callbacks read the file id from the X-Weboffice-File-Id header, not from _w_id.
        JSONObject info = json(get("attachment/fileInfoForWps.do?isPrivate=1&isPreview=1", "X-Weboffice-File-Id", id));
        JSONObject file = info.getJSONObject("file");
        assertEquals("p.docx", file.get("name"));
        assertTrue(file.getBooleanValue("readonly"));
        assertEquals(MARK, file.getJSONObject("watermark").get("value"));
        assertArrayEquals(DOCX, follow(file.getString("download_url")).body());
        // Two saves of the same id in a row report versions 2 and then 3.
        for (int version = 2; version <= 3; version++) {
            file = saved(upload("wps/saveFileForWps.do?p=page2&isPrivate=1", new String[] {"X-Weboffice-File-Id", id},
                    "p.docx", TXT), "page2", id, TXT);
            assertEquals(version, file.getIntValue("version"));
        }
        String edit = WpsPrivateHandle.getEditUrlForWpsPrivate(download(path), "page2");
        assertTrue(edit.endsWith("?type=w&isPrivate=1&isPreview=0&p=page2"), edit);
        // a secret the server does not know: it refuses to sign, and the preview has no link
        config("22", false, "wrong");
        assertEquals("", preview(path).getString("url"));
    }

    /**
     * Calls a v3 callback under wpsv3/ and parses its JSON answer; headers are given as name,
     * value pairs.
     */
    static JSONObject v3(String call, String... headers) throws Exception {
        return json(get("wpsv3/" + call, headers));
    }

    @Test
    void wpsV3CallbacksAnswerThePreviewOrTheEditEntryOfTheFileId() throws Exception {
        config("21", true, "wpssk01");
        String path = store("v.docx", DOCX);
        // With v3 on, preview answers a fileId rather than a link, and the callbacks below address
        // the file by it.
        String id = preview(path).getString("fileId");
        assertEquals("v.docx", v3("fileInfoCallBack.do/" + id).getJSONObject("data").get("name"));
        JSONObject permission = v3("permissionCallBack.do/" + id + "/permission").getJSONObject("data");
        assertEquals(1, permission.getIntValue("read"));
        // The preview id grants read but not update.
        assertEquals(0, permission.getIntValue("update"));
        assertArrayEquals(DOCX, follow(v3("downloadCallBack.do/" + id + "/download").getJSONObject("data").getString("url")).body());
        assertEquals(MARK, v3("watermarkCallBack.do/" + id + "/watermark").getJSONObject("data").get("value"));
        assertEquals("张三", v3("userCallBack.do/users/x?user_ids=1001").getJSONArray("data").getJSONObject(0).get("name"));
        // the file id is the last segment of the file info call, the one before it of the others
        assertEquals("{\"code\":-1,\"data\":{}}", text(get("wpsv3/permissionCallBack.do/" + id)));
        // An id that was never issued answers code -1.
        assertEquals(-1, v3("fileInfoCallBack.do/nosuch").getIntValue("code"));

        // With false, getWpsV3FileId gives an edit id. The file-info callback answers -1 for it,
        // while the permission callback grants update when X-User-Query names the page.
        String edit = WpsV3Handle.getWpsV3FileId(download(path), false);
        assertEquals(-1, v3("fileInfoCallBack.do/" + edit).getIntValue("code"));
        assertEquals(1, v3("permissionCallBack.do/" + edit + "/permission", "X-User-Query", "a=1&p=page3")
                .getJSONObject("data").getIntValue("update"));
        // The upload callback answers the same id, pushes to the page from X-User-Query and keeps
        // the content at a temp URL that the push carries.
        JSONObject r = json(upload("wpsv3/uploadCallBack.do/" + edit + "/upload", new String[] {"X-User-Query", "p=page3"}, "v.docx", TXT));
        assertEquals(0, r.getIntValue("code"));
        assertEquals(edit, r.getJSONObject("data").get("id"));
        assertEquals("page3", lastPush()[0]);
        String temp = JSON.parseArray(lastPush()[1]).getJSONObject(0).getJSONArray("p").getJSONObject(0).getString("url");
        assertArrayEquals(TXT, follow(temp).body());
    }

    @Test
    void yozoLinkNamesTheFileToDownloadAndItsSaveIsKept() throws Exception {
        // With previewtype 4, the link is built on the configured yozo server URL with appId yz,
        // the file name and a download URL.
        config("4", false, "wpssk01");
        String url = preview(store("y.docx", DOCX)).getString("url");
        assertTrue(url.startsWith(WebKit.base() + "yozo/view?appId=yz&fileName=y.docx&downloadUrl="), url);
        assertArrayEquals(DOCX, follow(UrlUtil.getParam(url, "downloadUrl")).body());
        assertEquals(MARK, UrlUtil.getParam(url, "wmContent"));
        // Here the save names its file through the fileId query parameter instead of a header,
        // with isYozo=1 on the request.
        saved(upload("wps/saveFileForWps.do?p=page4&isYozo=1&fileId=yz1", "y.docx", TXT), "page4", "yz1", TXT);
    }

    static String onlyOffice(String body) throws Exception {
        // Posts an edit-callback body to the host, naming the page to push to and the file name
        // that the saved copy takes.
        return text(post("attachment/onlyOfficeEditCallback.do?p=page5&fileName=o.docx", body));
    }

    @Test
    void onlyOfficeSaveFetchesTheEditedFileKeepsItAndPushesIt() throws Exception {
        String edited = uploaded(upload("attachment/uploadFile.do", "x.docx", DOCX));
        // Status 2 with a url: the file at that url is fetched, kept as a temp file served under
        // the name o.docx and pushed to page5, and the answer is error 0.
        assertEquals("{\"error\":0}", onlyOffice("{\"key\":\"k5\",\"status\":2,\"url\":\"" + edited + "\"}"));
        assertEquals("page5", lastPush()[0]);
        String temp = JSON.parseArray(lastPush()[1]).getJSONObject(0).getJSONArray("p").getJSONObject(0).getString("url");
        HttpResponse<byte[]> r = follow(temp);
        assertArrayEquals(DOCX, r.body());
        assertTrue(r.headers().firstValue("Content-Disposition").get().endsWith("o.docx"));
        int pushes = MsgSendFactory.sent().size();
        // Status 1 is acknowledged with error 0 and sends no push, as the unchanged count shows.
        assertEquals("{\"error\":0}", onlyOffice("{\"key\":\"k5\",\"status\":1}"));
        assertEquals(pushes, MsgSendFactory.sent().size());
        // Status 6 with a url that leads to no file answers error 1.
        assertEquals("{\"error\":1}", onlyOffice("{\"key\":\"k5\",\"status\":6,\"url\":\"" + WebKit.base() + "none/x.do\"}"));
    }

    @Test
    void wpsAndYozoMarksAreTheFormsPreviewMarkAndOnlyPreviewsOfAFormGetOne() throws Exception {
        // The form's mark for WPS is the licence text, type 1, in bold 12px Serif; the one for
        // Yozo uses the same text in black.
        Watermark wps = AttachmentUtil.getWatermarkForWpsPreview("gl_voucher");
        assertEquals(MARK, wps.getValue());
        assertEquals(1, wps.getType());
        assertEquals("bold 12px Serif", wps.getFont());
        Map<String, Object> yozo = AttachmentUtil.getWatermarkForYozoPreview("gl_voucher");
        assertEquals(MARK, yozo.get("wmContent"));
        assertEquals("#000000", yozo.get("wmColor"));
        config("21", false, "wpssk01");
        String path = store("m.docx", DOCX);
        // A preview that names the form gets the mark in its file info, while the same file
        // previewed without fId gets none.
        String id = UrlUtil.getParam(preview(path).getString("url"), "_w_id");
        JSONObject file = json(get("attachment/fileInfoForWps.do?isPreview=1&_w_id=" + id)).getJSONObject("file");
        assertEquals(MARK, file.getJSONObject("watermark").get("value"));
        id = UrlUtil.getParam(json(get("attachment/preview.do?path=" + enc(path))).getString("url"), "_w_id");
        assertNull(json(get("attachment/fileInfoForWps.do?isPreview=1&_w_id=" + id)).getJSONObject("file").get("watermark"));
    }
}

/*
 * Exercises the image endpoints over HTTP. It covers upload with thumbnails, the size and
 * frequency limits, encrypted storage, download headers and fallbacks, attachment-centre
 * numbering, and removal with permission checks. Results are checked through the responses and
 * also directly against the image file service or the files under the filestore directory, whose
 * layout stored() mirrors. Tests that change parameters or properties keep the previous values and
 * restore them in finally blocks.
 */
package kd.bos.web.actions;

import static kd.bos.host.WebKit.PNG;
import static kd.bos.host.WebKit.desc;
import static kd.bos.host.WebKit.enc;
import static kd.bos.host.WebKit.get;
import static kd.bos.host.WebKit.json;
import static kd.bos.host.WebKit.param;
import static kd.bos.host.WebKit.prop;
import static kd.bos.host.WebKit.upload;
import static kd.bos.host.WebKit.uploaded;
import static java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.HostSettings;

class ImageActionTest {

    static final String UP = "image/uploadImage.do";
    /**
     * One thumbnail at half size, used by the attachment-centre and removal tests.
     */
    static final String SMALL = "[{\"thumbnailsTag\":\"small\",\"scale\":\"0.5\"}]";
    static final FileService IMAGES = FileServiceFactory.getImageFileService();

    /**
     * Decodes the image bytes and answers "widthxheight", for example "60x40".
     */
    static String dims(byte[] image) throws Exception {
        BufferedImage i = ImageIO.read(new ByteArrayInputStream(image));
        return i.getWidth() + "x" + i.getHeight();
    }

    /**
     * Builds a blank 30x20 RGB image in the given ImageIO format; only its type matters to the
     * tests, not its pixels.
     */
    static byte[] image(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    static Path stored(String path) {
        return Paths.get(HostSettings.get("filestore.dir"), "image", path);
    }

    /**
     * Counts every entry under the image store, directories included, so a failed upload that
     * wrote anything would change the number.
     */
    static long files() throws Exception {
        try (Stream<Path> s = Files.walk(stored(""))) {
            return s.count();
        }
    }

    static HttpResponse<byte[]> download(String path, String... headers) throws Exception {
        return get("image/downloadImage.do?path=" + enc(path), headers);
    }

    @Test
    void uploadStoresTheImageAndItsThumbnailsAtTheirSizes() throws Exception {
        String url = uploaded(upload(UP, "p.png", PNG));
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        // The stored URL is tenant01, 1001, the current month as yyyyMM, a 32-character word token
        // and the original name.
        assertTrue(url.matches("/tenant01/1001/" + month + "/\\w{32}/p\\.png"), url);
        assertArrayEquals(PNG, IMAGES.getInputStream(url).readAllBytes());
        url = uploaded(upload(UP, "p.png", PNG, "thumbparam",
                "[{\"thumbnailsTag\":\"small\",\"scale\":\"0.5\"},{\"thumbnailsTag\":\"m\",\"width\":20,\"height\":20}]"));
        // Scale 0.5 gives 60x40, so the PNG fixture is 120x80, while the explicit width and height
        // give an exact 20x20 box that does not keep the aspect.
        assertEquals("60x40", dims(IMAGES.getInputStream(url.replace(".png", "_thumbnails_small.png")).readAllBytes()));
        assertEquals("20x20", dims(IMAGES.getInputStream(url.replace(".png", "_thumbnails_m.png")).readAllBytes()));
        long before = files();
        // A 500-pixel wide thumbnail of the 120-pixel image fails the whole upload with the
        // generic service error.
        assertEquals("图片服务请求异常，请查看日志。",
                desc(upload(UP, "p.png", PNG, "thumbparam", "[{\"thumbnailsTag\":\"l\",\"width\":500,\"height\":20}]")));
        // Bytes that are not an image are refused despite the .png name, and the message lists the
        // default suffixes.
        assertEquals("仅支持上传图片文件类型：.jpg,.jpeg,.png,.bmp,.gif", desc(upload(UP, "x.png", "no image".getBytes())));
        // A suffix parameter narrows that list: of ".svg,.png" only .png is named.
        assertEquals("仅支持上传图片文件类型：.png", desc(upload(UP, "x.png", "no image".getBytes(), "suffix", ".svg,.png")));
        // None of the three refused uploads left a file behind.
        assertEquals(before, files());
    }

    @Test
    void uploadKeepsToTheSizeLimits() throws Exception {
        // maxuploadimagesize is read in MB and fileservice.maxUploadSize in bytes; 1 << 20 =
        // 1048576 is shown as 1.00MB.
        String oldParam = param("bos_publicparametertpl", "maxuploadimagesize", "3");
        String oldMax = prop("fileservice.maxUploadSize", String.valueOf(1 << 20));
        try {
            // the smaller of the parameter (MB) and the file service's limit
            assertEquals("big.png的大小2.00MB超过了上传限制1.00MB。", desc(upload(UP, "big.png", new byte[2 << 20])));
            prop("fileservice.maxUploadSize", "300000");
            // in one minute at most three times the limit in all
            String answer = "";
            // 250000 bytes passes the 300000 single-file limit, so the first three answers are the
            // not-an-image refusal. Three uploads make 750000, under 3 x 300000 = 900000. The loop
            // stops at the first frequency refusal and allows up to eight tries.
            for (int i = 0; i < 8 && !answer.contains("上传过于频繁"); i++) {
                answer = desc(upload(UP, "big.png", new byte[250000]));
                assertTrue(i >= 3 || answer.startsWith("仅支持上传图片"), answer);
            }
            // 900000 / 1048576 = 0.858, printed as 0.86MB.
            assertEquals("图片big.png上传过于频繁：一分钟内上传总大小超过0.86MB，请稍后再试。", answer);
        } finally {
            param("bos_publicparametertpl", "maxuploadimagesize", oldParam);
            prop("fileservice.maxUploadSize", oldMax);
        }
    }

    @Test
    void encryptedStorageKeepsTheBytesEncodedAndAnswersThemDecoded() throws Exception {
        String url = uploaded(upload(UP, "p.png", PNG, "encryptStorage", "true"));
        // With encryptStorage the stored file name gets a "kdimg" prefix.
        assertTrue(url.endsWith("/kdimgp.png"), url);
        byte[] raw = Files.readAllBytes(stored(url));
        for (int i = 0; i < PNG.length; i++) {
            // The (byte) cast keeps the low eight bits of 611 (0x263), so every stored byte is the
            // original byte XOR 0x63.
            assertEquals((byte) (PNG[i] ^ 611), raw[i]);
        }
        // Download reverses the transform and answers the original bytes.
        assertArrayEquals(PNG, download(url).body());
    }

    @Test
    void downloadAnswersTheImageWithTypeAndCacheHeadersOrFallsBack() throws Exception {
        // Only the mobile thumbnail is generated here, so the fallbacks below can be observed.
        String url = uploaded(upload(UP, "p.png", PNG, "thumbparam", "[{\"thumbnailsTag\":\"moblieImageList\",\"scale\":\"0.5\"}]"));
        HttpResponse<byte[]> r = download(url);
        assertArrayEquals(PNG, r.body());
        assertTrue(r.headers().firstValue("Content-Type").get().startsWith("image/png"));
        long expires = ZonedDateTime.parse(r.headers().firstValue("Expires").get(), RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        // Expires lies about three days (3 x 86400000 ms) ahead, with a minute of slack.
        assertTrue(Math.abs(expires - System.currentTimeMillis() - 3 * 86400000L) < 60000L, String.valueOf(expires));
        // An Android user agent gets the image as an attachment under its plain quoted name.
        assertEquals("attachment;filename=\"p.png\"", download(url, "User-Agent", "Mozilla/5.0 (Linux; Android 13)")
                .headers().firstValue("Content-Disposition").get());
        // a missing pc thumbnail falls back to the mobile one, a missing mobile one to the original
        assertEquals("60x40", dims(download(url.replace(".png", "_thumbnails_scalePic.png")).body()));
        String plain = uploaded(upload(UP, "q.png", PNG));
        assertArrayEquals(PNG, download(plain.replace(".png", "_thumbnails_moblieImageList.png")).body());
        // A missing "small" thumbnail has no fallback and is reported as absent.
        assertEquals("图片不存在。", desc(download(plain.replace(".png", "_thumbnails_small.png"))));
        String[][] types = {{"jpg", "image/jpg"}, {"jpeg", "image/jpeg"}, {"gif", "image/gif"}, {"bmp", "image/bmp"}};
        for (String[] t : types) {
            // jpeg is written by the jpg writer, so the checked content type follows the file
            // extension, not the encoder.
            String path = uploaded(upload(UP, "c." + t[0], image(t[0].replace("jpeg", "jpg"))));
            assertTrue(download(path).headers().firstValue("Content-Type").get().startsWith(t[1]), t[0]);
        }
    }

    @Test
    void withTheAttachmentCentreAnImageIsRecordedAndReachedByItsNumber() throws Exception {
        String[] old = {prop("enable_attachment_center", "true"), prop("image.path.encrypt", "true")};
        try {
            String id = uploaded(upload(UP, "p.png", PNG, "thumbparam", SMALL));
            // With both properties on, the upload answers only a 32-character number plus the
            // suffix, not the path.
            assertTrue(id.matches("\\w{32}\\.png"), id);
            // The real storage path is looked up in t_bas_attachcenter by that number.
            String path = DB.query(DBRoute.base, "SELECT fpath FROM t_bas_attachcenter WHERE fnumber = ?",
                    new Object[] {id.replace(".png", "")}, rs -> rs.next() ? rs.getString(1) : null);
            assertTrue(path.endsWith("/p.png"), path);
            assertArrayEquals(PNG, download(id).body());
            // A thumbnail is reached by appending its suffix to the number.
            assertEquals("60x40", dims(download(id.replace(".png", "_thumbnails_small.png")).body()));
            assertEquals("success", json(get("image/removeImage.do?path=" + id + "&thumbparam=" + enc(SMALL))).get("status"));
            // Removing by number with the thumbnail parameter deletes both files at the recorded
            // path.
            assertFalse(Files.exists(stored(path)) || Files.exists(stored(path.replace(".png", "_thumbnails_small.png"))));
        } finally {
            prop("enable_attachment_center", old[0]);
            prop("image.path.encrypt", old[1]);
        }
    }

    @Test
    void removeDeletesTheImageAndItsThumbnailsUnlessRefused() throws Exception {
        String url = uploaded(upload(UP, "p.png", PNG, "thumbparam", SMALL));
        String thumb = url.replace(".png", "_thumbnails_small.png");
        // The thumbparam tells remove which thumbnails to delete together with the image.
        assertEquals("success", json(get("image/removeImage.do?path=" + enc(url) + "&thumbparam=" + enc(SMALL))).get("status"));
        assertFalse(IMAGES.exists(url) || IMAGES.exists(thumb));
        // a voucher's picture: user 1001 lacks the image remove item there, and vouchers are not white-listed
        String voucher = uploaded(upload(UP, "v.png", PNG));
        String employee = uploaded(upload(UP, "e.png", PNG));
        for (String[] ref : new String[][] {{voucher, "gl_voucher"}, {employee, "hspm_employee"}}) {
            // Each mapping row ties an image path to a bill entity, and remove checks permissions
            // against that entity.
            DB.update(DBRoute.base, "INSERT INTO bos_bill_file_mapping (id, path, filetype, entitynum) VALUES (?, ?, 'image', ?)",
                    new Object[] {DB.genLongId("bos_bill_file_mapping"), ref[0], ref[1]});
        }
        // The refusal leaves the voucher image in place.
        assertEquals("无访问权限!", desc(get("image/removeImage.do?path=" + enc(voucher))));
        assertTrue(IMAGES.exists(voucher));
        // The employee image, mapped the same way, is removed for the same user.
        assertEquals("success", json(get("image/removeImage.do?path=" + enc(employee))).get("status"));
        assertFalse(IMAGES.exists(employee));
    }
}

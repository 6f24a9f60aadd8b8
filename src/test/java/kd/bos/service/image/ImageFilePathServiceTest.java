/*
 * Checks the image path service with the image.path.encrypt property both off and on. With it off,
 * save hands back the path itself. With it on, save hands back a 32-character id plus extension,
 * and getRealPath maps that id back to the path, thumbnail variants included. The web host's image
 * upload and download actions follow the same round trip. The second test stores an
 * attachment-centre record through ImageManageService and expects ImgFileService.dealPath to turn
 * the returned number into the stored path, pass plain paths through and reject parent-directory
 * segments.
 */
package kd.bos.service.image;

import static kd.bos.host.WebKit.PNG;
import static kd.bos.host.WebKit.enc;
import static kd.bos.host.WebKit.get;
import static kd.bos.host.WebKit.prop;
import static kd.bos.host.WebKit.upload;
import static kd.bos.host.WebKit.uploaded;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

import kd.bos.attachment.manage.AttachInfo;
import kd.bos.attachment.manage.ImageManageService;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;

class ImageFilePathServiceTest {

    @Test
    void savedPathsComeBackByTheirIds() throws Exception {
        ImageFilePathService service = new ImageFilePathService();
        // Before the property is set, save answers its argument unchanged.
        assertEquals("/t/x/p.png", service.save("/t/x/p.png"));
        // prop returns the previous value, which the finally block writes back so that later tests
        // see the same setting.
        String old = prop("image.path.encrypt", "true");
        try {
            String id = service.save("/t/x/p.png");
            assertTrue(id.matches("\\w{32}\\.png"), id);
            assertEquals("/t/x/p.png", service.getRealPath(id));
            // The id is also accepted with a leading slash and URL-encoded.
            assertEquals("/t/x/p.png", service.getRealPath(enc("/" + id)));
            // A thumbnail name is the id with _thumbnails_s before the extension, and it resolves
            // to the real path with the same insertion: p.png becomes p_thumbnails_s.png.
            assertEquals("/t/x/p_thumbnails_s.png", service.getRealPath(id.replace(".png", "_thumbnails_s.png")));
            // A name that was never saved comes back exactly as given.
            assertEquals("none.png", service.getRealPath("none.png"));
            assertEquals("/t/x/p", service.getRealPath(service.save("/t/x/p")));
            // through the web host: the upload answers an id, which the download takes
            String url = uploaded(upload("image/uploadImage.do", "p.png", PNG));
            assertTrue(url.matches("\\w{32}\\.png"), url);
            assertArrayEquals(PNG, get("image/downloadImage.do?path=" + url).body());
        } finally {
            prop("image.path.encrypt", old);
        }
        // Outside encryption, checkFile and encode return the very stream object they were given.
        InputStream in = new ByteArrayInputStream(PNG);
        assertSame(in, service.checkFile(in, "p.png"));
        assertSame(in, service.encode("/t/x/p.png", in));
    }

    @Test
    void imageIdsOfTheAttachmentCentreLeadToTheirPaths() {
        AttachInfo info = new AttachInfo();
        info.setName("c.png");
        info.setPath("/t/y/c.png");
        String number = new ImageManageService().saveAttach(info);
        ImgFileService service = new ImgFileService();
        assertEquals("/t/y/c.png", service.dealPath(number + ".png"));
        // The leading slash and a query such as ?v=1.0 are dropped before the number is looked up,
        // and the thumbnail suffix is kept on the result.
        assertEquals("/t/y/c_thumbnails_s.png", service.dealPath("/" + number + "_thumbnails_s.png?v=1.0"));
        assertEquals("/t/z/d.png", service.dealPath("/t/z/d.png"));
        // A path with a .. segment fails with KDException instead of being resolved.
        assertThrows(KDException.class, () -> service.dealPath("/t/../d.png"));
        assertEquals("/t/y/readme", service.upload(new FileItem("readme", "/t/y/readme", new ByteArrayInputStream(PNG))));
    }
}

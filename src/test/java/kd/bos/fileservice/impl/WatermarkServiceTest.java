/*
 * Tests WatermarkService.addWatermark, which reads the "result" stream from a map and writes the
 * stamped stream back under the same key. stamp wraps that exchange for byte arrays, and png
 * builds solid-colour images used as content or as the mark picture. The tests cover tiled marks
 * on every PDF page, text beside a picture on PNGs, files that are left as they are, text files
 * turned into PDFs, and results that are not streams. The last test checks that WaterMarkKit
 * stamps only when the request carries fromOnlyOffice; request fakes that request with a proxy.
 */
package kd.bos.fileservice.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.watermark.WatermarkParameter;
import kd.bos.form.watermark.common.WaterMarkKit;

class WatermarkServiceTest {

	private final WatermarkService service = new WatermarkService();

	@Test
	void pdfGetsPictureOverTextTiledOnEveryPage() throws IOException {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			// Two page sizes, so that tiling is checked on each page separately.
			doc.addPage(new PDPage(PDRectangle.A4));
			doc.addPage(new PDPage(PDRectangle.A5));
			doc.save(pdf);
		}
		WatermarkParameter p = new WatermarkParameter.Builder(3, "Confidential", png(20, 10, Color.BLUE))
				.setRotation(10).setSize(16).setAlpha(0.3f).setColor(Color.RED).build();
		byte[] out = stamp(pdf.toByteArray(), "contract.pdf", p);
		try (PDDocument doc = PDDocument.load(out)) {
			assertEquals(2, doc.getNumberOfPages());
			for (int i = 1; i <= 2; i++) {
				PDResources res = doc.getPage(i - 1).getResources();
				// The alpha set on the builder appears as the fill alpha of the page's graphics
				// state, within 1e-4.
				assertEquals(0.3f, res.getExtGState(res.getExtGStateNames().iterator().next()).getNonStrokingAlphaConstant(), 1e-4);
				// The first XObject on each page is the mark picture.
				COSName xo = res.getXObjectNames().iterator().next();
				assertTrue(res.getXObject(xo) instanceof PDImageXObject);
				PDFTextStripper stripper = new PDFTextStripper();
				stripper.setStartPage(i);
				stripper.setEndPage(i);
				String text = stripper.getText(doc);
				// Splitting with limit -1 keeps trailing pieces, so more than 5 pieces means the
				// text occurs at least 5 times on that one page.
				assertTrue(text.split("Confiden", -1).length > 5, "tiled: " + text);
			}
		}
	}

	@Test
	void pngGetsPictureBesideTextAndStaysPng() throws IOException {
		byte[] white = png(300, 200, Color.WHITE).readAllBytes();
		WatermarkParameter p = new WatermarkParameter.Builder(4, "Secret")
				.setImage(png(12, 12, Color.BLUE)).setSize(14).setAlpha(1).setColor(Color.RED).setRotation(0).build();
		// An upper-case extension is still treated as PNG, and the output remains PNG.
		byte[] out = stamp(white, "photo.PNG", p);
		assertEquals("png", ImageIO.getImageReaders(ImageIO.createImageInputStream(new ByteArrayInputStream(out)))
				.next().getFormatName().toLowerCase());
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(out));
		assertEquals(300, img.getWidth());
		int blue = 0;
		int red = 0;
		for (int x = 0; x < 300; x++) {
			for (int y = 0; y < 200; y++) {
				// The mask drops alpha, so only RGB is compared.
				int rgb = img.getRGB(x, y) & 0xFFFFFF;
				// Exact blue pixels can only come from the mark picture, since the page is white
				// and the text is red.
				blue += rgb == 0x0000FF ? 1 : 0;
				// Counts reddish pixels, allowing for anti-aliasing: 0xFF2010 counts because
				// 0x2010 < 0x8080, while 0xFF9090 does not.
				red += (rgb >> 16) == 0xFF && (rgb & 0xFFFF) < 0x8080 ? 1 : 0;
			}
		}
		// Each 12x12 picture has 144 pixels, so more than 432 blue pixels means more than three
		// pictures' worth was drawn.
		assertTrue(blue > 144 * 3, "pictures drawn: " + blue);
		assertTrue(red > 50, "text drawn: " + red);
	}

	@Test
	void otherFilesAreLeftAsTheyAreButPdfContentIsFoundByItsBytes() throws IOException {
		WatermarkParameter p = new WatermarkParameter.Builder(1, "Mark").build();
		// The bytes start with the zip signature but are not a real document.
		byte[] zip = {'P', 'K', 3, 4, 1, 2, 3};
		// Both the docx name and the image name whose bytes are no image return the input
		// unchanged.
		assertArrayEquals(zip, stamp(zip, "report.docx", p));
		// an image extension whose bytes are no image is not stamped either
		assertArrayEquals(zip, stamp(zip, "broken.jpg", p));
		// a preview converted to PDF keeps the original name
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(pdf);
		}
		// PDF bytes under a docx name are still stamped, since the service checks the content.
		try (PDDocument doc = PDDocument.load(stamp(pdf.toByteArray(), "report.docx", p))) {
			assertTrue(new PDFTextStripper().getText(doc).contains("Mark"));
		}
		// a text file becomes a PDF of its lines, read in its charset, under the mark
		Map<String, Object> text = new HashMap<>();
		// GBK bytes with CRLF line ends; the charset entry tells the service how to decode them.
		text.put("result", new ByteArrayInputStream("第一行\r\nline two".getBytes("GBK")));
		text.put("charset", "GBK");
		service.addWatermark(text, "notes.txt", p);
		try (PDDocument doc = PDDocument.load((InputStream) text.get("result"))) {
			String all = new PDFTextStripper().getText(doc);
			assertTrue(all.contains("line two") && all.contains("Mark"), all);
		}
		// a result that is no stream is not touched
		Map<String, Object> result = new HashMap<>();
		// A string result, such as a preview url, is left exactly as it was.
		result.put("result", "http://x/preview");
		service.addWatermark(result, "a.pdf", p);
		assertEquals("http://x/preview", result.get("result"));
	}

	@Test
	void kitStampsOnlyOfficeDownloadsWithTheLicenceMarkButNotPlainDownloads() throws IOException {
		byte[] white = png(200, 120, Color.WHITE).readAllBytes();
		InputStream plain = new ByteArrayInputStream(white);
		// Without fromOnlyOffice, the very same stream object comes back.
		assertSame(plain, WaterMarkKit.addWaterMark(request("fId", "bos_watermark"), "a.png", plain));
		InputStream stamped = WaterMarkKit.addWaterMark(
				request("fId", "bos_watermark", "fromOnlyOffice", "true"), "a.png", new ByteArrayInputStream(white));
		BufferedImage img = ImageIO.read(stamped);
		int changed = 0;
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 120; y++) {
				changed += (img.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
			}
		}
		// At least one pixel differs from white, so a mark was drawn.
		assertNotEquals(0, changed);
	}

	private byte[] stamp(byte[] content, String name, WatermarkParameter p) throws IOException {
		// Puts the content under "result", lets the service replace it, and reads back whatever
		// stream it left there.
		Map<String, Object> result = new HashMap<>();
		result.put("result", new ByteArrayInputStream(content));
		service.addWatermark(result, name, p);
		return ((InputStream) result.get("result")).readAllBytes();
	}

	private static InputStream png(int w, int h, Color color) throws IOException {
		// Fills the whole image with one colour and returns its PNG bytes as a fresh stream.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	/** A request that answers only getParameter, from name/value pairs. */
	private static HttpServletRequest request(String... pairs) {
		// Pairs must come in an even number; an odd count fails on pairs[i + 1].
		Map<String, String> params = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		// Any other method returns null, which is enough for code that only reads parameters.
		return (HttpServletRequest) Proxy.newProxyInstance(WatermarkServiceTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get(args[0]) : null);
	}
}

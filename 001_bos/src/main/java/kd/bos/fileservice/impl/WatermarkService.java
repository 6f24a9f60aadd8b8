package kd.bos.fileservice.impl;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.watermark.WatermarkParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Draws a text and/or picture watermark, tiled over every page of a PDF (PDFBox) or over an image (ImageIO: bmp,
 * jpg/jpeg, png, gif, written back in its own format). The file comes and goes as the InputStream in
 * result["result"]; other files are left as they are.
 * <p>
 * Text is drawn with the font file on this machine (.ttf or .ttc under the usual font folders) that can draw the most
 * of its characters; characters that no font can draw become "?". Without any font file a PDF falls back to
 * Helvetica and an image to the JDK's SansSerif.
 */
public class WatermarkService {

	private static final Log log = LogFactory.getLog(WatermarkService.class);

	private static final String RESULT = "result";
	private static final int TYPE_TEXT = 1;
	private static final int TYPE_PICTURE = 2;
	private static final int TYPE_UPPIC_DOWNTEXT = 3;
	private static final int TYPE_LEFTPIC_RIGHTTEXT = 4;
	/** Extension → ImageIO format name. */
	private static final Map<String, String> IMAGE_FORMATS =
			Map.of("bmp", "bmp", "jpg", "jpeg", "jpeg", "jpeg", "png", "png", "gif", "gif");
	/** Styled faces come after the plain ones when several fonts can draw the text. */
	private static final Pattern STYLED = Pattern.compile("(?i)bold|italic|oblique|mono|math|light|condensed|serif");

	private static List<FontFile> fonts;

	/**
	 * Whether a mark of the type can be made: text (1) needs text, picture (2) an image, picture over (3) or beside
	 * (4) text both; any other type makes no mark. A text of blanks counts: it turns a text file into a PDF without a
	 * visible mark.
	 */
	public boolean checkValid(InputStream image, String text, int type) {
		boolean hasText = StringUtils.isNotEmpty(text);
		switch (type) {
			case TYPE_TEXT:
				return hasText;
			case TYPE_PICTURE:
				return image != null;
			case TYPE_UPPIC_DOWNTEXT:
			case TYPE_LEFTPIC_RIGHTTEXT:
				return hasText && image != null;
			default:
				return false;
		}
	}

	/**
	 * Stamps the stream in result["result"] when it is an image of a known extension or a PDF (by its content, so a
	 * preview converted to PDF counts too) and puts the stamped stream back. A text file (a preview that carries
	 * result["charset"], read in it) is first laid out as a PDF, which is what a marked text preview shows. If
	 * stamping fails, the original content is put back before the IOException is thrown.
	 */
	public void addWatermark(Map<String, Object> result, String fileName, WatermarkParameter parameter) throws IOException {
		Object source = result.get(RESULT);
		if (!(source instanceof InputStream) || fileName == null) {
			return;
		}
		// With no dot the whole lowercased name is kept, and it matches no image extension;
		// "Photo.JPG" gives "jpg".
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
		String format = IMAGE_FORMATS.get(ext);
		InputStream in = (InputStream) source;
		// A text preview: its bytes are put back first, so the original text stays in the result
		// if the layout below throws.
		if (result.get("charset") != null) {
			byte[] text;
			try (InputStream closing = in) {
				text = closing.readAllBytes();
			}
			result.put(RESULT, new ByteArrayInputStream(text));
			in = new ByteArrayInputStream(textToPdf(text, (String) result.get("charset")));
		} else if (format == null) {
			in = in.markSupported() ? in : new BufferedInputStream(in);
			in.mark(8);
			byte[] head = in.readNBytes(5);
			in.reset();
			// The reset stream goes back unread, so a file that is neither an image nor a PDF is
			// returned whole.
			result.put(RESULT, in);
			// ISO-8859-1 turns each byte into one char, so the header is compared byte for byte.
			if (!"%PDF-".equals(new String(head, StandardCharsets.ISO_8859_1))) {
				return;
			}
		}
		byte[] content;
		// PDFBox and ImageIO each need the whole file, so it is read into memory here and the
		// source stream is closed.
		try (InputStream closing = in) {
			content = closing.readAllBytes();
		}
		// From here on, a failure leaves these unstamped bytes in the result. For a text file
		// these are its PDF layout.
		result.put(RESULT, new ByteArrayInputStream(content));
		Mark mark = new Mark(parameter);
		// Nothing to draw, for example a blank text, so the unstamped bytes stay.
		if (mark.lines.length == 0 && mark.picture == null) {
			return;
		}
		// No image format means a PDF, either sniffed from the header or laid out from text.
		byte[] stamped = format == null ? stampPdf(content, mark) : stampImage(content, format, mark);
		// Null means the image could not be read or written, so the unstamped bytes stay.
		if (stamped != null) {
			result.put(RESULT, new ByteArrayInputStream(stamped));
		}
	}

	private byte[] stampPdf(byte[] content, Mark mark) throws IOException {
		// TrueType collections opened for embedding stay open until the document is saved, then
		// the finally block closes them.
		List<Closeable> open = new ArrayList<>();
		try (PDDocument doc = PDDocument.load(content)) {
			if (doc.isEncrypted()) {
				// The stamped copy is saved without the document's encryption.
				doc.setAllSecurityToBeRemoved(true);
			}
			PdfCanvas canvas = new PdfCanvas(mark);
			// Helvetica is only a placeholder when there is no text to draw.
			canvas.font = mark.lines.length == 0 ? PDType1Font.HELVETICA : pdfFont(doc, mark.lines, open);
			// The lossless image keeps the picture's transparency.
			canvas.image = mark.picture == null ? null : LosslessFactory.createFromImage(doc, mark.picture);
			// One state serves all pages; its constant alpha covers both the filled text and the
			// picture.
			PDExtendedGraphicsState state = new PDExtendedGraphicsState();
			state.setNonStrokingAlphaConstant(mark.alpha);
			state.setStrokingAlphaConstant(mark.alpha);
			for (PDPage page : doc.getPages()) {
				// The crop box is what a viewer shows; its lower-left corner need not be at 0,0.
				PDRectangle box = page.getCropBox();
				// Appended after the page content, which is wrapped in its own saved state so its
				// leftover transform or colour does not move the mark.
				try (PDPageContentStream cs = new PDPageContentStream(doc, page, AppendMode.APPEND, true, true)) {
					cs.setGraphicsStateParameters(state);
					cs.setNonStrokingColor(mark.color);
					canvas.cs = cs;
					canvas.pageAngle = Math.toRadians(page.getRotation());
					canvas.tile(box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight());
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 8192);
			doc.save(out);
			return out.toByteArray();
		} finally {
			open.forEach(c -> {
				try {
					c.close();
				} catch (IOException e) {
					log.warn("close font failed", e);
				}
			});
		}
	}

	/** The text laid out on A4 pages, lines wrapped at the margin. */
	private static byte[] textToPdf(byte[] content, String charset) throws IOException {
		// A null or unknown charset falls back to UTF-8.
		String text = new String(content, charset == null || !Charset.isSupported(charset) ? StandardCharsets.UTF_8
				: Charset.forName(charset));
		// The byte order mark is dropped. Limit -1 keeps trailing empty lines, so an empty file
		// still gives one blank page.
		String[] lines = text.replace("\uFEFF", "").split("\r?\n", -1);
		List<Closeable> open = new ArrayList<>();
		try (PDDocument doc = new PDDocument()) {
			PdfCanvas canvas = new PdfCanvas(null);
			canvas.font = pdfFont(doc, lines, open);
			float size = 10f;
			float margin = 50f;
			PDRectangle a4 = PDRectangle.A4;
			List<String> wrapped = new ArrayList<>();
			for (String line : lines) {
				// Tabs become four spaces and other control characters are removed before
				// unencodable characters turn into "?".
				String drawable = canvas.drawable(line.replace("\t", "    ").replaceAll("\\p{Cntrl}", ""));
				int start = 0;
				float width = 0;
				// Lines are wrapped by code point width. The line box is the A4 width of 595 minus
				// two 50 margins, about 495 points: at size 10 that fits about 99 characters of 5
				// points each.
				for (int i = 0; i < drawable.length(); i += Character.charCount(drawable.codePointAt(i))) {
					float w = canvas.font.getStringWidth(new String(Character.toChars(drawable.codePointAt(i)))) / 1000 * size;
					// i > start keeps at least one character per line, so a character wider than
					// the line cannot stall the loop.
					if (i > start && width + w > a4.getWidth() - 2 * margin) {
						wrapped.add(drawable.substring(start, i));
						start = i;
						width = 0;
					}
					width += w;
				}
				wrapped.add(drawable.substring(start));
			}
			// (842 - 100) / 14 gives 52 lines per page.
			int perPage = (int) ((a4.getHeight() - 2 * margin) / (size * 1.4f));
			for (int first = 0; first < wrapped.size(); first += perPage) {
				PDPage page = new PDPage(a4);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(canvas.font, size);
					cs.setLeading(size * 1.4f);
					// The first baseline sits one margin below the top; each newLine moves down by
					// the leading.
					cs.newLineAtOffset(margin, a4.getHeight() - margin);
					for (String line : wrapped.subList(first, Math.min(wrapped.size(), first + perPage))) {
						cs.showText(line);
						cs.newLine();
					}
					cs.endText();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream(content.length * 2 + 8192);
			doc.save(out);
			return out.toByteArray();
		} finally {
			// Closed only after save, which is when the embedded fonts are written.
			for (Closeable c : open) {
				c.close();
			}
		}
	}

	/** The embeddable font that draws the most of the text; Helvetica when none can be embedded. */
	private static PDFont pdfFont(PDDocument doc, String[] lines, List<Closeable> open) {
		// Fonts are tried in rank order; one that fails to load is logged and the next is tried.
		for (FontFile f : ranked(lines)) {
			try {
				if (!f.file.getName().toLowerCase(Locale.ENGLISH).endsWith(".ttc")) {
					return PDType0Font.load(doc, f.file);
				}
				TrueTypeCollection collection = new TrueTypeCollection(f.file);
				open.add(collection);
				TrueTypeFont[] first = new TrueTypeFont[1];
				// Keeps the first font of the collection; the later ones are visited but ignored.
				collection.processAllFonts(ttf -> first[0] = first[0] == null ? ttf : first[0]);
				// The collection must stay open through save, so it goes into the caller's list.
				return PDType0Font.load(doc, first[0], true);
			} catch (IOException | RuntimeException e) {
				log.warn("font " + f.file + " cannot be embedded: " + e.getMessage());
			}
		}
		return PDType1Font.HELVETICA;
	}

	private byte[] stampImage(byte[] content, String format, Mark mark) throws IOException {
		// Null when no ImageIO reader takes the bytes; the caller then keeps them unstamped.
		BufferedImage source = ImageIO.read(new ByteArrayInputStream(content));
		if (source == null) {
			log.warn("not a readable " + format + " image, left without watermark");
			return null;
		}
		// Transparency is kept only for png and gif. jpeg and bmp always get an opaque RGB canvas,
		// whatever the source holds.
		boolean alpha = source.getColorModel().hasAlpha() && !"jpeg".equals(format) && !"bmp".equals(format);
		BufferedImage target = new BufferedImage(source.getWidth(), source.getHeight(),
				alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = target.createGraphics();
		try {
			// The source is copied first so the mark lands on top.
			g.drawImage(source, 0, 0, null);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, mark.alpha));
			g.setColor(mark.color);
			List<FontFile> ranked = ranked(mark.lines);
			// The best-ranked font for the text, or the JDK's SansSerif when there are no font
			// files.
			Font font = ranked.isEmpty() ? new Font(Font.SANS_SERIF, Font.PLAIN, 1) : ranked.get(0).font;
			// Size 1 is only a seed; the mark's size, in pixels, is set here.
			g.setFont(font.deriveFont(Font.PLAIN, mark.size));
			new ImageCanvas(mark, g).tile(0, 0, target.getWidth(), target.getHeight());
		} finally {
			g.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 8192);
		// False when ImageIO has no writer for the format; the null returned then keeps the
		// original.
		return ImageIO.write(target, format, out) ? out.toByteArray() : null;
	}

	/** The font files that can draw the most characters of the lines first. */
	private static List<FontFile> ranked(String[] lines) {
		String text = String.join("", lines);
		List<FontFile> fonts = fonts();
		Map<FontFile, Long> drawn = new HashMap<>();
		// Counts are taken once per font so the sort does not recount them.
		fonts.forEach(f -> drawn.put(f, text.codePoints().filter(f.font::canDisplay).count()));
		// The sort is stable. Ties, including text every font draws or no text at all, keep the
		// order of fonts().
		return fonts.stream().sorted(Comparator.comparingLong((FontFile f) -> -drawn.get(f))).collect(Collectors.toList());
	}

	/**
	 * Fonts are scanned once per JVM and shared; font files added later are not seen.
	 */
	private static synchronized List<FontFile> fonts() {
		if (fonts == null) {
			String home = System.getProperty("user.home");
			List<FontFile> found = new ArrayList<>();
			for (String dir : new String[] {"/usr/share/fonts", "/usr/local/share/fonts", home + "/.fonts",
					home + "/.local/share/fonts", System.getProperty("java.home") + "/lib/fonts", "C:/Windows/Fonts",
					"/System/Library/Fonts", "/Library/Fonts"}) {
				Path path = Paths.get(dir);
				if (!Files.isDirectory(path)) {
					continue;
				}
				try (Stream<Path> files = Files.walk(path, 5)) {
					// Matches .ttf or .ttc case-insensitively, up to five folders deep.
					files.filter(p -> p.toString().toLowerCase(Locale.ENGLISH).matches(".*\\.tt[fc]")).forEach(p -> {
						try {
							// A file AWT cannot read is logged and skipped.
							found.add(new FontFile(p.toFile(), Font.createFont(Font.TRUETYPE_FONT, p.toFile())));
						} catch (Exception e) {
							log.warn("font " + p + " skipped: " + e.getMessage());
						}
					});
				} catch (IOException e) {
					log.warn("fonts under " + dir + " skipped: " + e.getMessage());
				}
			}
			// false sorts first, so plain faces lead; ties go by path, giving the same order on
			// each run.
			found.sort(Comparator.comparing((FontFile f) -> STYLED.matcher(f.file.getName()).find())
					.thenComparing(f -> f.file.getPath()));
			// The list is published only after the full scan.
			fonts = found;
		}
		return fonts;
	}

	private static final class FontFile {
		final File file;
		final Font font;

		FontFile(File file, Font font) {
			this.file = file;
			this.font = font;
		}
	}

	/** What one mark consists of: the text lines (none for a picture mark) and the picture (none for a text mark). */
	private static final class Mark {
		final int type;
		final String[] lines;
		final BufferedImage picture;
		final float size;
		final float alpha;
		final double angle;
		final Color color;

		Mark(WatermarkParameter p) {
			type = p.getType();
			boolean text = type == TYPE_TEXT || type == TYPE_UPPIC_DOWNTEXT || type == TYPE_LEFTPIC_RIGHTTEXT;
			// Blank text gives no lines. Without limit -1, trailing empty lines are dropped too.
			lines = text && StringUtils.isNotBlank(p.getText()) ? p.getText().split("\r?\n") : new String[0];
			// Types 2 to 4 read the picture stream here, once; an unreadable picture becomes none.
			picture = type >= TYPE_PICTURE && type <= TYPE_LEFTPIC_RIGHTTEXT ? readPicture(p.getImage()) : null;
			// A zero or negative size falls back to 12.
			size = p.getSize() > 0 ? p.getSize() : 12;
			// Clamped to 0..1, so 1.5 draws fully opaque.
			alpha = Math.max(0f, Math.min(1f, p.getAlpha()));
			angle = Math.toRadians(p.getRotation());
			color = p.getColor() == null ? Color.BLACK : p.getColor();
		}

		private static BufferedImage readPicture(InputStream image) {
			if (image == null) {
				return null;
			}
			try {
				return ImageIO.read(image);
			} catch (IOException e) {
				log.warn("watermark picture unreadable", e);
				return null;
			}
		}
	}

	/**
	 * Lays the mark out in a block centred on the tile's centre (x right, y down, rotated by the mark's angle) and
	 * repeats it over the page in staggered rows.
	 */
	private abstract static class Canvas {
		final Mark mark;

		Canvas(Mark mark) {
			this.mark = mark;
		}

		/** The line as the font can draw it. */
		abstract String drawable(String line);

		abstract float width(String line) throws IOException;

		abstract void begin(float cx, float cy) throws IOException;

		abstract void text(String line, float x, float baseline) throws IOException;

		abstract void picture(float x, float y, float w, float h) throws IOException;

		abstract void end() throws IOException;

		static String replaceMissing(String line, IntPredicate canDraw) {
			StringBuilder sb = new StringBuilder();
			line.codePoints().forEach(c -> sb.appendCodePoint(canDraw.test(c) ? c : '?'));
			return sb.toString();
		}

		void tile(float x0, float y0, float pageW, float pageH) throws IOException {
			float size = mark.size;
			// Lines are spaced 1.25 sizes apart; each baseline sits one size below the top of its
			// line.
			float lineH = size * 1.25f;
			String[] lines = new String[mark.lines.length];
			float[] widths = new float[lines.length];
			float textW = 0;
			for (int i = 0; i < lines.length; i++) {
				lines[i] = drawable(mark.lines[i]);
				widths[i] = width(lines[i]);
				textW = Math.max(textW, widths[i]);
			}
			float textH = lines.length * lineH;
			BufferedImage pic = mark.picture;
			// The picture shrinks to fit half the tile each way and is never enlarged. A 2000×1000
			// picture on a 595×842 page scales by 0.149, to about 298×149.
			float scale = pic == null ? 0 : Math.min(1f, Math.min(pageW / 2 / pic.getWidth(), pageH / 2 / pic.getHeight()));
			float picW = pic == null ? 0 : pic.getWidth() * scale;
			float picH = pic == null ? 0 : pic.getHeight() * scale;
			boolean beside = mark.type == TYPE_LEFTPIC_RIGHTTEXT;
			// The gap, one font size, only separates picture and text when both are there.
			float gap = picW > 0 && textW > 0 ? size : 0;
			float w = beside ? picW + gap + textW : Math.max(picW, textW);
			float h = beside ? Math.max(picH, textH) : picH + gap + textH;
			// Blocks are spaced at least 40 apart, or four sizes when that is more; size 12 gives
			// 48.
			float space = Math.max(40f, size * 4);
			float stepX = w + space;
			float stepY = h + space;
			int row = 0;
			// Centres start on the page edge and run one step past the far edge, so the partial
			// blocks at the edges are drawn too.
			for (float cy = y0; cy < y0 + pageH + stepY; cy += stepY, row++) {
				// Odd rows start half a step to the left, which gives the staggered pattern.
				for (float cx = x0 - (row % 2) * stepX / 2; cx < x0 + pageW + stepX; cx += stepX) {
					begin(cx, cy);
					if (pic != null) {
						// Beside the text, the picture sits at the block's left, centred
						// vertically; otherwise it sits at the block's top, centred horizontally.
						picture(beside ? -w / 2 : -picW / 2, beside ? -picH / 2 : -h / 2, picW, picH);
					}
					float top = beside ? -textH / 2 : -h / 2 + picH + gap;
					for (int i = 0; i < lines.length; i++) {
						// Beside the picture, lines start to its right, left-aligned; otherwise
						// each line is centred.
						float x = beside ? -w / 2 + picW + gap : -widths[i] / 2;
						text(lines[i], x, top + i * lineH + size);
					}
					end();
				}
			}
		}
	}

	/** Draws on a PDF page: PDF space has y upwards, so block coordinates are mirrored. */
	private static final class PdfCanvas extends Canvas {
		PDPageContentStream cs;
		PDFont font;
		PDImageXObject image;
		/** A viewer turns the page clockwise by its /Rotate, so the mark is turned back by as much. */
		double pageAngle;

		PdfCanvas(Mark mark) {
			super(mark);
		}

		@Override
		String drawable(String line) {
			return replaceMissing(line, c -> {
				try {
					// A character the font cannot encode throws here, and is then drawn as "?".
					font.encode(new String(Character.toChars(c)));
					return true;
				} catch (IOException | IllegalArgumentException e) {
					return false;
				}
			});
		}

		@Override
		float width(String line) throws IOException {
			return font.getStringWidth(line) / 1000 * mark.size;
		}

		@Override
		void begin(float cx, float cy) throws IOException {
			// The state is saved and restored per block, so rotations do not build up.
			cs.saveGraphicsState();
			// Rotates about the block's centre at (cx, cy).
			cs.transform(Matrix.getRotateInstance(mark.angle + pageAngle, cx, cy));
		}

		@Override
		void text(String line, float x, float baseline) throws IOException {
			cs.beginText();
			cs.setFont(font, mark.size);
			// Block y runs down and PDF y runs up, hence the sign.
			cs.newLineAtOffset(x, -baseline);
			cs.showText(line);
			cs.endText();
		}

		@Override
		void picture(float x, float y, float w, float h) throws IOException {
			// PDF places an image by its lower-left corner, which is the block's y + h mirrored.
			cs.drawImage(image, x, -(y + h), w, h);
		}

		@Override
		void end() throws IOException {
			cs.restoreGraphicsState();
		}
	}

	/** Draws on an image: y downwards, so the angle is turned the other way to slant like on a PDF page. */
	private static final class ImageCanvas extends Canvas {
		final Graphics2D g;
		AffineTransform saved;

		ImageCanvas(Mark mark, Graphics2D g) {
			super(mark);
			this.g = g;
		}

		@Override
		String drawable(String line) {
			// Uses the font set on g before tiling.
			return replaceMissing(line, g.getFont()::canDisplay);
		}

		@Override
		float width(String line) {
			return (float) g.getFontMetrics().getStringBounds(line, g).getWidth();
		}

		@Override
		void begin(float cx, float cy) {
			saved = g.getTransform();
			g.translate(cx, cy);
			// Negated so that a positive angle turns counter-clockwise, as on a PDF page.
			g.rotate(-mark.angle);
		}

		@Override
		void text(String line, float x, float baseline) {
			g.drawString(line, x, baseline);
		}

		@Override
		void picture(float x, float y, float w, float h) {
			// drawImage takes whole pixels.
			g.drawImage(mark.picture, Math.round(x), Math.round(y), Math.round(w), Math.round(h), null);
		}

		@Override
		void end() {
			g.setTransform(saved);
		}
	}
}

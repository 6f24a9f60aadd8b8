/*
 * Each public method reads the stream with the first ImageIO reader that recognises it, redraws
 * the picture on a new canvas through draw, and writes it in the reader's format through write.
 * The entry points differ only in how they pick the target size, and only rotateAndscale turns the
 * image.
 */
package kd.bos.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Resizes and rotates images, writing them in the format they were read in.
 */
public class ImageUtils {

	private ImageUtils() {
	}

	/**
	 * Scales both sides by the rate (0.5 halves them).
	 */
	public static void scale(InputStream in, OutputStream out, double rate) throws IOException {
		// Angle 0 gives sin 0 and cos 1 in draw, so the canvas is exactly the scaled size.
		rotateAndscale(in, out, 0, rate);
	}

	/**
	 * Scales to the given width and height.
	 */
	public static void scale(InputStream in, OutputStream out, int width, int height) throws IOException {
		Source src = read(in);
		// BufferedImage rejects sizes below 1, so zero or negative requests are raised to 1 pixel.
		write(draw(src.image, Math.max(1, width), Math.max(1, height), 0), src.format, out);
	}

	/**
	 * Scales by the rate, then rotates clockwise by the degrees around the centre; the canvas grows to hold the
	 * turned image.
	 */
	public static void rotateAndscale(InputStream in, OutputStream out, double degree, double rate) throws IOException {
		Source src = read(in);
		// Rounded, not truncated: a 301 by 200 image at rate 0.5 becomes 151 by 100; a tiny rate
		// still gives 1 pixel.
		int width = Math.max(1, (int) Math.round(src.image.getWidth() * rate));
		int height = Math.max(1, (int) Math.round(src.image.getHeight() * rate));
		write(draw(src.image, width, height, degree), src.format, out);
	}

	private static BufferedImage draw(BufferedImage image, int width, int height, double degree) {
		double radians = Math.toRadians(degree);
		double sin = Math.abs(Math.sin(radians));
		double cos = Math.abs(Math.cos(radians));
		// Bounding box of the turned rectangle: 100 by 50 at 90 degrees gives 50 by 100, and at 45
		// degrees about 106 by 106.
		int canvasWidth = (int) Math.round(width * cos + height * sin);
		int canvasHeight = (int) Math.round(height * cos + width * sin);
		int type = image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage target = new BufferedImage(canvasWidth, canvasHeight, type);
		Graphics2D g = target.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			// Applied to points in reverse order: the image is first shifted so its centre sits at
			// the origin, then rotated, then moved to the canvas centre.
			g.translate(canvasWidth / 2.0, canvasHeight / 2.0);
			g.rotate(radians);
			g.translate(-width / 2.0, -height / 2.0);
			g.drawImage(image, 0, 0, width, height, null);
		} finally {
			g.dispose();
		}
		return target;
	}

	private static final class Source {
		private final BufferedImage image;
		private final String format;

		private Source(BufferedImage image, String format) {
			this.image = image;
			this.format = format;
		}
	}

	private static Source read(InputStream in) throws IOException {
		try (ImageInputStream iis = ImageIO.createImageInputStream(in)) {
			// createImageInputStream returns null when no stream can wrap the input, which is
			// treated like an unknown format.
			Iterator<ImageReader> readers = iis == null ? null : ImageIO.getImageReaders(iis);
			if (readers == null || !readers.hasNext()) {
				throw new IOException("not an image");
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(iis, true, true);
				// Only frame 0 is read, so an animated GIF keeps its first frame; the name is
				// lowercased, for example "JPEG" to "jpeg", to match write's checks.
				return new Source(reader.read(0), reader.getFormatName().toLowerCase());
			} finally {
				reader.dispose();
			}
		}
	}

	private static void write(BufferedImage image, String format, OutputStream out) throws IOException {
		BufferedImage toWrite = image;
		// Formats other than png and gif get the image flattened onto white, so a transparent
		// pixel in a JPEG result turns white.
		if (!"png".equals(format) && !"gif".equals(format) && image.getColorModel().hasAlpha()) {
			toWrite = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = toWrite.createGraphics();
			g.drawImage(image, 0, 0, java.awt.Color.WHITE, null);
			g.dispose();
		}
		// ImageIO.write returns false when it has no writer for the format; the bytes are then
		// PNG, whatever the input was.
		if (!ImageIO.write(toWrite, format, out)) {
			ImageIO.write(toWrite, "png", out);
		}
	}
}

package kd.bos.fileservice.watermark;

import java.awt.Color;
import java.io.InputStream;

/**
 * The drawing options of one watermark, built with {@link Builder}. The type follows WaterMarkCache: 1 text,
 * 2 picture, 3 picture over text, 4 picture beside text.
 */
public class WatermarkParameter {

	/**
	 * Not checked here; a type other than 1 to 4 draws nothing.
	 */
	private final int type;
	private final String text;
	private final InputStream image;
	private final int rotation;
	private final int size;
	private final float alpha;
	private final Color color;

	/**
	 * Copies the builder's values; later changes to the builder do not reach a built parameter.
	 */
	private WatermarkParameter(Builder builder) {
		this.type = builder.type;
		this.text = builder.text;
		this.image = builder.image;
		this.rotation = builder.rotation;
		this.size = builder.size;
		this.alpha = builder.alpha;
		this.color = builder.color;
	}

	public int getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	/** The picture, read once by the service; the caller closes it. */
	public InputStream getImage() {
		return image;
	}

	/** Degrees, counter-clockwise. */
	public int getRotation() {
		return rotation;
	}

	/** The font size, in points on a PDF page and in pixels on an image. */
	public int getSize() {
		return size;
	}

	/** The opacity, 0 (invisible) to 1. */
	public float getAlpha() {
		return alpha;
	}

	public Color getColor() {
		return color;
	}

	public static class Builder {

		private final int type;
		private final String text;
		private InputStream image;
		/** The marks are always tiled over the whole page, which is what the blank position the callers pass means. */
		private String position = "";
		private int rotation;
		/**
		 * The defaults are size 12, opacity 0.1, black and no rotation.
		 */
		private int size = 12;
		private float alpha = 0.1f;
		private Color color = Color.BLACK;

		/**
		 * A mark without a picture; the image can still be set later.
		 */
		public Builder(int type, String text) {
			this(type, text, null);
		}

		public Builder(int type, String text, InputStream image) {
			this.type = type;
			this.text = text;
			// May be null; only the picture types read it.
			this.image = image;
		}

		public Builder setPosition(String position) {
			this.position = position;
			return this;
		}

		public Builder setRotation(int rotation) {
			this.rotation = rotation;
			return this;
		}

		public Builder setSize(int size) {
			this.size = size;
			return this;
		}

		public Builder setAlpha(float alpha) {
			this.alpha = alpha;
			return this;
		}

		public Builder setColor(Color color) {
			this.color = color;
			return this;
		}

		public Builder setImage(InputStream image) {
			this.image = image;
			return this;
		}

		public WatermarkParameter build() {
			return new WatermarkParameter(this);
		}
	}
}

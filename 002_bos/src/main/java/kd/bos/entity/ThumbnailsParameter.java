package kd.bos.entity;

/**
 * One thumbnail of a picture control: its tag (the "_thumbnails_TAG" suffix of the thumbnail's file) and its
 * scale. Serialized with the keys that ImageAction's "thumbparam" reads: thumbnailsTag and scale (a number as text).
 */
public class ThumbnailsParameter {

	private String thumbnailsTag;
	/**
	 * Text rather than a number, so the serialized form carries it as a string under the key
	 * scale.
	 */
	private String scale;

	public String getThumbnailsTag() {
		return thumbnailsTag;
	}

	public void setThumbnailsTag(String thumbnailsTag) {
		this.thumbnailsTag = thumbnailsTag;
	}

	public String getScale() {
		return scale;
	}

	public void setScale(String scale) {
		this.scale = scale;
	}
}

package kd.bos.attachment.manage;

/**
 * The attachment centre's register of images; an image's id is its number with the file's extension, and a
 * thumbnail's id is the original's number followed by "_thumbnails_<tag>" and the extension.
 */
public class ImageManageService extends AttachManageService {

	private static final String THUMBNAILS = "_thumbnails_";

	public ImageManageService() {
		super("image");
	}

	@Override
	protected String toNumber(String pathOrNo) {
		int dot = pathOrNo.lastIndexOf('.');
		// Drops the extension only from a bare id: "ab12.png" gives "ab12", while "a/b.png" and
		// ".png" stay as they are.
		return dot > 0 && pathOrNo.indexOf('/') < 0 ? pathOrNo.substring(0, dot) : pathOrNo;
	}

	/**
	 * Whether the value is a file path rather than the id of an image (or thumbnail) that the centre records: a value
	 * with folders, and one the centre does not know, is a path.
	 */
	public boolean isFilePath(String path) {
		String value = path == null ? "" : path.replaceAll("^/+", "");
		// Thumbnail ids are looked up by their original's number, e.g. "ab12_thumbnails_s.png" by
		// "ab12".
		return value.isEmpty() || value.contains("/") || find(originalId(value)) == null;
	}

	/**
	 * The stored path of a thumbnail id: the original's path with "_thumbnails_<tag>" before its extension. A value
	 * that is no thumbnail id of a recorded image comes back as it is.
	 */
	public String getThumbnailPathByOri(String path) {
		String value = path == null ? "" : path.replaceAll("^/+", "");
		int at = value.indexOf(THUMBNAILS);
		String original = at < 0 || value.contains("/") ? null : getAttachPath(value.substring(0, at));
		if (original == null) {
			// The caller's value comes back with its leading slashes kept.
			return path;
		}
		// A dot inside a folder name is no extension; then the suffix goes at the end.
		int dot = original.lastIndexOf('.') > original.lastIndexOf('/') ? original.lastIndexOf('.') : original.length();
		// E.g. original "x/pic.jpg" and id "ab12_thumbnails_s.png" give "x/pic_thumbnails_s.png":
		// the id's extension replaces the original's.
		return original.substring(0, dot) + value.substring(at);
	}

	private static String originalId(String id) {
		int at = id.indexOf(THUMBNAILS);
		return at < 0 ? id : id.substring(0, at);
	}
}

package kd.bos.svc.attachment.preview;

/**
 * The file a WPS link is built for: its id, download URL, name and size.
 */
public class WpsPreviewInfo {

	/**
	 * Only the id can be replaced after construction; the other fields are fixed.
	 */
	private String id;
	private String downloadUrl;
	private String name;
	private long size;

	public WpsPreviewInfo(String id, String downloadUrl, String name, long size) {
		this.id = id;
		this.downloadUrl = downloadUrl;
		this.name = name;
		this.size = size;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}
}

package kd.bos.attachment.manage;

/**
 * What removing an attachment-centre record leaves: the stored path and how many records referred to it before.
 */
public class AttachIdentify {

	private final String path;
	/**
	 * Records that shared the path before removal, the removed one included; 0 when no record was
	 * found.
	 */
	private final int count;

	public AttachIdentify(String path, int count) {
		this.path = path;
		this.count = count;
	}

	public String getPath() {
		return path;
	}

	public int getCount() {
		return count;
	}
}

package kd.bos.service.attachment;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;

/**
 * A file to upload with its origin and org, and whether the attachment centre computes its content digest (by
 * default it does).
 */
public class FileItemExt extends FileItem {

	/**
	 * Defaults: digest computed, source Unknown, org null.
	 */
	private boolean computeDigest = true;
	private FileSource source = FileSource.Unknown;
	private Long orgId;

	public FileItemExt(String fileName, String path, InputStream in) {
		super(fileName, path, in);
	}

	public boolean isComputeDigest() {
		return computeDigest;
	}

	public void setComputeDigest(boolean computeDigest) {
		this.computeDigest = computeDigest;
	}

	public FileSource getSource() {
		return source;
	}

	public void setSource(FileSource source) {
		this.source = source;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}

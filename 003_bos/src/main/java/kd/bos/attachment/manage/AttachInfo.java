/*
 * Plain holder of the values that one attachment-centre record is inserted with. The register's
 * batch save reads each getter into a row and adds the id, number, kind, creator and time itself.
 */
package kd.bos.attachment.manage;

/**
 * One record of the attachment centre: a stored file with its name, origin and content digest.
 */
public class AttachInfo {

	private String name;
	private String ext;
	private String path;
	private String bizAppId;
	private String identify;
	/**
	 * Numeric origin code, as FileSource.getCode gives it. It is 0 unless set.
	 */
	private int source;
	/**
	 * Boxed, so a record can be stored with no org (null). Size is primitive and stays 0 when
	 * unset.
	 */
	private Long orgId;
	private long size;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getBizAppId() {
		return bizAppId;
	}

	public void setBizAppId(String bizAppId) {
		this.bizAppId = bizAppId;
	}

	public String getIdentify() {
		return identify;
	}

	public void setIdentify(String identify) {
		this.identify = identify;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}

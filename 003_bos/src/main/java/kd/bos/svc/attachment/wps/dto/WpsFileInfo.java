/*
 * Holds one file of a WPS cloud save answer. The constructor sets all five fields, and they are
 * only read back, since the class has no setters.
 */
package kd.bos.svc.attachment.wps.dto;

/**
 * The file of a WPS cloud save answer.
 */
public class WpsFileInfo {

	private String id;
	private String name;
	/**
	 * Version is an Integer, so it may be null, unlike the primitive size.
	 */
	private Integer version;
	private long size;
	private String download_url;

	public WpsFileInfo(String id, String name, Integer version, long size, String download_url) {
		this.id = id;
		this.name = name;
		this.version = version;
		this.size = size;
		this.download_url = download_url;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getVersion() {
		return version;
	}

	public long getSize() {
		return size;
	}

	public String getDownload_url() {
		return download_url;
	}
}

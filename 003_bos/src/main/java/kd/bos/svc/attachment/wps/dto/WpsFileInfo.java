package kd.bos.svc.attachment.wps.dto;

/**
 * The file of a WPS cloud save answer.
 */
public class WpsFileInfo {

	private String id;
	private String name;
	private Integer version;
	private long size;
	private String download_url;

	public WpsFileInfo() {
	}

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

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getDownload_url() {
		return download_url;
	}

	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}
}

package kd.bos.svc.attachment.wps.v3.dto;

/**
 * Where WPS v3 downloads a file.
 */
public class FileDownLoadVo {

	/**
	 * null until set.
	 */
	private String url;

	public FileDownLoadVo() {
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

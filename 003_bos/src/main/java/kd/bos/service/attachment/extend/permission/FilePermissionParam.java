package kd.bos.service.attachment.extend.permission;

import javax.servlet.http.HttpServletRequest;

/**
 * A file request to check or an uploaded file to register: form, app, the file's url or path, its kind.
 */
public class FilePermissionParam {

	/**
	 * The form's number. The default permission extension stores it as entityNum.
	 */
	private final String fId;
	private final String appId;
	private final String url;
	private final FileTypeEnum fileType;

	public FilePermissionParam(String fId, String appId, String url, FileTypeEnum fileType, HttpServletRequest request) {
		this.fId = fId;
		this.appId = appId;
		this.url = url;
		this.fileType = fileType;
	}

	/**
	 * May be blank; the default extension then registers nothing for the file.
	 */
	public String getFId() {
		return fId;
	}

	public String getAppId() {
		return appId;
	}

	public String getUrl() {
		return url;
	}

	public FileTypeEnum getFileType() {
		return fileType;
	}
}

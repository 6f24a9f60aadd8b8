package kd.bos.svc.attachment.wps.pri.dto;

/**
 * A private WPS server's file info answer: {file, user}.
 */
public class FileInfoRsp {

	private WpsFileInfo file;
	private User user;

	/**
	 * Both parts are fixed once built.
	 */
	public FileInfoRsp(WpsFileInfo file, User user) {
		this.file = file;
		this.user = user;
	}

	public WpsFileInfo getFile() {
		return file;
	}

	public User getUser() {
		return user;
	}
}

/*
 * Holds the rights one user has on a file for a WPS v3 callback, each right an int flag of 1 for
 * granted or 0 for not. It is the permissionVo part of WpsCacheVo.
 */
package kd.bos.svc.attachment.wps.v3.dto;

/**
 * A user's rights on a file in a WPS v3 callback (1 granted, 0 not).
 */
public class PermissionVo {

	private String user_id;
	/**
	 * Every flag defaults to 0, so a right left unset counts as not granted.
	 */
	private int read;
	private int update;
	private int download;
	private int rename;
	private int copy;
	private int history;
	private int print;
	private int comment;

	public PermissionVo() {
	}

	/**
	 * Sets the user and the first five rights; history, print and comment stay 0, so a caller who
	 * wants them must call their setters afterwards.
	 */
	public PermissionVo(String user_id, int read, int update, int download, int rename, int copy) {
		this.user_id = user_id;
		this.read = read;
		this.update = update;
		this.download = download;
		this.rename = rename;
		this.copy = copy;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public int getUpdate() {
		return update;
	}

	public void setUpdate(int update) {
		this.update = update;
	}

	public int getDownload() {
		return download;
	}

	public void setDownload(int download) {
		this.download = download;
	}

	public int getRename() {
		return rename;
	}

	public void setRename(int rename) {
		this.rename = rename;
	}

	public int getCopy() {
		return copy;
	}

	public void setCopy(int copy) {
		this.copy = copy;
	}

	public int getHistory() {
		return history;
	}

	public void setHistory(int history) {
		this.history = history;
	}

	public int getPrint() {
		return print;
	}

	public void setPrint(int print) {
		this.print = print;
	}

	public int getComment() {
		return comment;
	}

	public void setComment(int comment) {
		this.comment = comment;
	}
}

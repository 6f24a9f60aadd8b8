package kd.bos.service.attachment.extend.permission;

/**
 * The answer of a file permission check, with the message shown when it refuses.
 */
public class PermissionResult {

	private final boolean hasPermission;
	private final String msg;

	/**
	 * msg matters only when hasPermission is false; the default extension passes an empty one.
	 */
	public PermissionResult(boolean hasPermission, String msg) {
		this.hasPermission = hasPermission;
		this.msg = msg;
	}

	public boolean getHasPermission() {
		return hasPermission;
	}

	public String getMsg() {
		return msg;
	}
}

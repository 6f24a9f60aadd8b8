/*
 * Carries the id, name and permission of the user in a private WPS server's file info answer; each
 * field stays null until its setter runs.
 */
package kd.bos.svc.attachment.wps.pri.dto;

/**
 * The user of a private WPS server's file info callback.
 */
public class User {

	private String id;
	private String name;
	private String permission;

	public User() {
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

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}
}

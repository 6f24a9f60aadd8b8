/*
 * Pairs a WPS user's id and name, both mutable; a new instance has both null until set.
 */
package kd.bos.svc.attachment.wps.dto;

/**
 * A user as WPS shows it.
 */
public class WpsUserInfo {

	private String id;
	private String name;

	public WpsUserInfo() {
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
}

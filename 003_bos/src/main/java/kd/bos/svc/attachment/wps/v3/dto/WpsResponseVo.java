/*
 * Wraps a WPS v3 callback answer; code defaults to 0 and data, which may be any object, stays null
 * until set.
 */
package kd.bos.svc.attachment.wps.v3.dto;

/**
 * A WPS v3 callback answer: {code, data}.
 */
public class WpsResponseVo {

	private int code;
	private Object data;

	public WpsResponseVo() {
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}

package kd.bos.svc.attachment.wps.pri.dto;

/**
 * The watermark WPS draws on a preview: type (0 none, 1 text), text, font and fill style.
 */
public class Watermark {

	/**
	 * A new instance has type 0, which is no watermark, until set.
	 */
	private int type;
	private String value;
	private String font;
	private String fillstyle;

	public Watermark() {
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public String getFillstyle() {
		return fillstyle;
	}

	public void setFillstyle(String fillstyle) {
		this.fillstyle = fillstyle;
	}
}

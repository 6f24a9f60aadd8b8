/*
 * Describes a file to a private WPS server in the file info answer, where FileInfoRsp pairs it
 * with a User. It is built by the no-argument constructor and then filled field by field; until
 * set, the numbers stay 0, readonly stays false and the strings and watermark stay null.
 */
package kd.bos.svc.attachment.wps.pri.dto;

/**
 * The file of a private WPS server's file info callback.
 */
public class WpsFileInfo {

	private String id;
	private String name;
	/**
	 * Size is an int, so it can hold at most Integer.MAX_VALUE bytes.
	 */
	private int size;
	private int version;
	/**
	 * Defaults to false, so a file counts as editable unless readonly is set.
	 */
	private boolean readonly;
	private String creator;
	/**
	 * The creation and modification times are plain ints and are 0 until set.
	 */
	private int create_time;
	private String modifier;
	private int modify_time;
	private int preview_pages;
	private String download_url;
	/**
	 * The preview watermark; null unless a Watermark is set.
	 */
	private Watermark watermark;

	public WpsFileInfo() {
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

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public int getCreate_time() {
		return create_time;
	}

	public void setCreate_time(int create_time) {
		this.create_time = create_time;
	}

	public String getModifier() {
		return modifier;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
	}

	public int getModify_time() {
		return modify_time;
	}

	public int getPreview_pages() {
		return preview_pages;
	}

	public void setPreview_pages(int preview_pages) {
		this.preview_pages = preview_pages;
	}

	public String getDownload_url() {
		return download_url;
	}

	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}

	public Watermark getWatermark() {
		return watermark;
	}

	public void setWatermark(Watermark watermark) {
		this.watermark = watermark;
	}
}

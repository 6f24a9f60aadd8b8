/*
 * Holds the file fields of a WPS v3 callback answer and is the fileInfoVo part of WpsCacheVo.
 * Every field is a String or a boxed number, so a new instance has all of them null rather than
 * zero; that empty instance can stand as the data of an unknown file.
 */
package kd.bos.svc.attachment.wps.v3.dto;

/**
 * The file of a WPS v3 callback; a new one has no field set, as the empty data of an unknown file.
 */
public class FileInfoVo {

	private String id;
	/**
	 * Size, version and both times are Integer, so each may be null when not set.
	 */
	private Integer size;
	private String name;
	private Integer version;
	/**
	 * The creator and the modifier are kept as ids only, each null until set.
	 */
	private String creator_id;
	private Integer create_time;
	private String modifier_id;
	private Integer modify_time;

	public FileInfoVo() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getCreator_id() {
		return creator_id;
	}

	public void setCreator_id(String creator_id) {
		this.creator_id = creator_id;
	}

	public Integer getCreate_time() {
		return create_time;
	}

	public void setCreate_time(Integer create_time) {
		this.create_time = create_time;
	}

	public String getModifier_id() {
		return modifier_id;
	}

	public void setModifier_id(String modifier_id) {
		this.modifier_id = modifier_id;
	}

	public Integer getModify_time() {
		return modify_time;
	}

	public void setModify_time(Integer modify_time) {
		this.modify_time = modify_time;
	}
}

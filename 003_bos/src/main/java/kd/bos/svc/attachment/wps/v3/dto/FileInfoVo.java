package kd.bos.svc.attachment.wps.v3.dto;

/**
 * The file of a WPS v3 callback.
 */
public class FileInfoVo {

	private String id;
	private int size;
	private String name;
	private int version;
	private String creator_id;
	private int create_time;
	private String modifier_id;
	private int modify_time;

	public FileInfoVo() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getCreator_id() {
		return creator_id;
	}

	public void setCreator_id(String creator_id) {
		this.creator_id = creator_id;
	}

	public int getCreate_time() {
		return create_time;
	}

	public void setCreate_time(int create_time) {
		this.create_time = create_time;
	}

	public String getModifier_id() {
		return modifier_id;
	}

	public void setModifier_id(String modifier_id) {
		this.modifier_id = modifier_id;
	}

	public int getModify_time() {
		return modify_time;
	}

	public void setModify_time(int modify_time) {
		this.modify_time = modify_time;
	}
}

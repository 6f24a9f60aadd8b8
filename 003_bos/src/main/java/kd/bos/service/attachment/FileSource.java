package kd.bos.service.attachment;

/**
 * Where an uploaded file comes from; the code is kept in the attachment centre's record.
 */
public enum FileSource {
	/**
	 * The codes are stored in records, so an existing code must keep its meaning.
	 */
	Unknown(0), UPLOAD_BUTTON(1), PRINT_TPL_RESOURCE(2), PICTURE_FIELD(3);

	private final int code;

	FileSource(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
